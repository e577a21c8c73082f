package dk.garteto.io;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class JTreeIOTreeNode extends DefaultMutableTreeNode
{
  /**
  * Creates an object for storage in a JTree.
  * @param iotn the IOItemBrowseTreeNode to store in the JTree
  */
  public JTreeIOTreeNode(IOItemBrowseTreeNode iotn)
  {
    super(iotn);
    addChildrenForNode(iotn);
  }

  /**
  * Called to add all children for a given parent node.
  * @param ptn the node that holds the child nodes
  */
  public void addChildrenForNode(IOItemBrowseTreeNode ptn)
  {
		for(Enumeration enumeration = ptn.children(); enumeration.hasMoreElements();)
		{
			IOItemBrowseTreeNode iotn = (IOItemBrowseTreeNode) enumeration.nextElement();
			add(new JTreeIOTreeNode(iotn));
		}
  }
  
  public boolean getAllowsChildren()
  {
    IOItemBrowseTreeNode iotn = (IOItemBrowseTreeNode) getUserObject();
    return iotn.getAllowsChildren();	    
  }
  
  public boolean isLeaf()
  {
    IOItemBrowseTreeNode iotn = (IOItemBrowseTreeNode) getUserObject();
    return iotn.isLeaf();
  }  
}
