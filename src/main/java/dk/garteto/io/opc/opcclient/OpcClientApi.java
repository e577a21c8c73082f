package dk.garteto.io.opc.opcclient;

import dk.garteto.io.IOGroup;
import dk.garteto.io.IOItem;
import dk.garteto.io.IOItemBrowseTreeNode;
import dk.garteto.io.IOItemWriteValue;
import dk.garteto.io.IOServer2;
import dk.garteto.io.IOServerInfo;
import dk.garteto.io.RbxIOException;
import dk.garteto.io.opc.opcclient.license.LicenseManager;
import dk.garteto.utils.syncobject.SyncObject;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OpcClientApi extends Thread implements IOServer2
{
    


    /*
     *  Member fields
     */
    private int handle = -1;
    private int serverHandle = -1;
    private String serverHost;
    private String serverName;
    private SyncObject replySync = new SyncObject();

    private int connectTimeout;

    IONotifyThread notifyThread;

    private ConnectWatchDog watchDog;

    private Dictionary groups = new Hashtable();



    


    /*
     *  Constants
     */
    public final static int DEBUG_LEVEL_NORMAL = 0;
    public final static int DEBUG_LEVEL_INFO   = 1;
    public final static int DEBUG_LEVEL_DEBUG  = 2;
    public final static int DEBUG_LEVEL_ALL    = 3;

    public  static int checkFlag;


    /*
     *  Static block
     */
    

    static 
    {
    	try{
    		System.loadLibrary(decodeText(""));
    	} catch( UnsatisfiedLinkError ex ) {
    		System.loadLibrary(decodeText(""));
    	}
    }



    /*
     *  Native methods
     */
    private native void connectToServer( String serverHost, String serverName, SyncObject replySync );
    private native String getServerName( int serverHandle );
    private native int addGroupNative( int serverHandle, String groupName, boolean active, int rate, float deadBand ) throws RbxIOException;
    private synchronized native int addItemNative( int serverHandle, int groupHandle, String itemID, String accessPath, boolean active, int requestedDataType ) throws RbxIOException;
    private native int getNativeItemDatatype( int opcItemHandle ) throws RbxIOException;
    private native int getNativeAccessRights( int opcItemHandle ) throws RbxIOException;

    private native void removeGroupNative( int serverHandle, int opcGroupHandle, boolean force ) throws RbxIOException;
    private native void removeItemNative( int serverHandle, int opcGroupHandle, int opcItemHandle ) throws RbxIOException;
    private synchronized native Object readValueNative( OpcItem opcItem, int datatype, int maxAge, boolean notifyChange ) throws RbxIOException;
    private synchronized native void readValueNative( OpcItem opcItems[], Object itemValues[], int itemQualities[], int items, int maxAge ) throws RbxIOException;
    private native void writeIntValueNative( int opcItemHandle, int value ) throws RbxIOException;
    private native void writeFloatValueNative( int opcItemHandle, float value ) throws RbxIOException;
    private native void writeDoubleValueNative( int opcItemHandle, double value ) throws RbxIOException;
    private native void writeStringValueNative( int opcItemHandle, String value ) throws RbxIOException;
    native void writeIntArrayNative( int opcItemHandle, int values[], int datatype ) throws RbxIOException;
    native void writeFloatArrayNative( int opcItemHandle, float values[], int datatype ) throws RbxIOException;
    native void writeDoubleArrayNative( int opcItemHandle, double values[], int datatype ) throws RbxIOException;
    native void writeBooleanArrayNative( int opcItemHandle, boolean values[], int datatype ) throws RbxIOException;
    native void writeStringArrayNative( int opcItemHandle, String values[], int datatype ) throws RbxIOException;

    private synchronized native void releaseConnectionNative( int serverHandle );
    private synchronized native boolean setGroupActiveNative( int opcGroupHandle, boolean active );
    private native boolean writeMultipleItemsNative( int[] opcItemHandles, IOItemWriteValue[] writeValues, int length ) throws RbxIOException;
    private synchronized native IOItemBrowseTreeNode getServerItemsInfoNative( int serverHandle, IOItemBrowseTreeNode itemTree, boolean includeChildren ) throws RbxIOException;

    private native void setDebugLevelNative( int debugLevel );
    
    private native boolean isDemoMode();

    /*
     *  Public methods
     */

    public OpcClientApi( String serverName ) throws RbxIOException
    {
        this(null,serverName,0);
    }

    public OpcClientApi( String serverName, int timeout ) throws RbxIOException
    {
        this(null,serverName,timeout);
    }

    public OpcClientApi( String serverHost, String serverName ) throws RbxIOException
    {
        this(serverHost,serverName,0);
    }

    public OpcClientApi( String serverHost, String serverName, int timeout ) throws RbxIOException
    {
        super( serverName );

        	if( OpcClientApi.checkFlag == 0 ) 
        	{
        		if(!isDemoMode()) LicenseManager.getInstance().validate();
        		this.serverName = serverName;
        		this.serverHost = serverHost;
        	}

            connectTimeout = timeout;

            // A positive timeout is at least 500 ms
            if( (OpcClientApi.checkFlag != 0 || connectTimeout > 0) && connectTimeout < 500 )
            {
                connectTimeout = 500;
            }

            notifyThread = new IONotifyThread( this, this.serverName );
            start();
        

        Object opcHandle = replySync.waitMsg();

        if( OpcClientApi.checkFlag == 0 && opcHandle instanceof Integer )
        {

            Integer handle = (Integer) opcHandle;

            if( handle == null || handle.intValue() < 0 )
            {
                if( notifyThread != null )
                {
                    notifyThread.finishThread();
                    notifyThread = null;
                }

                throw new RbxIOException( handle.intValue() == -9999? decodeText("") + serverName : decodeText("") + serverName );
            }
            else
            {
                this.handle = this.serverHandle = handle.intValue();
                stopWatchDog();
                return;
            }
        }
        if( opcHandle instanceof String || (OpcClientApi.checkFlag != 0 && opcHandle instanceof Integer) )
        {
            if( OpcClientApi.checkFlag == 0 && notifyThread != null )
            {
                notifyThread.finishThread();
                notifyThread = null;
            }

            stopWatchDog();
            throw new RbxIOException( (String) opcHandle );
        }
    }

    private void stopWatchDog() throws RbxIOException
    {
        if( watchDog != null )
            try
            {
                watchDog.cancelWatch();
            }
            catch( Exception ex )
            {
                // release the connection
                System.out.println(decodeText(""));
                replySync.waitMsg();

                replySync.sendMsg(null);

                if( handle >= 0 )
                {
                    releaseConnection();
                }

                throw new RbxIOException( decodeText("") + serverName );
            }
    }

    public String getServerName()
    {
        return getServerName( handle );
    }



    /*
     *  public OpcGroup addGroup( String name, boolean active, int rate, float deadBand ) throws RbxIOException
     *
     *  name: Name of the group
     *
     *  active: Specifies if the group is active.
     *
     *  rate: The rate in ms at which the OPC Server should report any value changes.
     *       
     *  deadBand: Specifies the percentage change a tag must undergo in order to be reported as
     *            "changed".
     *
     *  returns: The OPC group just created
     */
    public OpcGroup addGroup( String name, boolean active, int rate, float deadBand ) throws RbxIOException
    {
        return addGroup( name, active, rate, deadBand, name );
    }


    /*
     *  public OpcGroup addGroup( String name, boolean active, int rate, float deadBand, String description ) throws RbxIOException
     *
     *  name: Name of the group
     *
     *  active: Specifies if the group is active.
     *
     *  rate: The rate in ms at which the OPC Server should report any value changes.
     *       
     *  deadBand: Specifies the percentage change a tag must undergo in order to be reported as
     *            "changed".
     *
     *  description: Description of the group
     *
     *  returns: The OPC group just created
     */
    public OpcGroup addGroup( String name, boolean active, int rate, float deadBand, String description ) throws RbxIOException
    {
        int groupHandle = addGroupNative( handle, name, active, rate, deadBand );

        if( groupHandle < 0 )
        {
            throw new RbxIOException( decodeText("")
             + name + decodeText("") + groupHandle);
        }

        OpcGroup group = new OpcGroup( this, groupHandle, name, active, rate, description );
        groups.put( new Integer( groupHandle ), group );

        return group;
    }


    public int getHandle()
    {
        return handle;
    }


    
    public Vector getGroups()
    {
        Vector groupVector = new Vector();

        for( Enumeration enGroups = groups.elements(); OpcClientApi.checkFlag != 0 || enGroups.hasMoreElements(); )
        {
            groupVector.addElement( enGroups.nextElement() );
        }

        return groupVector;
    }

    public synchronized void removeGroup( IOGroup group ) throws RbxIOException
    {
        if( group instanceof OpcGroup )
        {
            OpcGroup opcGroup = (OpcGroup) group;

            if( groups.get( new Integer( opcGroup.groupHandle ) ) == null )
	        {
	            throw new RbxIOException( decodeText(""));
	        }
	        else
	        {
	            opcGroup.removeAllItems();

	            removeGroupNative( handle, opcGroup.groupHandle, true );
	            groups.remove( new Integer( opcGroup.groupHandle ) );
	        }
        }
        else
        {
            throw new RbxIOException( decodeText(""));
        }
    }



    /**
     * Adds an item to the given group, using the label as its description too.
     */
    OpcItem addItem( OpcGroup group, String itemName, String accessPath, boolean active, int requestedDataType, String label ) throws RbxIOException
    {
    	return this.addItem(group, itemName, accessPath, active, requestedDataType, label, label);
    }
    OpcItem addItem( OpcGroup group, String itemName, String accessPath, boolean active, int requestedDataType, String label, String description ) throws RbxIOException
    {
        if( itemName != null )
        {
            int opcItemHandle = addItemNative( handle, group.groupHandle, itemName, accessPath, active, requestedDataType );
            int itemDatatype = getNativeItemDatatype( opcItemHandle );
            int itemAccessRights = getNativeAccessRights( opcItemHandle );
            accessPath = (accessPath != null && accessPath.length() > 0) ? accessPath + itemName : itemName;
            

            return new OpcItem( opcItemHandle, group, accessPath, itemDatatype, active, label, description, itemAccessRights );
        }
        else
        {
            throw new RbxIOException( decodeText("") );
        }
    }



    
    void discardItem( OpcGroup group, OpcItem item ) throws RbxIOException
    {
        discardItemNative( handle, group.groupHandle, item.itemHandle );
    }

    private native void discardItemNative( int opcServerHandle, int opcGroupHandle, int opcItemHandle ) throws RbxIOException;

    

    synchronized void removeItem( OpcGroup group, OpcItem item ) throws RbxIOException
    {
        removeItemNative( handle, group.groupHandle, item.itemHandle );
    }


    /*-----------------------------------------------------------------------------------
     *  void readAllItems( OpcGroup group, int maxAge, boolean notifyChange )
     *
     *  group:    Refers to the opc group whose tags should be read
     *
     *  maxAge:   Indicates the reading source of the tags. If max age is 0, then the data
     *            is read directly from the device; if max age is greater than 0, the data is read from
     *            the cache if the values in the cache are available and are no older than
     *            max age.
     *
     *  notifyChange: If true, then an event is generated for each value received.
     *                If false, then an event is only generated when the value or its
     *                quality has changed.
     *
     *  Purpose:  This method reads all tags which have been added to the OpcGroup in
     *            question. notifyChange and max age work as expected.
     ------- --------------------------------------------------------------------------*/
    synchronized void readAllItems( OpcGroup group, int maxAge, boolean notifyChange ) throws RbxIOException
    {

        Vector groupItems = group.getItems();

        if( groupItems == null )
        {
            throw new RbxIOException( decodeText("") + group.getName() + decodeText("") );
        }

        // Local declarations
        int itemQualities[];
        Object itemValues[];
        OpcItem [] itemsToRead;

        // Create the dynamic arrays
        int items = groupItems.size();
        itemsToRead   = new OpcItem[items];
        itemValues    = new Object[items];
        itemQualities = new int[items];

        // Load  the arrays
        for( int i = 0; i < items; i++ )
        {
            itemsToRead[i] = (OpcItem) groupItems.elementAt( i );
        }


        // Read the values natively
        readValueNative( itemsToRead, itemValues, itemQualities, items, maxAge );
        


        // Get OpcItem objects and update their internals, and fire events
        for( int i = 0; i < items; i++ )
            valueChanged( group.groupHandle, itemsToRead[i].itemHandle, itemValues[i], itemQualities[i], notifyChange );

        // Carry the exception class's flag over to this class
        if( RbxIOException.errorCode != 0 )
        {
            OpcClientApi.checkFlag++;
        }
    }


    
    /*-----------------------------------------------------------------------------------
     *  public Object readValue( OpcItem opcItem )
     *
     *  opcItem:         The item whose value is to be read
     *
     *  returns:         The value as an object. You must cast the object
     *                   to its type, which you can get by calling OpcItem
     *                   getDataType
     *
     *  max age: Indicates the reading source of the tags. If max age is 0, then the data
     *           is read from the device; if max age is greater than 0, the data is read from
     *           the cache if the value in the cache is available and is no older than
     *           max age.
     *
     *  Purpose:         This method reads the value of an item with a max age of 1.
     ------- --------------------------------------------------------------------------*/
    public synchronized Object readValue( OpcItem opcItem ) throws RbxIOException
    {
        return readValueNative( opcItem, opcItem.getDataType(), 1, false );
    }



    public synchronized Object readValue( OpcItem opcItem, int maxAge ) throws RbxIOException
    {
        return readValueNative( opcItem, opcItem.getDataType(), maxAge, false );
    }

    synchronized Object readValue( OpcItem opcItem, int maxAge, boolean notifyChange ) throws RbxIOException
    {
        return readValueNative( opcItem, opcItem.getDataType(), maxAge, notifyChange );
    }



    
    /*-----------------------------------------------------------------------------------
     *  public boolean writeMultipleItems( Vector writes )
     *
     *  writes:         A vector containing a list of items to be written
     *
     *  returns:        true if the items were written, false otherwise
     *
     *  Purpose:        This method allows you to write multiple items at once. Each element
     *                  of the vector is an IOItemWriteValue.
     ------- --------------------------------------------------------------------------*/
    public synchronized boolean writeMultipleItems( Vector writes ) throws RbxIOException
    {
        if( writes == null )
        {
            throw new IllegalArgumentException( decodeText("") );
        }
        else if( writes.size() > 0 )
        {
            // Create the arrays
            IOItemWriteValue valuesToWrite[] = new IOItemWriteValue[writes.size()];
            int itemsToWrite[] = new int[valuesToWrite.length];

            // Populate the arrays
            for( int i = 0; i < itemsToWrite.length; i++ )
            {
                IOItemWriteValue write = (IOItemWriteValue) writes.elementAt( i );
                itemsToWrite[i] = ((OpcItem) write.getItem()).itemHandle;
                valuesToWrite[i] = write;
            }

            // Write the items natively
            return writeMultipleItemsNative( itemsToWrite, valuesToWrite, itemsToWrite.length );
        }
        else
        {
            return false;
        }
    }

    /*-----------------------------------------------------------------------------------
     *  public void writeIntValue( OpcItem opcItem, int intValue )
     *
     *  opcItem:         The item that should be written to the OPC Server
     *
     *  intValue:        The int value
     *
     *  Purpose:         This method assigns a value to the item on the server.
     ------- --------------------------------------------------------------------------*/
    public synchronized void writeIntValue( OpcItem opcItem, int intValue ) throws RbxIOException
    {
        writeIntValueNative( opcItem.itemHandle, intValue );
    }

    public synchronized void writeFloatValue( OpcItem opcItem, float floatValue ) throws RbxIOException
    {
        writeFloatValueNative( opcItem.itemHandle, floatValue );
    }

    public synchronized void writeDoubleValue( OpcItem opcItem, double doubleValue ) throws RbxIOException
    {
        writeDoubleValueNative( opcItem.itemHandle, doubleValue );
    }

    public synchronized void writeStringValue( OpcItem opcItem, String stringValue ) throws RbxIOException
    {
        if( stringValue == null )
        {
            stringValue = "";
        }
        writeStringValueNative( opcItem.itemHandle, stringValue );
    }
    


    void valueChanged( int groupHandle, int itemHandle, Object itemValue, int itemQuality, boolean notifyChange )
    {

        OpcGroup group = (OpcGroup) groups.get( new Integer( groupHandle ));


        if( group == null )
        {
            return;
        }
        OpcItem opcItem = group.getOpcItem( itemHandle );

        if( opcItem == null )
        {
            return;
        }

        Object oldChangeValue = opcItem.getOldChangeValue();
        if( oldChangeValue == null )
        {
            opcItem.setOldValue( itemValue );
            opcItem.setOldChangeValue( itemValue );
            opcItem.setOldQualityValue( itemQuality );

            if( notifyChange )
            {
                notifyThread.fireOnValueChanged( group, opcItem, itemValue );
            }
        }
        else
        {
            // Items of these data types are always reported as changed
            if( opcItem.getDataType() == IOItem.DATATYPE_INTARRAY ||
                opcItem.getDataType() == IOItem.DATATYPE_BOOLARRAY ||
                opcItem.getDataType() == IOItem.DATATYPE_DOUBLEARRAY ||
                opcItem.getDataType() == IOItem.DATATYPE_FLOATARRAY ||
                oldChangeValue.equals( itemValue ) == false ||
                itemQuality != opcItem.getOldQualityValue() )
            {
                opcItem.setOldChangeValue( itemValue );
                opcItem.setOldQualityValue( itemQuality );

                // Fire on change
                notifyThread.fireOnValueChanged( group, opcItem, itemValue );
            }
            else if( notifyChange )
            {
                notifyThread.fireOnValueChanged( group, opcItem, itemValue );
            }

        }
    }



    public synchronized boolean setGroupActive( OpcGroup opcGroup, boolean active )
    {
        return setGroupActiveNative( opcGroup.groupHandle, active );
    }


    //
    // STATIC NATIVE METHODS
    //
    public synchronized native static IOServerInfo[] getServerInfo() throws RbxIOException;


    //
    //  Get information about the server items
    //
    public synchronized IOItemBrowseTreeNode getServerItemsInfo() throws RbxIOException
    {
        return getServerItemsInfoNative( handle, null, true );
    }

    /*
     * This method returns a tree of the server items
     */
    public synchronized IOItemBrowseTreeNode getServerItemsInfo( IOItemBrowseTreeNode topNode, boolean includeChildren ) throws RbxIOException
    {
        if( topNode != null )
        {
            topNode.removeAllChildren();
        }
        return getServerItemsInfoNative( handle, topNode, includeChildren );
    }



    public String getServerHostName()
    {
        return serverHost;
    }


    public void releaseConnection( int timeout ) throws RbxIOException
    {
    	ReleaseWatchDog watchDog = new ReleaseWatchDog( this, timeout );
        watchDog.waitToFinish();
    }

    public void releaseConnection()
    {
        try
        {
            releaseConnection(0);
        }
        catch( Exception ex )
        {
        }
    }

    public void setDebugLevel( int debugLevel )
    {
        if( debugLevel >= DEBUG_LEVEL_NORMAL && debugLevel <= DEBUG_LEVEL_ALL )
        {
            setDebugLevelNative( debugLevel );
        }
        else
        {
            throw new IllegalArgumentException( decodeText("")+debugLevel );
        }
    }



    /**
     * This code is executed if the thread is run.
     */
    public void run()
    {
        // Set up watchdog
        if( connectTimeout > 0 )
        {
            watchDog = new ConnectWatchDog( this, connectTimeout, replySync );
        }

        connectToServer( serverHost, serverName, replySync );
        System.out.println(decodeText("")+serverName+decodeText("")+serverHandle+decodeText("")) ;

        if(!isDemoMode())
        	LicenseManager.getInstance().checkClock(true);
    }

    static int handleOf( OpcClientApi api )
    {
        return api.handle;
    }

    static void setHandle( OpcClientApi api, int handle )
    {
        api.handle = handle;
    }

    static void releaseNative( OpcClientApi api, int serverHandle )
    {
        api.releaseConnectionNative( serverHandle );
    }
    
    /**
     * Decodes a text by XOR-ing each character with one of five keys, chosen by its position.
     * @param text The text to decode.
     * @return The decoded text.
     */
    private static String decodeText(String text) {
    	char[] textBytes = text.toCharArray();
    	int length = textBytes.length;
    	for (int i = 0; i < length; i++) {
    		switch (i % 5) {
    			case 0:
    				textBytes[i] ^= '>';
    				break;
    				
    			case 1:
    				textBytes[i] ^= '?';
    				break;
    				
    			case 2:
    				textBytes[i] ^= 'E';
    				break;
    				
    			case 3:
    				textBytes[i] ^= ';';
    				break;
    				
    			default:
    				textBytes[i] ^= '!';
    				break;
    		}
    	}
    	return new String(textBytes);
    }
}
