/*
 * Wraps whatever it targets, writing to BS around the target's call, tagged with the current
 * message's id.
 */
package mirevel.channel;

import java.util.concurrent.Callable;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.MsgContext;
import mirevel.interceptor.Interceptor;

/**
 * Test interceptor: writes "messageId[" before its target's output and "]" after it.
 */
public class Around implements Interceptor {
	/**
	 * Set when the chain is linked, either to the next module or, for the last one, by
	 * Listener/Connector.init.
	 */
	private Callable<?> target;

	@Override
	public void setTarget(Callable<?> target) {
		this.target = target;
	}

	@Override
	public Object call() throws Exception {
		BS.write((Context.getInstance(MsgContext.class).getMessageId() + "[").getBytes());
		// The target's result is dropped; if it throws, the closing bracket is never written.
		target.call();
		BS.write("]".getBytes());
		return null;
	}
}
