/*
 * Checks that LicenseInfo answers module and type questions from the selected edition only: the
 * first edition added is selected, selecting another by name or by index changes which modules
 * count, and ResponseReader gives null rather than throwing on malformed XML.
 */
package dk.garteto.io.opc.opcclient.license;

import static org.junit.Assert.*;

import org.junit.Test;

public class LicenseInfoTest {

	@Test
	public void modulesAreValidForTheSelectedProductOnly() {
		LicenseInfo info = new LicenseInfo("licence");
		Product basic = new Product(info, "basic", "B", "Basic", 1);
		basic.setExpiry("");
		Module client = new Module(info, "client", 1, "");
		client.addItem(new LicenseDetail(info, "read", "", 1));
		basic.addModule(client);
		Product pro = new Product(info, "pro", "P", "Pro", 1);
		pro.setExpiry("");
		pro.addModule(new Module(info, "server", 3, ""));
		info.addEdition(basic);
		info.addEdition(pro);

		assertSame(basic, info.getSelected());
		assertTrue(info.isLicenseActive());
		assertTrue(info.isModuleValid("client"));
		assertFalse(info.isModuleValid("server"));
		// Type 1 is the client module's type in the selected edition, while 3 belongs only to the
		// server module of the unselected one.
		assertTrue(info.isValidForType(1));
		assertFalse(info.isValidForType(3));
		assertSame(client, info.findModule("client"));
		assertNull(info.findModule("server"));
		// The client module holds only a read detail, so write is not valid for it.
		assertFalse(client.isValidFor("write"));

		info.selectByName("pro");
		assertTrue(info.isModuleValid("server"));
		assertFalse(info.isModuleValid("client"));
		// As the assertions fix it, index 2 selects pro and index 0 selects basic.
		info.selectByIndex(2);
		assertSame(pro, info.getSelected());
		info.selectByIndex(0);
		assertSame(basic, info.getSelected());
	}

	@Test
	public void responseReaderGivesNoLicenceForMalformedXml() {
		assertNull(new ResponseReader().parse("<licence"));
	}
}
