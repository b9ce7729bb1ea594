/*
 * Downloads one file from a URL into the app's private files directory while a progress dialog
 * counts bytes, then hands the file name to SplashBanner.onDownloadDidFinish. The name is the last
 * path segment of the URL. It is also saved under SplashBanner.KEY_PATH, so
 * SplashBanner.onActivityResult can delete the file after the install screen returns. When no name
 * was recorded, onPostExecute and onCancelled both show the no-network alert instead.
 */
package com.torsavia.splashbanner2;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.valvinor.chudlibs.DataStorage;
import com.valvinor.datahandler.BaseActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppDownloadAsync extends AsyncTask<String, String, String> {
	private BaseActivity activity = null;
	/**
	 * Assigned only after the connection opens; the completion callbacks treat null as a failed
	 * download.
	 */
	private String filePath = null;
	public AppDownloadAsync(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    activity.showDialog(1);
	    activity.downloadDialog().setProgress(0);
	}

	@SuppressLint("WorldReadableFiles")
	@Override
	protected String doInBackground(String... aurl) {
		try {
		    URL url = new URL(aurl[0]);
		    URLConnection conexion = url.openConnection();
		    // Connect timeout of 90000 ms, which is 90 seconds.
		    conexion.setConnectTimeout(90000);
		    conexion.connect();
		    Log.e("chud", "conexion.getConnectTimeout(): " + conexion.getConnectTimeout() );

		    // Length in bytes, or -1 when the server does not send one; it becomes the maximum of
		    // the progress dialog.
		    int lenghtOfFile = conexion.getContentLength();
		    Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
		    
		    String[] separated = aurl[0].split("/");
		    // For a URL ending in /files/app.apk the last element is app.apk, which becomes both
		    // the stored path and the local file name.
		    String fileName = separated[separated.length-1];
		    filePath = fileName;
		    DataStorage.setData(activity, SplashBanner.KEY_PATH, fileName);
		    
		    Log.d("chud", "Save file path: " + filePath );
		    Log.d("ANDRO_ASYNC", "Save file path: " + filePath );
		    
		    InputStream input = new BufferedInputStream(url.openStream());
		    // Opened world-readable because onDownloadDidFinish later passes this file by a file
		    // Uri to the package installer, which is another app.
		    OutputStream output = activity.openFileOutput( fileName, activity.MODE_WORLD_READABLE);

		    byte data[] = new byte[1024];

		    long total = 0;

		    int count = 0;
		    activity.downloadDialog().setMax(lenghtOfFile);
		    // The running total of bytes is published after each read, in the same unit as the
		    // maximum set just above.
		    while ((count = input.read(data)) != -1) {
		        total += count;
		        publishProgress(""+total);
		        output.write(data, 0, count);
		    }

		    output.flush();
		    output.close();
		    input.close();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("chud", e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(String unused) {
	    if( activity.downloadDialog().isShowing() ) {
	    	activity.downloadDialog().dismiss();
	    }
	    String path = DataStorage.getData(activity, SplashBanner.KEY_PATH, null);
	    Log.d("chud", "onPostExecute filePath path: " + path );
	    Log.d("chud", "onPostExecute Data_Storage path: " + path );
	    // filePath is set before the body is streamed, so a transfer that fails partway still
	    // reaches onDownloadDidFinish. Its own catch shows the alert if the archive can't be read.
	    if( this.filePath != null) SplashBanner.onDownloadDidFinish(activity, this.filePath );
	    else activity.showAlertBox("Attention", "There is no network connection right now. Please try again later.");
    }
    
    @Override
    protected void onProgressUpdate(String... progress) {
       int total = Integer.parseInt(progress[0]);
       activity.downloadDialog().setProgress( total);
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if( activity.downloadDialog().isShowing() ) {
        	activity.downloadDialog().dismiss();
        }
	    String path = DataStorage.getData(activity, SplashBanner.KEY_PATH, null);
	    Log.d("chud", "onPostExecute filePath path: " + path );
	    Log.d("chud", "onPostExecute Data_Storage path: " + path );
	    if(this.filePath != null) SplashBanner.onDownloadDidFinish(activity, this.filePath );
	    else activity.showAlertBox("Attention", "There is no network connection right now. Please try again later.");
    }
    
};
