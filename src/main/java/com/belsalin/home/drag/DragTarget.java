package com.belsalin.home.drag;

import android.graphics.Rect;

import java.util.List;

/**
 * A container that items can hover over, drop into or leave; x and y give the pointer position for
 * that event.
 */
public interface DragTarget {
	/**
	 * Indicates whether a hover event can take this shortcut data onto its
	 * action list.
	 * @param item The draggable item we hover over this container
	 * @return true if this draggable thing can be received by the container
	 */
	public boolean canReceive(Draggable item, int x, int y);
	
	/**
	 * @param item The draggable item we are dropping onto the container
	 */
	public void receive(Draggable item, int x, int y);
	
	/**
	 * @param item The draggable thing leaving the container
	 */
	public void remove(Draggable item, int x, int y);
	
	/**
	 * @param rect rect to store results into
	 */
	public Rect getRect(Draggable item, Rect rect);

	public List<Draggable> getDraggables();
}
