package mirevel.extention;

import com.google.common.collect.ImmutableList;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import mirevel.engine.context.Err;

/**
 * The extension lists of one configuration by name, holding what plug-ins add.
 */
public class ExtentionPoints {

	/**
	 * A module method that defines extension points (it takes a PluginLoader).
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DefineExtentionPoint {
	}

	/**
	 * A module method that reads the extension lists once configuration is done.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AfterConfigExtentionPoint {
	}

	private final Map<String, List<Object>> lists;

	/**
	 * Shares lists with the PluginLoader that defines them.
	 */
	public ExtentionPoints(Map<String, List<Object>> lists) {
		// Not copied, so lists added to the map later, or elements added to them, show up here.
		this.lists = lists;
	}

	/**
	 * The list defined under name; an undefined name is an Err error and gives an empty list.
	 */
	public List<?> getExtention(String name) {
		List<Object> list = lists.get(name);
		if (list == null) {
			// Needs an Err scope entered; the caller sees the problem through Err.hasErrors, not
			// through an exception.
			Err.addError("Extension point %s is not defined", name);
			// This empty list is immutable; adding to it throws.
			return ImmutableList.of();
		}
		return list;
	}
}
