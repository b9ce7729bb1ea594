/*
 * Downloads every page of one album in the background into a per-book cache directory and drives a
 * progress dialog on the calling BaseDialogActivity. onPreExecute shows the dialog, and
 * doInBackground creates the directory and fetches each relative path in turn through
 * downloadCommic, publishing a percentage after each page. onPostExecute and onCancelled then hide
 * both dialogs, may confirm the download for the SexyAlbum location, and restart the activity with
 * its own intent. The book id and storage location given to the constructor pick the directory
 * used at every step. A failed page deletes the whole directory, so the existence check in
 * onPostExecute reports failure.
 */
package com.torsavia.datahandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.Base64;
import com.torsavia.data.PathData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

import th.nw.MuayTHcomic.BaseDialogActivity;

/**
 * Type parameters: relative page paths in, progress percentages passed as strings, and a String[]
 * result that doInBackground returns as null on both paths.
 */
public class SexyAlbumDownloadAsync extends AsyncTask<String, String, String[]> {
	private BaseDialogActivity activity = null;
	private String filePath = null;
	private String bookid = null;
	/**
	 * Together with bookid, chooses the cache directory used by mkdir, downloadCommic, the cleanup
	 * after a failure and the existence check in onPostExecute; the SexyAlbum value also turns on
	 * the download confirmation.
	 */
	private PathData.StorageLocation mStorageLocation = null;
	public SexyAlbumDownloadAsync(BaseDialogActivity activity, String bookid, PathData.StorageLocation storageLocation) {
		this.activity = activity;
		this.bookid = bookid;
		this.mStorageLocation = storageLocation;
	}
	
