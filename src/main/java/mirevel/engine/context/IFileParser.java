package mirevel.engine.context;

/**
 * An object that finishes loading after its properties are set.
 */
public interface IFileParser {
	void loadAfter();
}
