package mirevel.handler;

/**
 * A handler of a pipeline; it calls context.next(data) to go on.
 */
public interface Handler {
	/**
	 * Not calling next ends the pipeline here. The data passed on may differ from the data
	 * received.
	 */
	void handle(HandlerContext context, Object data);
}
