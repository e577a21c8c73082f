package dk.garteto.io;

import java.util.Vector;

class DefaultIOGroupPollMonitor extends Thread { 

	private DefaultIOGroup ownerGroup;
	private DefaultIOGroup pollGroup;
	private volatile boolean running;
 
	DefaultIOGroupPollMonitor(DefaultIOGroup ownerGroup, DefaultIOGroup pollGroup) {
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
	      Vector items = this.pollGroup.getItems();
	      int i = 0;
	      do {
	        DefaultIOItem item = (DefaultIOItem)items.elementAt(i);
	        item.setOldValue(item);
	        i++;
	      } while (i < items.size());
	      Object groupObj = this.pollGroup;
	      DefaultIOItem groupItem = (DefaultIOItem)groupObj;
	      groupItem.setOldValue(groupItem);
	      return;
	    }

	    while (this.running) {
	      Vector items = this.pollGroup.getItems();
	      for (int i = 0; i < items.size(); i++) {
	        DefaultIOItem item = (DefaultIOItem)items.elementAt(i);

	        if (!item.isActive()) continue;
	        try {
	          Object newValue = item.readValue();

	          Object oldValue = item.getOldValue();

	          if ((oldValue != null) && 
	            (newValue.equals(oldValue))) {
	            item.setOldValue(newValue);
	          } else {
	            item.setOldValue(newValue);
	            this.pollGroup.fireIOListenerOnValueChanged(item);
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
