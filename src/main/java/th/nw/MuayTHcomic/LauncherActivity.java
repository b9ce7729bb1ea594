/*
 * Shows a full-screen splash layout for two seconds, then opens FeaturedActivity and closes
 * itself. On each start it also sends a screen view to two analytics trackers and marks start and
 * stop for EasyTracker.
 */
package th.nw.MuayTHcomic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class LauncherActivity extends BaseDialogActivity {

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAnalytics();
		// disable ActionBar
		setActionBar(false);
		// do not show title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set the application layout.
		setContentView(R.layout.activity_splsh);
		// The Handler is created on the UI thread, so the runnable runs there after 2000 ms, where
		// starting an activity is allowed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/* Start the featured screen and close the splash. */
				Intent mainIntent = new Intent(LauncherActivity.this, FeaturedActivity.class);
				LauncherActivity.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so pressing back on the
				// featured screen does not return here.
				LauncherActivity.this.finish();
			}
		}, 2000);
	}

	public void setAnalytics() {
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		mGaTrackerNarwhal = mGaInstance.getTracker("UA-XXXXXXXX-X");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("devlog", "### onStart ###");
		mGaTracker.sendView(getClass().getSimpleName());
		mGaTrackerNarwhal.sendView(getClass().getSimpleName());
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("devlog", "### onStop ###");
		EasyTracker.getInstance().activityStop(this);
	}
}
