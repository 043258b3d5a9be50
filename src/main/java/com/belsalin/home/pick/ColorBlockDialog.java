/*
 * Declares a class with no fields or methods, so it adds no behavior.
 */
package com.belsalin.home.pick;

public class ColorBlockDialog {

}
