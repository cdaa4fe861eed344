package mirevel.log;

import mirevel.engine.context.Log;

/**
 * Logging of a named field's value.
 */
public class LogExt {
	/**
	 * Logs at info; format holds one %s for the value.
	 */
	public static void filterInfo(String format, String name, String value) {
		Log.info(format, value);
	}
}
