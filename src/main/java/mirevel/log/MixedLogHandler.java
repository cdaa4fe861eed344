/*
 * Sends one log line to a pair of sinks, first then second, on the caller's thread.
 */
package mirevel.log;

/**
 * Writes each line to two handlers.
 */
public class MixedLogHandler implements ILogHandler {
	private final ILogHandler first, second;

	public MixedLogHandler(ILogHandler first, ILogHandler second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void publish(TdLoggerLevel level, String line) {
		// If first throws, the exception propagates and second never gets the line.
		first.publish(level, line);
		second.publish(level, line);
	}
}
