package mirevel.exception;

/**
 * An unchecked exception with a String.format message.
 */
public class TdTextException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdTextException(String format, Object... args) {
		super(String.format(format, args));
	}
}
