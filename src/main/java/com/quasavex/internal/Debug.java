/*
 * Gates android.util.Log calls behind the shared static debugLevel threshold. Each leveled method
 * writes only when debugLevel is at or below that method's Log level, so the default INFO passes
 * info, warn and error but drops debug and verbose. ferror writes unconditionally.
 */
package com.quasavex.internal;

import android.util.Log;

public class Debug {
	//region Fields
	public static int debugLevel = android.util.Log.INFO;
	//endregion
	
	//region Public Methods
    public static void debug(String tag, String msg) {
        // DEBUG is below INFO, so this is silent unless debugLevel is lowered to DEBUG or VERBOSE.
        if(debugLevel <= android.util.Log.DEBUG){
        	Log.d(tag, msg);
        }
    }

    /**
     * Unlike error, this ignores debugLevel.
     */
    public static void ferror(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        if(debugLevel <= android.util.Log.ERROR){
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if(debugLevel <= android.util.Log.INFO ){
            Log.i(tag, msg);
        }
    }

    // Splits long messages into 4000-character chunks
    public static void largeLog(String tag, String content) {
        // Emits through debug, so it is silent at the default level; a 9000-character message logs
        // as 4000, 4000 and 1000 characters over two recursive calls.
        if (content.length() > 4000) {
            debug(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            debug(tag, content);
        }
    }

    public static void verbose(String tag, String msg) {
        if(debugLevel <= android.util.Log.VERBOSE){
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if(debugLevel <= android.util.Log.WARN ){
            Log.w(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if(debugLevel <= android.util.Log.DEBUG){
        	Log.d(tag, msg, tr);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if(debugLevel <= android.util.Log.ERROR){
            Log.e(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg, Throwable tr) {
        if(debugLevel <= android.util.Log.INFO ){
            Log.i(tag, msg, tr);
        }
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        if(debugLevel <= android.util.Log.VERBOSE){
            Log.v(tag, msg, tr);
        }
    }

    public static void warn(String tag, String msg, Throwable tr) {
        if(debugLevel <= android.util.Log.WARN){
        	Log.w(tag, msg, tr);
        }
    }
	//endregion
}
