package mirevel.core.module;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Defines the extension points of one configuration; plug-ins would add nodes of the given type.
 */
public class PluginLoader {
	private final Map<String, List<Object>> lists;

	/**
	 * Shares lists with the configuration's ExtentionPoints.
	 */
	public PluginLoader(Map<String, List<Object>> lists) {
		this.lists = lists;
	}

	/**
	 * Defines an empty list named name; nodeType is the type of the nodes plug-ins add to it.
	 */
	public void defineListExtention(String name, Class<?> nodeType) {
		// Defining a name again replaces its list with an empty one, dropping nodes already added;
		// nodeType is not kept.
		lists.put(name, Lists.newArrayList());
	}
}
