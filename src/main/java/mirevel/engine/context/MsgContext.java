package mirevel.engine.context;

/**
 * The values of one message, seeded into Context as MsgContext.class.
 */
public class MsgContext {
	private final String messageId;
	private final String appName;
	private final String channelName;
	private final long startTime;
	private String log_level;
	private String processId;
	/** Milliseconds from the start; 60 s until setTimeOut. */
	private long timeOut = 60000;

	public MsgContext(String messageId, String appName, String channelName, long startTime) {
		this.messageId = messageId;
		this.appName = appName;
		this.channelName = channelName;
		this.startTime = startTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getAppName() {
		return appName;
	}

	public String getChannelName() {
		return channelName;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getLog_level() {
		return log_level;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/**
	 * Counted from startTime, not from this call, so a late setTimeOut can leave no time at once.
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Milliseconds left before the message times out; negative once past.
	 */
	public long leftTime() {
		// With start 1000, timeout 60000 and now 61500, this gives -500.
		return startTime + timeOut - System.currentTimeMillis();
	}
}
