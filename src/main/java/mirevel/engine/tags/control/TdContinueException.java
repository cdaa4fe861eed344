package mirevel.engine.tags.control;

/**
 * The control signal of <continue>.
 */
public class TdContinueException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdContinueException() {
		// Like the break signal, it carries no stack trace, so throwing it per loop step stays
		// cheap.
		super(null, null, false, false);
	}
}
