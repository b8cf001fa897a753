/*
 * Adds four things to GamepadController: cursor movement, a secondary-input toggle that returns a
 * boolean, sticky mode, and a start() that can throw ControllerException.
 */
package com.app.cache;

public abstract interface InputHandler extends GamepadController {
	
	public abstract void moveCursor(int x, int y);
	
	public abstract boolean setSecondaryEnabled(boolean enabled);
	
	public abstract void setSticky(boolean enabled);

	public abstract void start() throws ControllerException;
	
	
	
	public interface TextListener {
		public void onLoaded(String text);
		
		public void onError(String error);
	}

}
