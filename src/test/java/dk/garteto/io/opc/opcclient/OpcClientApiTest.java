/*
 * Runs OpcClientApi against the test native bridge, whose two listed servers begin with
 * Stub.OpcSim.1 offering readable and writable Static items and a read-only Device.Counter. Each
 * test gets a fresh connection made in demo mode by connect and released by release, so tests add
 * groups without removing them. Notifications are collected in blocking queues and polled with
 * time limits, because they may arrive on another thread.
 */
package dk.garteto.io.opc.opcclient;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dk.garteto.io.DefaultIOGroup;
import dk.garteto.io.DefaultIOItemBrowseTreeNode;
import dk.garteto.io.IOItem;
import dk.garteto.io.IOItemBrowseTreeNode;
import dk.garteto.io.IOQuality;
import dk.garteto.io.IOItemWriteValue;
import dk.garteto.io.IOServerInfo;
import dk.garteto.io.JTreeIOTreeNode;
import dk.garteto.io.RbxIOException;

public class OpcClientApiTest {
	/**
	 * The first server the bridge lists, which each test connects to.
	 */
	static final String SERVER = "Stub.OpcSim.1";
	OpcClientApi api;

	@Before
	public void connect() throws Exception {
		// Demo mode must be on before each connection, since without it the licence check refuses,
		// as the first test shows.
		OpcStub.setDemoMode(true);
		api = new OpcClientApi(SERVER);
	}

	/**
	 * Runs even after a failed test, so no connection carries over to the next one.
	 */
	@After
	public void release() throws Exception {
		api.releaseConnection(5000);
	}

	@Test
	public void withoutDemoModeTheLicenceCheckRefusesToConnect() throws Exception {
		api.join(5000); // the connected client's own thread is done with its demo check
		OpcStub.setDemoMode(false);
		Throwable refused = null;
		try {
			// Should the constructor succeed, the connection is freed and refused stays null, so
			// printStackTrace below fails the test.
			new OpcClientApi(SERVER).releaseConnection();
		} catch (Throwable t) {
			refused = t;
		}
		StringWriter trace = new StringWriter();
		refused.printStackTrace(new PrintWriter(trace));
		// The refusal is recognised by a LicenseManager frame in its stack trace rather than by
		// its type, and the trace is the assertion message so a failure shows it.
		assertTrue(trace.toString(), trace.toString().contains("LicenseManager"));
	}

	@Test
	public void listsTheServers() throws Exception {
		IOServerInfo[] servers = OpcClientApi.getServerInfo();
		assertEquals(2, servers.length);
		assertEquals(SERVER, servers[0].getName());
		// toString is the bare server name, the same string that getName returns.
		assertEquals(SERVER, servers[0].toString());
		assertNotNull(servers[1].getVendor());
	}

	@Test
	public void connectsAndReleases() throws Exception {
		// A second connection to the other listed server on the local host; a handle of 0 or more
		// marks it connected and -1 released.
		OpcClientApi other = new OpcClientApi("localhost", "Stub.OpcSim.2", 1000);
		assertEquals("Stub.OpcSim.2", other.getServerName());
		assertTrue(other.getHandle() >= 0);
		other.releaseConnection();
		assertEquals(-1, other.getHandle());
		// The release finishes the notify thread, so once it is joined it has ended and cannot
		// keep the JVM alive.
		other.notifyThread.join(2000);
		assertFalse(other.notifyThread.isAlive());
	}

	@Test
	public void anUnknownServerOrAnotherHostIsRefused() {
		// An unknown server name and a host other than the local one both end in RbxIOException;
		// the server name is the assertion message, so a failure names its case.
		for (String[] target : new String[][] { { null, "No.Such.Server" }, { "remote.example", SERVER } }) {
			assertThrows(target[1], RbxIOException.class, () -> new OpcClientApi(target[0], target[1]));
		}
	}

