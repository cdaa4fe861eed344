package mirevel.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.google.common.base.Throwables;

/**
 * A logger with an id and a level; it writes lines "time LEVEL [id] message" to its handler.
 */
public class TdLogger implements ILog {
	static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private final String id;
	/**
	 * volatile so setLogLevel takes effect on other threads without locking.
	 */
	private volatile TdLoggerLevel level;
	/**
	 * protected so DailyLog can hand the same handler to its message loggers.
	 */
	protected volatile ILogHandler handler;

	public TdLogger(String id, TdLoggerLevel level, ILogHandler handler) {
		this.id = id;
		this.level = level;
		this.handler = handler;
	}

	public void setLogLevel(String logLevel) {
		level = Loggers.toLevel(logLevel);
	}

	public TdLoggerLevel getLevel() {
		return level;
	}

	private boolean enabled(TdLoggerLevel l) {
		// Enum order is the threshold: at WARN, WARN and ERROR pass, DEBUG and INFO are dropped.
		return l.compareTo(level) >= 0;
	}

	/**
	 * The format is applied only when arguments are given, so a lone '%' is kept as is.
	 */
	private void log(TdLoggerLevel l, Throwable t, String format, Object... args) {
		if (!enabled(l)) {
			return;
		}
		// Runs only after the level check, so a disabled call never reaches String.format.
		String msg = args == null || args.length == 0 ? format : String.format(format, args);
		if (t != null) {
			msg = msg + System.lineSeparator() + Throwables.getStackTraceAsString(t);
		}
		handler.publish(l, LocalDateTime.now().format(TIME_FMT) + " " + l + " [" + id + "] " + msg);
	}

	@Override
	public boolean isDebugEnabled() {
		return enabled(TdLoggerLevel.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return enabled(TdLoggerLevel.INFO);
	}

	@Override
	public void debug(String format, Object... args) {
		log(TdLoggerLevel.DEBUG, null, format, args);
	}

	@Override
	public void info(String format, Object... args) {
		log(TdLoggerLevel.INFO, null, format, args);
	}

	@Override
	public void warn(String format, Object... args) {
		log(TdLoggerLevel.WARN, null, format, args);
	}

	@Override
	public void error(String format, Object... args) {
		log(TdLoggerLevel.ERROR, null, format, args);
	}

	@Override
	public void error(Throwable t, String format, Object... args) {
		log(TdLoggerLevel.ERROR, t, format, args);
	}

	/**
	 * An ignored exception is kept at debug level.
	 */
	@Override
	public void ignore(Throwable t) {
		log(TdLoggerLevel.DEBUG, t, "ignored");
	}
}
