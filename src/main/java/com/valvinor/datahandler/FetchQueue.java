/*
 * Limits image downloads to two at a time. push queues a handler with its path, and startNext
 * moves the oldest waiting handler to the active list and fetches its drawable on a new thread.
 * The result arrives as a message with what set to 1. The receiver must then call didComplete,
 * which frees the slot and starts the next fetch; without it, the queue stalls once two are
 * active.
 */
package com.valvinor.datahandler;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FetchQueue
{
	public static final int MAX_CONNECTIONS = 2;
	private static FetchQueue instance;

	private ArrayList<Handler> active = new ArrayList<Handler>();
	private ArrayList<Handler> queue = new ArrayList<Handler>();
	
	private DrawableManager drawableManager = null;

	private final Map<Handler,String> handlermap = Collections.synchronizedMap(new HashMap<Handler,String>());

	public void setDrawableManager(DrawableManager dMan)
	{
		drawableManager = dMan;
	}
	
	public static FetchQueue getInstance()
	{
		if (FetchQueue.instance == null)
		{
			FetchQueue.instance = new FetchQueue();
		}
		return FetchQueue.instance;
	}

	public void push(final Handler handler, String messagePath)
	{
		// Pushing the same handler twice overwrites its path, so both queued runs fetch the latest
		// path.
		handlermap.put(handler, messagePath);
		queue.add(handler);
		if(active.size() < MAX_CONNECTIONS)
			startNext();
	}

	private void startNext()
	{
		if(queue.isEmpty()) return;

		final Handler handler = queue.get(0);
		queue.remove(0);

		active.add(handler);
		
		Thread thread = new Thread() 
        {
        	public void run() 
        	{
        		try
        		{
        			// If setDrawableManager was never called, this throws inside the try and the
        			// handler gets a null drawable.
        			Drawable drawable = drawableManager.fetchDrawable(handlermap.get(handler));
    				Message message = handler.obtainMessage(1, drawable);
    				handler.sendMessage(message);
        		}
        		catch(Exception e)
        		{
        			// a failed fetch still answers, with no drawable, so its slot is freed
        			handler.sendMessage(handler.obtainMessage(1, null));
        		}
            }
        };
        thread.start();
	}

    public void didComplete(Handler handler){
        handlermap.remove(handler);
        active.remove(handler);
        startNext();
    }

    public void cleanUp(){
        active.clear();
        queue.clear();
    }
}
