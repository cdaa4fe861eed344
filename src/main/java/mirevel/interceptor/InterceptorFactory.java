package mirevel.interceptor;

/**
 * Links the interceptor modules of a listener or connector into one chain.
 */
public class InterceptorFactory {

	/**
	 * Each module that is an Interceptor targets the next one, in order; the last one's target is
	 * set later by Listener/Connector.init. Returns the head, or null when there is none.
	 */
	public Interceptor createInterceptor(Object... modules) {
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
		return head;
	}
}
