/*
 * Adds functions kept by name to ImportBase; a function whose name is already present replaces the
 * earlier one.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.engine.tags.action.Function;

/*
 <declare>
 <import></import>
 <para></para>
 <function></function>
 </declare>
 */
public class PackageDeclare extends ImportBase {
	private Map<String, Function> functions = Maps.newHashMap();

	public void addFunction(Function func) {
		functions.put(func.getName(), func);
	}
}
