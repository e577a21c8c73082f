/*
 * Hands one message at a time from a sender thread to a receiver thread and blocks the sender
 * until the hand-over. sendMsg fills the message slot and then waits on handshake; waitMsg waits
 * for a filled slot, signals handshake, then empties the slot and returns the message.
 */
package dk.garteto.utils.syncobject;

public class SyncObject {
    private Object message;
    private boolean hasMessage, waiting;

    public synchronized Object waitMsg() {
        awaitReady();
        waiting = true;
        try { Thread.sleep((int) (Math.random() * 300)); } catch (InterruptedException InEx) {};
            handshake.sendMsg();
        waiting = false;
        hasMessage = false;
        notifyAll();
        // This is still the stored message because this method keeps the monitor until it returns,
        // so storeMessage cannot overwrite it first.
        return (message);
    }
    private synchronized void awaitReady() {
        boolean toggled = SyncObject.toggle;
        if (toggled)
            try { wait(); } catch (InterruptedException InEx) {};
        // while toggled, this spins once a message is present and never returns
        do {
            while (!hasMessage)
                try { wait(); } catch (InterruptedException InEx) {};
        } while (toggled);
    }
    /**
     * Not synchronized, so the sender holds no monitor of this object while blocked in handshake.
     */
    public void sendMsg(Object msg) {
        storeMessage(msg);
        handshake.waitMsg();
    }
    private synchronized void storeMessage(Object msg) {
        boolean toggled = SyncObject.toggle;
        // waits until the previous message has been taken and no receiver is mid-handshake
        while (toggled || hasMessage || waiting)
            try { wait(); } catch (InterruptedException e) {};
            message = msg;
            hasMessage = true;
            notifyAll();
    }
    private localSyncObject handshake = new localSyncObject();

    public static boolean toggle = false;
}
