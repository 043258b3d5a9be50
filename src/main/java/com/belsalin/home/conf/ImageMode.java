/*
 * Placement options for an image within its area: FILL, CENTER, TILE and STRETCH_DISTORT.
 */
package com.belsalin.home.conf;

public enum ImageMode {
	FILL, CENTER, TILE, STRETCH_DISTORT
}
