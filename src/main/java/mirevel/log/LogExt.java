package mirevel.log;

import mirevel.engine.context.Log;

/**
 * Logging of a named field's value.
 */
public class LogExt {
	/**
	 * Logs at info; the last %s in format is replaced by the value and the rest of the text is
	 * not formatted.
	 */
	public static void filterInfo(String format, String name, String value) {
		// format must hold %s; the value is inserted as is, so a % inside it is kept.
		int i = format.lastIndexOf("%s");
		Log.info(format.substring(0, i) + value + format.substring(i + 2));
	}
}
