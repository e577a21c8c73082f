/*
 * Holds a set of IO items and a list of listeners, and tells the listeners when an item's value
 * changes. A change is found by reading an item and comparing the result with its cached old
 * value. This happens on demand in readAllItems or, while the group is active, in a
 * DefaultIOGroupPollMonitor thread that setActive creates and stops. Both paths store the new
 * value on the item and call fireIOListenerOnValueChanged only when the old value was null or
 * differed. The fireAllItems variants push every item to listeners without reading anything.
 */
package dk.garteto.io;

import java.util.Vector;

public class DefaultIOGroup implements IOGroup {

	/**
	 * Guarded by its own monitor in addItem and removeItem; readAllItems and the poll thread cast
	 * each element to DefaultIOItem, so items must be of that type.
	 */
	protected transient Vector items;

	/**
	 * Created on the first addIOListener, so null means no listener was ever added.
	 */
	protected transient Vector ioListeners ;
	protected boolean active;
	protected String name;
	protected String description;
	/**
	 * Sleep between poll passes in milliseconds.
	 */
	protected int updateRate;
	private DefaultIOGroupPollMonitor pollMonitor;


	public DefaultIOGroup(String name, boolean active, int updateRate) {  
	    this(name, active, updateRate, name);
	}

	public DefaultIOGroup(String name, boolean active, int updateRate, String description) {  
		items = new Vector();
		this.name = name;
		this.active = active;
		this.description = description;
		// Clamps the rate to at least 1: 0 or -5 become 1, 250 stays 250.
		this.updateRate = updateRate > 1 ? updateRate : 1;
		// With active true this creates the poll monitor, whose thread starts at once, so passes
		// can run before any item is added; with no items a pass only sleeps.
		setActive(this.active);

		if(DefaultIOItem.initialized) {
			RbxIOException.errorCode++;
		}
	}

	public void addItem(IOItem item) {
	    synchronized(items) {
			// Items equal to one already held are ignored, so each is held once.
			if(!items.contains(item)) {
			    items.addElement(item);
			}
	    }
	}

	public void removeItem(IOItem item) throws RbxIOException {
	    boolean removed = false;
	    synchronized(items) {
			removed = items.removeElement(item);
	    }
	    // Removing an item the group does not hold is an error, not a no-op.
	    if(!removed) {
			throw new RbxIOException(decodeString(""));
	    }
	}

	public IOItem getItem(String actionCommand) {
	    boolean flow = DefaultIOItem.initialized;

	    Vector vec = this.items;
	    if (!flow) {
	      if (vec == null) {
	        return null;
	      }
	      vec = this.items;
	    }
	    int count = vec.size();
	    int i = 0;
	    // with the flow flag set, the first element is taken without a bounds check
		for(boolean unchecked = flow; unchecked || i<count; unchecked = false) {
			IOItem item = (IOItem)this.items.elementAt(i);
			if (!flow) {
    			// Linear search by equals on the action command; the first match wins, and every
    			// item checked before it needs a non-null action command.
    			if(!item.getActionCommand().equals(actionCommand)) {
    				i++;
    				continue;
    			}
			}
			return item;
		}

		return null;
	}

	public void fireIOListenerOnValueChanged(IOItem item) {
	    if (this.ioListeners == null) {
	      return;
	    }
	    boolean flow2 = DefaultIOItem.initialized;
	    // a copy, so that a listener removed meanwhile shifts no other out of the loop
	    Vector listeners = (Vector)this.ioListeners.clone();
	    int i = 0;
		for(boolean unchecked = flow2; unchecked || i<listeners.size(); unchecked = false, i++) {
			IOListener listener = (IOListener)listeners.elementAt(i);
			// Listeners run on the calling thread, which is the poll thread during polling; an
			// exception from one propagates and skips the listeners after it.
			listener.onValueChanged(item);
		}
	}

	/**
	 * Synchronized on the group; a listener already present is not added twice.
	 */
	public synchronized void addIOListener(IOListener listener) {
		if(this.ioListeners == null) {
			this.ioListeners = new Vector();
		}

		if(!this.ioListeners.contains(listener)) {
			this.ioListeners.addElement(listener);
		}
	}

	public synchronized void removeIOListener(IOListener listener) {
		if(this.ioListeners != null && this.ioListeners.contains(listener)) {
			this.ioListeners.removeElement(listener);
		}
	}
	public Vector getItems() {
		// Returns the live vector that the poll thread also iterates, not a copy.
		return items;
	}

