/*
 * Sends log calls to the ILog seeded in Context for the current scope, or to one shared console
 * logger at INFO level when none is seeded. Each call looks the logger up again, so a later seed
 * takes effect at once.
 */
package mirevel.engine.context;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.Closeable;
import java.io.IOException;

import mirevel.context.Context;
import mirevel.log.ILog;
import mirevel.log.Loggers;

/**
 * Logs to the ILog in Context (seeded per message), or to a console logger when there is none.
 * A message is formatted only when arguments are given.
 */
public final class Log {
	/**
	 * memoize builds the console logger on first use and returns that same logger afterwards.
	 */
	private static final Supplier<ILog> CONSOLE = Suppliers
			.memoize(() -> Loggers.consoleLogger("console", "INFO"));

	private Log() {
	}

	private static ILog log() {
		ILog log = Context.getInstance(ILog.class);
		return log != null ? log : CONSOLE.get();
	}

	public static void seed(ILog log) {
		Context.seed(ILog.class, log);
	}

	public static boolean isDebugEnabled() {
		return log().isDebugEnabled();
	}

	public static boolean isInfoEnabled() {
		return log().isInfoEnabled();
	}

	public static void debug(String format, Object... args) {
		log().debug(format, args);
	}

	public static void info(String format, Object... args) {
		log().info(format, args);
	}

	public static void warn(String format, Object... args) {
		log().warn(format, args);
	}

	public static void error(String format, Object... args) {
		log().error(format, args);
	}

	public static void error(Throwable t, String format, Object... args) {
		log().error(t, format, args);
	}

	public static void ignore(Throwable t) {
		log().ignore(t);
	}

	public static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// A failed close is handed to ignore instead of being thrown, so callers can close in
			// finally blocks without a try.
			ignore(e);
		}
	}
}
