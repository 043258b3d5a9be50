package com.belsalin.home.drag;

import android.content.Context;
import android.view.View;

import com.belsalin.home.conf.IconStyleConf;

import java.io.Serializable;

/**
 * Items are Serializable, so implementations keep caches and other unsaved state in transient
 * fields, as ApplicationAction does with iconRef.
 */
public interface Draggable extends Serializable {
	/**
	 * Returns a constructed view that represents this draggable type.
	 */
	public View getView(Context context, IconStyleConf style);
	
	/**
	 * Pick up a copy of this class -- optionally attach things to it.
	 */
	public Draggable pickupCopy(DragTarget pickupFrom);
	
	/**
	 * Perform any kind of pickup (i.e., send out broadcasts) 
	 * needed at this time to do work on this item.
	 */
	public void pickupSelf(DragTarget pickupFrom, DragManager container);
	
	/**
	 * Remove this component from its current container, but do nothing
	 * else.
	 */
	public void remove(DragTarget removeFrom);
	
	/**
	 * Drop item on effective nothing.  i.e., the drop results in 
	 * a "reset" or "unphysical" action.  For example, dragging a note
	 * relative to an anchor, or dragging something into a Springboard,
	 * resulting in the Springboard being brought visible.
	 */
	public void attach(DragTarget dropTo);
	
	/**
	 * Reports whether the item still refers to something that exists; SpringboardAction, for
	 * example, returns false once its block can no longer be found.
	 */
	public boolean isValid(Context context);
	/**
	 * Sometimes a draggable would prefer to be left in the ON state when
	 * (re-) added to the view.  
	 */
	public boolean isAlwaysSelected();
}
