package mirevel.log;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * Keeps lines in memory until they are replayed into another handler.
 */
public class TdMemHandler implements ILogHandler {
	/**
	 * Each record is {level, line}.
	 */
	private final List<Object[]> records = Lists.newArrayList();

	@Override
	public synchronized void publish(TdLoggerLevel level, String line) {
		records.add(new Object[] { level, line });
	}

	/**
	 * Replays the lines at or above level, in order, and empties the buffer.
	 */
	public synchronized void dumpTo(ILogHandler target, TdLoggerLevel level) {
		for (Object[] record : records) {
			TdLoggerLevel l = (TdLoggerLevel) record[0];
			if (l.compareTo(level) >= 0) {
				target.publish(l, (String) record[1]);
			}
		}
		// Cleared whole, so lines below level are dropped, not kept for a later dump.
		records.clear();
	}
}