	@Test
	public void addsListsAndRemovesGroups() throws Exception {
		OpcGroup one = api.addGroup("one", true, 100, 0f);
		api.addGroup("two", false, 100, 0f);
		assertEquals(2, api.getGroups().size());
		// Group names must be unique within a connection.
		assertThrows(RbxIOException.class, () -> api.addGroup("one", true, 100, 0f));
		one.setActive(false);
		assertFalse(one.isActive());
		api.removeGroup(one);
		assertEquals(1, api.getGroups().size());
		assertThrows(RbxIOException.class, () -> api.removeGroup(one));
		// Removing a group twice, or a group this connection never made, throws instead of being
		// ignored.
		assertThrows(RbxIOException.class, () -> api.removeGroup(new DefaultIOGroup("plain", false, 100)));
	}

	@Test
	public void itemsTakeTypeAndRightsFromTheServer() throws Exception {
		OpcGroup group = api.addGroup("items", false, 100, 0f);
		OpcItem number = group.addItem("Static.Int", "", true, IOItem.DATATYPE_USE_NATIVE, "int");
		// The same server item is added twice under different names; the second asks for strings,
		// so 42 written through the first reads back as "42" through it.
		OpcItem text = group.addItem("Static.Int", "", true, IOItem.DATATYPE_STRING, "text");
		OpcItem counter = group.addItem("Device.Counter", "", true, IOItem.DATATYPE_USE_NATIVE, "counter");
		// USE_NATIVE resolves to the server's type, and access rights come from the server, not
		// from the caller.
		assertEquals(IOItem.DATATYPE_INT, number.getDataType());
		assertEquals(IOItem.READ_AND_WRITE, number.getAccessRights());
		assertEquals(IOItem.READ_ONLY, counter.getAccessRights());
		assertSame(text, group.getItem("text"));
		number.writeValue(42);
		assertEquals("42", text.readValue());
		assertThrows(RbxIOException.class, () -> group.addItem("No.Such.Item", "", true, IOItem.DATATYPE_USE_NATIVE, "none"));

		group.removeItem(number);
		assertNull(group.getItem("int"));
		// A removed item is marked invalid and every later read, write or removal of it throws.
		assertTrue(number.isInvalid());
		assertThrows(RbxIOException.class, () -> number.readValue());
		assertThrows(RbxIOException.class, () -> number.writeValue(1));
		assertThrows(RbxIOException.class, () -> group.removeItem(number));
	}

