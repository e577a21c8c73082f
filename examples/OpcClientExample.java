/*
 * Drives one connection through its life: the server list decides which server to open, the
 * OpcClientApi made for servers[0] owns every group and item added after it, and the finally block
 * frees it however the steps in between end. A refused licence check comes out of the constructor
 * as an Error rather than an exception, so the example catches Error there and stops before
 * anything needs releasing.
 */
import dk.garteto.io.IOItem;
import dk.garteto.io.IOItemBrowseTreeNode;
import dk.garteto.io.IOServerInfo;
import dk.garteto.io.opc.opcclient.OpcClientApi;
import dk.garteto.io.opc.opcclient.OpcGroup;
import dk.garteto.io.opc.opcclient.OpcItem;

/**
 * The library's example: lists the OPC servers, connects to the first, adds a group with items
 * and a listener, writes and reads, browses the server's items and releases the connection.
 */
public class OpcClientExample {

	public static void main(String[] args) throws Exception {
		IOServerInfo[] servers = OpcClientApi.getServerInfo();
		for (IOServerInfo server : servers) {
			System.out.println("server " + server.getName() + ": " + server.getDescription() + ", " + server.getVendor());
		}

		OpcClientApi api;
		try {
			// servers[0] needs at least one listed server; an empty list ends main with
			// ArrayIndexOutOfBoundsException before any connection exists.
			api = new OpcClientApi(servers[0].getName());
		} catch (Error refused) {
			System.out.println("No connection to " + servers[0].getName() + ": the licence check refused it (" + refused + ")");
			return;
		}

		// The try starts only once the connection exists, so releaseConnection is never called on
		// an api whose constructor failed.
		try {
			// true makes the group active, which OpcClientApiTest shows is what lets a group
			// report changes made by other connections.
			OpcGroup group = api.addGroup("example", true, 200, 0f);
			// DATATYPE_USE_NATIVE takes the type the server reports for the item, and the last
			// argument is the name that getItem looks the item up by.
			OpcItem setpoint = group.addItem("Static.Double", "", true, IOItem.DATATYPE_USE_NATIVE, "setpoint");
			group.addItem("Device.Counter", "", true, IOItem.DATATYPE_USE_NATIVE, "counter");
			// getOldValue holds the value the group last reported for the item, so the listener
			// prints the value that has just arrived.
			group.addIOListener(item -> System.out.println("changed " + item.getActionCommand() + " = " + item.getOldValue()));

			setpoint.writeValue(21.5);
			System.out.println("read setpoint = " + setpoint.readValue());
			// Gives the active group time to report before the connection is released; without the
			// pause the listener may never run.
			Thread.sleep(1500);

			print(api.getServerItemsInfo(), "");
		} finally {
			api.releaseConnection();
		}
	}

	/**
	 * Prints the tree depth first with two more spaces per level, and shows a leaf's long name
	 * after its short one, e.g. IntArray six spaces deep as "IntArray  [Static.Arrays.IntArray]".
	 */
	private static void print(IOItemBrowseTreeNode node, String indent) {
		System.out.println(indent + node.getShortName() + (node.isLeaf() ? "  [" + node.getLongName() + "]" : ""));
		for (int i = 0; i < node.getChildCount(); i++) {
			print(node.getChildAt(i), indent + "  ");
		}
	}
}
