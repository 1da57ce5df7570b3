/*
 * Callback that receives the display object an event refers to and returns a boolean.
 */
package com.landato.trinus.display;

public interface DisplayEventListener {
	public boolean eventReceived(DisplayObject object);
}
