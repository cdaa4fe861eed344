package mirevel.engine.exception;

/**
 * A failure of a message's process.
 */
public class TdMessageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdMessageException(Throwable cause) {
		// Takes the cause's message as its own, so logs show it without unwrapping.
		super(cause.getMessage(), cause);
	}

	/**
	 * An unchecked exception is returned as it is, any other is wrapped.
	 */
	public static RuntimeException toException(Throwable cause) {
		// An Error is no RuntimeException, so it is wrapped too.
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		return new TdMessageException(cause);
	}
}
