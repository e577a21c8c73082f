/*
 * An Enumeration with no elements: hasMoreElements is always false, and nextElement always throws
 * NoSuchElementException, as the Enumeration contract asks. It holds no state, so one instance is
 * shared as DefaultIOItemBrowseTreeNode.EMPTY_ENUMERATION.
 */
package dk.garteto.io;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class EmptyEnumeration implements Enumeration {

	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new NoSuchElementException(decodeString(""));
	}

	private static String decodeString (String content) {
		char[] chars = content.toCharArray();
		for ( int i=0 ; i < chars.length ; i++ ) {
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i] ^ 0x76);
					break;
				case 1:
					chars[i] = (char)(chars[i] ^ 0x3b);
					break;
				case 2:
					chars[i] = (char)(chars[i] ^ 0x34);
					break;
				case 3:
					chars[i] = (char)(chars[i] ^ 0x78);
					break;
				default:
					chars[i] = (char)(chars[i] ^ 0x01);
			}
		}
		return new String (chars);
	}

}
