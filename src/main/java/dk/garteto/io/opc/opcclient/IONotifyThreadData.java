/*
 * Holds one queued notification for IONotifyThread: the group whose listeners fire, the item, and
 * the value to store on it.
 */
package dk.garteto.io.opc.opcclient;

class IONotifyThreadData
{
	public OpcGroup theGroup;
	public OpcItem theItem;
	Object value;
	
	public IONotifyThreadData(OpcGroup theGroup, OpcItem theItem, Object value)
	{
		this.theGroup = theGroup;
		this.theItem = theItem;
		this.value = value;		
	}
}
