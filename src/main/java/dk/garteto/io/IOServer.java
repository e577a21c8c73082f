package dk.garteto.io;

import java.util.Vector;

public interface IOServer
{
	/** Gives the available groups beneath this IOServer
	  * @return Vector containing all the top groups
	*/
	public Vector getGroups();

	/**
	* Remove the group from this IOServer
	* @param group the group that should be removed from this IOServer
	* @exception RbxIOException if not able to remove, or the group is not found to exists within this IOServer
	*/
	public void removeGroup(IOGroup group) throws RbxIOException;

	/**
	* Release all references to this IOServer and all the groups from this
	* IOServer
	*/
	void releaseConnection();

	/**
	* Release this IOServer and all the groups from this IOServer, waiting
	* at most timeout ms where timeout > 0
	*/
	void releaseConnection(int timeout) throws RbxIOException;
}
