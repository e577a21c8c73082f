package dk.garteto.io.opc.opcclient;

import dk.garteto.io.DefaultIOGroup;
import dk.garteto.io.IOItem;
import dk.garteto.io.IOListener;
import dk.garteto.io.RbxIOException;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class OpcGroup extends DefaultIOGroup {
    
    int groupHandle;
	OpcClientApi api;
	
    // Items of this group, keyed by item handle
	private Dictionary itemsByHandle = new Hashtable();
	
    /*
     * Creates a group owned by the given API.
     */
	OpcGroup(OpcClientApi api, int groupHandle, String name, boolean active, int updateRate, String description) {
		super(name, active, updateRate, description);
		this.groupHandle = groupHandle;
		this.api = api;
	}
	
    /*
     * Adds an item to this group, using the item id as description.
     * 
 	 * @param itemID	item id
	 * @param active	active state of the item
	 * @param reqType	Requested data type
	 * @param clientRef	Client side reference string
	 */
	public OpcItem addItem(String itemID, String path, boolean active, int reqType, String clientRef) throws RbxIOException {
		return addItem(itemID, path, active, reqType, clientRef, itemID);
	}
	
	/*
	 * Adds an item to this group with the given description.
	 */
	public OpcItem addItem(String itemID, String path, boolean active, int reqType, String clientRef, String description)
             throws RbxIOException {
		OpcItem item = api.addItem(this, itemID, path, active, reqType, clientRef,description);
		if (item!=null){
			super.addItem(item);
			Integer key = new Integer(item.itemHandle);
			itemsByHandle.put(key, item);
		}
		return item;
	}
	
	public synchronized void removeItem(IOItem item) throws RbxIOException {
		detachItem(item, false);
	}
	
    /*
     * Removes an item 
     * It handles the splitted removeItem functionality: removal in native & application space.
     */
	private void detachItem(IOItem item, boolean noNativeRemove) throws RbxIOException {
	    if (!(item instanceof OpcItem)){
	        throw new RbxIOException(decodeText(""));
	    }
	    OpcItem opcItem = (OpcItem) item;
	    if (!items.contains(item)){
	        throw new RbxIOException(decodeText(""));
	    }
	    opcItem.setInvalid(true);
	    //Remove in OPC server space
	    if (noNativeRemove) {
			try {
				api.discardItem(this, opcItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				api.removeItem(this, opcItem);
			} catch (RbxIOException e) {
				// not removed natively: valid again, so that removeAllItems discards it
				opcItem.setInvalid(false);
				throw e;
			}
		}
	    //Remove in application space
		itemsByHandle.remove(new Integer(opcItem.itemHandle));
		super.removeItem(opcItem);
	}
	
	void removeAllItems() throws RbxIOException{
	    try {
	        Vector tmpItems = (Vector) items.clone();

	        for (int i = 0; i < tmpItems.size(); i++) {
	        	removeItem((IOItem) tmpItems.elementAt(i));
	        }
	    } catch (RbxIOException ex) {
	        // On failure, discard the remaining valid OPC items
	        // without removing them natively.

	        Vector tmpItems = (Vector) items.clone();

	        for (int i = 0; i < tmpItems.size(); i++) {
	        	IOItem tmpItem = (IOItem) tmpItems.elementAt(i);

	        	if(tmpItem instanceof OpcItem) {
	        	    boolean isTmpItemInvalid = (((OpcItem) tmpItem).isInvalid());
	        	    if (!isTmpItemInvalid) {
	        	        try {
	        	            detachItem(tmpItem, true);
	        	        } catch (Exception e2) {
	        	            e2.printStackTrace();
	        	        }
	        	    }
	        	}
	        }
	    }
	}
	
	public void setActive(boolean isActive){
	    if (api==null) return;
		if (api.setGroupActive(this, isActive))
			this.active = isActive;
	}
	
	OpcItem getOpcItem(int itemHandle) {
	    Integer key = new Integer(itemHandle);
	    return (OpcItem) itemsByHandle.get(key);
	}
	
	/*
	 * When read is true, all item values are read and listeners are fired.
	 */
	public void fireAllItems(IOListener listener, boolean read, int maxAge) throws RbxIOException {
	    if (items == null) {
	        return;
	    }

	    if (read) {
	        readItemValues(maxAge, true);
	    } else {
	       super.fireAllItems(listener, false, 0);
	    }
	}
	
	public void readAllItems(int maxAge) throws RbxIOException{
	    api.readAllItems(this, maxAge, false);
	}
	
	private void readItemValues(int maxAge, boolean fireListeners) throws RbxIOException {
	    api.readAllItems(this, maxAge, fireListeners);
	}

    // XOR-decodes an obfuscated string
    private static String decodeText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] ^= i % 5 == 1 ? 0x61 : (i % 5 == 0 ? 0x0c : (i % 5 == 3 ? 0x12
                    : (i % 5 == 2 ? 0x1f : 0x50)));
        }
        return new String(chars);
    }
}