	public String filePath(){
		return this.filePath;
	}
	
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    activity.showDialog(BaseDialogActivity.DIALOG_DOWNLOAD_PROGRESS);
	    // Reset to zero so the bar starts empty even if the dialog kept a value from an earlier
	    // run.
	    activity.downloadDialog().setProgress(0);
	}

	@SuppressLint("WorldReadableFiles")
	@Override
	protected String[] doInBackground(String... aurl) {
		try {
    		String url_image;
    		// The directory must exist before downloadCommic opens files in it; mkdirs also
    		// creates any missing parent folders.
    		mkdir(activity.getBaseContext(), this.mStorageLocation);
    		for(int i=0;i<aurl.length;i++) {
	    		// Each argument is a path relative to the uploads folder, joined to the fixed base
	    		// URL by Information.combinePath.
	    		url_image = Information.combinePath( "https://comics.example/comic_backend/assets/uploads/files/" , aurl[i]);
	    		Log.d("chud", "Save file path: " + url_image );
	    		// The loop index becomes the page number, so the order of the arguments fixes the
	    		// page file names.
	    		downloadCommic( activity.getBaseContext() , i , url_image);
    			// For 5 paths, i = 2 gives floor(2 / 4 * 100) = 50 and the last page gives 100.
    			// For a single path the float division is 0/0, which is NaN, and the int cast
    			// turns that into 0.
    			int progress = (int) Math.floor( (float) i / (aurl.length - 1) * 100);
    			Log.d("chud", "i: "+ i);
    			Log.d("chud", "progress: "+ progress);
    			Log.d("chud", "aurl.length: "+ aurl.length);
        		publishProgress(""+progress);
    		}
			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("chud", e.getMessage());
			// a page is missing: the album is dropped, so it shows Load again and is not confirmed
			PathData.DeleteRecursive(new File(PathData.getExternalCacheDir(activity.getBaseContext(), this.bookid, this.mStorageLocation)));
		}
		return null;
	}
	
	public void mkdir( Context context) throws IOException{
		 File file = new File( PathData.getExternalCacheDir(context, this.bookid, this.mStorageLocation) );
			Log.d("chud", "file.getPath(): " + file.getPath());
		 Log.d("chud", "!file.exists(): " + !file.exists());
		 Log.d("chud", "!file.isDirectory(): " + !file.isDirectory());
		 // mkdirs runs when the path is missing or is a plain file. Its result is only logged, so
		 // if creation fails the error appears later, when a page file is opened.
		 if (!(file.exists()) || !(file.isDirectory())) {  
	        Log.d("chud", "file.mkdir(): " + file.mkdirs() );
	     }
	}
	public void mkdir( Context context, PathData.StorageLocation location) throws IOException{
		 File file = new File( PathData.getExternalCacheDir(context, this.bookid, location) );
			Log.d("chud", "file.getPath(): " + file.getPath());
		 Log.d("chud", "!file.exists(): " + !file.exists());
		 Log.d("chud", "!file.isDirectory(): " + !file.isDirectory());
		 if (!(file.exists()) || !(file.isDirectory())) {  
	        Log.d("chud", "file.mkdir(): " + file.mkdirs() );
	     }
	}
	
	public void downloadCommic( Context context , final int page, final String urlCommic){
			try {
				// Page names are PathData.TreeDigit of the page index followed by the JPEG suffix
				// constant.
				String fileName = PathData.TreeDigit( page ) + PathData.CompressFormatJPEG;
				// The page is stored under its Base64-encoded file name
				String Base64Encode = Base64.encodeBytes( fileName.getBytes() );
				Log.d("chud", "Base64Encode: " + Base64Encode );
				// The decoded name is only logged; the file on disk keeps the encoded name.
				String Base64Decode = new String(Base64.decode( Base64Encode) , "UTF-8");
				Log.d("chud", "Base64Decode: " + Base64Decode );
		    	URL url = new URL( urlCommic );
		        File file = new File( PathData.getExternalCacheDir(context, this.bookid, this.mStorageLocation) , Base64Encode );
		        Log.d("chud", "headFileName: " + PathData.headFileName(file.getPath()) );
		        Log.d("chud", "separatedFileName: " + PathData.separatedFileName(file.getPath()) );
		        Log.d("chud", "combine: " + PathData.combine( PathData.headFileName(file.getPath()) , PathData.separatedFileName(file.getPath())) );

	            long startTime = System.currentTimeMillis();
	            Log.d("DownloadManager", "download begining");
	            Log.d("DownloadManager", "download url:" + url);
	            Log.d("DownloadManager", "downloaded file name:" + fileName);
 
	            URLConnection ucon = url.openConnection();
	 
	            //Define InputStreams to read from the URLConnection.
	            InputStream is = ucon.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	 
	            //read bytes to the Buffer until there is nothing more to read(-1).
	            ByteArrayBuffer baf = new ByteArrayBuffer(5000);
	            
	            int current = 0;
	            // Reads one byte at a time into a growable buffer that starts at 5000 bytes, so
	            // the whole image is held in memory before anything is written.
	            while ((current = bis.read()) != -1) {
	                baf.append((byte) current);
	            }
	            bis.close();
	 
	            /* Write the bytes read to the file. */
	            FileOutputStream fos = new FileOutputStream(file);
	            fos.write(baf.toByteArray());
	            fos.flush();
	            fos.close();
	            Log.d("DownloadManager", "download ready in"
	                                + ((System.currentTimeMillis() - startTime) / 1000)
	                                + " sec");
		 
		    } catch (Exception e) {
		    	e.printStackTrace();
				Log.e("chud", e.getMessage());
				// Rethrowing unchecked sends control to the catch in doInBackground, which deletes
				// the whole album instead of carrying on with a gap.
				throw new RuntimeException(e);
		    } 
	}

	@Override
	protected void onPostExecute(String[] unused) {
		Information.logDEBUG("### onPostExecute ###");
	    activity.downloadDialog().hide();
	    activity.progressDialong().hide();
	    // This check decides the outcome: after a failed page the directory has already been
	    // deleted, so the toast shows and no confirmation is sent.
	    if( !PathData.checkIsExists(activity, this.bookid, this.mStorageLocation)){
	    	Toast.makeText(activity, "Download failed. Please try again.", Toast.LENGTH_LONG).show();
	    } else if( this.mStorageLocation == PathData.StorageLocation.SexyAlbum){
	    	// Only the SexyAlbum location reports a completed download, using the email of the
	    	// current session.
	    	activity.conFirmDownloadMocomics(Information.getEmailSession(activity), this.bookid);
	    }
	    // Launching the activity's own intent and finishing the current instance reloads the
	    // screen, so it shows the new album state.
	    activity.startActivity(activity.getIntent());
	    activity.finish();
	    if( this.filePath != null){
	    	activity.onDownloadDidFinish(this.filePath);
	    }
    }
    
    @Override
    protected void onProgressUpdate(String... progress) {
        // Progress arrives as the string given to publishProgress and is parsed back to the 0–100
        // value the dialog expects.
        int total = Integer.parseInt(progress[0]);
        activity.downloadDialog().setProgress( total);
     }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
    	Information.logDEBUG("### onCancelled ###");
	    activity.downloadDialog().hide();
	    activity.progressDialong().hide();
	    // Unlike onPostExecute, cancellation confirms a SexyAlbum download without first checking
	    // that the album exists.
	    if( this.mStorageLocation == PathData.StorageLocation.SexyAlbum){
	    	activity.conFirmDownloadMocomics(Information.getEmailSession(activity), this.bookid);
	    }
	    activity.startActivity(activity.getIntent());
	    activity.finish();
	    if( this.filePath != null){
	    	activity.onDownloadDidFinish(this.filePath);
	    }
    }
    
};
