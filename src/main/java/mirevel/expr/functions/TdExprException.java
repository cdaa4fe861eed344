package mirevel.expr.functions;

/**
 * An expression that failed to parse or to evaluate.
 */
public class TdExprException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TdExprException(String message, Throwable cause) {
		super(message, cause);
	}
}
