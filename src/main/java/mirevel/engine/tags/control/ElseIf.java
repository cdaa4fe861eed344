/*
 * Else-if branch: holds a parsed condition and attaches itself to the If that is its parent's last
 * child. If calls match and then run on the first branch whose condition is true.
 */
package mirevel.engine.tags.control;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: ElseIf.java</p>
 * <p>Description: elseIf action</p>
 */
public class ElseIf extends ContainerAction {
	private Object condition;

	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	/**
	 * Precondition: the parent's last child must be an If. Branches are appended, so If tests them
	 * in the order they were given a parent.
	 */
	public void setParent(ContainerAction parent) {
		 If ifact = (If)parent.getLastChild();
         ifact.addElseIf(this);
	}

	public boolean match() {
		try {
			// Evaluates the condition as a boolean; an expression failure is logged with the
			// condition and rethrown unchanged.
			return Msg.getExpValue(condition,boolean.class);
		} catch (TdExprException e) {
			Log.error(e, "表达式[%s]取值失败",condition);
			throw e;
		}
	}

	@Override
	public String toString() {
		// Without a condition the text is empty rather than "ElseIf []".
		if(condition != null){
			final StringBuilder builder = new StringBuilder();
			builder.append("ElseIf [condition=");
			builder.append(condition);
			builder.append("]");
			return builder.toString();
		}
		return "";
	}
}
