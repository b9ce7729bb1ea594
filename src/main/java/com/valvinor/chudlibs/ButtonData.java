package com.valvinor.chudlibs;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * How a dialog button looks and what it does; SplashBanner.setButton applies it.
 */
public class ButtonData
{
	public Drawable background = null;
	public int backgroundResource = 0;
	public String text = null;
	public int textColor;
	public OnClickListener listener = null;
	public int visibility = View.VISIBLE;
}
