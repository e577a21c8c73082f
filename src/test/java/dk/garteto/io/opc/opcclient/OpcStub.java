package dk.garteto.io.opc.opcclient;

/**
 * Test-only switch of the native bridge's stand-in (stubs/opcbridge.c): in demo mode,
 * OpcClientApi connects without the licence check, as the bridge's demo build lets it.
 */
class OpcStub {
	static {
		// OpcClientApi loads the native library when its class loads. That has to happen before
		// setDemoMode is first called, or the native link fails.
		try {
			Class.forName("dk.garteto.io.opc.opcclient.OpcClientApi"); // loads the stand-in
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static native void setDemoMode(boolean demo);
}
