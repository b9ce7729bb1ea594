/*
 * Shows a full-screen web page, with JavaScript on, whose address arrives in the launching intent
 * under KEY_URL. It also reports screen views to two analytics trackers. onCreate must run
 * setAnalytics before onStart, because onStart uses both trackers. Finishing always hands
 * RESULT_OK back to the caller.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class MogapayActivity extends BaseDialogActivity {

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	public static final String KEY_URL = "KEY_URL";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setActionBar(false);
		// The window feature and flags are set before super.onCreate and setContentView, because
		// requesting a feature after content has been added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
        setAnalytics();
		setContentView(R.layout.activity_mogapay);
		WebView web = (WebView)findViewById(R.id.wb);
		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The page address comes only from the launching intent's KEY_URL extra.
		web.loadUrl(getIntent().getStringExtra(KEY_URL));
	}
	
	public void setAnalytics(){
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
		mGaTrackerNarwhal = mGaInstance.getTracker("UA-00000000-0");
	}
	
	@Override
    protected void onStart() 
    {
        super.onStart();
        Log.d("chud", "### onStart ###");
        // Each start sends one view, named after the class (for example "MogapayActivity"), to
        // both trackers.
        mGaTracker.sendView(getClass().getSimpleName());
        mGaTrackerNarwhal.sendView(getClass().getSimpleName());
        EasyTracker.getInstance().activityStart(this);
    }
	
	@Override
    protected void onStop() 
    {
        super.onStop();
        Log.d("chud", "### onStop ###");
        EasyTracker.getInstance().activityStop(this);
    }
	
	public void finish(){
		// Every exit through finish, including the default back press, reports RESULT_OK with no
		// data.
		setResult(RESULT_OK, null);
		super.finish();
	}
}
