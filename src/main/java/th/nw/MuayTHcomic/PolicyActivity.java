/*
 * A full-screen terms page. Agree opens CreateAccountActivity and leaves this page on the back
 * stack, and Back finishes it. It sends the same analytics screen views as the other activities.
 */
package th.nw.MuayTHcomic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class PolicyActivity extends BaseDialogActivity {

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setActionBar(false);
		// Android requires window features to be requested before any content is added, so this
		// runs before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setAnalytics();
		
		setContentView(R.layout.activity_policy);
		
		findViewById(R.id.policy_btn_agree).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This activity is not finished, so leaving account creation returns to the terms
				// page.
				startActivity(new Intent(getApplicationContext(), CreateAccountActivity.class));
			}
		});
		
		findViewById(R.id.policy_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	/**
	 * Must run before onStart uses the trackers.
	 */
	public void setAnalytics(){
        mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker =  mGaInstance.getTracker("UA-XXXXXXXX-X");
		mGaTrackerNarwhal =  mGaInstance.getTracker("UA-XXXXXXXX-X");
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log.d("comicapp", "### onStart ###");
    
    	mGaTracker.sendView(getClass().getSimpleName());
    	mGaTrackerNarwhal.sendView(getClass().getSimpleName());
    	
    	EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log.d("comicapp", "### onStop ###");
    	EasyTracker.getInstance().activityStop(this);
    }
}
