/*
 * Keeps a static registry from event names to handlers, filled by each handler's constructor.
 * dispatch, run on the event loop, calls the handlers of one name in the order they registered and
 * passes them no arguments.
 */
package org.lanlato.utils.eventloop;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlato.utils.Logger;

/**
 * Handles the events of one name; it registers itself when constructed.
 */
public abstract class EventHandler {

	private static final String TAG = "EventHandler";
	/**
	 * The concurrent map and copy-on-write lists let handlers register while dispatch is
	 * iterating.
	 */
	private static final Map<String, List<EventHandler>> sHandlers = new ConcurrentHashMap<>();

	public EventHandler(String eventName) {
		sHandlers.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(this);
	}

	public abstract void onEvent(String eventName, Object... args);

	static void dispatch(String eventName) {
		for (EventHandler handler : sHandlers.getOrDefault(eventName, List.of())) {
			try {
				handler.onEvent(eventName);
			} catch (RuntimeException e) {
				Logger.e(TAG, "Handler of " + eventName + " failed: " + e);
			}
		}
	}
}
