package mirevel.engine.handler;

/**
 * A transaction event sent through the transaction's pipeline.
 */
public interface TranEvent {
	/**
	 * The built-in events; other TranEvent types can pass through the same pipeline.
	 */
	enum EVENT implements TranEvent {
		START, END
	}
}
