package net.mirevel.tds;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An attribute table; a name it does not hold is looked up in its parent table.
 */
public class AttrMap {
	/**
	 * A concurrent map: null names and values cannot be stored.
	 */
	private final Map<String, String> attrs = Maps.newConcurrentMap();
	private AttrMap parent;

	/**
	 * Returns the previous value of this table (not of a parent).
	 */
	public Object put(String name, String value) {
		return attrs.put(name, value);
	}

	public void setParent(AttrMap parent) {
		this.parent = parent;
	}

	/**
	 * The value here, else the parent's; null when no table holds it. Expressions read
	 * attr.name through this method.
	 */
	public String get(String name) {
		String value = attrs.get(name);
		// Lookup climbs the parents until one holds the name.
		return value == null && parent != null ? parent.get(name) : value;
	}
}
