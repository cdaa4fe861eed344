package mirevel.engine.tags.control;

/**
 * The control signal of <break>.
 */
public class TdBreakException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdBreakException() {
		// No message, cause, suppression or stack trace: it only steers control flow, so filling a
		// trace would cost time for nothing.
		super(null, null, false, false);
	}
}
