package mirevel.engine.tags.control;

/**
 * <p>Title: return action</p>
 * <p>Description: return action</p>
 */
public class Return implements Runnable {
	/**
	 * Package-visible so that Error can throw the same signal.
	 */
	static final RuntimeException exception = new TdReturnException();

	@Override
	public void run() {
		throw exception;
	}

	/**
	 * <p>自定义toString</p>
	 */
	public String toString() {
		return "Return";
	}
}
