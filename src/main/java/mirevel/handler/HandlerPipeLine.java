package mirevel.handler;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * An ordered chain of handlers: handle(data) gives the data to the first one, and each handler
 * passes it on to the next through its HandlerContext.
 */
public class HandlerPipeLine<T extends Handler> {
	private final List<T> handlers = Lists.newArrayList();

	public void addLast(T handler) {
		handlers.add(handler);
	}

	public void handle(Object data) {
		handleFrom(0, data);
	}

	/**
	 * Runs the handler at index with a context whose next goes on to the one after it; past the
	 * last handler the data is dropped.
	 */
	private void handleFrom(final int index, Object data) {
		// An empty pipeline does nothing with the data.
		if (index < handlers.size()) {
			// Each step runs inside the previous handler's call: the rest of the chain finishes
			// before next returns, and stack depth grows with the number of handlers.
			handlers.get(index).handle(new HandlerContext() {
				@Override
				public void next(Object data) {
					handleFrom(index + 1, data);
				}
			}, data);
		}
	}
}
