package mirevel.log;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mirevel.core.DynObject;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.util.ResourceLocator;

/**
 * Makes the daily logs of its owner (a channel): log/yyyyMM/dd/<name>.log under the owner's root.
 */
public class LogFactory {
	/**
	 * The separator is literal pattern text, so the day becomes a subfolder of the month folder.
	 */
	private static final DateTimeFormatter DIR_FMT = DateTimeFormatter.ofPattern("yyyyMM" + File.separator + "dd");
	private final DynObject owner;

	public LogFactory(DynObject owner) {
		this.owner = owner;
	}

	public IDailyLog createDailyLog(String name, String level) {
		ResourceLocator locator = owner.getInstance(ResourceLocator.class);
		// The supplier runs for every line, so a line written after midnight goes to the new day's
		// file; getFile makes its folders.
		ILogHandler handler = new TdFileHandler(() -> locator.getFile(
				"log" + File.separator + LocalDate.now().format(DIR_FMT) + File.separator + name + ".log"));
		return new DailyLog(name, Loggers.toLevel(level), handler);
	}

	/**
	 * A message logger comes from the IMsgLogFactory found on the owner's chain when asked, writing
	 * through to this log's file; without one it is a plain logger on this log's file.
	 */
	private class DailyLog extends TdLogger implements IDailyLog {
		DailyLog(String id, TdLoggerLevel level, ILogHandler handler) {
			super(id, level, handler);
		}

		@Override
		public ILog createMsgLogger(String messageId, String logLevel) {
			// Looked up on every call, so a factory added to the owner's chain after this log was
			// made is still used.
			IMsgLogFactory factory = owner.lookup(IMsgLogFactory.class);
			if (factory == null) {
				return new TdLogger(messageId, Loggers.toLevel(logLevel), handler);
			}
			return factory.createMsgLogger(handler, messageId, logLevel);
		}
	}
}
