package mirevel.handler;

/**
 * A handler's place in its pipeline.
 */
public interface HandlerContext {
	/**
	 * Each call runs the rest of the pipeline again.
	 */
	void next(Object data);
}
