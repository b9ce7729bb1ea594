package com.valvinor.datahandler;

import android.app.ProgressDialog;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The screens' base: an ActionBarSherlock activity with the dialogs that the connection,
 * parser and download classes drive.
 */
public abstract class BaseActivity extends SherlockActivity
{
	public abstract void showAlertBox(String title, int messageid);

	public abstract void showAlertBox(String title, String message);

	public abstract ProgressDialog progressDialong();

	public abstract ProgressDialog downloadDialog();

	public abstract void didFinishdownload();

	public abstract void didFinishParsing();
}