	@Test
	public void writesAndReadsEachDataType() throws Exception {
		OpcGroup group = api.addGroup("values", false, 100, 0f);
		OpcItem bool = group.addItem("Static.Bool", "", true, IOItem.DATATYPE_USE_NATIVE, "bool");
		OpcItem integer = group.addItem("Static.Int", "", true, IOItem.DATATYPE_USE_NATIVE, "int");
		OpcItem real = group.addItem("Static.Float", "", true, IOItem.DATATYPE_USE_NATIVE, "float");
		OpcItem dbl = group.addItem("Static.Double", "", true, IOItem.DATATYPE_USE_NATIVE, "double");
		OpcItem text = group.addItem("Static.String", "", true, IOItem.DATATYPE_USE_NATIVE, "string");
		String arrays = "Static.Arrays.";
		OpcItem bools = group.addItem(arrays + "BoolArray", "", true, IOItem.DATATYPE_USE_NATIVE, "bools");
		OpcItem ints = group.addItem(arrays + "IntArray", "", true, IOItem.DATATYPE_USE_NATIVE, "ints");
		OpcItem floats = group.addItem(arrays + "FloatArray", "", true, IOItem.DATATYPE_USE_NATIVE, "floats");
		OpcItem doubles = group.addItem(arrays + "DoubleArray", "", true, IOItem.DATATYPE_USE_NATIVE, "doubles");

		bool.writeValue(true);
		assertEquals(Boolean.TRUE, bool.readValue());
		bool.writeValue(Boolean.FALSE);
		assertEquals(Boolean.FALSE, bool.readValue(IOItem.DEVICE_READ));
		integer.writeIntValue(7);
		assertEquals(7, integer.readValue());
		integer.writeValue(Integer.valueOf(8));
		// Reading through the api with the item gives the same value as the item's own readValue.
		assertEquals(8, api.readValue(integer, 0));
		real.writeValue(1.5f);
		assertEquals(1.5f, real.readValue());
		real.writeValue(Float.valueOf(2.5f));
		assertEquals(2.5f, real.readValue());
		dbl.writeValue(0.25);
		assertEquals(0.25, dbl.readValue());
		dbl.writeValue(Double.valueOf(0.5));
		assertEquals(0.5, dbl.readValue());
		text.writeValue("hello");
		assertEquals("hello", text.readValue());
		bools.writeValue(new boolean[] { true, false });
		// Arrays come back as primitive arrays of the matching element type.
		assertArrayEquals(new boolean[] { true, false }, (boolean[]) bools.readValue());
		ints.writeValue(new int[] { 1, 2, 3 });
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) ints.readValue());
		floats.writeValue(new float[] { 1.5f });
		// A delta of 0 demands exact equality of the floats.
		assertArrayEquals(new float[] { 1.5f }, (float[]) floats.readValue(), 0f);
		doubles.writeValue(new double[] { 0.5, 0.25 });
		assertArrayEquals(new double[] { 0.5, 0.25 }, (double[]) doubles.readValue(), 0);

		// A value the item's type cannot take, or any write to a read-only item, throws.
		assertThrows(RbxIOException.class, () -> integer.writeValue("not a number"));
		OpcItem counter = group.addItem("Device.Counter", "", true, IOItem.DATATYPE_USE_NATIVE, "counter");
		assertThrows(RbxIOException.class, () -> counter.writeValue(1));
	}

	@Test
	public void readAllItemsAndFireAllItemsTellTheGroupsListeners() throws Exception {
		OpcGroup group = api.addGroup("read", false, 100, 0f);
		OpcItem integer = group.addItem("Static.Int", "", true, IOItem.DATATYPE_USE_NATIVE, "int");
		OpcItem text = group.addItem("Static.String", "", true, IOItem.DATATYPE_USE_NATIVE, "string");
		BlockingQueue<IOItem> heard = new LinkedBlockingQueue<>();
		group.addIOListener(heard::add);

		// The first read reports both items because nothing was reported yet; after 99 is written,
		// a second read reports only the integer.
		group.readAllItems(0);
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		integer.writeValue(99);
		group.readAllItems(0);
		assertSame(integer, heard.poll(2, TimeUnit.SECONDS));
		assertEquals(99, integer.getOldValue());
		// The string did not change, so nothing more arrives.
		assertNull(heard.poll(100, TimeUnit.MILLISECONDS));

		// Both items go to the given listener, and the quality last reported is now good.
		group.fireAllItems(heard::add, true, 0);
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		assertNotNull(heard.poll(2, TimeUnit.SECONDS));
		assertTrue(integer.isOldQualityGood());
	}

	@Test
	public void writeMultipleItemsWritesTheGoodAndMarksTheBad() throws Exception {
		OpcGroup group = api.addGroup("multi", false, 100, 0f);
		OpcItem integer = group.addItem("Static.Int", "", true, IOItem.DATATYPE_USE_NATIVE, "int");
		OpcItem ints = group.addItem("Static.Arrays.IntArray", "", true, IOItem.DATATYPE_USE_NATIVE, "ints");
		OpcItem counter = group.addItem("Device.Counter", "", true, IOItem.DATATYPE_USE_NATIVE, "counter");
		// The failing entry sits between two good ones, showing that one bad write neither stops
		// the later entries nor makes the call return false.
		Vector writes = new Vector();
		IOItemWriteValue good = new IOItemWriteValue(integer, Integer.valueOf(5));
		IOItemWriteValue array = new IOItemWriteValue(ints, new int[] { 4, 5 });
		IOItemWriteValue bad = new IOItemWriteValue(counter, Integer.valueOf(1));
		writes.add(good);
		writes.add(bad);
		writes.add(array);

		assertTrue(api.writeMultipleItems(writes));
		assertEquals(5, integer.readValue());
		assertArrayEquals(new int[] { 4, 5 }, (int[]) ints.readValue());
		assertNull(good.getErrorText());
		// A failed entry carries its error text and a written one none.
		assertNotNull(bad.getErrorText());
		// An empty batch gives false.
		assertFalse(api.writeMultipleItems(new Vector()));
	}

	@Test
	public void debugLevelTakesZeroToThree() {
		api.setDebugLevel(OpcClientApi.DEBUG_LEVEL_ALL);
		api.setDebugLevel(OpcClientApi.DEBUG_LEVEL_NORMAL);
		for (int level : new int[] { -1, 4 }) {
			// Only levels 0 to 3 are accepted; -1 and 4 are rejected with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> api.setDebugLevel(level));
		}
	}

	@Test
	public void anActiveGroupHearsWhatAnotherConnectionWrites() throws Exception {
		OpcGroup active = api.addGroup("active", true, 50, 0f);
		OpcGroup inactive = api.addGroup("inactive", false, 50, 0f);
		active.addItem("Static.Double", "", true, IOItem.DATATYPE_USE_NATIVE, "watched");
		inactive.addItem("Static.Double", "", true, IOItem.DATATYPE_USE_NATIVE, "unwatched");
		BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
		active.addIOListener(item -> heard.add(item.getOldValue()));
		inactive.addIOListener(item -> heard.add("inactive"));

		// The write comes from a second connection, so the change must reach the active group
		// through the server rather than through this api.
		OpcClientApi writer = new OpcClientApi(SERVER);
		try {
			writer.addGroup("writer", false, 100, 0f).addItem("Static.Double", "", true, IOItem.DATATYPE_USE_NATIVE, "w").writeValue(123.5);
			Object value;
			// Earlier reports such as the item's first value are skipped until 123.5 arrives; each
			// must come within 2 s and none from the inactive group.
			do {
				value = heard.poll(2, TimeUnit.SECONDS);
				assertNotNull(value);
				assertNotEquals("inactive", value);
			} while (!Double.valueOf(123.5).equals(value));
			// After 123.5 nothing more arrives within 300 ms, so the change was reported once.
			assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			writer.releaseConnection();
		}
	}

	@Test
	public void qualityCodesDecodeAndItemsKeepTheReportedQuality() throws Exception {
		// 0x56 is 01 0101 10 in binary: the top two bits give the quality, the middle four the
		// substatus and the low two the limit field, read here as uncertain, engineering units
		// exceeded and high limited.
		OpcQuality uncertain = new OpcQuality(0x56);
		assertEquals(IOQuality.QUALITY_UNCERTAIN, uncertain.getQuality());
		assertEquals(IOQuality.UNCERTAIN_ENGINEERING_UNITS_EXCEEDED, uncertain.getSubStatus());
		assertEquals(IOQuality.LIMIT_HIGHLIMITED, uncertain.getLimitField());
		assertFalse(uncertain.isQualityGood());

		OpcGroup group = api.addGroup("quality", false, 100, 0f);
		OpcItem item = group.addItem("Static.Int", "", true, IOItem.DATATYPE_USE_NATIVE, "int");
		// Before any read an item's last quality is bad non-specific, and one read makes it good.
		assertFalse(item.isOldQualityGood());
		assertEquals(IOQuality.BAD_NON_SPECIFIC, item.getOldQuality().getSubStatus());
		group.readAllItems(0);
		assertTrue(item.isOldQualityGood());
		assertEquals(IOQuality.QUALITY_GOOD, item.getOldQuality().getQuality());
	}

	@Test
	public void browsesTheServersItems() throws Exception {
		IOItemBrowseTreeNode root = api.getServerItemsInfo();
		assertEquals(2, root.getChildCount());
		// The first root child is Static, whose sixth child is Static.Arrays; its second child is
		// IntArray, and the whole tree holds 10 leaves.
		IOItemBrowseTreeNode arrays = root.getChildAt(0).getChildAt(5);
		assertEquals("Static.Arrays", arrays.getLongName());
		IOItemBrowseTreeNode ints = arrays.getChildAt(1);
		assertEquals("IntArray", ints.getShortName());
		assertEquals("Static.Arrays.IntArray", ints.getLongName());
		assertTrue(ints.isLeaf());
		assertEquals(10, new JTreeIOTreeNode(root).getLeafCount());

		DefaultIOItemBrowseTreeNode branch = new DefaultIOItemBrowseTreeNode("Static", "Static");
		// Given a node and false, the browse fills only that node's direct children into it and
		// returns the same node, so Static.Arrays stays without children.
		assertSame(branch, api.getServerItemsInfo(branch, false));
		assertEquals(6, branch.getChildCount());
		assertEquals("Static.Arrays", branch.getChildAt(5).getLongName());
		assertEquals(0, branch.getChildAt(5).getChildCount());
	}
}
