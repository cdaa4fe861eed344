package mirevel.expr;

import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;

import java.math.BigDecimal;
import java.util.Map;

import net.mirevel.tds.AttrMap;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlOperator;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Var;
import mirevel.expr.functions.TdExprException;

/**
 * The expression state of a message (its temporaries), seeded by BEGIN, and the JexlContext its
 * expressions run against. Names resolve, first hit wins: temporaries, variables ($name), attr
 * (the current AttrMap), then the ETF node (null when missing). Assigning to $name sets the
 * variable, to any other name the ETF node. Node texts are strings; compared with a number, a
 * numeric text compares as a number ("15.5" is below 100; JEXL alone does so only for integers).
 */
public class Exp implements JexlContext {
	private static final JexlArithmetic ARITHMETIC = new JexlArithmetic(false) {
		@Override
		protected int compare(Object left, Object right, JexlOperator operator) {
			// Only comparison is changed; the rest of the arithmetic stays JEXL's.
			return super.compare(number(left, right), number(right, left), operator);
		}
	};
	/**
	 * strict(false) lets unknown names read as null; silent(false) makes failures throw, so eval
	 * can wrap them.
	 */
	private static final JexlEngine JEXL = new JexlBuilder().arithmetic(ARITHMETIC)
			.permissions(JexlPermissions.UNRESTRICTED).strict(false).silent(false).create();
	/**
	 * A concurrent map refuses null values, so setTmp removes the entry instead of storing null.
	 */
	private final Map<String, Object> tmp = Maps.newConcurrentMap();

	private static Object number(Object value, Object other) {
		// Converted only when the other side is a number: "15.5" against "100" stays two strings
		// and compares as text.
		if (value instanceof String && other instanceof Number) {
			try {
				return new BigDecimal((String) value);
			} catch (NumberFormatException e) {
				// A non-numeric text such as "abc" is left for JEXL to compare as it would.
				return value;
			}
		}
		return value;
	}

	public static void BEGIN() {
		Context.seed(Exp.class, new Exp());
	}

	/**
	 * Sets a temporary of the current message; null removes it.
	 */
	public static void setTmp(String name, Object value) {
		Map<String, Object> tmp = Context.getInstance(Exp.class).tmp;
		if (value == null) {
			tmp.remove(name);
		} else {
			tmp.put(name, value);
		}
	}

	/**
	 * A parsed expression; its toString() is the source text.
	 */
	public static Object parse(String text) {
		try {
			return JEXL.createScript(text);
		} catch (RuntimeException e) {
			// Any JEXL failure is reported with the source text.
			throw new TdExprException("bad expression [" + text + "]: " + e.getMessage(), e);
		}
	}

	public static Object eval(Object exp) {
		try {
			// Runs against the Exp in Context, so it uses this message's temporaries, variables
			// and tree.
			return ((JexlScript) exp).execute(Context.getInstance(Exp.class));
		} catch (RuntimeException e) {
			throw new TdExprException("expression [" + exp + "] failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The value as boolean, int or String (or their wrappers); null stays null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T eval(Object exp, Class<T> type) {
		Object value = eval(exp);
		// wrap turns int.class into Integer.class, so primitive and wrapper types are treated
		// alike.
		Class<T> wrapped = Primitives.wrap(type);
		// Null comes back even for int or boolean; unboxing it at the call site throws.
		if (value == null || wrapped.isInstance(value)) {
			return (T) value;
		}
		try {
			if (wrapped == Boolean.class) {
				return (T) Boolean.valueOf(ARITHMETIC.toBoolean(value));
			}
			if (wrapped == Integer.class) {
				// The text "42", for example, gives 42.
				return (T) Integer.valueOf(ARITHMETIC.toInteger(value));
			}
			if (wrapped == String.class) {
				return (T) ARITHMETIC.toString(value);
			}
			// Any other type is only cast; a mismatch throws ClassCastException, reported as
			// TdExprException.
			return wrapped.cast(value);
		} catch (RuntimeException e) {
			throw new TdExprException("expression [" + exp + "] is no " + type.getName(), e);
		}
	}

	/**
	 * Assigns value to the name the expression is.
	 */
	public static void assign(Object exp, Object value) {
		// The trimmed source text is the target: " $n " sets the variable $n, and "A" sets node A.
		Context.getInstance(Exp.class).set(exp.toString().trim(), value);
	}

	@Override
	public Object get(String name) {
		Object value = tmp.get(name);
		// Temporaries shadow variables, and both shadow attr and nodes.
		if (value == null) {
			value = Var.get(name);
		}
		// "attr" names the AttrMap only when no temporary or variable has that name.
		if (value == null && "attr".equals(name)) {
			value = Context.getInstance(AttrMap.class);
		}
		return value != null ? value : Msg.get(name);
	}

	@Override
	public void set(String name, Object value) {
		// The "$" stays part of the variable's key.
		if (name.startsWith("$")) {
			Var.set(name, value);
		} else {
			Msg.set(name, value);
		}
	}

	/**
	 * Every name is defined: a missing node is null.
	 */
	@Override
	public boolean has(String name) {
		// Returning true keeps JEXL from treating a missing node as undefined; it reads as null
		// instead.
		return true;
	}
}
