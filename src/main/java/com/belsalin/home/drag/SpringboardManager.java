package com.belsalin.home.drag;

import com.belsalin.home.Block;

/**
 * Shows at most one block's springboard at a time; activateSpringboard(null) hides it.
 */
public interface SpringboardManager {
	/**
	 * Activates the given block -- showing its springboard.
	 */
	public void activateSpringboard(Block b);
	
	public Block getActivatedSpringboard();
}
