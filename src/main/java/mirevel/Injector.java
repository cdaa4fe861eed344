package mirevel;

/**
 * Fills the dependencies of an object.
 */
public interface Injector {
	/**
	 * Works on target in place; nothing is returned or replaced.
	 */
	void inject(Object target);
}
