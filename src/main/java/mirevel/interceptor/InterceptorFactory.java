package mirevel.interceptor;

import java.util.concurrent.Callable;

/**
 * Links the interceptor modules of a listener or connector into one chain.
 */
public class InterceptorFactory {

	/**
	 * Each module that is an Interceptor targets the next one, in order; the last one's target is
	 * set later by Listener/Connector.init, through the chain returned: the one interceptor, a
	 * chain that calls the first and hands setTarget to the last, or null when there is none.
	 */
	public Interceptor createInterceptor(Object... modules) {
		// Modules that are not Interceptors are skipped and take no place in the chain.
		Interceptor head = null, last = null;
		for (Object module : modules) {
			if (!(module instanceof Interceptor)) {
				continue;
			}
			Interceptor interceptor = (Interceptor) module;
			if (last == null) {
				head = interceptor;
			} else {
				last.setTarget(interceptor);
			}
			last = interceptor;
		}
		// With zero or one interceptor head equals last, so null or that interceptor itself is
		// returned, with no wrapper.
		if (head == last) {
			return head;
		}
		final Interceptor first = head, end = last;
		return new Interceptor() {
			@Override
			public Object call() throws Exception {
				return first.call();
			}

			@Override
			public void setTarget(Callable<?> target) {
				end.setTarget(target);
			}
		};
	}
}
