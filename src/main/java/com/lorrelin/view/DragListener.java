package com.lorrelin.view;

/**
 * Drag event listener controller
 *
 */
public interface DragListener {

	public void onViewCosed();
	
	/**
	 * No view or position is passed, so implementers keep their own reference.
	 */
	public void onStartDraggingView();
	
}
