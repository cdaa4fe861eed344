/*
 * Iterates over a source and runs its child actions once per item. resolveSource picks the source,
 * toIterator turns it into an Iterator, and run drives the loop, publishing a zero-based index
 * through Msg.setTmp. Without an iterator expression each item is pushed onto Msg as an Element
 * for the children and popped afterwards; with one, the item is assigned to that expression
 * instead. Continue and Break exceptions thrown by children skip to the next item or end the loop.
 */
package mirevel.engine.tags.control;

import com.google.common.base.Supplier;

import java.util.Iterator;

import org.dom4j.Element;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * <p>Title: foreach循环体</p>
 * <p>Description:  foreach循环体(继承自ContainerAction)</p>
 */
public class Foreach extends ContainerAction {

	private String name;
	private Object expr;
	/**
	 * Parsed target expression for each item; when null, items are pushed onto Msg instead.
	 */
	private Object it;
	private Supplier supplier;

	public void setName(String name) {
		this.name = name;
	}

	public void setExpr(String condition) {
		this.expr = Msg.parseExp(condition);
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public void setIterator(String value) {
		this.it = Msg.parseExp(value);
	}

	/**
	 * Sources are tried in the order name, expr, supplier; the first one configured wins even if
	 * it yields null.
	 */
	Object resolveSource() {
		Object result;
		if (name != null) {
			result = Msg.childs(name);
		} else if (expr != null) {
			try {
				result = Msg.getExpValue(expr);
			} catch (TdExprException e) {
				Log.error(e, "表达式[%s]取值失败",expr);
				throw e;
			}
		} else if (supplier != null) {
			result = supplier.get();
		} else {
			// With no source configured the result is null, which run rejects.
			result = null;
		}
		return result;
	}
	
	/** 
	 * <p>将循环来源对象转换为迭代器</p>
	 */
	private Iterator toIterator(Object src) {
		// Accepts only an Iterable or an Iterator; arrays, maps and other objects end with
		// IllegalArgumentException.
		if (src instanceof Iterable) {
			return ((Iterable<?>)src).iterator();
		}
		if (src instanceof Iterator) {
			return (Iterator<?>) src;
		}
		
		Log.error("表达式配置不正确");
		throw new IllegalArgumentException("表达式配置不正确");
	}

	/** 
	 * <p>处理foreach循环</p>
	 */
	public void run() {
		Object src = resolveSource();
		// This local shadows the field it; the field is reached as this.it below.
		Iterator it = null;
		if (src != null) {
			it = toIterator(src);
			if (Log.isInfoEnabled()) Log.info("执行  %s",this);

			if (Log.isDebugEnabled()) Log.debug("src=%s",src);
		} else {
			// A null source, whether unconfigured or evaluated to null, is an error.
			Log.error("必须配置表达式expr!");
			throw new RuntimeException("必须配置表达式expr!");
		}
		int count = 0;
		while (it.hasNext()) {
			// count is increased before next(), so the first item sees index 0. With three items
			// and a break on the second, indexes 0 and 1 are set and the final log reports 2.
			Msg.setTmp("index", count++);
			Object item = it.next();
			if (this.it == null) {
				// Each item must be a dom4j Element here, or the cast throws ClassCastException.
				Msg.push((Element) item);
				try {
					runChilds();
				} catch (TdContinueException e) {
					if (Log.isInfoEnabled()) Log.info("执行  [Continue]");
				} catch (TdBreakException e) {
					if (Log.isInfoEnabled()) Log.info("执行  [Break]");
					break;
				} finally {
					// Popping in finally keeps the Msg stack balanced after a continue, a break or
					// any other exception.
					Msg.pop();
				}
			} else {
				// Only strings and Elements are logged; other item types are assigned without
				// logging.
				if (item instanceof CharSequence) {
					Log.info("[%s]=[%s]",this.it,item);
				} else if (item instanceof Element) {
					Log.info("[%s]=[%s]",this.it,((Element) item).asXML());
				}
				// This branch pushes nothing, so it needs no pop.
				Msg.setExpValue(this.it, item);
				try {
					runChilds();
				} catch (TdContinueException e) {
					if (Log.isInfoEnabled()) Log.info("执行  [Continue]");
				} catch (TdBreakException e) {
					if (Log.isInfoEnabled()) Log.info("执行  [Break]");
					break;
				}
			}
		}
		Log.info("foreach完成，迭代%d次!", count);
	}

	/** 
	 * <p>转换成字符串</p>
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Foreach [");
		if (name != null){
			builder.append("name=").append(name);
		}
		if (expr != null){
			builder.append(", expr=").append(expr);
		}
		if (it != null){
			builder.append(", iterator=").append(it);
		}
		if (supplier != null){
			builder.append(", supplier=").append(supplier);
		}
		builder.append("]");
		 return builder.toString();
	}

	/** 
	 * <p>获取节点名称</p>
	 */
	public String getName() {
		return name;
	}

	/** 
	 * <p>获取表达式</p>
	 */
	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	/** 
	 * <p>获取迭代器表达式</p>
	 */
	public String getIterator() {
		return it == null ? null : it.toString();
	}
}
