package mirevel.util;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

/**
 * Bean property helpers.
 */
public class MethodUtils {

	/**
	 * Calls the one-argument setter of name on target, converting value to the setter's type
	 * (String, int/Integer, long/Long, boolean/Boolean).
	 */
	public static void setProperty(Object target, String name, String value) throws Exception {
		String setter = "set" + StringUtils.capitalize(name);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				m.invoke(target, convert(value, m.getParameterTypes()[0]));
				return;
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + setter);
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}
}
