/*
 * Fixes the blocking handoffs of the syncobject package: sendMsg waits until another thread takes
 * the message with waitMsg, and FIFOSync hands items out in put order while put blocks once the
 * buffer holds its maximum.
 */
package dk.garteto.utils.syncobject;

import static org.junit.Assert.*;

import org.junit.Test;

public class SyncObjectTest {

	@Test
	public void sendMsgReturnsOnceTheMessageIsTaken() throws Exception {
		SyncObject sync = new SyncObject();
		Thread sender = new Thread(() -> sync.sendMsg("hello"));
		sender.start();
		// The sender still being alive after 200 ms shows sendMsg blocks until the message is
		// taken.
		sender.join(200);
		assertTrue(sender.isAlive());

		assertEquals("hello", sync.waitMsg());
		sender.join(2000);
		assertFalse(sender.isAlive());
	}

	@Test
	public void fifoKeepsOrderAndBlocksWhenFull() throws Exception {
		FIFOSync fifo = new FIFOSync();
		// With room for one item, the second put waits until a get frees space.
		fifo.setMaxBufferSize(1);
		fifo.put("a");
		Thread producer = new Thread(() -> fifo.put("b"));
		producer.start();
		producer.join(200);
		assertTrue(producer.isAlive());

		assertEquals("a", fifo.get());
		producer.join(2000);
		assertFalse(producer.isAlive());

		// After setting 0, two puts return at once on this thread, so zero lifts the limit rather
		// than blocking every put.
		fifo.setMaxBufferSize(0);
		fifo.put("c");
		fifo.put("d");
		assertEquals("b", fifo.get());
		assertEquals("c", fifo.get());
		assertEquals("d", fifo.get());
	}
}
