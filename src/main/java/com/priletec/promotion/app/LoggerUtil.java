/*
 * Static pass-through to the Logger library: each level (verbose, debug, info, warning, error) has
 * one- and two-argument forms that forward their arguments unchanged, so output format is whatever
 * Logger is configured with.
 */
package com.priletec.promotion.app;

import com.orhanobut.logger.Logger;

public class LoggerUtil {
    public static final String TAG="logger";
    public static void i(String tag,String message) {
        Logger.i(tag,message);
    }
    public static void i(String message) {
        Logger.i(message);
    }
    public static void v(String tag,String message) {
        Logger.v(tag,message);
    }
    public static void v(String message) {
        Logger.v(message);
    }
    public static void d(String tag,String message) {
        Logger.d(tag,message);
    }
    public static void d(String message) {
        Logger.d(message);
    }
    /**
     * Lets debug logging take any object, not only strings, by handing it to Logger's object
     * overload.
     */
    public static void d(Object message) {
        Logger.d(message);
    }
    public static void w(String tag,String message) {
        Logger.w(tag,message);
    }
    public static void w(String message) {
        Logger.w(message);
    }
    public static void e(String tag,String message) {
        Logger.e(tag,message);
    }
    public static void e(String message) {
        Logger.e(message);
    }
}
