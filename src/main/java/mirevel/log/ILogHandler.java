package mirevel.log;

/**
 * A log output sink; it gets each formatted line with its level.
 */
public interface ILogHandler {
	/**
	 * line is fully formatted and has no line terminator; level lets a sink filter.
	 */
	void publish(TdLoggerLevel level, String line);
}
