package org.lanlato.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CircularBufferTest {

	@Test
	void aFullBufferOverwritesItsOldest() {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(2, "test");
		buffer.put(1);
		buffer.put(2);
		buffer.put(3);
		assertEquals(2, buffer.get());
		assertEquals(3, buffer.get());
		assertNull(buffer.get());
	}

	@Test
	void aReaderThreadGetsTheWritersElementsInOrder() throws Exception {
		CircularBuffer<Integer> buffer = new CircularBuffer<>(48);
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				buffer.put(i);
		});
		writer.start();
		int last = -1;
		while (writer.isAlive() || last < 199999) {
			Integer value = buffer.get();
			if (value != null) {
				assertTrue(value > last, value + " after " + last);
				last = value;
			}
		}
	}
}
