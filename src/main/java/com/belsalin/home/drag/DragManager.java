package com.belsalin.home.drag;

/**
 * A drag manager serves as the initial mechanism holding draggable
 * items for the duration of a drag-drop operation.  This tells the UI that 
 * a drag operation is beginning.
 */
public interface DragManager {
	/**
	 * Takes any view and attaches it to an item in a draggable way.  This means
	 * that when finished with the preview the view may be removed completely
	 * from the UI.
	 * 
	 * @param itemToDrag The draggable data we want to pickup
	 */
	public boolean pickupDrag(Draggable itemToDrag, int centerX, int centerY);
	
	/**
	 * Throws away / cancels the drag -- repairs display of source item.
	 */
	public void cancelDrag();
}
