/*
 * Navigation contract for a browse tree node: short and long names, children by index or
 * enumeration, parent link and leaf test, plus child removal.
 */
package dk.garteto.io;

import java.util.Enumeration;

public interface IOItemBrowseTreeNode {

	public String getShortName();
	public String getLongName();
	public IOItemBrowseTreeNode getChildAt(int index);
	public int getChildCount();
	public IOItemBrowseTreeNode getParent();
	public int getIndex(IOItemBrowseTreeNode node);
	public boolean getAllowsChildren();
	public boolean isLeaf();
	public Enumeration children();
	public void removeAllChildren();
	public void remove(int childIndex);
}
