package com.valvinor.chudlibs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account, kept in SharedPreferences.
 */
public class SessionManager
{
	private static final String PREFS_NAME = "SessionManager";
	private static final String KEY_IS_LOGIN = "IsLoggedIn";
	private static final String KEY_EMAIL = "email";

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void createLoginSession(Context context, String email, String password)
	{
		getPrefs(context).edit()
			.putBoolean(KEY_IS_LOGIN, true)
			.putString(KEY_EMAIL, email)
			.commit();
	}

	public static boolean isLoggedIn(Context context)
	{
		return getPrefs(context).getBoolean(KEY_IS_LOGIN, false);
	}

	public static String getEmail(Context context)
	{
		return getPrefs(context).getString(KEY_EMAIL, "");
	}

	public static void logoutUser(Context context)
	{
		getPrefs(context).edit().clear().commit();
	}
}
