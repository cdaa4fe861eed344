/*
 * A call element as a Runnable: it keeps a connector name and delegates run to the runnable it was
 * given.
 */
package mirevel.engine.tags.container;

/*
 * <call connector="" />
 */
public class CallConnector implements Runnable {
	private String connector;
	private Runnable runnable;

	@Override
	public void run() {
		runnable.run();
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

}
