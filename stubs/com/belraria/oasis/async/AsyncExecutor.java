/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * AsyncExecutor: runs a task on a background thread of its own; the bus counts it as pending until it ends.
 */
package com.belraria.oasis.async;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.belraria.luna.Bus;

public final class AsyncExecutor {
	private AsyncExecutor() {
	}

	public static <V> void execute(AsyncCallable<V> task, String threadName) {
		Bus.begin();
		Thread t = new Thread(() -> {
			try {
				task.call();
			} catch (Exception e) {
				Logger.getLogger(threadName).log(Level.WARNING, threadName, e);
			} finally {
				Bus.end();
			}
		}, threadName);
		t.start();
	}
}
