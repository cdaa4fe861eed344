package net.mirevel.tds;

/**
 * The platform status: running while the server started by TdStart runs.
 */
public final class TDS {
	/**
	 * volatile so a change by one thread is seen by all.
	 */
	private static volatile boolean running;

	private TDS() {
	}

	public static boolean isRunningSts() {
		return running;
	}

	public static void setRunningSts(boolean running) {
		TDS.running = running;
	}
}
