package com.quanetra.uas;

/**
 * Used so that rows can communicate with the full list 
 */
public interface SelectionModeListener {
	/**
	 * Called when the first row is selected for delete so that the full list can be
	 * switched to the multiple selection mode.
	 */
	public void onStartSelectionMode();
	
	/**
	 * Called when the actual deletion takes place and the full list can be switched 
	 * back to regular mode.
	 */
	public void onEndSelectionMode();
}
