/*
 * Fill modes that GradientConf reads: a single colour, or a two-colour gradient along one axis.
 */
package com.belsalin.home.conf;

public enum GradientMode {
	SOLID, VERTICAL, HORIZONTAL
}
