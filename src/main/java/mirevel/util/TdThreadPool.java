package mirevel.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A worker pool of 4 to 64 threads with no queue: work handed over while every thread is busy is
 * rejected (RejectedExecutionException). Idle threads end after a minute. A core size above the
 * maximum raises the maximum, and a maximum below the core size lowers the core size.
 */
public class TdThreadPool extends ThreadPoolExecutor {

	public TdThreadPool() {
		super(4, 64, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		// Core threads also time out, so an idle pool shrinks to no threads.
		allowCoreThreadTimeOut(true);
	}

	@Override
	public void setCorePoolSize(int corePoolSize) {
		// ThreadPoolExecutor rejects a core size above the maximum, so the maximum is raised
		// first.
		if (corePoolSize > getMaximumPoolSize()) {
			super.setMaximumPoolSize(corePoolSize);
		}
		super.setCorePoolSize(corePoolSize);
	}

	@Override
	public void setMaximumPoolSize(int maximumPoolSize) {
		// Likewise the core size is lowered first, since a maximum below it is rejected.
		if (maximumPoolSize < getCorePoolSize()) {
			super.setCorePoolSize(maximumPoolSize);
		}
		super.setMaximumPoolSize(maximumPoolSize);
	}
}
