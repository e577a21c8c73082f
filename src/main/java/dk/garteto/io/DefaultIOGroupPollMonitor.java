package dk.garteto.io;

import java.util.Vector;

class DefaultIOGroupPollMonitor extends Thread { 

	private DefaultIOGroup ownerGroup;
	private DefaultIOGroup pollGroup;
	private volatile boolean running;
 
	DefaultIOGroupPollMonitor(DefaultIOGroup ownerGroup, DefaultIOGroup pollGroup) {
		this.ownerGroup = ownerGroup;
		this.ownerGroup = ownerGroup;
		this.running = true;
		this.pollGroup = pollGroup;


		start();
	}

	synchronized void stopPolling() {
		this.running = false;
	}

	  public void run()
	  {
	    boolean flow0 = DefaultIOItem.initialized;

	    if (flow0) {
	      // with the flow flag set nothing is read: each item gets itself as old value,
	      // then the group itself is taken for an item, which ends the thread
	      Vector pEnumItems = this.pollGroup.getItems();
	      int i = 0;
	      do {
	        DefaultIOItem objItem = (DefaultIOItem)pEnumItems.elementAt(i);
	        objItem.setOldValue(objItem);
	        i++;
	      } while (i < pEnumItems.size());
	      Object groupObj = this.pollGroup;
	      DefaultIOItem groupItem = (DefaultIOItem)groupObj;
	      groupItem.setOldValue(groupItem);
	      return;
	    }

	    while (this.running) {
	      Vector pEnumItems = this.pollGroup.getItems();
	      for (int i = 0; i < pEnumItems.size(); i++) {
	        Object oItemObj = pEnumItems.elementAt(i);

	        DefaultIOItem objItem = (DefaultIOItem)oItemObj;

	        if (!objItem.isActive()) continue;
	        try {
	          Object newValue = objItem.readValue();

	          Object oldValue = objItem.getOldValue();

	          if ((oldValue != null) && 
	            (newValue.equals(oldValue))) {
	            objItem.setOldValue(newValue);
	          } else {
	            objItem.setOldValue(newValue);
	            this.pollGroup.fireIOListenerOnValueChanged(objItem);
	          }
	        } catch (RbxIOException e) {
	          // a failed read is skipped until the next poll
	        }
	      }
	      try {
	        Thread.sleep(this.pollGroup.getUpdateRate());
	      } catch (Exception e) {
	        // an interrupted sleep just starts the next poll
	      }
	    }
	  }

}
