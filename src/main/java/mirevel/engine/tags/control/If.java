/*
 * Conditional action: run evaluates its parsed condition as a boolean and runs its own children
 * when it is true. Otherwise it tries the ElseIf branches in the order addElseIf received them and
 * runs only the first that matches, falling back to the else action when none does. ElseIf and
 * Else register themselves here through their setParent methods.
 */
package mirevel.engine.tags.control;

import java.util.ArrayList;
import java.util.List;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: if action</p>
 * <p>Description: if action</p>
 */
public class If extends ContainerAction implements Runnable {

	/** 条件表达式 */
	private Object condition;
	/** else-if */
	private List<ElseIf> elseIfs = new ArrayList<ElseIf>();
	/** else */
	private Runnable elseAction;

	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	/** 
	 * <p>执行条件判断</p>
	 */
	public void run() {
		boolean test;
		try {
			// An evaluation failure is logged together with this If and rethrown.
			test = Msg.getExpValue(condition,boolean.class);
		} catch (TdExprException e) {
			Log.error(e, "[%s]表达式[%s]取值失败",this,condition);
			throw e;
		}
		Log.info("执行判断[%s]->[%s]", condition, (test ? "true" : "false"));
		if (test) {
			runChilds();
		} else {
			boolean match = false;
			// Stops at the first match, so if two branches are both true, only the earlier one
			// runs.
			for (ElseIf elseIf : elseIfs) {
				if (elseIf.match()) {
					elseIf.run();
					match = true;
					break;
				}
			}
			// The else runs only when the main condition and every ElseIf were false.
			if (!match && elseAction != null) {
				elseAction.run();
			}
		}
	}

	public void addElseIf(ElseIf elseIf) {
		elseIfs.add(elseIf);
	}

	public void setElse(Runnable elseAction) {
		this.elseAction = elseAction;
	}

	/** 
	 * <p>转换成字符串</p>
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("If [");
		if (condition != null) {
			builder.append("condition=\"").append(condition).append("\"");
		}
		if (elseIfs.size() > 0) {
			builder.append(", ");
			builder.append("elseIf=").append(elseIfs);
		}
		if (elseAction != null) {
			builder.append(", ");
			builder.append("else=").append(elseAction);
		}
		builder.append("]");
		 return builder.toString();
		
		
	}

	/** 
	 * <p>获取条件集合</p>
	 */
	public List<ElseIf> getElseIfs() {
		// Returns the live list, so changes made by callers affect run.
		return elseIfs;
	}

	/** 
	 * <p>获取else运行类</p>
	 */
	public Runnable getElse() {
		return elseAction;
	}
}
