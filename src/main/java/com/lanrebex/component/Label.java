/*
 * Orientation constants with a helper that names them; the private constructor prevents instances.
 */
package com.lanrebex.component;

public final class Label {
	private Label(){}
	public static final short LEFT = -1;
	public static final short FRONT  =  0;
	public static final short RIGHT=  1;
	public static String orientationToString(short orientation) {
		switch (orientation) {
			case LEFT : return "LEFT";
			case RIGHT : return "RIGHT";
			case FRONT : return "FRONT";
			// Any other value prints as its number, so 2 gives "2".
			default : return orientation+"";
		}
	}
}
