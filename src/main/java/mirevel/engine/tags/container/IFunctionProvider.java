package mirevel.engine.tags.container;

import mirevel.engine.context.IFunction;
import mirevel.engine.tags.action.Function;

/**
 * The CTL functions of an application, by name.
 */
public interface IFunctionProvider {
	void addFunction(Function function);

	IFunction getFunction(String name);
}
