package mirevel.log;

/**
 * Log levels, lowest first.
 */
public enum TdLoggerLevel {
	/**
	 * Declaration order is the severity order; TdLogger and TdMemHandler compare by it.
	 */
	DEBUG, INFO, WARN, ERROR
}
