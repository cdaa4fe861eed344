package mirevel.engine.module;

import mirevel.log.ILog;
import mirevel.log.ILogHandler;

/**
 * Makes the logger of one message; fallbackHandler is the channel's daily log.
 */
public interface IMsgLogFactory {
	ILog createMsgLogger(ILogHandler fallbackHandler, String id, String logLevel);
}
