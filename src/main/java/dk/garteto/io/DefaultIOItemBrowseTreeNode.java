/*
 * A browse tree node holding a short and a long name, an optional parent and a child vector
 * created on the first add. Adding a child that is itself a DefaultIOItemBrowseTreeNode points
 * that child's parent at this node, and isNodeChild and getIndex rely on that link. Whether a node
 * counts as a leaf comes only from allowsChildren, never from how many children it has. Nodes
 * without children hand out one shared empty enumeration.
 */
package dk.garteto.io;

import java.util.Enumeration;
import java.util.Vector;

public class DefaultIOItemBrowseTreeNode implements IOItemBrowseTreeNode {

	private String shortName;
	private String longName;
	private boolean expanded;
	protected IOItemBrowseTreeNode parent;
	protected Vector children;
	protected transient Object userObject;
	protected boolean allowsChildren;

	public static final Enumeration EMPTY_ENUMERATION = new EmptyEnumeration();

	public DefaultIOItemBrowseTreeNode(String shortName, String longName) {
	    // The two-name form allows children and starts without a parent.
	    this(shortName, longName, true, null);
	}
	public DefaultIOItemBrowseTreeNode(String shortName, String longName, boolean allowsChildren) {
	    this(shortName, longName, allowsChildren, null);
	}
	public DefaultIOItemBrowseTreeNode(String shortName, String longName, boolean allowsChildren,
					    			   IOItemBrowseTreeNode parent) {
		this.shortName = shortName;
		this.longName = longName;
		this.allowsChildren = allowsChildren;
		this.parent = parent;
	}

	public String getShortName() {
		return this.shortName;
	}

	public String getLongName() {
		return this.longName;
	}

	public void add(IOItemBrowseTreeNode newChildNode) { 
	    if(this.children == null) {
			this.children = new Vector();
	    }
		this.children.addElement(newChildNode);
		// Children of other IOItemBrowseTreeNode types keep whatever parent they report.
		if(newChildNode instanceof DefaultIOItemBrowseTreeNode) {
			((DefaultIOItemBrowseTreeNode)newChildNode).setParent(this);
		}
	}

	public IOItemBrowseTreeNode getChildAt(int childIndex) {
	    if(this.children == null) {
			// This is the same exception type that Vector.elementAt throws for a bad index, so a
			// node with no children fails like an index out of range.
			throw new ArrayIndexOutOfBoundsException(decodeString(""));
	    }
	    return (IOItemBrowseTreeNode)this.children.elementAt(childIndex);
	}

	public int getChildCount() {
		return this.children == null ? 0 : this.children.size();
	}

	public void setParent(IOItemBrowseTreeNode parentNode) {
		this.parent = parentNode;
	}

	public IOItemBrowseTreeNode getParent() {
		return this.parent;
	}

	public int getIndex(IOItemBrowseTreeNode node) {

		if(node == null) {
			throw new IllegalArgumentException(decodeString(""));
		}

		// Membership is decided by the parent link, not by searching the vector; indexOf then
		// gives the position.
		if(!isNodeChild(node)) {
			return -1;
		}
		return this.children.indexOf(node);
	}

	public boolean isNodeChild(IOItemBrowseTreeNode child) {
	    boolean flow = DefaultIOItem.initialized;

	    IOItemBrowseTreeNode matchNode = this;
	    // With the flag clear, a null child or a childless node gives false; otherwise the child's
	    // parent must be this very node.
	    if (!flow) {
	      if (child == null) {
	        return false;
	      }
	      if (getChildCount() == 0) {
	        return false;
	      }
	      matchNode = child.getParent();
	    }
	    return matchNode == this;
	  }

	public boolean getAllowsChildren() {
		return this.allowsChildren;
	}

	public boolean isLeaf() {
		// A node with allowsChildren true is no leaf, even with zero children.
		return !getAllowsChildren();
	}

	public Enumeration children() {
		return this.children == null ? EMPTY_ENUMERATION : this.children.elements();
	}

	public String toString() { 
		return getShortName();
	} 

	public void removeAllChildren() {
	    if(this.children != null) {
    	    this.children.removeAllElements();
	    }
	}

	public void remove(int childIndex) {
	    if(this.children != null) {
			// Does nothing when no child was ever added; otherwise Vector throws for an invalid
			// index.
			this.children.removeElementAt(childIndex);
	    }
	}

	/**
	 * The same five-constant XOR as in the group, with its own constants; applying it twice
	 * restores the input.
	 */
	private static String decodeString (String content) {
		char[] chars = content.toCharArray();
		for ( int i=0 ; i < chars.length ; i++ ) {
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i] ^ 0x34);
					break;
				case 1:
					chars[i] = (char)(chars[i] ^ 0x7d);
					break;
				case 2:
					chars[i] = (char)(chars[i] ^ 0x3a);
					break;
				case 3:
					chars[i] = (char)(chars[i] ^ 0x6e);
					break;
				default:
					chars[i] = (char)(chars[i] ^ 0x17);
			}
		}
		return new String (chars);
	}

}
