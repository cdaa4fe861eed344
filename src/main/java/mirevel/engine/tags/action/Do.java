/*
 * Runs either an atom function or an expression as one step. loadAfter resolves the function by
 * name from the context with the collected paras, so every addPara must come before it. run calls
 * the function, stores its return code with Msg.setRetCod, and on a nonzero code runs each
 * attached Error handler. With error="ignore", any failure other than a return is logged and the
 * return code becomes -1 instead of the exception propagating.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;

import net.mirevel.tds.TDS;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.control.TdReturnException;
import mirevel.expr.functions.TdExprException;

public class Do implements Runnable {
	private String func;
	private Object expr;
	private String exprText = null;
	private String error;
	private List<Para> paras = Lists.newArrayList();
	private Callable<Integer> atc;
	private List<mirevel.engine.tags.control.Error> errors = Lists.newArrayList();

	@Override
	public void run() {
		if (Log.isInfoEnabled()) {
			if (func != null)
				Log.info("执行 Do func=[%s]  ", func);
			else if (expr != null)
				Log.info("执行 Do expr=[%s]  ", exprText);
		}

		try {
			// If both func and expr were set, func wins; the setters already report that pair as a
			// configuration error.
			if (func != null)// 执行功能
			{
				Integer result = atc.call();
				Log.info(func + "返回:" + result);
				Msg.setRetCod(result);
				// A nonzero code runs the handlers and ends the step without throwing.
				if (result != 0) {
					for (mirevel.engine.tags.control.Error error : errors) {
						error.run();
					}
					return;
				}
			} else if (expr != null) {
				try {
					// The expression value is discarded, so only its side effects count. A failure
					// is logged here and then handled by the error setting below, like any other
					// exception.
					Msg.getExpValue(expr);
				} catch (TdExprException e) {
					Log.error(e, "表达式[%s]取值失败", expr);
					throw e;
				}

			}
		} catch (TdReturnException e) {
			throw e;
		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
			// in a RuntimeException.
			if (!"ignore".equalsIgnoreCase(error)) {
				throw Throwables.propagate(e);
			} else {
				Log.error(e, func + "执行出错!忽略错误，继续执行!" + e.getMessage());
				Msg.setRetCod(-1);
			}
		}
	}

	public void setFunc(String funcName) {
		if (expr != null) {
			Err.addError(" Do 属性 expr/func 不可同时设置 func=%s, expr=%s",
					funcName, expr);
		}

		// Names without a dot get the "pub." prefix: "send" becomes "pub.send", while "acct.send"
		// stays as it is.
		if (funcName.indexOf(".") == -1)
			this.func = "pub." + funcName;
		else
			this.func = funcName;
	}

	public void setExpr(String expr) {
		if (func != null) {
			Err.addError(" Do 属性 expr/func 不可同时设置 func=%s, expr=%s",
					func, expr);
		}

		this.expr = Msg.parseExp(expr);
		this.exprText = expr;
	}

	// 获取表达式的文本
	public String getExpr() {
		return exprText;
	}

	public void setError(String error) {
		this.error = error.toLowerCase();
	}

	public void addPara(Para para) {
		paras.add(para);
	}

	public void addError(mirevel.engine.tags.control.Error error) {
		errors.add(error);
	}

	public void loadAfter() {
		if (func != null) {
			atc = getAtomFunction(func, paras);
			if (atc instanceof IFileParser)
				((IFileParser) atc).loadAfter();
		}
	}

	/**
	 * When no function is registered under the name, this reports it (through Err while TDS runs,
	 * to stderr otherwise) and returns null.
	 */
	public static Callable<Integer> getAtomFunction(String func,
			List<Para> paras) {
		IAtomFunction atcFunction = Context.getInstance(IAtomFunction.class,
				func);
		if (atcFunction == null) {
			if (TDS.isRunningSts()) {
				Err.addError("没有找到原子函数：%s", func);
			} else {
				System.err.format("没有找到原子函数：%s%n", func);
			}
			return null;
		}

		return atcFunction.get(paras);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Do [");

		if (func != null) {
			builder.append("  func=");
			builder.append(func);
		}

		if (expr != null) {
			builder.append("  expr=");
			builder.append(expr);
		}

		if (error != null) {
			builder.append("  error=");
			builder.append(error);
		}

		builder.append("]");
		return builder.toString();
	}

	public String getFunc() {
		return func;
	}

	public void setAtc(Callable<Integer> atc) {
		this.atc = atc;
	}

	public List<Para> getParas() {
		return paras;
	}

	public String getError() {
		return error;
	}

	public List<mirevel.engine.tags.control.Error> getErrors() {
		return errors;
	}

}
