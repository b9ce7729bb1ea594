package com.valvinor.datahandler;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads and caches images; the fetches for views run through FetchQueue.
 */
public class DrawableManager
{
	private static DrawableManager instance;
	private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	public static DrawableManager getInstance()
	{
		if (instance == null)
		{
			instance = new DrawableManager();
			FetchQueue.getInstance().setDrawableManager(instance);
		}
		return instance;
	}

	/**
	 * Returns the cached or downloaded image, or null when it can't be had.
	 */
	public Drawable fetchDrawable(String urlString)
	{
		synchronized (drawableMap)
		{
			if (drawableMap.containsKey(urlString))
				return drawableMap.get(urlString);
		}
		try
		{
			InputStream is = new URL(urlString).openStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			is.close();
			if (drawable != null)
			{
				synchronized (drawableMap)
				{
					drawableMap.put(urlString, drawable);
				}
			}
			return drawable;
		}
		catch (Exception e)
		{
			Log.d("chud", "fetchDrawable failed: " + urlString + " " + e);
			return null;
		}
	}

	public void fetchDrawableOnThread(OnClickListener listener, String urlString, ImageView imageView, int defaultRes)
	{
		imageView.setOnClickListener(listener);
		fetchDrawableOnThread(urlString, imageView, defaultRes);
	}

	public void fetchDrawableOnThread(String urlString, final ImageView imageView, int defaultRes)
	{
		imageView.setImageResource(defaultRes);
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				if (message.obj != null)
					imageView.setImageDrawable((Drawable) message.obj);
				FetchQueue.getInstance().didComplete(this);
			}
		};
		FetchQueue.getInstance().push(handler, urlString);
	}
}
