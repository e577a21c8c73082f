/*
 * Abstract base for IOItem that stores an item's group, name, data type, active flag, action
 * command, description and user object, and caches the last value a group read as its old value.
 * Subclasses supply readValue and the primitive writes. The boxed Integer, Float and Double writes
 * unbox and forward to those, and the array writes do nothing unless overridden. Quality is always
 * reported good and access always read-and-write.
 */
package dk.garteto.io;

public abstract class DefaultIOItem implements IOItem  {

	protected IOGroup ioGroup;
	protected String name;
	protected int dataType;
	protected boolean active;
	protected String actionCommand;
	/**
	 * Set and read both by group reads and by the poll thread, hence the synchronized accessors.
	 */
	protected Object oldValue;
	protected String description;
	protected Object userObject;  
	public static final IOQuality GOOD_QUALITY_VALUE = new GoodQualityImpl();
	public static boolean initialized = false;

	public DefaultIOItem(IOGroup ioGroup, String name, int dataType, boolean active, String actionCommand) {
	   // The action command doubles as the description.
	   this(ioGroup, name, dataType, active, actionCommand, actionCommand);
	}
	
	public DefaultIOItem(IOGroup ioGroup, String name, int dataType, boolean active, String actionCommand, String description) {
		this.ioGroup = ioGroup;
		this.name = name;
		this.dataType = dataType;
		this.active = active;
		this.actionCommand = actionCommand;
		this.description = description;
		
		if(RbxIOException.errorCode != 0) {
			initialized = !initialized;
		}
	}

	public IOGroup getGroup() {
		return this.ioGroup;
	}
 
	public abstract Object readValue() throws RbxIOException;
	/**
	 * Ignores the source flag, such as CACHE_READ or DEVICE_READ; a subclass that can tell cache
	 * reads from device reads overrides this.
	 */
	public Object readValue(int sourceFlag) throws RbxIOException{
		return readValue();
	}
	public abstract void writeIntValue(int value) throws RbxIOException;
	public abstract void writeValue(float value) throws RbxIOException;
	public abstract void writeValue(double value) throws RbxIOException;
	public abstract void writeValue(boolean value) throws RbxIOException;
	public void writeValue(Integer value) throws RbxIOException {
		// A null Integer throws NullPointerException here; the value goes to writeValue(int), not
		// writeIntValue.
		writeValue(value.intValue());
	}  
    public void writeValue(Float value) throws RbxIOException {
        writeValue(value.floatValue()); 
    }
    public void writeValue(Double value) throws RbxIOException {
        writeValue(value.doubleValue());
    }    
	public abstract void writeValue(String value) throws RbxIOException;
	public abstract void writeValue(Boolean value) throws RbxIOException;
	public void  writeValue(int[] value) throws RbxIOException {
	}
	public abstract void writeValue(int value) throws RbxIOException;
	public void  writeValue(float[] value) throws RbxIOException {
	}
	public void  writeValue(double[] value) throws RbxIOException {
	}
	public void  writeValue(boolean[] value) throws RbxIOException {
	}
 
	public String getActionCommand() {
		return this.actionCommand;
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}


	public int getDataType() {
		return this.dataType;
	}

	public synchronized void setOldValue(Object value) {
		oldValue = value;
	}

	public synchronized Object getOldValue() {
		return oldValue;
	}

	public IOQuality getOldQuality() {
		return GOOD_QUALITY_VALUE;
	}

	public boolean isOldQualityGood() {
		return true;
	}


	/**
	 * The item prints as its name.
	 */
	public String toString() {
		return this.name;
	}

	public boolean isActive () {
		return active;
	}
 

	public void setDescription(String description) {
		this.description = description;
	}
 	public String getDescription() {
		return description;
	}   
 	public Object getUserObject()
    {
        return userObject;
    }
    
	public void setUserObject(Object obj)
    {
    	userObject = obj;
    }
	 
	
	public int getAccessRights ()
	{
		return IOItem.READ_AND_WRITE;
	}


}
