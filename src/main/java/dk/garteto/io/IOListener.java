/*
 * Single callback receiving the item whose value a group reports.
 */
package dk.garteto.io;

import java.util.EventListener;

public interface IOListener extends EventListener { 

	public void onValueChanged(IOItem item);
}
