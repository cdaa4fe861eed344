package mirevel.engine.context;

/**
 * A CTL function, called with the names of its input and output values and groups.
 */
public interface IFunction {
	void run(String[] inputNames, String[] outputNames, String[] inputGroupNames,
			String[] outputGroupNames);
}
