/*
 * Exercises DefaultIOGroup with ValueItem doubles: membership rules, the polling an active group
 * runs, and explicit readAllItems and fireAllItems calls. An item is reported when its value
 * differs from the one last reported, so a first read reports every item and a later read only the
 * changed ones, while fireAllItems reports all of them regardless.
 */
package dk.garteto.io;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DefaultIOGroupTest {

	@Test
	public void activeGroupPollsItsItemsAndFiresOnChange() throws Exception {
		// Created inactive, so no polling runs and nothing is reported until setActive(true).
		DefaultIOGroup group = new DefaultIOGroup("g", false, 10);
		ValueItem a = new ValueItem(group, "a", 1);
		ValueItem b = new ValueItem(group, "b", 2);
		group.addItem(a);
		group.addItem(b);
		// Adding an item already in the group keeps it once, as the size of 2 shows.
		group.addItem(a);
		assertEquals(2, group.getItems().size());
		assertSame(b, group.getItem("b"));
		assertNull(group.getItem("x"));

		BlockingQueue<IOItem> heard = new LinkedBlockingQueue<>();
		group.addIOListener(heard::add);
		group.setActive(true);
		assertTrue(group.isActive());
		// On activation each of the two items is reported once because nothing has been reported
		// yet, and then the group stays quiet while values hold.
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		assertNull(heard.poll(50, TimeUnit.MILLISECONDS));

		a.writeValue(5);
		assertSame(a, heard.poll(2, TimeUnit.SECONDS));
		// getOldValue now holds 5, the value the group has just reported.
		assertEquals(5, a.getOldValue());

		group.setActive(false);
		// Lets the polling stop before the queue is cleared, so a poll already running cannot add
		// to it afterwards.
		Thread.sleep(100);
		heard.clear();
		a.writeValue(6);
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));

		group.removeItem(a);
		assertNull(group.getItem("a"));
	}

	@Test(expected = RbxIOException.class)
	public void removingAnItemNotInTheGroupThrows() throws Exception {
		DefaultIOGroup group = new DefaultIOGroup("g", false, 10);
		group.removeItem(new ValueItem(group, "a", 1));
	}

	@Test
	public void readAllItemsFiresChangedValuesAndFireAllItemsFiresEach() throws Exception {
		DefaultIOGroup group = new DefaultIOGroup("g", false, 10);
		ValueItem a = new ValueItem(group, "a", 1);
		ValueItem b = new ValueItem(group, "b", 2);
		group.addItem(a);
		group.addItem(b);
		List<IOItem> heard = new ArrayList<>();
		IOListener listener = heard::add;
		group.addIOListener(listener);

		group.readAllItems(IOItem.DEVICE_READ);
		assertEquals(Arrays.asList(a, b), heard);
		heard.clear();
		b.writeValue(7);
		// After only b changes, a cache read reports b alone; the earlier device read reported a
		// then b in insertion order.
		group.readAllItems(IOItem.CACHE_READ);
		assertEquals(Arrays.asList(b), heard);

		heard.clear();
		group.fireAllItems();
		assertEquals(Arrays.asList(a, b), heard);

		List<IOItem> other = new ArrayList<>();
		// A listener passed directly is the only one told, so the group's own listener still has
		// two entries.
		group.fireAllItems(other::add);
		assertEquals(Arrays.asList(a, b), other);
		assertEquals(2, heard.size());

		group.removeIOListener(listener);
		group.fireAllItems();
		assertEquals(2, heard.size());
	}

	@Test(expected = RbxIOException.class)
	public void readAllItemsOfAnEmptyGroupThrows() throws Exception {
		// An empty group has nothing to read and throws instead of returning quietly.
		new DefaultIOGroup("g", false, 10).readAllItems(IOItem.CACHE_READ);
	}
}
