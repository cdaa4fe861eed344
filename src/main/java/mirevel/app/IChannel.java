package mirevel.app;

/**
 * A channel, in this JVM or in a child one (this is the msgpack-rpc protocol). process takes
 * {messageId, appName, channelName, logLevel} and the message XML and returns the reply XML, or
 * text starting with "error".
 */
public interface IChannel extends Runnable {
	String getName();

	void init() throws Exception;

	void start();

	void stop();

	/**
	 * info has the four entries in the order above; a failure comes back as reply text starting
	 * with "error", not as an exception.
	 */
	String process(String[] info, String data);
}
