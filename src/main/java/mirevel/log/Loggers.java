package mirevel.log;

/**
 * Level parsing and console loggers.
 */
public class Loggers {
	/**
	 * Ignores the level; the console gets every line the logger lets through.
	 */
	private static final ILogHandler CONSOLE = (level, line) -> System.out.println(line);

	/**
	 * The level named, ignoring case; null or an unknown name gives INFO.
	 */
	public static TdLoggerLevel toLevel(String logLevel) {
		for (TdLoggerLevel level : TdLoggerLevel.values()) {
			if (level.name().equalsIgnoreCase(logLevel)) {
				return level;
			}
		}
		return TdLoggerLevel.INFO;
	}

	public static TdLogger consoleLogger(String id, String logLevel) {
		return new TdLogger(id, toLevel(logLevel), CONSOLE);
	}
}