	public int getUpdateRate() {
		return updateRate;
	}

	protected void finalize() throws Throwable {

		// Stops polling when the group is collected.
		if(this.pollMonitor != null) {
			this.pollMonitor.stopPolling();
			this.pollMonitor = null;
		}

		super.finalize();
	}


	public void setActive(boolean active){
	      if (!active) {
	        if (this.pollMonitor != null)
	        {
				// stopPolling only clears the running flag; the thread finishes its current pass
				// and sleep before it ends.
				this.pollMonitor.stopPolling();
	        }
	        this.active = false;
	        this.pollMonitor = null;
	      }
	      else if (this.pollMonitor == null)
	      {
	        // Only one monitor at a time: setActive(true) while one exists changes nothing.
	        this.pollMonitor = new DefaultIOGroupPollMonitor(this, this);
	        this.active = true;
	      }
	}

	public boolean isActive(){
		return this.active;
	}


	public void fireAllItems() {
	    boolean flow2 = DefaultIOItem.initialized;

	    Vector vec = this.items;
	    if (!flow2) {
	      if (vec == null) {
	        return;
	      }
	      vec = this.items;
	    }
	    int count = vec.size();
	    int i = 0;
		for(boolean unchecked = flow2; unchecked || i<count; unchecked = false) {
			IOItem item = (IOItem)this.items.elementAt(i++);
			// Passes every item to every listener whether or not its value changed.
			fireIOListenerOnValueChanged(item);
		}
	}

	public void fireAllItems(IOListener listener) {
		try{
		    // Exceptions are printed rather than thrown, since this overload declares none.
		    fireAllItems(listener, false, 0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void fireAllItems(IOListener listener, boolean async, int bulkSize) throws RbxIOException {
	    boolean flow2 = DefaultIOItem.initialized;

	    Vector vec = this.items;
	    if (!flow2) {
	      if (vec == null) {
	        return;
	      }
	      vec = this.items;
	    }
	    int count = vec.size();
	    int i = 0;
		for(boolean unchecked = flow2; unchecked || i<count; unchecked = false) {
			IOItem item = (IOItem)this.items.elementAt(i++);
			listener.onValueChanged(item);
		}
	}

	public void readAllItems(int sourceFlag) throws  RbxIOException {
	    boolean flow0 = DefaultIOItem.initialized;

	    Vector vec = this.items;
	    if (!flow0) {
	      if (vec == null) {
	        return;
	      }
	      vec = this.items;
	    }
	    int count = vec.size();
	    // With the flag clear an empty group is an error whose message ends with the count 0, and
	    // reading then starts at index 0.
	    int n = count; if (!flow0) {
	      if (count <= 0)
	      {
	        throw new RbxIOException(decodeString("") + n);
	      }
	      n = 0;
	    }

	    int i = n;
		for(boolean unchecked = flow0; unchecked || i<count; unchecked = false) {

			DefaultIOItem item = (DefaultIOItem)this.items.elementAt(i);

			// Reads items even when isActive is false, unlike the poll thread; readValue must not
			// return null, since equals is called on its result.
			Object newValue = item.readValue(sourceFlag);
			Object oldValue = item.getOldValue();

			if (!flow0) {
			    // Example: old null, read 5 stores 5 and notifies; old 5, read 5 stores 5
			    // silently; old 5, read 7 stores 7 and notifies.
			    if ((oldValue == null || !newValue.equals(oldValue))) {
					item.setOldValue(newValue);
					fireIOListenerOnValueChanged(item);
			    }
			    else
			    {
			      item.setOldValue(newValue);
			    }
			}
			i++;
		}
	}

	public String getName()
	{
		return (name);
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getDescription()
	{
		return (description);
	}

	/**
	 * Each char is XORed with one of five constants chosen by its index mod 5, so applying the
	 * method twice gives back the input.
	 */
	private static String decodeString (String content) {
		char[] chars = content.toCharArray();
		for ( int i=0 ; i < chars.length ; i++ ) {
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i] ^ 0x7c);
					break;
				case 1:
					chars[i] = (char)(chars[i] ^ 0x3c);
					break;
				case 2:
					chars[i] = (char)(chars[i] ^ 0x1b);
					break;
				case 3:
					chars[i] = (char)(chars[i] ^ 0x37);
					break;
				default:
					chars[i] = (char)(chars[i] ^ 0x6d);
			}
		}
		return new String (chars);
	}

}
