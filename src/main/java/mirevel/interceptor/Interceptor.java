package mirevel.interceptor;

import java.util.concurrent.Callable;

/**
 * A link of a call chain: call() runs around its target.
 */
public interface Interceptor extends Callable<Object> {
	/**
	 * The target is what call() runs around; set it before call.
	 */
	void setTarget(Callable<?> target);
}
