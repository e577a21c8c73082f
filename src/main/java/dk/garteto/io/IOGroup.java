/*
 * Contract for a named group of IO items and their listeners: items are added, removed and found
 * by action command, and readAllItems and the fireAllItems variants hand items to listeners.
 */
package dk.garteto.io;

import java.util.Vector;

public interface IOGroup { 

	public void addItem(IOItem item);
	public void removeItem(IOItem item) throws RbxIOException;
	public IOItem getItem(String actionCommand);
	public Vector getItems();
	public void addIOListener (IOListener listener);
	public void removeIOListener (IOListener listener);
	public int getUpdateRate();
	public void setActive(boolean active);
	public boolean isActive();
	public void fireAllItems();
	public void fireAllItems(IOListener listener);
	public void fireAllItems(IOListener listener, boolean useThread, int threadSize) throws RbxIOException;
	public String getName();
	public void setDescription(String description);
	public String getDescription();
	public void readAllItems(int sourceFlag) throws RbxIOException;
}
