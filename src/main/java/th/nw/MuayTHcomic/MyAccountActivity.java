/*
 * Shows the signed-in account's email on a button and lets the user sign out after confirming in a
 * dialog. After onCreate sets the layout, initialAccount checks the session. With no session it
 * opens LoginActivity and closes this screen; otherwise it labels the button and wires its click
 * to a dialog whose OK handler ends the session. The analytics trackers are set in onCreate and
 * used in onStart.
 */
package th.nw.MuayTHcomic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class MyAccountActivity extends BaseDialogActivity {
	  
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnalytics();
		setActionBar(true);
		initial_header();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The layout must be set before initialAccount, which looks up the account button in it.
		setContentView(R.layout.activity_my_account);
		
		initialAccount();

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
	

	public void initialAccount(){
		
		if(checkLogin(getBaseContext())){
			 
			String email = Information.getEmailSession(getBaseContext());
			// The label is the account string resource with the session email appended directly;
			// no separator is added here.
			String my_acc = getResources().getString(R.string.str_account)+email;
			Button btnMyAcc = (Button)findViewById(R.id.my_acc_btn_account);
			btnMyAcc.setText(my_acc);
			btnMyAcc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The dialog gets btnOk to sign out and btnCancel to only close it.
					setDialogScreen(R.drawable.btn_item_sign_out, getString(R.string.str_notic_signed_out), new btnOk(), new btnCancel());
				}
			});
		}else{
			finish();
		}
		
	}
	
	/**
	 * Returns true when a session exists; otherwise it starts LoginActivity and returns false.
	 * NEW_TASK is added because callers pass the base context rather than an activity. CLEAR_TOP
	 * drops any activities above an existing LoginActivity in its task.
	 */
	public static Boolean checkLogin(Context context){
		boolean isLogin = true;
		if(!SessionManager.isLoggedIn(context)){
			//loginActivity
			Intent i = new Intent(context,LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			isLogin = false;
		}
		return isLogin;
	}
	
	public final class btnOk implements View.OnClickListener{
		public void onClick(View v){
			Information.close_dialog();
			logOut();
		}
	}
	public final class btnCancel implements View.OnClickListener{
		public void onClick(View v){
			Information.close_dialog();
		}
	}
	
	public void logOut(){
		
		// The session is cleared first, then this screen closes.
		SessionManager.logoutUser(getBaseContext());
		finish();
		
	}
	
	
}
