package dk.garteto.io.opc.opcclient;

import dk.garteto.utils.syncobject.SyncObject;

/**
 * Waits up to timeout ms for a connect. Whichever of cancelWatch and the timeout takes the lock
 * first wins, and the other one then has no effect.
 */
class ConnectWatchDog extends Thread {
	private OpcClientApi owner;
	private int timeout;
	private boolean cancelled;
	private boolean finished;
	private SyncObject syncObject;

	ConnectWatchDog(OpcClientApi owner, int timeout,
			SyncObject syncObject) {
		super(decodeText(""));
		this.owner = owner;
		cancelled = false;
		finished = false;
		this.timeout = timeout;
		this.syncObject = syncObject;
		// The thread starts only after every field is assigned, so run never sees a field before
		// it is set.
		start();
	}

	public void run() {
		try {
			// An interrupted sleep ends the wait early and takes the timeout path.
			sleep(timeout);
		} catch (Exception ex) {
			// ignore
		}

		// After finished is set, a cancelWatch call throws instead of cancelling.
		synchronized (this) {
			if (cancelled) {
				return;
			}
			finished = true;
		}

		// First send the timeout integer and then ask for the handle
		syncObject.sendMsg(new Integer(-9999));

		// Sits waiting forever. If it comes alive some day, then release the
		// connection
		Object opcHandle = syncObject.waitMsg();

		// Only a non-negative Integer handle that arrives late is released. Any other message ends
		// the thread.
		if (opcHandle instanceof Integer) {
			Integer handle = (Integer) opcHandle;

			if (handle.intValue() >= 0) {
				OpcClientApi.setHandle(owner, handle.intValue());
				try {
					owner.releaseConnection(10000);
				} catch (Exception ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Throws once the timeout has fired, so a late connect is reported rather than kept.
	 */
	synchronized void cancelWatch() throws Exception {
		if (finished) {
			throw new Exception(decodeText(""));
		} else {
			cancelled = true;
		}
	}

	/**
	 * Decodes a text by XOR-ing each character with one of five keys, chosen
	 * by its position.
	 * 
	 * @param text
	 *            The text to decode.
	 * @return The decoded text.
	 */
	private static String decodeText(String text) {
		char[] textBytes = text.toCharArray();
		int length = textBytes.length;
		for (int i = 0; i < length; i++) {
			switch (i % 5) {
			case 0:
				textBytes[i] ^= '7';
				break;

			case 1:
				textBytes[i] ^= '\f';
				break;

			case 2:
				textBytes[i] ^= '\022';
				break;

			case 3:
				textBytes[i] ^= 'L';
				break;

			default:
				textBytes[i] ^= '\177';
				break;
			}
		}
		return new String(textBytes);
	}
}
