package mirevel.app;

import java.util.concurrent.Executor;

/**
 * An application: runs submitted work and holds typed instances.
 */
public interface IApp extends Executor {
	<T> T getInstance(Class<T> type);
}
