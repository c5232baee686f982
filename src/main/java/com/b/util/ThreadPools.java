package com.b.util;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Collection of utility methods relative to ThreadPools
 * 
 */
public class ThreadPools {
	/**
	 * Passed as the pre value, which the two-argument overload ignores.
	 */
	public static final int DEFAULT_THREADS = 16;

	private ThreadPools() {
	}

	/**
	 * Provide a cached ThreadPool with the given core pool size, discarding rejected tasks.
	 * 
	 * @return A ThreadPoolExecutor whose threads run at maximum priority
	 */
	public static ThreadPoolExecutor newPool(final int max) {
		return newPool(max, DEFAULT_THREADS);
	}

	/**
	 * Provide a cached ThreadPool with the given core pool size, discarding rejected tasks.<br>
	 * The pre-allocation value is not used.
	 * 
	 * @return A ThreadPoolExecutor whose threads run at maximum priority
	 */
	public static ThreadPoolExecutor newPool(final int max, final int pre) {
		return ThreadPools.newPool(max, new ThreadPoolExecutor.DiscardPolicy());
	}

	/**
	 * Provide a cached ThreadPool with the given core pool size and rejection handler.
	 * 
	 * @return A ThreadPoolExecutor whose threads run at maximum priority
	 */
	public static ThreadPoolExecutor newPool(final int max, final RejectedExecutionHandler handler) {
		if (max < 1) {
			throw new IllegalArgumentException("maxThreads must be at least one.");
		}

		final ThreadFactory factory = new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable run) {
				final Thread result = new Thread(run);
				result.setName(result.getName() + "-fromPool");
				result.setPriority(Thread.MAX_PRIORITY);
				return result;
			}
		};

		// The cast holds because newCachedThreadPool returns a ThreadPoolExecutor. Its maximum
		// size stays unbounded, so the handler mainly sees tasks submitted after shutdown.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool(factory);

		pool.setRejectedExecutionHandler(handler);

		// The cached pool starts with a core size of 0. Raising it keeps up to max idle threads
		// alive instead of letting them expire.
		pool.setCorePoolSize(max);
		return pool;
	}
}
