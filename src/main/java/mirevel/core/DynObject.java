package mirevel.core;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dynamic object: instances by class, by class and key, or by name. A lookup that finds nothing
 * here goes on up the prototype chain.
 */
public class DynObject {
	/**
	 * Concurrent maps reject null keys and values, so the setters remove on null.
	 */
	protected final Map<Class<?>, Object> instances = Maps.newConcurrentMap();
	protected final Map<Class<?>, Map<Object, Object>> keyed = Maps.newConcurrentMap();
	protected final Map<String, Object> named = Maps.newConcurrentMap();
	private DynObject prototype;

	public DynObject() {
	}

	public DynObject(DynObject prototype) {
		this.prototype = prototype;
	}

	public DynObject getPrototype() {
		return prototype;
	}

	public void setPrototype(DynObject prototype) {
		this.prototype = prototype;
	}

	/**
	 * Like lookup, but a concrete class that no object on the chain holds is created on first use
	 * and kept here; its constructor may take this object.
	 */
	public <T> T getInstance(Class<T> type) {
		T value = lookup(type);
		// Checked again under the lock so two threads don't both create type on one object.
		if (value == null && creatable(type)) {
			synchronized (this) {
				value = lookup(type);
				if (value == null) {
					value = create(type);
					// create gives null when type has neither a constructor taking this object nor
					// a public no-argument one; nothing is stored and null comes back.
					if (value != null) {
						// Kept on this object, not on its prototype, so only this object and what
						// reads through it share the instance.
						instances.put(type, value);
					}
				}
			}
		}
		return value;
	}

	/**
	 * Reads this object, then its prototype chain, creating nothing.
	 */
	@SuppressWarnings("unchecked")
	public <T> T lookup(Class<T> type) {
		for (DynObject o = this; o != null; o = o.prototype) {
			Object value = o.instances.get(type);
			// An object holds no null values, so it cannot hide a prototype's value; a missing
			// entry falls through.
			if (value != null) {
				return (T) value;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getInstance(Class<T> type, Object key) {
		for (DynObject o = this; o != null; o = o.prototype) {
			Map<Object, Object> map = o.keyed.get(type);
			// The first object holding the key answers, even if a prototype holds another value
			// for it.
			if (map != null && map.containsKey(key)) {
				return (T) map.get(key);
			}
		}
		return null;
	}

	public Object getInstance(String name) {
		for (DynObject o = this; o != null; o = o.prototype) {
			if (o.named.containsKey(name)) {
				return o.named.get(name);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T setInstance(Class<T> type, T value) {
		if (value == null) {
			// Returns the previous value held here, never a prototype's.
			return (T) instances.remove(type);
		}
		return (T) instances.put(type, value);
	}

	/**
	 * A null value removes the key, so a later lookup goes on up the chain.
	 */
	public <T> void putInstance(Class<T> type, Object key, T value) {
		// The per-type map is created on first put, even for a null value.
		Map<Object, Object> map = keyed.computeIfAbsent(type, k -> Maps.newConcurrentMap());
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void putInstance(String name, Object value) {
		if (value == null) {
			named.remove(name);
		} else {
			named.put(name, value);
		}
	}

	public void removeInstance(Class<?> type) {
		instances.remove(type);
	}

	/**
	 * Copies the values of this object (not of its prototypes) into target.
	 */
	protected void copyTo(DynObject target) {
		// Shallow: target shares the value objects; only the keyed maps are new, so later puts on
		// one don't show in the other.
		target.instances.putAll(instances);
		for (Map.Entry<Class<?>, Map<Object, Object>> e : keyed.entrySet()) {
			target.keyed.put(e.getKey(), new ConcurrentHashMap<Object, Object>(e.getValue()));
		}
		target.named.putAll(named);
	}

	private static boolean creatable(Class<?> type) {
		int mod = type.getModifiers();
		// java.* classes are never created on first use, so getInstance(String.class) gives null
		// unless set.
		return !type.isInterface() && !Modifier.isAbstract(mod) && !type.isEnum()
				&& !type.isArray() && !type.isPrimitive()
				&& !type.getName().startsWith("java.");
	}

	private <T> T create(Class<T> type) {
		try {
			for (Constructor<?> c : type.getConstructors()) {
				Class<?>[] p = c.getParameterTypes();
				// isInstance(this) accepts a parameter typed DynObject or this object's own class,
				// such as ServerImpl.
				if (p.length == 1 && p[0].isInstance(this)) {
					return type.cast(c.newInstance(this));
				}
			}
			return type.getConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			// No usable constructor means not creatable here, not an error.
			return null;
		} catch (ReflectiveOperationException e) {
			// A constructor that exists but fails is an error.
			throw new IllegalStateException("创建" + type.getName() + "失败", e);
		}
	}
}
