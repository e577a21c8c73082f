/*
 * Delivers item value changes to listeners on its own thread. fireOnValueChanged queues the group,
 * item and value, and run takes them in order, stores the value on the item and fires the group's
 * listeners. The constructor starts the thread, and finishThread sets a stop flag and queues a
 * null to wake the waiting loop.
 */
package dk.garteto.io.opc.opcclient;

import dk.garteto.utils.syncobject.FIFOSync;

class IONotifyThread extends Thread
{
	private FIFOSync fifo = new FIFOSync();
	private OpcClientApi theServer;
	private boolean die = false;
	
	public IONotifyThread(OpcClientApi server, String prefix)
	{
		super(decodeString("") + prefix);
		
		theServer = server;
		
		fifo.setMaxBufferSize(0);		
		start();
	}
	
	public void run()
	{
		IONotifyThreadData ntd;
		
		while(true)
		{
			ntd = (IONotifyThreadData) fifo.get();
			// The flag is checked after get, so the null from finishThread wakes the loop; any
			// entries still queued at that point are dropped without being delivered.
			if(die)
				return;
			
			try
			{
				ntd.theItem.setOldValue(ntd.value);
				ntd.theGroup.fireIOListenerOnValueChanged(ntd.theItem);
			}
			catch(Exception e)
			{
				// Errors from a listener are ignored while checkFlag is 0; any other value ends
				// the thread.
				if(OpcClientApi.checkFlag == 0)
				{
				}
				else
					return;
			}
		}
	}
	
	public void fireOnValueChanged(OpcGroup theGroup, OpcItem theItem, Object value)
	{
		fifo.put(new IONotifyThreadData(theGroup, theItem, value));	
	}
	
	void finishThread()
	{
		die = true;
		fifo.put(null);		
	}
	
	// Reverses the XOR scrambling of a string literal using a five-value key cycle.
	private static String decodeString(String s)
	{
		char[] cha = s.toCharArray();
		for (int i = 0; i < cha.length; i++)
		{
			int m;
			
			switch (i % 5)
			{
				case 0:
					m = 39;
				break;
				
				case 1:
					m = 73;
				break;
				
				case 2:
					m = 81;
				break;
				
				case 3:
					m = 92;
				break;

				default:
					m = 17;	
			}
			
			cha[i] = (char) (cha[i] ^ m);
		}
		return new String(cha);
	}
}
