/*
 * Static native watchdog controls backed by yf_watchdog_jni, loaded at class initialization; each
 * call returns the native int result unchanged.
 */
package com.fenvarel;

public class yf_watchdog {

	static {
		System.loadLibrary("yf_watchdog_jni");
	}
	
	public static final native int open();

	public static final native int set_on(int ret);
	
	public static final native int set_off(int param);

	public static final native int set_feed_time(int index, int time);

	public static final native int set_feed(int param);

}
