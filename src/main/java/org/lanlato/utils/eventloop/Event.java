package org.lanlato.utils.eventloop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named event. fire() queues it for the one event-loop thread, which hands events, in the order
 * fired, to every EventHandler of that name.
 */
public class Event {

	/**
	 * With one thread, handlers never overlap and see events in the order fired. The thread is a
	 * daemon, so it doesn't keep the JVM alive.
	 */
	private static final ExecutorService sLoop = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "EventLoop");
		thread.setDaemon(true);
		return thread;
	});

	private final String mName;

	public Event(String name) {
		mName = name;
	}

	public void fire() {
		// Returns at once. Handlers get the name and no args.
		sLoop.execute(() -> EventHandler.dispatch(mName));
	}
}
