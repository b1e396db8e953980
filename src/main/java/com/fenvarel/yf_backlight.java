/*
 * Static native brightness setters backed by the yf_backlight_jni library, which loads when the
 * class first initializes.
 */
package com.fenvarel;

public class yf_backlight {

	static {
		System.loadLibrary("yf_backlight_jni");
	}
	
	public static final native int set_backlight1_brightness(int brightness);

	public static final native int set_backlight2_brightness(int brightness);
	
	public static final native int set_backlight_brightness(int brightness);

}
