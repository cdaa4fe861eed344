package mirevel.log;

/**
 * A printf-style logger: a message is formatted only when arguments are given.
 */
public interface ILog {
	boolean isDebugEnabled();

	boolean isInfoEnabled();

	void debug(String format, Object... args);

	void info(String format, Object... args);

	void warn(String format, Object... args);

	void error(String format, Object... args);

	void error(Throwable t, String format, Object... args);

	/**
	 * For a caught exception that is not rethrown; TdLogger writes it at DEBUG with its stack
	 * trace.
	 */
	void ignore(Throwable t);
}
