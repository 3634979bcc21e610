/*
 * Stores the app's settings in a private SharedPreferences file, named after the package name plus
 * "_config" unless the caller gives another name. Typed getters and setters cover four fixed keys,
 * each with its own default. The generic put and get methods read and write any key in the same
 * file. Every write opens a new editor and commits at once.
 */
package com.zallenex.learne;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigHelper {
	public static final String KEY_AUTO_SLEEP_INDEX="autoSleepIndex";
	public static final String KEY_AUTO_READ="autoRead";
	public static final String KEY_AUTO_SLEEP="autoSleep";
	public static final String KEY_NO_IMAGE="noImage";
	/**
	 * BookListActivity passes this value to TipsHandler.showTips as its timing argument.
	 */
	public static final int TIPS_SWITCHER_TIME=10000;
    protected SharedPreferences mSharedPreferences;
    protected Context mContext;
    public ConfigHelper(Context context) {
        // For package name p the file is named p_config. All instances built this way share that
        // file.
        this(context,context.getPackageName()+"_config");
    }
    public ConfigHelper(Context context,String name) {
        super();
        this.mContext=context;
        this.mSharedPreferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    public int getAutoSleepIndex(){
    	// Returns 5 until a value has been stored.
    	return mSharedPreferences.getInt(KEY_AUTO_SLEEP_INDEX, 5);
    }
    public void setAutoSleepIndex(int index){
    	// commit writes synchronously, and its boolean result is ignored here and in every other
    	// setter.
    	mSharedPreferences.edit().putInt(KEY_AUTO_SLEEP_INDEX, index).commit();
    }
    public boolean isAutoReadNext(){
    	return mSharedPreferences.getBoolean(KEY_AUTO_READ, false);
    }
    public void setAutoReadNext(boolean value){
    	mSharedPreferences.edit().putBoolean(KEY_AUTO_READ, value).commit();
    }
    public boolean isAutoSleep(){
    	return mSharedPreferences.getBoolean(KEY_AUTO_SLEEP, false);
    }
    public void setAutoSleep(boolean value){
    	mSharedPreferences.edit().putBoolean(KEY_AUTO_SLEEP, value).commit();
    }
    public boolean isNoImage(){
        return mSharedPreferences.getBoolean(KEY_NO_IMAGE, false);
    }
    public void setNoImage(boolean value){
        mSharedPreferences.edit().putBoolean(KEY_NO_IMAGE, value).commit();
    }
    
    /**
     * Generic keys live in the same file as the fixed ones, so putBoolean with "noImage" changes
     * what isNoImage returns.
     */
    public void putString(String key,String value){
        mSharedPreferences.edit().putString(key, value).commit();
    }
    public void putInt(String key,int value){
        mSharedPreferences.edit().putInt(key, value).commit();
    }
    public void putBoolean(String key,boolean value){
        mSharedPreferences.edit().putBoolean(key, value).commit();
    }
    public int getInt(String key,int defValue){
        return mSharedPreferences.getInt(key, defValue);
    }
    public String getString(String key,String defValue){
        return mSharedPreferences.getString(key, defValue);
    }
    public boolean getBoolean(String key,boolean defValue){
        return mSharedPreferences.getBoolean(key, defValue);
    }
}
