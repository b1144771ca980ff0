/*
 * Process-wide singleton that hands Runnables to a cached thread pool, which reuses idle threads
 * and creates new ones when none is free.
 */
package com.alberia.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work, such as network requests, off the main thread.
 */
public final class TaskExecutor {

	private static final TaskExecutor INSTANCE = new TaskExecutor();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private TaskExecutor() {
	}

	public static TaskExecutor getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns at once, and the task runs later on a pool thread, so the caller must not expect its
	 * result on return.
	 */
	public final void execute(Runnable task) {
		executor.execute(task);
	}
}
