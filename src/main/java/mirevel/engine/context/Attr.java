package mirevel.engine.context;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.context.Context;

/**
 * The attributes recorded in the current scope: BEGIN starts a fresh set for a message;
 * setAttribute outside a message records into a set started then.
 */
public final class Attr {
	private final Map<String, String> attributes = Maps.newConcurrentMap();

	private Attr() {
	}

	public static void BEGIN() {
		Context.seed(Attr.class, new Attr());
	}

	/**
	 * Outside a message there is no Attr yet, so one is started here; a null name or value throws,
	 * as the map is concurrent.
	 */
	public static void setAttribute(String name, String value) {
		if (Context.getInstance(Attr.class) == null) {
			BEGIN();
		}
		Context.getInstance(Attr.class).attributes.put(name, value);
	}
}
