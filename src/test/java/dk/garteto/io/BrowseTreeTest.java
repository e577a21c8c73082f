/*
 * Checks the browse-tree node contract on a hand-built three-level tree: direct child lookup,
 * index of a node that is not a direct child, leaf flags and removal, plus that JTreeIOTreeNode
 * mirrors the tree with each Swing node's user object being the matching browse node. The second
 * test fixes the exceptions thrown for a null index lookup, a child index past the end and an
 * empty children enumeration.
 */
package dk.garteto.io;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import org.junit.Test;

public class BrowseTreeTest {

	@Test
	public void treeNodesAndTheirJTreeMirror() {
		DefaultIOItemBrowseTreeNode root = new DefaultIOItemBrowseTreeNode("root", "");
		DefaultIOItemBrowseTreeNode branch = new DefaultIOItemBrowseTreeNode("B", "B", true, root);
		DefaultIOItemBrowseTreeNode leaf = new DefaultIOItemBrowseTreeNode("x", "B.x", false, branch);
		root.add(branch);
		branch.add(leaf);

		assertSame(leaf, branch.getChildAt(0));
		assertEquals(0, branch.getIndex(leaf));
		// getIndex counts direct children only, so a grandchild gives -1 just as an unrelated node
		// does.
		assertEquals(-1, root.getIndex(leaf));
		assertEquals(-1, leaf.getIndex(branch));
		assertTrue(leaf.isLeaf());
		assertFalse(branch.isLeaf());

		JTreeIOTreeNode mirror = new JTreeIOTreeNode(root);
		JTreeIOTreeNode mirroredBranch = (JTreeIOTreeNode) mirror.getChildAt(0);
		assertSame(branch, mirroredBranch.getUserObject());
		assertTrue(mirroredBranch.getAllowsChildren());
		assertSame(leaf, ((JTreeIOTreeNode) mirroredBranch.getChildAt(0)).getUserObject());
		assertTrue(mirroredBranch.getChildAt(0).isLeaf());

		branch.remove(0);
		assertEquals(0, branch.getChildCount());
		root.removeAllChildren();
		// After removeAllChildren the enumeration is empty at once, not merely exhausted later.
		assertFalse(root.children().hasMoreElements());
	}

	@Test
	public void invalidAccessThrows() {
		DefaultIOItemBrowseTreeNode node = new DefaultIOItemBrowseTreeNode("n", "n");
		assertThrows(IllegalArgumentException.class, () -> node.getIndex(null));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> node.getChildAt(0));
		assertThrows(NoSuchElementException.class, () -> node.children().nextElement());
	}
}
