/*
 * Throws one shared TdBreakException instance, which Foreach, Loop, While and Switch catch to stop
 * iterating or to leave the switch.
 */
package mirevel.engine.tags.control;

/**
 * <p>Title: Break.java</p>
 * <p>Description: break action</p>
 */
public class Break implements Runnable {
	private static final RuntimeException exception = new TdBreakException();

	@Override
	public void run() {
		throw exception;
	}

	public String toString() {
		return "Break";
	}
}
