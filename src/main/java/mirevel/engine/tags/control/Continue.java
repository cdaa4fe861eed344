/*
 * Throws one shared TdContinueException; Foreach, Loop and While catch it, skip the rest of the
 * current pass and go on to the next one.
 */
package mirevel.engine.tags.control;

/**
 * <p>Title: Continue.java</p>
 * <p>Description: continue action</p>
 */
public class Continue implements Runnable {
	private static final RuntimeException exception = new TdContinueException();

	@Override
	public void run() {
		throw exception;
	}

	public String toString() {
		return "Continue";
	}
}
