package mirevel.app;

/**
 * Looks a transaction up by code; null when unknown.
 */
public interface ITransContainer {
	/**
	 * Returns null for an unknown code, so callers check before running.
	 */
	Runnable getTransaction(String code);
}
