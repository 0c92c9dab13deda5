package org.lanlato.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TaskTest {
	private final List<String> calls = new CopyOnWriteArrayList<>();

	private Task task(boolean prepared, int passes) {
		return new Task() {
			@Override
			public boolean preTask() {
				calls.add("pre");
				return prepared;
			}

			@Override
			public boolean task() {
				calls.add("task");
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return false;
				}
				return calls.size() <= passes;
			}

			@Override
			public void postTask() {
				calls.add("post");
			}
		};
	}

	@Test
	void postTaskRunsOnlyWhenPreTaskSucceeded() throws Exception {
		Task task = task(false, 5);
		task.start();
		task.join(5000);
		assertEquals(List.of("pre"), calls);
		assertFalse(task.isRunning());
	}

	@Test
	void theLoopEndsWhenTaskReturnsFalse() throws Exception {
		Task task = task(true, 2);
		task.start();
		task.join(5000);
		assertEquals(List.of("pre", "task", "task", "post"), calls);
		assertFalse(task.isRunning());
	}

	@Test
	void stopTaskEndsARunningLoop() throws Exception {
		Task task = task(true, Integer.MAX_VALUE);
		task.start();
		Thread.sleep(100);
		task.stopTask();
		task.join(5000);
		assertFalse(task.isAlive());
		assertEquals("post", calls.get(calls.size() - 1));
	}
}
