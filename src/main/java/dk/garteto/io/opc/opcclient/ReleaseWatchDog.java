package dk.garteto.io.opc.opcclient;

import dk.garteto.io.RbxIOException;

class ReleaseWatchDog extends Thread {
	private OpcClientApi owner;
	private int timeout;
	private boolean finished;

	ReleaseWatchDog(OpcClientApi owner, int timeout) {
		super(owner.getName() + " release");
		this.owner = owner;
		finished = false;
		this.timeout = timeout;
		start();
	}

	/**
	 * The handle becomes -1 only after the native release returns.
	 */
	public void run() {
		OpcClientApi.releaseNative(owner, OpcClientApi.handleOf(owner));
		OpcClientApi.setHandle(owner, -1);

		// no thread of a released client may keep the JVM alive
		if (owner.notifyThread != null) {
			owner.notifyThread.finishThread();
		}

		synchronized (this) {
			finished = true;
			notifyAll();
		}
	}

	/**
	 * Waits for the release, at most timeout ms where timeout > 0.
	 */
	synchronized void waitToFinish() throws RbxIOException {
		// The deadline is fixed once, so a wake-up or interrupt never extends the wait. With
		// timeout 5000 and a wake at 3000 ms, it waits at most 2000 ms more.
		long end = System.currentTimeMillis() + timeout;
		while (!finished) {
			long left = end - System.currentTimeMillis();
			if (timeout > 0 && left <= 0) {
				throw new RbxIOException("release timed out after " + timeout + " ms");
			}
			try {
				// wait(0) waits with no limit, which is used when timeout <= 0.
				wait(timeout > 0 ? left : 0);
			} catch (InterruptedException ex) {
				// ignore
			}
		}
	}
}
