/*
 * Runs its children a fixed number of times. setExpr stores either a literal count, when the text
 * is all digits, or a parsed expression, and getLoopCount turns that into the total before the
 * first pass. Children may throw Continue or Break exceptions to skip to the next pass or to stop.
 */
package mirevel.engine.tags.control;

import org.apache.commons.lang.StringUtils;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: loop action</p>
 * <p>Description: loop action</p>
 */
public class Loop extends ContainerAction {
	private int count;
	private Object parsedExpr;
	private String expr;

	public void setExpr(String expr) {
		this.expr = expr;
		// StringUtils.isNumeric accepts only digits, so "5" becomes count 5, while "-1" or "2.0"
		// are parsed as expressions.
		if (StringUtils.isNumeric(expr)) {
			this.count = Integer.parseInt(expr);
		} else {
			this.parsedExpr = Msg.parseExp(expr);
		}
	}

	public String getExpr() {
		return this.expr;
	}

	/** 
	 * <p>获取loop次数</p>
	 */
	public int getLoopCount() {
		// A literal count leaves parsedExpr null, so the count is returned without evaluation; for
		// example, expr "3" gives 3.
		if (parsedExpr == null) {
			return count;
		} else {
			int re;
			Integer rs = null;
			try {
				rs = Msg.getExpValue(parsedExpr,Integer.class);
			} catch (TdExprException e) {
				Log.error(e, "表达式[%s]取值失败",this);
				throw e;
			}
			// An expression that yields null cannot be a count and is rejected with
			// IllegalArgumentException.
			if (rs == null) {
				Log.error("LOOP循环条件不正确[%s]",expr);
				throw new IllegalArgumentException("LOOP循环条件不正确");
			}
			try {
				re = rs.intValue();
			} catch (NumberFormatException e) {
				Log.error(e,"LOOP循环条件不正确");
				throw new IllegalArgumentException("LOOP循环条件不正确", e);
			}
			return re;
		}
	}

	/** 
	 * <p>LOOP循环执行</p>
	 */
	@Override
	public void run() {
		// Evaluated once up front, so changes the children make to Msg do not alter the number of
		// passes; a zero or negative total runs no pass.
		int total = getLoopCount();
		for (int i = 0; i < total; i++) {
			if (Log.isInfoEnabled()) {
				Log.info("执行Loop循环,共" + total + "次,现在第" + (i + 1) + "次");
			}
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

	/** 
	 * <p>转换成字符串</p>
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Loop [");
		// Only expression-based loops show expr; a literal count prints as "Loop []".
		if (parsedExpr != null) {
			builder.append("expr=").append(this.expr);
		}
		builder.append("]");
		return builder.toString();
		
	}
}
