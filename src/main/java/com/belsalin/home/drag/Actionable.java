/*
 * Declares a draggable item that can be triggered by a named verb inside a drag container.
 */
package com.belsalin.home.drag;

import android.content.Context;

import java.util.List;

public interface Actionable extends Draggable {    
	public void activate(Context context, String verb, 
			DragTarget container);
	
	public String getDefaultVerb();
	
	public List<String> getVerbs();
}
