package com.valvinor.chudlibs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key/value store of the app, kept in SharedPreferences.
 */
public class DataStorage
{
	private static final String PREFS_NAME = "DataStorage";

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getData(Context context, String key, String defValue)
	{
		return getPrefs(context).getString(key, defValue);
	}

	public static void setData(Context context, String key, String value)
	{
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static Boolean getBoolData(Context context, String key, Boolean defValue)
	{
		return getPrefs(context).getBoolean(key, defValue);
	}

	/**
	 * Returns whether the value was stored.
	 */
	public static Boolean setBoolData(Context context, String key, Boolean value)
	{
		return getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getIntData(Context context, String key, int defValue)
	{
		return getPrefs(context).getInt(key, defValue);
	}

	public static void setIntData(Context context, String key, int value)
	{
		getPrefs(context).edit().putInt(key, value).commit();
	}
}
