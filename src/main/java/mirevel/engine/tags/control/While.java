/*
 * Repeats its children while its parsed condition evaluates to true, checking it before every
 * pass, including the first. Continue and Break exceptions from children skip to the next check or
 * leave the loop; an expression failure is logged and rethrown.
 */
package mirevel.engine.tags.control;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: while action</p>
 * <p>Description: while action</p>
 */
public class While extends ContainerAction {
	private Object condition;
	
	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	@Override
	public void run() {
		while (true) {
			Log.info("执行while条件[" + this.condition + "]");
			boolean test;
			try {
				// Re-evaluated on every pass, so the children must change what the condition reads
				// or the loop only ends through a break or an exception.
				test = Msg.getExpValue(condition,boolean.class);
			} catch (TdExprException e) {
				Log.error(e, "表达式[%s]取值失败。",this.condition);
				throw e;
			}
			if (!test) {
				Log.info( "while条件[" + this.condition + "][false]");
				break;
			} else {
				Log.info("while条件[" + this.condition + "]--->[true]");
				try {
					runChilds();
				} catch (TdContinueException e) {
					Log.info("执行[continue]");
				} catch (TdBreakException e) {
					Log.info("执行[break]");
					break;
				}
			}
		}
	}
}
