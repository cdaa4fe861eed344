package mirevel.core;

/**
 * The run stage: PRODUCTION checks no file for reloads and logs messages to files; TOOL logs
 * messages to the console.
 */
public enum Stage {
	/**
	 * One value per server, held by ServerImpl under Stage.class.
	 */
	PRODUCTION, TOOL
}
