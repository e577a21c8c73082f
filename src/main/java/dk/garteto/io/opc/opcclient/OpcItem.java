/*
 * Represents one item of an OpcGroup, reading and writing its value through the OpcClientApi held
 * by that group. Every read and write locks that api object and first checks the invalid flag.
 * OpcGroup.detachItem sets that flag before removing the item and clears it again when native
 * removal fails. The constructor seeds the stored old value and old change value with a first
 * read. The item keeps the last quality code as a raw integer and decodes its quality field on
 * demand into an IOQuality.
 */
package dk.garteto.io.opc.opcclient;

import dk.garteto.io.DefaultIOItem;
import dk.garteto.io.IOQuality;
import dk.garteto.io.RbxIOException;

public class OpcItem extends DefaultIOItem {

    // An OpcItem is invalid once it has been removed from its group.
    protected boolean invalid = false;
	
    /**
     * Handle under which OpcGroup files this item in its handle map; the array writes pass it to
     * the api in place of the item itself.
     */
    int itemHandle;
   
    protected Object oldChangeValue;

    /**
     * Shared result of getOldQuality for every code whose quality field is good.
     */
    private static IOQuality defaultQuality = new OpcQuality(192);

    private int oldQualityCode;

    private int accessRights = READ_AND_WRITE; // assumed by default
    
    /**
     * Uses the alias reference as the description too and assumes read and write access.
     */
    OpcItem(int itemHandle, OpcGroup parentGroup, String reference, int requestedDataType, boolean active, String aliasReference) {
        this(itemHandle, parentGroup, reference, requestedDataType, active, aliasReference, aliasReference, READ_AND_WRITE);
    }

    OpcItem(int itemHandle, OpcGroup parentGroup, String reference, int requestedDataType, boolean active, String aliasReference, String description, int accessRights) {
        super(parentGroup, reference, requestedDataType, active, aliasReference, description);
        this.itemHandle = itemHandle;
        this.accessRights = accessRights;

        // Read the value once after creation, retrying a few times on failure.
        for (int i = 0; i < 4; i++) {
            // Up to four attempts: each of the first three failures waits 20 ms, and only the
            // fourth failure is printed, without either old value being set.
            try {
                // Read type 1 with listeners fired; readValue() uses the same read type without
                // firing them.
                Object newValue = fetchValue(1, true);
                setOldValue(newValue);
                setOldChangeValue(newValue);
                break;
            } catch (RbxIOException ex) {
                if (i < 3) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } else {
                    System.out.println(decodeText("")+ex);
                    System.out.println(decodeText("")+reference + decodeText(""));
                }
            }
        }
    }

    public Object readValue() throws RbxIOException {
        return fetchValue(1, false);
    }

	public Object readValue(int readType) throws RbxIOException {
	    return fetchValue(readType, false);
	}

	/**
	 * Takes the api from the parent group, so ioGroup must be an OpcGroup or the cast throws
	 * ClassCastException.
	 */
	private Object fetchValue(int readType, boolean fireListeners) throws RbxIOException {
	    OpcClientApi api = ((OpcGroup) ioGroup).api;

	    // Holding the api lock across the check and the call keeps other threads using the same
	    // api from running in between; setInvalid itself does not take this lock.
	    synchronized (api) {
	        checkNotInvalid();
	        
	        return api.readValue(this, readType, fireListeners);
	    }
	}

	public void writeIntValue(int value) throws RbxIOException {
	    OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeIntValue(this, value);
	    }
	}


	public void writeValue(int value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeIntValue(this, value);
	    }
	}

	public void writeValue(float value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeFloatValue(this, value);
	    }	
	}

	public void writeValue(double value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeDoubleValue(this, value);
	    }
	}

	public void writeValue(String value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeStringValue(this, value);
	    }
	}

	public void writeValue(boolean value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        // Booleans go to the server as the integer 1 or 0.
	        api.writeIntValue(this, (value ? 1 : 0));
	    }
	}

	public void writeValue(Boolean value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();

	        api.writeIntValue(this, (value.booleanValue() ? 1 : 0));
	    }
	}

	/**
	 * Array writes pass the handle and an element count taken from the array length.
	 */
	public void writeValue(int[] value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeIntArrayNative(itemHandle, value, value.length);
	    }
	}

	public void writeValue(float[] value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeFloatArrayNative(itemHandle, value, value.length);
	    }
	}

	public void writeValue(double[] value) throws RbxIOException {
		OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeDoubleArrayNative(itemHandle, value, value.length);
	    }
	}

	public void writeValue(boolean[] value) throws RbxIOException {
	    OpcClientApi api = ((OpcGroup) ioGroup).api;

	    synchronized (api) {
	        checkNotInvalid();
	        
	        api.writeBooleanArrayNative(itemHandle, value, value.length);
	    }
	}
	
	/**
	 * Called before every read and write, so a removed item fails with an RbxIOException instead
	 * of reaching the api.
	 */
	private void checkNotInvalid() throws RbxIOException {
	    if (invalid) {
	        throw new RbxIOException(decodeText("") + getActionCommand() + decodeText(""));
	    }
	}
	
	void setOldQualityValue(int quality){
	    oldQualityCode = quality;
	}
	
	int getOldQualityValue(){
	    return oldQualityCode;
	}
	
	/**
	 * Good codes return the shared code-192 instance, so their sub-status and limit bits are not
	 * carried over; any other code gets a new OpcQuality on each call.
	 */
	public IOQuality getOldQuality(){
	    if (isOldQualityGood()) return defaultQuality;
	    return new OpcQuality(oldQualityCode); 
	}
	
	public boolean isOldQualityGood(){
	    //Returns true if Quality field contains good
	    if (getQualityBits()!=IOQuality.QUALITY_GOOD) return false;
	    else return true; 
	}
	
	/**
	 * The quality field is bits 7–6 of the stored code, e.g. 0xD8 (216) gives 3. The sub-status is
	 * bits 5–2 (0xD8 gives 24 >> 2 = 6), and the limit is bits 1–0 (0xD8 gives 0).
	 */
	private int getQualityBits(){
	    return (oldQualityCode & 0xFF) >> 6;
	}
	
	private int getSubStatusBits(){
	    return (oldQualityCode & 0x3F) >> 2;
	}
	
    private int getLimitBits(){
        return (oldQualityCode & 0x03);
    }
    
    /**
     * Synchronized on the item, so a value set by one thread is seen by another thread reading it.
     */
    synchronized void setOldChangeValue(Object value){
        oldChangeValue = value;
    }

    synchronized Object getOldChangeValue(){
        return oldChangeValue;
    }

    public boolean isInvalid() {
        return invalid;
    }

    void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public int getAccessRights() {
        return this.accessRights;
    }

    // XOR-decodes an obfuscated string
    private static String decodeText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] ^= i % 5 == 1 ? 0x1a : (i % 5 == 0 ? 0x4b : (i % 5 == 3 ? 0x44
                    : (i % 5 == 2 ? 0x05 : 0x3e)));
        }
        return new String(chars);
    }

}
