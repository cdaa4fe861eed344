package mirevel.util;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Bean property helpers.
 */
public class MethodUtils {

	/**
	 * Calls the setter of name on target, converting value to the setter's type; a target with no
	 * such setter fails.
	 */
	public static void setProperty(Object target, String name, String value) throws Exception {
		// Checked first because BeanUtils.setProperty quietly does nothing for a missing property.
		if (!PropertyUtils.isWriteable(target, name)) {
			throw new NoSuchMethodException(target.getClass().getName() + ".set" + name);
		}
		BeanUtils.setProperty(target, name, value);
	}
}
