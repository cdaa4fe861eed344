package mirevel.engine.endpoint;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * A listener component: it hands each request to the executor, which runs it in a new message,
 * and calls the target there. Its public init/start/stop run with the channel's.
 */
public interface IEndPoint {
	void setExecutor(Executor executor);

	void setTarget(Callable<?> target);
}
