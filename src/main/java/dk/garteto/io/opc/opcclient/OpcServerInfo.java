/*
 * Holds the name, description and vendor of one listed server as fixed values; the package-private
 * constructor means only this package creates them, and toString gives the name alone.
 */
package dk.garteto.io.opc.opcclient;

import dk.garteto.io.IOServerInfo;

/**
 * An OPC server as the native bridge lists it for OpcClientApi.getServerInfo().
 */
public class OpcServerInfo implements IOServerInfo {
	private String name;
	private String description;
	private String vendor;

	OpcServerInfo(String name, String description, String vendor) {
		this.name = name;
		this.description = description;
		this.vendor = vendor;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getVendor() {
		return vendor;
	}

	public String toString() {
		return name;
	}
}
