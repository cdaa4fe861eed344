package mirevel.engine.tags.control;

/**
 * The control signal of <return>.
 */
public class TdReturnException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdReturnException() {
		// Carries no stack trace; it only unwinds to where the return is handled.
		super(null, null, false, false);
	}
}
