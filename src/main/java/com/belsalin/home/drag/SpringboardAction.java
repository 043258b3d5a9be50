/*
 * Links a draggable button to a Block by id, and shows or hides that block's springboard through a
 * SpringboardManager container. The block is looked up on each use through the main activity, so
 * an unknown id yields null and the action does nothing. activate turns the toggle verb into
 * restore or minimize and then has the manager activate the block or clear it. A boolean records
 * the last requested state and is reported as always-selected.
 */
package com.belsalin.home.drag;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.CachedBitmapDrawable;
import com.belsalin.home.Slog;
import com.belsalin.home.conf.IconStyleConf;
import com.belsalin.preview1.HomeActivity;
import com.belsalin.preview1.HomeApplication;

import java.util.Arrays;
import java.util.List;

public class SpringboardAction implements Actionable {
	
	private static final long serialVersionUID = 1L;
	public static final String V_TOGGLE = "toggle";
	public static final String V_RESTORE = "restore";
	public static final String V_MINIMIZE = "minimize";
	private static List<String> verbs = Arrays.asList(V_TOGGLE, V_RESTORE, V_MINIMIZE);
	
	/**
	 * Stays at -1 until it is set from a Block; equality and hashing use only this id.
	 */
	private int targetBlock = -1;
	private boolean state = false;
	
	
	public SpringboardAction() {
		// nothing here
	}
	
	public SpringboardAction(Block target) {
		this.targetBlock = target.getId();
	}
	
	/**
	 * Only the target id is copied, so the copy's state starts false.
	 */
	public SpringboardAction(SpringboardAction copyFrom) {
		this.targetBlock = copyFrom.targetBlock;
	}

	public Block getBlock(Context context) {
		HomeApplication ha = HomeApplication.get(context);
		HomeActivity h = ha.getMainContext();
		return h.getBlock(targetBlock);
	}
	
	public void setState(Context context, boolean state, DragTarget container) {
		// Only a real change calls activate, so repeating the same state does nothing; true
		// restores and false minimizes.
		if (this.state != state) {
			this.state = state;
			activate(context, state ? V_RESTORE : V_MINIMIZE, container);
		}
	}
	
	/**
	 * Records the flag without calling activate.
	 */
	public void setState(boolean state) {
		this.state = state;
	}
	
	public void activate(Context context, String verb, DragTarget container) {
		Block block = getBlock(context);
		if (block == null) {
			Slog.e("SpringboardAction","Trying to activate null block.  Doing nothing.");
			return;
		}
		if (!(container instanceof SpringboardManager)) {
			Slog.e("SpringboardAction", "Springboard activated in non-SpringboardManager container.  Doing nothing.");
			return; 
		}
		SpringboardManager man = (SpringboardManager)container;
		
		// The block counts as shown only if the manager currently holds it as the activated
		// springboard.
		boolean isVisible = (man.getActivatedSpringboard() == block);
		
		if (verb.equals(V_TOGGLE)) {
			// Toggle looks at the block's view visibility, while the branches below check the
			// manager; for example, a visible block that is not activated turns into minimize, and
			// nothing happens.
			if (block.getVisibility() == View.VISIBLE) {
				verb = V_MINIMIZE;
			} else {
				verb = V_RESTORE;
			}
		}
		
		if (verb.equals(V_RESTORE)) {
			if (!isVisible) {
				man.activateSpringboard(block);
			}
		} else if (verb.equals(V_MINIMIZE)) {
			if (isVisible) {
				// Passing null clears the springboard, and any other verb falls through with no
				// effect.
				man.activateSpringboard(null);
			}
		}
	}

	public String getDefaultVerb() {
		return V_TOGGLE;
	}

	public List<String> getVerbs() {
		return verbs;
	}

	public boolean isValid(Context context) {
		return (null != getBlock(context));
	}

	public void attach(DragTarget dropTo) {
		// A drop onto a Block minimizes the target with that block as container, which takes
		// effect only if the block is also a SpringboardManager.
		if (dropTo instanceof Block) {
			Block holder = (Block)dropTo;
			Context context = holder.getContext();
			activate(context, V_MINIMIZE, dropTo);
		}
	}
	
	public View getView(Context context, IconStyleConf iconStyle) {
		Block block = getBlock(context);
		View view;
		if (block != null) {
			// The icon comes from the block's type and the label from its title, and a missing
			// block gets an Error text instead.
			Drawable dicon = block.getBlockType().getIcon(context);
			CachedBitmapDrawable icon = new CachedBitmapDrawable(dicon);
			view = iconStyle.createView(context, icon, block.title.get());
		} else {
			TextView text = new TextView(context);
			text.setText("Error");
			view = text;
		}
		
		return view;
	}

	public Draggable pickupCopy(DragTarget pickupFrom) {
		return new SpringboardAction(this);
	}

	public void pickupSelf(DragTarget pickupFrom, DragManager container) {
		// nothing to do here
	}
	
	public void remove(DragTarget removeFrom) {
		// nothing to do here
	}
	
	/**
	 * Object is equal if its other is also a SpringboardAction that affects
	 * the same target.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof SpringboardAction)) {
			return false;
		} else {
			SpringboardAction sa = (SpringboardAction)o;
			return (sa.targetBlock == targetBlock);
		}
	}
	
	/**
	 * Hash code is target block id.
	 */
	public int hashCode() {
		// The id itself is returned, which stays consistent with equals.
		return targetBlock;
	}
	
	public boolean isAlwaysSelected() {
		return this.state;
	}
	
}
