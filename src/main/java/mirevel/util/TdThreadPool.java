package mirevel.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A worker pool of 4 to 64 threads with no queue: work handed over while every thread is busy is
 * rejected (RejectedExecutionException). Idle threads end after a minute.
 */
public class TdThreadPool extends ThreadPoolExecutor {

	public TdThreadPool() {
		super(4, 64, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		allowCoreThreadTimeOut(true);
	}
}
