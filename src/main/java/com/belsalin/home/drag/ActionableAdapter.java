/*
 * Feeds a list of draggable items to an Android list widget, and has each item build its own view
 * in the shared icon style.
 */
package com.belsalin.home.drag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsalin.home.conf.IconStyleConf;

import java.util.List;

public class ActionableAdapter extends ArrayAdapter<Draggable> 
{
	private IconStyleConf iconStyle;
    
    public ActionableAdapter(Context context, List<Draggable> actions, IconStyleConf iconStyle) {
        // Resource id 0 is passed because the overridden getView never inflates a layout.
        super(context, 0, actions);
        this.iconStyle = iconStyle;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Get the data item for this position
        Draggable info = getItem(position);    
        View view;
        
        // A null entry gets a plain text placeholder instead of failing, and convertView is not
        // reused, so each call builds a fresh view.
        if (info != null) {
            view = info.getView(getContext(), iconStyle);
        } else {
        	TextView errorView = new TextView(getContext());
        	errorView.setText("NULL Actionable");
        	view = errorView;
        }
        
        // Return the completed view to render on screen
        return view;
    }    
    
}
