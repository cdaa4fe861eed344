/*
 * Switch action: run evaluates its expression as a String and runs every registered Case whose
 * value equals it, in addCase order, then runs the default action if one is set. A
 * TdBreakException from any case or from the default ends the whole switch quietly.
 */
package mirevel.engine.tags.control;

import com.google.common.collect.Lists;

import java.util.List;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: switch action</p>
 * <p>Description: switch action</p>
 */
public class Switch implements Runnable {
	private Object expr;
	/**
	 * Filled by addCase; the order of those calls decides the order in which cases run.
	 */
	private List<Case> cases = Lists.newArrayList();
	private Default defaultCase;

	public void setExpr(String expr) {
		this.expr = Msg.parseExp(expr);
	}

	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	@Override
	public void run() {
		String expValue = null;
		try {
			expValue = Msg.getExpValue(expr,String.class);
		} catch (TdExprException e) {
			Log.error(e, "[%s]表达式取值失败",this);
			throw e;
		}
		try {
			for (Case casex : cases) {
				// The loop does not stop at the first match: with cases "A", "A", "B" and value
				// "A", both "A" cases run, then the default.
				if (casex.match(expValue)) {
					if (Log.isInfoEnabled()) {
						Log.info("执行case条件[" + expValue + "=" + casex + "][true]");
					}
					casex.run();
				}
			}
			// Reached after a match as well; only a break thrown inside a case skips it.
			if (this.defaultCase != null) {
				this.defaultCase.run();
			}
		} catch (TdBreakException e) {
			// break ends the switch
		}
	}

	public void addCase(Case casex) {
		this.cases.add(casex);
	}

	public void setDefault(Default def) {
		this.defaultCase = def;
	}

	/**
	 * <p>自定义toString</p>
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Switch [expr=").append(this.expr).append(", cases=").append(this.cases)
		.append(", def=").append(this.defaultCase).append("]");
		 return builder.toString();
	}

	public List<Case> getCases() {
		// Returns the live list, so changes made by callers affect run.
		return this.cases;
	}

	public Default getDefault() {
		return this.defaultCase;
	}
}
