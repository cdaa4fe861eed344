package mirevel.log;

/**
 * A channel's log, a file per day; it makes the logger of each message.
 */
public interface IDailyLog extends ILog {
	/**
	 * messageId names the logger; logLevel is a level name such as DEBUG.
	 */
	ILog createMsgLogger(String messageId, String logLevel);
}
