package org.lanlato.utils.eventloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.jupiter.api.Test;

class EventTest {

	@Test
	void eventsReachEveryHandlerOfTheirNameOnOneThreadInTheOrderFired() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		Set<Thread> threads = new CopyOnWriteArraySet<>();
		new EventHandler("testStop") {
			@Override
			public void onEvent(String eventName, Object... args) {
				threads.add(Thread.currentThread());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				seen.add("stop");
			}
		};
		for (String name : List.of("start 1", "start 2")) {
			new EventHandler("testStart") {
				@Override
				public void onEvent(String eventName, Object... args) {
					threads.add(Thread.currentThread());
					seen.add(name);
				}
			};
		}

		new Event("testStop").fire();
		new Event("testStart").fire();
		new Event("testOther").fire();
		for (int i = 0; i < 50 && seen.size() < 3; i++)
			Thread.sleep(20);

		assertEquals(List.of("stop", "start 1", "start 2"), seen);
		assertEquals(1, threads.size());
	}
}
