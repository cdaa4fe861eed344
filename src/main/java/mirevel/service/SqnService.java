/*
 * Hands out counters that several threads may call at once; each name counts on its own, starting
 * at 1.
 */
package mirevel.service;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sequence numbers per name: 1, 2, 3...
 */
public class SqnService {
	private final ConcurrentMap<String, AtomicLong> sqns = Maps.newConcurrentMap();

	public long getSqn(String name) {
		// computeIfAbsent makes only one AtomicLong per name even under races, so a name never
		// gets the same number twice, and counters are never reset.
		return sqns.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}
}
