package dk.garteto.io;

import java.util.Vector;

/**
* Expands the IOServer interface
*/

public interface IOServer2 extends IOServer
{	
	/**
	* Writes a list of items to the data source.
	* @param items the items, which values should be written.
	* @return <code>true</code> if the action was successfull
	*	for at least one item. 
	*/
	public boolean writeMultipleItems(Vector items)
		throws RbxIOException;		
}
