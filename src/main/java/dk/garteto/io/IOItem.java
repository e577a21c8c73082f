/*
 * Contract for one readable and writable IO point: its type code and group, reads with an optional
 * source flag, typed writes, its cached old value and quality, access rights, and a free-form
 * description and user object.
 */
package dk.garteto.io;

public interface IOItem { 

	/**
	 * Type codes are not in declaration order: FLOAT is 8 while DOUBLE is 3, so each value only
	 * needs to stay unique, not sequential.
	 */
	public static final int DATATYPE_USE_NATIVE = -1;
	public static final int DATATYPE_BOOL = 1;
	public static final int DATATYPE_INT = 2;
	public static final int DATATYPE_FLOAT = 8;	
	public static final int DATATYPE_DOUBLE = 3;
	public static final int DATATYPE_STRING = 4;
	public static final int DATATYPE_DATE = 5;  
	public static final int DATATYPE_BOOLARRAY = 6;
	public static final int DATATYPE_INTARRAY = 7; 
    public static final int DATATYPE_FLOATARRAY = 9; 
    public static final int DATATYPE_DOUBLEARRAY = 10; 
    
 	/**
 	 * Source flags passed to readValue(int).
 	 */
 	public static final int CACHE_READ = 1;
	public static final int DEVICE_READ = 2;
	
	
 	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	/**
	 * Numerically 3 equals READ_ONLY | WRITE_ONLY, that is 1 | 2.
	 */
	public static final int READ_AND_WRITE = 3;
	
	public IOGroup getGroup();
	public int getDataType();
	public Object readValue() throws RbxIOException;
	public Object readValue(int sourceFlag) throws RbxIOException;
	/**
	 * A separate method from writeValue(int); DefaultIOItem routes boxed Integer writes to
	 * writeValue(int).
	 */
	public void writeIntValue(int value) throws RbxIOException;
	public void writeValue(int value) throws RbxIOException;	
	public void writeValue(float value) throws RbxIOException;
	public void writeValue(double value) throws RbxIOException;
	public void writeValue(boolean value) throws RbxIOException;
	public void writeValue(String value) throws RbxIOException;
	public void writeValue(Integer value) throws RbxIOException;
	public void writeValue(Boolean value) throws RbxIOException;
    public void writeValue(Float value) throws RbxIOException;
    public void writeValue(Double value) throws RbxIOException; 
	public void writeValue(int[] value) throws RbxIOException;	 
	public void writeValue(float[] value) throws RbxIOException;	 
    public void writeValue(double[] value) throws RbxIOException; 
    public void writeValue(boolean[] value) throws RbxIOException; 
	public String getActionCommand();
	public void setActionCommand(String actionCommand);
	/**
	 * The value last stored after a group read; in DefaultIOItem it is null until the first one.
	 */
	public Object getOldValue();
	public IOQuality getOldQuality();
	public boolean isOldQualityGood();
	public boolean isActive();
	public int getAccessRights ();
	public void setDescription(String description);
	public String getDescription();
	public Object getUserObject();
	public void setUserObject(Object obj);
 }
