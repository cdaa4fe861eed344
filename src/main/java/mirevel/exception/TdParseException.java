/*
 * An unchecked exception for a file that failed to parse, built from a message, a cause or both.
 */
package mirevel.exception;

/**
 * A file that failed to parse.
 */
public class TdParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdParseException(String message) {
		super(message);
	}

	public TdParseException(Throwable cause) {
		super(cause);
	}

	public TdParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
