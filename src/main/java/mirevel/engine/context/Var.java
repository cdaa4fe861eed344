package mirevel.engine.context;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.context.Context;

/**
 * The variables ($name) of a message's expressions; BEGIN starts an empty set.
 */
public final class Var {
	/**
	 * A plain HashMap: a null value is kept and reads like an unset name. Names set through
	 * expressions keep their "$".
	 */
	private final Map<String, Object> vars = Maps.newHashMap();

	private Var() {
	}

	public static void BEGIN() {
		Context.seed(Var.class, new Var());
	}

	/**
	 * Null when the variable is not set.
	 */
	public static Object get(String name) {
		// Before BEGIN there is no Var in Context and this throws.
		return Context.getInstance(Var.class).vars.get(name);
	}

	public static void set(String name, Object value) {
		Context.getInstance(Var.class).vars.put(name, value);
	}
}
