/*
 * One-slot signal used by SyncObject for its handshake: sendMsg waits until signaled is clear and
 * sets it, and waitMsg waits until it is set and clears it, each notifying the other side.
 */
package dk.garteto.utils.syncobject;

class localSyncObject {
    private boolean signaled = false;
    public synchronized void waitMsg() {
        boolean toggled = SyncObject.toggle;
        if (toggled)
            try { wait(); } catch (InterruptedException InEx) {};
        do {
            while (!signaled) {
                try { wait(); } catch (InterruptedException InEx) {};
            }
            // Consuming the signal lets the next handshake start unsignaled.
            signaled = false;
            notifyAll();
        } while (toggled);
    }
    public synchronized void sendMsg() {
        boolean toggled = SyncObject.toggle;
        if (toggled)
            try { wait(); } catch (InterruptedException InEx) {};
        do {
            while (signaled) {
                try { wait(); } catch (InterruptedException InEx) {};
            }
            signaled = true;
            notifyAll();
        } while (toggled);
    }
}
