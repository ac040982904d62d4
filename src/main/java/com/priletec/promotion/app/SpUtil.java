/*
 * Static wrapper around one shared Tray AppPreferences store, with typed getters that fall back to
 * "", false, 0 or 0L when a key is absent. init must be called with a Context before any other
 * method. Until then the static field is null and every accessor throws NullPointerException.
 */
package com.priletec.promotion.app;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

public class SpUtil {
    private static AppPreferences appPreferences;
    public static String getString(String key){
        return appPreferences.getString(key,"");
    }
    public static void putString(String key,String value){
        appPreferences.put(key,value);
    }
    public static boolean getBoolean(String key){
        return appPreferences.getBoolean(key,false);
    }
    public static boolean getBoolean(String key, boolean dv){
        return appPreferences.getBoolean(key,dv);
    }
    public static void putBoolean(String key,boolean value){
        appPreferences.put(key,value);
    }
    /**
     * Delegates to the two-argument overload, so the default of 0 is defined in one place.
     */
    public static int getInt(String key){
        return getInt(key,0);
    }
    public static int getInt(String key, int dv){
        return appPreferences.getInt(key,dv);
    }
    public static void putInt(String key,int value){
        appPreferences.put(key,value);
    }
    public static long getLong(String key){
        return appPreferences.getLong(key,0L);
    }
    public static void putLong(String key,long value){
        appPreferences.put(key,value);
    }
    public static void remove(String key){
        appPreferences.remove(key);
    }
    /**
     * Only the first call creates the store; the Context passed to any later call is ignored.
     */
    public static void init(Context context){
        if(appPreferences==null){
            appPreferences=new AppPreferences(context);
        }
    }
}
