/*
 * Holds the timeout subclasses read directly and the runnables that pack and unpack a message.
 */
package mirevel.engine.tags.container;

public class ITFBase {

	/**
	 * Zero means unset; ITFChannel then copies in its own timeout.
	 */
	protected int timeout;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private Runnable pack;
	private Runnable unpack;

	public Runnable getPack() {
		return pack;
	}

	public void setPack(Runnable pack) {
		this.pack = pack;
	}

	public Runnable getUnpack() {
		return unpack;
	}

	public void setUnpack(Runnable unpack) {
		this.unpack = unpack;
	}

}
