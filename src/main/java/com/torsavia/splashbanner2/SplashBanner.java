/*
 * Fetches a banner description for one app and position as JSON, shows it in a dialog with an
 * image and an optional download button, and hands a downloaded package to the installer. State is
 * split between static fields, shared by all callers and set through getInstance, and the
 * instance's activity and button data, set by start. start launches ProgressTask, whose result
 * goes to setSplashBannerData to build the dialog or, when the fetch fails, to checkCloseDialog.
 * The host activity must forward its activity results to onActivityResult so the downloaded file
 * is removed after the install screen.
 */
package com.torsavia.splashbanner2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.valvinor.chudlibs.ButtonData;
import com.valvinor.chudlibs.DataStorage;
import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.BaseActivity;
import com.valvinor.datahandler.DrawableManager;
import com.valvinor.datahandler.HttpConnection;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashBanner {
	
	private static String url_api = "https://banners.example/banners/api_getbanner2/";
	/**
	 * Built by setData and empty until a getInstance overload with ids has run; start fetches
	 * whatever URL is held at that moment.
	 */
	private static String url = "";
	private static String mApp_id = "";
	/**
	 * When true, closing the banner or a failed fetch also finishes the host activity.
	 */
	private static Boolean mIsClose = false;
	/**
	 * Created lazily and shared by every getInstance overload, so the ids from the most recent
	 * call with ids are the ones used.
	 */
	public static SplashBanner Instance = null;
	
	/**
	 * Request code for the install screen. Its value 0 is also the dialog id that ProgressTask
	 * shows and dismisses, so onDownloadDidFinish dismisses that same id.
	 */
	private static final int AFTER_INSTALL_PACKAGE = 0;
	private static String mPackageInstalledName = null;
	
    public static final String KEY_URL_DOWNLOAD = "KEY_URL_DOWNLOAD";
    /**
     * KEY_PATH holds the downloaded file's name and KEY_PACKAGE the package name read from that
     * file. Both stay in DataStorage until onActivityResult reads them.
     */
    public static final String KEY_PATH = "KEY_PATH";
    public static final String KEY_PACKAGE = "KEY_PACKAGE";
	
	private BaseActivity mActivity;
	private ButtonData mButtonDownload;
	private ButtonData mButtonClose;
	
	public static SplashBanner getInstance() {
		if (Instance == null) {
			Instance = new SplashBanner();
		}
		return Instance;
	}
	
	public static SplashBanner getInstance(String app_id, String position_id) {
		if (Instance == null) {
			Instance = new SplashBanner();
		}
		setData(app_id, position_id);
		return Instance;
	}
	
	public static SplashBanner getInstance(String app_id, String position_id, Boolean isClose) {
		if (Instance == null) {
			Instance = new SplashBanner();
		}
		setData(app_id, position_id);
		mIsClose = isClose;
		return Instance;
	}
	
	/**
	 * The start overloads differ only in button styling. Each must set the activity and both
	 * button data objects before the task runs, because setSplashBannerData reads them when the
	 * fetch returns.
	 */
	public void start(BaseActivity activity){
		setActivity(activity);
		setButton();
		Information.logDEBUG( "url: " + url );
		new ProgressTask( activity ).execute(url);
	}
	
	public void start(BaseActivity activity, ButtonData btnDownload){
		setActivity(activity);
		setButton(btnDownload);
		Information.logDEBUG( "url: " + url );
		new ProgressTask( activity ).execute(url);
	}
	
	public void start(BaseActivity activity, ButtonData btnDownload, ButtonData btnClose ){
		setActivity(activity);
		setButton(btnDownload, btnClose);
		Information.logDEBUG( "url: " + url );
		new ProgressTask( activity ).execute(url);
	}
	
	public void setDialogScreen( BaseActivity activity, SplashBannerData data, OnClickListener iv_01, ButtonData btn_01, ButtonData btn_02){
		try {
			Information.showActivityDialog_notitle( activity, R.layout.dialog_splash_banner );
			Dialog dialog = Information.getInstanceDialog( activity );
			ImageView dlIV = (ImageView) dialog.findViewById(R.id.banner_iv);
			Button dlBTN_DL = (Button) dialog.findViewById(R.id.banner_btn_download);
			Button dlBTN_CL = (Button) dialog.findViewById(R.id.banner_btn_close);
			dlIV.setVisibility(View.VISIBLE);
			dlBTN_DL.setVisibility(View.GONE);
			dlBTN_CL.setVisibility(View.VISIBLE);
			// The download button stays GONE unless data for it is passed; setButton then applies
			// the visibility held in that data.
			if( btn_01 != null) {
				this.setButton( dlBTN_DL, btn_01 );
			}
			// A null or empty image path shows the bundled default banner; otherwise the image is
			// fetched off the UI thread, with the same default passed along.
			if( data.image_path != null && !data.image_path.equals("")){
				DrawableManager.getInstance().fetchDrawableOnThread( iv_01 ,data.image_path ,dlIV, R.drawable.default_banner2 );
			}else{
				dlIV.setImageResource(R.drawable.default_banner2);
			}
			this.setButton( dlBTN_CL, btn_02 );
		} catch (Exception e) {}

	}
	
	public void setButton( Button button, ButtonData data){
		// A background Drawable takes precedence over the resource id. Text colour and visibility
		// are always applied; text and listener only when they are set.
		if(data.background != null) 	button.setBackground(data.background);
		else 							button.setBackgroundResource(data.backgroundResource);
		if(data.text != null) 			button.setText(data.text);
										button.setTextColor(data.textColor);
		if(data.listener != null)		button.setOnClickListener( data.listener );
										button.setVisibility( data.visibility );
	}
	
	public static void setData(String app_id, String position_id){
		mApp_id = app_id;
		// For app_id 7 and position_id 2 the request URL ends in api_getbanner2/7/2. app_id is
		// also kept on its own for the click statistics.
		url = url_api + app_id + "/" + position_id;
	}
	
	public void setActivity( BaseActivity activity){
		mActivity = activity;
	}
	
	public void setButton( ButtonData btnDownload, ButtonData btnClose){
		mButtonDownload = btnDownload;
		mButtonClose = btnClose;
	}
	
	public void setButton( ButtonData btnDownload) {
		// The close button gets a bare ButtonData with no styling.
		setButton( btnDownload, new ButtonData() );
	}
	
	public void setButton() {
		mButtonDownload = new ButtonData();
		mButtonDownload.backgroundResource = R.drawable.btn_green;
		mButtonDownload.textColor = Color.WHITE;
		mButtonClose = new ButtonData();
		mButtonClose.backgroundResource = R.drawable.gradient_grey;
		mButtonClose.textColor = Color.BLACK;
	}
	
	public void setSplashBannerData(SplashBannerData data){
		// Listeners are attached to the stored button data here, so start must have created both
		// objects first; otherwise these assignments fail.
		mButtonDownload.listener =new btnDL( mActivity, data);
		mButtonClose.listener = new btnCancel( mActivity );
		// A null or empty download_url leaves the download button out of the dialog.
		if( data.download_url != null && !data.download_url.equals("")){
			setDialogScreen( mActivity,
					data,
					new btnIV( mActivity, data)
				,	mButtonDownload ,		mButtonClose);
		}else{
			setDialogScreen( mActivity,
					data,
					new btnIV( mActivity, data)
				,	null ,		mButtonClose);
		}
	}
	
	/**
	 * Reached from ProgressTask only when no banner data could be loaded.
	 */
	public void checkCloseDialog(){
		if( mIsClose ) mActivity.finish();
	}
	
	public void startConnection(String url, String data, int method){
		Log.d( "chud" ,  "url: " + url);
		Log.d( "chud" , "data: " + data);
		HttpConnection connection = new HttpConnection();
		// The method code is passed through unchanged: the download button sends 0 with no body,
		// and the image click sends 1 with form data.
		connection.create( method , url , data );
	}
	
	public static void onDownloadDidFinish( BaseActivity activity, String filepath){
		activity.dismissDialog(SplashBanner.AFTER_INSTALL_PACKAGE);
		Uri uri = Uri.fromFile( activity.getFileStreamPath( filepath ));
		try {
			// getPackageArchiveInfo returns null when the file is not a readable package.
			// info.packageName then throws, and the catch shows the alert instead of opening the
			// installer.
			PackageInfo info = activity.getPackageManager().getPackageArchiveInfo( activity.getFileStreamPath( filepath ).toString(), 0);
			mPackageInstalledName = info.packageName;
			// The name is stored in DataStorage as well as in the static field, and
			// onActivityResult accepts a match on either value.
			DataStorage.setData(activity, KEY_PACKAGE, mPackageInstalledName);
			Log.d("PackageInfo", "Package name : " + mPackageInstalledName );
			Log.d( "chud" , "Package name : " + mPackageInstalledName );
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The result comes back with request code AFTER_INSTALL_PACKAGE, and only if the host
			// activity forwards it to onActivityResult.
			activity.startActivityForResult( intent ,SplashBanner.AFTER_INSTALL_PACKAGE);
			Log.d( "chud" , "xxx : xxx" );
		} catch (Exception e) {
			activity.showAlertBox("Attention", "There is no network connection right now. Please try again later.");
		}
	}

	public void onActivityResult( BaseActivity activity, int requestCode ) {
		switch (requestCode) {
		    case AFTER_INSTALL_PACKAGE:
		    	boolean found = false;
			    String path = DataStorage.getData(activity, KEY_PATH, null);
			    Log.d( "chud" , "Data_Storage path: " + path );
			    // The downloaded package file is deleted as soon as the install screen returns,
			    // whatever the user chose there.
			    if(path != null) Log.d( "chud" , "getFileStreamPath( path ).delete(): " + activity.getFileStreamPath( path ).delete());
		    	Log.d( "chud" , "found : " + found );
		    	Log.d( "chud" , "mPackageInstalledName : " + mPackageInstalledName );
		    	String package_install = DataStorage.getData(activity, KEY_PACKAGE, null);
		    	Log.d( "chud" , "package_install : " + package_install );
		    	// Scans the installed packages for either stored name and stops at the first
		    	// match; the result is written only to the log.
		    	List<PackageInfo> packs = activity.getPackageManager().getInstalledPackages(0);
		    	    for (int i=0; i < packs.size(); i++) {
		    	        PackageInfo p = packs.get(i);
		    	        Log.d( "chud", "PackageInfo name : " +  p.packageName  );
		    	        if ( p.packageName.equals(mPackageInstalledName  )) {
		    	            found = true;
		    	            break;
		    	        }else if ( p.packageName.equals(package_install  )) {
		    	            found = true;
		    	            break;
		    	        }
		    	    }
		    	    Log.d( "chud" , "found : " + found );
		    	    if( found ){
		    	    	Log.d( "chud" , "found : xxx"  );
		    	    }
		    	break;
		    default:
		        break;
		}
	}
	
	private class ProgressTask extends AsyncTask<String, Void, Boolean> {
		private BaseActivity activity;
		private SplashBannerData data;

		public ProgressTask(BaseActivity activity) {
			this.activity = activity;
			// data starts as an empty object and becomes null when the fetch or parse fails.
			// onPostExecute uses that null to choose between showing the banner and calling
			// checkCloseDialog.
			this.data = new SplashBannerData();			
		}
		
		@Override
		protected void onPreExecute(){
			Log.d("chud", "activity.progressDialong() == null: " + (activity.progressDialong() == null) );
			activity.showDialog(0);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if( activity.progressDialong() != null ) activity.progressDialong().dismiss();
			 activity.dismissDialog(0);
			if ( this.data != null ){
				setSplashBannerData(this.data);
			}else{
				checkCloseDialog();
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			
			JSONParser jParser = new JSONParser();

			// Getting JSON from URL
			JSONObject json = jParser.getJSONOBJFromUrl( args[0] );
			
			try {
				if( json != null){
				    // Every key must be present: a missing one throws JSONException and discards
				    // the whole banner.
				    data.id = json.getString("id").trim();
				    data.image_path = json.getString("image_path").trim();
					data.url = json.getString("url").trim();
					data.stat = json.getString("stat").trim();
				    data.download_url = json.getString("download_url").trim();
					data.download_stat = json.getString("download_stat").trim();
				}else{
					data = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				data = null;
			}
			return null;
		}
	}
	
	public final class btnCancel implements OnClickListener {
		private BaseActivity activity;
		public btnCancel( BaseActivity activity){
			this.activity = activity;
		}
		
		@Override
		public void onClick( View v ) {
			Information.close_dialog();
			if(mIsClose) activity.finish();
		}
		
   }
	
	public final class btnDL implements OnClickListener {
		private SplashBannerData data;
		private BaseActivity activity;
		public btnDL( BaseActivity activity, SplashBannerData data){
			this.data = data;
			this.activity = activity;
		}
		
		@Override
		public void onClick( View v ) {
			Information.close_dialog();
			// The download_stat URL is contacted before the download starts; AppDownloadAsync
			// later calls onDownloadDidFinish, which opens the installer.
			startConnection( this.data.download_stat, null, 0);
			new AppDownloadAsync(this.activity).execute(this.data.download_url);
		}
		
   }
	
	public final class btnIV implements OnClickListener {
		private SplashBannerData splashBannerData;
		private BaseActivity activity;
		public btnIV( BaseActivity activity ,SplashBannerData data ){
			this.splashBannerData = data;
			this.activity = activity;
		}
		
		@Override
		public void onClick( View v ) {
			Information.close_dialog();
			String data = "";
			// Builds a form body such as app_id=7&app_version=…; the version, account and user
			// agent are URL-encoded, but app_id is not.
			data += "app_id=" + mApp_id;
			data += "&app_version=" + Uri.encode(Information.getAppVersion(mActivity));
			data += "&account=" + Uri.encode(Information.getEmail(mActivity));
			data += "&ua=" + Uri.encode(Information.getUA());			
			// Without a link the click only closes the dialog: no statistic is sent and nothing is
			// opened.
			if( splashBannerData.url != null && !splashBannerData.url.equals("") ){
				startConnection( splashBannerData.stat, data, 1);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse( splashBannerData.url ) );
				activity.startActivity( i  );
			}
		}
		
   }
}
