/*
 * Wraps android.util.Log and prefixes each tag with a fixed package string; debug output appears
 * only after setDebugOn, while info and error always log.
 */
package cn.com.gf.cordova.gfpush.common;

import android.util.Log;

public class PluginLog {

	static boolean mIsDebug = false;
	
	
	public static void d(String tag,String msg) {
		if (mIsDebug) {
			Log.d("cn.com.gf.gfpush." + tag, msg) ;
		}
	}
	public static void i(String tag,String msg) {
		Log.i("cn.com.gf.gfpush." + tag, msg) ;
	}
	
	public static void e(String tag,String msg) {
		Log.e("cn.com.gf.gfpush." + tag, msg) ;
	}
	
	public static void setDebugOn() {
		mIsDebug = true ;
	}
	
	public static void setDebugOff() {
		mIsDebug = false ;
	}
	
}
