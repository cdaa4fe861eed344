/*
 * Assigns one message field when run. A parsed expression, if set, is evaluated and its string
 * stored under name; otherwise a literal value is stored. The result is then logged.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;
import mirevel.log.LogExt;

public class Set implements Runnable {
	private String name;
	private String value;
	private Object expr;

	@Override
	public void run() {
		String newValue = resolveValue();
		if (Log.isInfoEnabled()) {
			LogExt.filterInfo("执行 Set name=[" + name + "]  value=[%s] ", this.name, newValue);
		}

	}

	/**
	 * The expression takes precedence over value; with neither set, nothing is stored and the
	 * empty string is returned, which run still logs.
	 */
	private String resolveValue() {
		String newValue = "";
		if (expr != null) {
			try {
				newValue = String.valueOf(Msg.getExpValue(expr, String.class));

				Msg.set(this.name, newValue);

				if (Log.isInfoEnabled()) {
					LogExt.filterInfo("执行表达式[" + expr + "]" + "[%s]", this.name, newValue);
				}
			} catch (TdExprException e) {
				// Evaluation failures are logged with the expression and rethrown, so Msg.set is
				// skipped and the field keeps its old value.
				Log.error(e, "表达式[%s]取值失败", this.expr);
				throw e;
			}

		} else if (value != null) {
			newValue = value;
			Msg.set(this.name, newValue);

		}
		return newValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	/**
	 * The expression is parsed once here at configuration time, so each run only evaluates it.
	 */
	public void setExpr(String string) {
		this.expr = Msg.parseExp(string);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Set [");
		if (name != null)
			builder.append("name=").append(name);
		if (value != null)
			builder.append(", value=").append(value);
		if (expr != null)
			builder.append(", expr=").append(expr);
		builder.append("]");
		return builder.toString();
	}

}
