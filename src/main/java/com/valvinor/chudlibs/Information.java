package com.valvinor.chudlibs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;

/**
 * Helpers shared by the screens: the current dialog, the device and session emails, paths and sizes.
 */
public class Information
{
	private static final String TAG = "chud";
	private static final String KEY_START_APP = "KEY_START_APP";
	private static Dialog mDialog = null;

	public static void logDEBUG(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * Joins a base URL and a bare name with one slash.
	 */
	public static String combinePath(String base, String name)
	{
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		if (name != null && name.startsWith("/"))
			name = name.substring(1);
		return base + "/" + name;
	}

	public static String setData(String value, String defValue)
	{
		return (value != null) ? value.trim() : defValue;
	}

	public static int pxFromDp(Context context, int dp)
	{
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String getUA()
	{
		return System.getProperty("http.agent");
	}

	public static String getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * The first account on the device whose name is an email, or null.
	 */
	public static String getEmail(Context context)
	{
		try
		{
			for (Account account : AccountManager.get(context).getAccounts())
			{
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
					return account.name;
			}
		}
		catch (SecurityException e)
		{
			logDEBUG("getEmail: " + e);
		}
		return null;
	}

	public static String getEmailSession(Context context)
	{
		return SessionManager.getEmail(context);
	}

	/**
	 * True once after each setStartApp(true), and on the first start.
	 */
	public static Boolean getStartApp(Context context)
	{
		Boolean ret = DataStorage.getBoolData(context, KEY_START_APP, true);
		DataStorage.setBoolData(context, KEY_START_APP, false);
		return ret;
	}

	public static void setStartApp(Context context, Boolean start)
	{
		DataStorage.setBoolData(context, KEY_START_APP, start);
	}

	public static void showActivityDialog_notitle(Activity activity, int layout)
	{
		mDialog = new Dialog(activity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(layout);
		mDialog.show();
	}

	public static Dialog getInstanceDialog(Activity activity)
	{
		return mDialog;
	}

	/**
	 * Dismisses the current dialog but keeps it as the current one: callers read its views after
	 * closing it (BaseDialogActivity.btnRateOk reads the chosen stars).
	 */
	public static void close_dialog()
	{
		if (mDialog != null)
			mDialog.dismiss();
	}
}
