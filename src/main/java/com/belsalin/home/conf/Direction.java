/*
 * Two orientations, each carrying an integer code (vertical 0, horizontal 1) that dir() returns.
 */
package com.belsalin.home.conf;

public enum Direction {

	VERTICAL(0), HORIZONTAL(1);
	
	int dir;
	
	Direction(int dir) {
		this.dir = dir;
	}
	
	public int dir() {
		return dir;
	}
}
