/*
 * Base activity that the comic screens extend to get a shared action bar with search, the header
 * tab buttons, custom and built-in dialogs, star-rating display and input, and small form posts to
 * the comic API. Subclasses call setActionBar before the options menu is built, because isHave
 * decides both whether the search menu is inflated and whether initial_header replaces the content
 * view. Custom dialogs are opened through Information's dialog instance and their two buttons are
 * then wired by initial_dialog_message_Listener. The rating dialog keeps its state in each star
 * view's tag, which getRating counts. Every network call in this class goes through
 * startConnection, whose handler shows an alert and hides the progress dialog on error.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.valvinor.datahandler.BaseActivity;
import com.valvinor.datahandler.HttpConnection;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.PathData.StorageLocation;

import java.util.UUID;

import org.apache.http.entity.mime.MultipartEntity;

public class BaseDialogActivity extends BaseActivity {
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog; each constant must stay distinct.
	 */
	public static final int 		DIALOG_CONNECTION_START		= 0;
	public static final int 		DIALOG_DOWNLOAD_PROGRESS	= 1;
	public static final int 		DIALOG_ALERT_PURCHASE		= 2;
	public static final int 		DIALOG_ALERT_FREE			= 3;
	public static final int			DIALOG_ALERT_RATE_18_PURCHASE	= 4;
	public static final int			DIALOG_ALERT_RATE_18_FREE		= 5;
	public static final int			DIALOG_ALERT_SIGN_OUT		= 6;
	public static final int			DIALOG_ALERT_RATING			= 7;
	
	
	/**
	 * Thresholds per star position: star i turns gold when the rating is at least i + 0.5, so 2.5
	 * lights three stars and 2.4 lights two, which rounds half up.
	 */
	public static float[] INDEX_RATING = {0.5f, 1.5f, 2.5f, 3.5f, 4.5f};
	
	/**
	 * Three parallel arrays indexed by header tab position (0 featured, 1 new, 2 all, 3 member);
	 * setHeaderButton uses one index into all three, so they must keep the same length and order.
	 */
	public static final int [] 		id_headers			= {  R.id.head_btn_featured, R.id.head_btn_new, R.id.head_btn_all, R.id.head_btn_member };
	public static final int [] 		id_headers_n		= {  R.drawable.btn_feature_n, R.drawable.btn_new_n, R.drawable.btn_all_n, R.drawable.btn_member_n };
	public static final int [] 		id_headers_a		= {  R.drawable.btn_feature, R.drawable.btn_new, R.drawable.btn_all, R.drawable.btn_member };
	
	/**
	 * Created in onCreateDialog and handed out by progressDialong and downloadDialog; each stays
	 * null until its dialog id has been shown.
	 */
	private ProgressDialog 			mProgressDialog 	= null;
	private ProgressDialog 			mDownloadDialog 	= null;
	/**
	 * When true, onCreateOptionsMenu adds the search menu and initial_header sets the header
	 * layout as content; set it through setActionBar before the menu is created.
	 */
	public Boolean			isHave						= false;

	/**
	 * Star views of the dialog_rating layout from left to right; tapping index n lights n + 1
	 * stars.
	 */
	private final int[] id_stars = {   R.id.iv_star_00, R.id.iv_star_01,   R.id.iv_star_02,
										 R.id.iv_star_03, R.id.iv_star_04 };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		// Without isHave the menu stays empty, but true is still returned so the menu is shown.
		if(isHave) {
			getSupportMenuInflater().inflate(R.menu.main, menu);
			// The search item's action view is an EditText; the Done IME action is what submits a
			// search.
			final EditText editText = (EditText) menu.findItem(R.id.menu_search).getActionView();
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
						
						// Text goes to SearchActivity under KEY_SEARCH; CLEAR_TOP reuses a
						// SearchActivity already in the task and removes the activities above it.
						if (actionId == R.id.login || actionId == EditorInfo.IME_ACTION_DONE) {
							Log.d("chud", "id == R.id.login" + (actionId == R.id.login));
							Log.d("chud", "id == EditorInfo.IME_ACTION_GO" + (actionId == EditorInfo.IME_ACTION_GO));
							Information.logDEBUG("getText: "+ v.getText());
							Intent intent = new Intent(BaseDialogActivity.this, SearchActivity.class);
							intent.putExtra("KEY_SEARCH", v.getText().toString());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							handled = true;
							
						}
				     return handled;
				}
			});
			
			MenuItem menuItem = menu.findItem(R.id.menu_search);
			// Expanding search forces the keyboard open, clears the previous query and hides the
			// account and album items; collapsing hides the keyboard and shows both items again.
			menuItem.setOnActionExpandListener(new OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					InputMethodManager imm  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					editText.setText("");
					
					menu.findItem(R.id.menu_my_account).setVisible(false);
					menu.findItem(R.id.menu_my_album).setVisible(false);
					
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					InputMethodManager imm  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					
					menu.findItem(R.id.menu_my_account).setVisible(true);
					menu.findItem(R.id.menu_my_album).setVisible(true);
					
					return true;
				}
			});
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		
		if(item.getTitle().equals(getResources().getString(R.string.str_my_account))) {
			// Items are matched by their title text against string resources rather than by id, so
			// the menu titles must equal these strings exactly.
			Intent intent = new Intent(this, MyAccountActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(item.getTitle().equals(getResources().getString(R.string.str_my_album))) {
			Intent intent = new Intent(this, MyAlbumActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(item.getTitle().equals(getResources().getString(R.string.str_search))) {
			Log.d("chud", "R.string.str_search: "+ item.getTitle());
		}
		
		// Home finishes this screen, and the call still falls through to the superclass
		// afterwards.
		switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            finish();
	            break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns false without any request when no device email is found. Otherwise it stores a login
	 * session with a fresh random password, posts both url-encoded to the register endpoint and
	 * returns true once the request is started, not when the server answers.
	 */
	public Boolean autoCreateAccount() {
		String email = Information.getEmail(getBaseContext());
		
		Boolean connected = false;
		if(email != null) {
			// the device account gets a random password: its email is known to others
			String password = UUID.randomUUID().toString();
			SessionManager.createLoginSession(getBaseContext(), email, password);
			
			String data = "email="+Uri.encode(email)+"&password="+Uri.encode(password);
			startConnection("https://comics.example/comic_api/index.php/api/api/register_acc", data, 1, InternalInfo.NOT_HANDLE, null);
			connected = true;
		}
		
		return connected;
	}
	
	/**
	 * Must run before onCreateOptionsMenu and initial_header for the flag to take effect.
	 */
	public void setActionBar(Boolean isHave){
		this.isHave = isHave;
	}
	
	/**
	 * The content view is replaced only when isHave is set; the action bar setup below always
	 * runs: logo in place of the title, no up arrow, header layout as custom view.
	 */
	public void initial_header() {
		if(isHave) {
			setContentView(R.layout.activity_headers);
		}
		ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setLogo(R.drawable.ic_home);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        ab.setCustomView(R.layout.activity_headers);
	}
	
	/**
	 * Same setup as initial_header(), but the content view choice follows onHome instead of
	 * isHave.
	 */
	public void initial_header(Boolean onHome) {
		if(onHome) {
			setContentView(R.layout.activity_headers);
		}
		ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setLogo(R.drawable.ic_home);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        ab.setCustomView(R.layout.activity_headers);
	}
	
	/**
	 * Call after the header layout is in place, since each button is looked up in the current view
	 * tree. Every button starts its screen and finishes this one, so tab switches do not pile up
	 * on the back stack.
	 */
	public void initial_header_listener() {
		findViewById(R.id.head_btn_featured).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseDialogActivity.this, FeaturedActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.head_btn_new).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseDialogActivity.this, NewActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.head_btn_all).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseDialogActivity.this, AllActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.head_btn_member).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseDialogActivity.this, MemberActivity.class));
				finish();
			}
		});
	}

	/**
	 * Puts every header button back to its normal image.
	 */
	private void setHeaderButtonDefault() {
		for( int index = 0; index < id_headers.length; index++) {
			((ImageButton) findViewById(id_headers[index])).setImageResource(id_headers_n[index]);
		}
	}
	
	/**
	 * activity is a tab index 0 to 3 into id_headers; all buttons are reset first so only the
	 * chosen one shows its active image.
	 */
	public void setHeaderButton(int activity) {
		setHeaderButtonDefault();
		((ImageButton) findViewById(id_headers[activity])).setImageResource(id_headers_a[activity]);
	}
	
	/**
	 * Opens the rating layout with both buttons visible and the caller's listeners attached; any
	 * exception in these steps is caught and ignored.
	 */
	public void setRateDialogScreen(OnClickListener btn_01, OnClickListener btn_02) {
		try {
			Information.showActivityDialog_notitle(this, R.layout.dialog_rating);
			
			Information.getInstanceDialog(this).findViewById(R.id.btn_01).setVisibility(View.VISIBLE);
			Information.getInstanceDialog(this).findViewById(R.id.btn_02).setVisibility(View.VISIBLE);
			
			initial_dialog_message_Listener(btn_01, btn_02);
		} catch(Exception e) {
			
		}
	}
	

	/**
	 * Message dialog whose first button shows the OK image; listeners are wired before the message
	 * text is set.
	 */
	public void setDialogScreenOk(String msg, OnClickListener btn_01, OnClickListener btn_02) {
		try {
			Information.showActivityDialog_notitle(this, R.layout.dialog_message);
			
			((ImageButton) Information.getInstanceDialog(this).findViewById(R.id.btn_01)).setImageResource(R.drawable.btn_item_ok);
			
			Information.getInstanceDialog(this).findViewById(R.id.btn_01).setVisibility(View.VISIBLE);
			Information.getInstanceDialog(this).findViewById(R.id.btn_02).setVisibility(View.VISIBLE);
			
			initial_dialog_message_Listener(btn_01, btn_02);
			((TextView) Information.getInstanceDialog(this).findViewById(R.id.txt_message)).setText(msg);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Same as setDialogScreenOk but the first button shows the sign-in image.
	 */
	public void setDialogScreenSignIn(String msg, OnClickListener btn_01, OnClickListener btn_02) {
		try {
			Information.showActivityDialog_notitle(this, R.layout.dialog_message);
			
			((ImageButton) Information.getInstanceDialog(this).findViewById(R.id.btn_01)).setImageResource(R.drawable.btn_item_sign_in);
			
			Information.getInstanceDialog(this).findViewById(R.id.btn_01).setVisibility(View.VISIBLE);
			Information.getInstanceDialog(this).findViewById(R.id.btn_02).setVisibility(View.VISIBLE);
			
			initial_dialog_message_Listener(btn_01, btn_02);
			((TextView) Information.getInstanceDialog(this).findViewById(R.id.txt_message)).setText(msg);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * General form of the two methods above, taking the first button's image resource from the
	 * caller.
	 */
	public void setDialogScreen(int idImageBtnOK, String msg, OnClickListener btn_01, OnClickListener btn_02) {
		try {
			Information.showActivityDialog_notitle(this, R.layout.dialog_message);
			
			((ImageButton) Information.getInstanceDialog(this).findViewById(R.id.btn_01)).setImageResource(idImageBtnOK);
			
			Information.getInstanceDialog(this).findViewById(R.id.btn_01).setVisibility(View.VISIBLE);
			Information.getInstanceDialog(this).findViewById(R.id.btn_02).setVisibility(View.VISIBLE);
			
			initial_dialog_message_Listener(btn_01, btn_02);
			((TextView) Information.getInstanceDialog(this).findViewById(R.id.txt_message)).setText(msg);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Rating dialog for book id: stars become tappable, the first button sends the vote through
	 * btnRateOk and the second only closes the dialog.
	 */
	public void setDialogVoteRating(final String id) {
		try {
			Information.showActivityDialog_notitle(this, R.layout.dialog_rating);
			
			setRating();
			
			initial_dialog_message_Listener(new btnRateOk(id), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Information.close_dialog();
				}
			});
			
		} catch(Exception e) {
			
		}
	}

	/**
	 * id is the zero-based star position; a tap clears all stars and lights 0..id, so tapping the
	 * third star (id 2) gives three lit stars and tapping a lower star lowers the rating.
	 */
	public final class btnRating implements View.OnClickListener {

		public int id;
		
		public btnRating(int id) {
			this.id = id;
		}
		@Override
		public void onClick(View v) {
			
			setRatingDefault();
			
			setRating(id);
			
		}
	}
	
	/**
	 * Closes the dialog, then reads the rating; 0 means no star was set, so nothing is stored or
	 * sent. Otherwise the vote flag is saved, a toast thanks the user and the rating goes to the
	 * server with the session email.
	 */
	public final class btnRateOk implements View.OnClickListener {

		private String id;
		
		public btnRateOk(String id) {
			this.id = id;
		}
		
		@Override
		public void onClick(View v) {
			Information.close_dialog();
			
			int rating = getRating();
			if(rating != 0) {
				InternalInfo.setRateComic(getBaseContext(), "KEY_VOTE_RATING", true);
				Toast.makeText(getBaseContext(), "Thank you for rate.", Toast.LENGTH_SHORT).show();
				rateBook(Information.getEmailSession(getBaseContext()), id, String.valueOf(rating));
			}
			
		}
	}

	/**
	 * Gives each star a btnRating carrying its index.
	 */
	public void setRating() {
		for(int index = 0; index < id_stars.length ; index++) {
				Information.getInstanceDialog(this).findViewById(id_stars[index]).setOnClickListener(new btnRating(index));
		}
	}
	
	/**
	 * Counts stars whose tag is true; missing star views are skipped. Tags are set only by
	 * setRatingDefault and setRating, so if a star lacks a Boolean tag the cast throws and the
	 * catch turns the whole count into 0.
	 */
	public int getRating() {
		int ret = 0;
		try {
			for(int index = 0; index < id_stars.length ; index++) {
				if(Information.getInstanceDialog(this).findViewById(id_stars[index]) != null) {
					if( (Boolean) Information.getInstanceDialog(this).findViewById(id_stars[index]).getTag()) {
						ret++;
					}
				}
			}
			Information.logDEBUG("ret: "+ret);
		} catch(Exception e) {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Resets every star to off, both its tag and its image.
	 */
	private void setRatingDefault() {
		for(int index = 0; index < id_stars.length ; index++) {
			Information.getInstanceDialog(this).findViewById(id_stars[index]).setTag(false);
			((ImageView) Information.getInstanceDialog(this).findViewById(id_stars[index])).setImageResource(R.drawable.btn_rating_star_off);
		}
	}
	
	/**
	 * rate is a zero-based star index from 0 to 4 and the loop is inclusive, so rate 4 lights all
	 * five stars. It only lights stars; callers reset first through setRatingDefault.
	 */
	public void setRating(int rate) {
		for(int index = 0; index <= rate ; index++) {
			Information.getInstanceDialog(this).findViewById(id_stars[index]).setTag(true);
			((ImageView) Information.getInstanceDialog(this).findViewById(id_stars[index])).setImageResource(R.drawable.btn_rating_star_on);
		}
	}
	
	/**
	 * Wires btn_01 and btn_02 of the dialog currently held by Information; exceptions are ignored.
	 */
	public void initial_dialog_message_Listener(OnClickListener btn_01, OnClickListener btn_02) {
		try {
			Information.getInstanceDialog(this).findViewById(R.id.btn_01).setOnClickListener(btn_01);
			Information.getInstanceDialog(this).findViewById(R.id.btn_02).setOnClickListener(btn_02);
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Progress cases create, show and return their ProgressDialog and keep it in a field so the
	 * didFinish methods can hide it. Alert cases build and show their AlertDialog here and return
	 * the superclass result instead of the alert.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	// Invoked when dialog Needs to appear
	// Create a new dialog and display it
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_CONNECTION_START: {
			Log.i("CREATE DIALOG", "DIALOG CONNECTION CREATE");
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(" Please wait. ");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			return mProgressDialog;
		}
		case DIALOG_DOWNLOAD_PROGRESS: {
			Log.i("CREATE DIALOG", "DIALOG DOWNLOAD CREATE");
			mDownloadDialog = new ProgressDialog(this);
			mDownloadDialog.setMessage(" Downloading ... ");
			mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setProgress(0);
			mDownloadDialog.setMax(100);
			mDownloadDialog.show();
			return mDownloadDialog;
		}
		case DIALOG_ALERT_PURCHASE: {
			
			Builder builder;
			// The themed Builder constructor exists only from Honeycomb (API 11), so older devices
			// fall back to the default theme; TargetApi covers this branch for lint.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setMessage(R.string.str_notic_signed_in_purchase);
			builder.setCancelable(true);
			// The positive slot carries the cancel label and only dismisses; the negative slot
			// carries the sign-in action.
			builder.setPositiveButton(R.string.str_cancel, new CancelOnClickListener());
			builder.setNegativeButton(R.string.str_sign_in_now, new OkOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}
		
		case DIALOG_ALERT_FREE: {
			
			Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setMessage(R.string.str_notic_signed_in_free);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.str_cancel, new CancelOnClickListener());
			builder.setNegativeButton(R.string.str_sign_in_now, new OkOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}
		
		// The 18+ notice chains on: its OK button opens the purchase sign-in notice.
		case DIALOG_ALERT_RATE_18_PURCHASE: {
			Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setMessage(R.string.str_notic_18up);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.str_cancel, new CancelOnClickListener());
			builder.setNegativeButton(R.string.str_ok, new Ok18PURCHASEOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}
		
		// As above, but OK opens the free-book sign-in notice.
		case DIALOG_ALERT_RATE_18_FREE: {
			Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setMessage(R.string.str_notic_18up);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.str_cancel, new CancelOnClickListener());
			builder.setNegativeButton(R.string.str_ok, new Ok18FREEOnClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}
		
		case DIALOG_ALERT_SIGN_OUT: {
			
			Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setMessage(R.string.str_notic_signed_out);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.str_cancel, new CancelOnClickListener());
			builder.setNegativeButton(R.string.str_ok, new OkSignOutClickListener());
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}
		
		case DIALOG_ALERT_RATING: {
			
			// Five whole stars with a step of 1; the value is only logged by the cancel-labelled
			// button, and the OK-labelled one just dismisses, so nothing is sent.
			final RatingBar ratingBar = new RatingBar(this);
			ratingBar.setNumStars(5);
			ratingBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			ratingBar.setMax(5);
			ratingBar.setStepSize(1);
			
			Builder builder;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setView(ratingBar);
			builder.setTitle(R.string.str_rate);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("chud", "ratingBar: " + String.valueOf(ratingBar.getProgress()));					
				}
			});
			builder.setNegativeButton(R.string.str_ok, new CancelOnClickListener());
			
			AlertDialog alert = builder.create();
			alert.show();
			
			return super.onCreateDialog(id);
		}

		default:
			Log.i("CREATE DIALOG", "DIALOG DEFAULT CREATE");
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Moves from the 18+ notice to the free-book sign-in notice.
	 */
	final class Ok18FREEOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showDialog(DIALOG_ALERT_FREE);
		}
	}
	
	/**
	 * Moves from the 18+ notice to the purchase sign-in notice.
	 */
	final class Ok18PURCHASEOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showDialog(DIALOG_ALERT_PURCHASE);
		}
	}
	
	/**
	 * Opens the account screen without flags, so it stacks above the current one.
	 */
	final class OkOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			startActivity(new Intent(getBaseContext(), MyAccountActivity.class));
		}
	}
	
	final class CancelOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Ends the session first, then finishes this screen.
	 */
	final class OkSignOutClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			SessionManager.logoutUser(getBaseContext());
			
			finish();
		}
	}
	
	/**
	 * Resolves the string resource and delegates to the String version.
	 */
	@Override
	public void showAlertBox(String title, int messageid)
	{
		showAlertBox(title, getString(messageid));
	}

	/**
	 * Plain alert with one Ok button whose listener does nothing, so pressing it only closes the
	 * box; exceptions while building or showing are ignored.
	 */
	@Override
	public void showAlertBox(String title, String message)
	{
		Log.d("chud", "title: "+title);
		Log.d("chud", "message: "+message);
		try
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(BaseDialogActivity.this);

			alertbox.setTitle(title);
			alertbox.setMessage(message);

			// set a neutral button that only closes the box
			alertbox.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			alertbox.show();
		}   
		catch(Exception e)
		{

		}    
	}
	
	/**
	 * Returns the dialog kept by onCreateDialog, or null before DIALOG_CONNECTION_START has been
	 * shown.
	 */
	@Override
	public ProgressDialog progressDialong(){
		return mProgressDialog;
	}

	@Override
	public ProgressDialog downloadDialog(){
		return mDownloadDialog;
	}
	
	/**
	 * Assumes DIALOG_DOWNLOAD_PROGRESS has been shown first, as it hides mDownloadDialog without a
	 * null check.
	 */
	@Override
	public void didFinishdownload(){
		mDownloadDialog.hide();
	}
	/**
	 * hide keeps the dialog object, so later showings can reuse it.
	 */
	@Override
	public void didFinishParsing(){
		if(mProgressDialog != null) mProgressDialog.hide();
	}

	
	/**
	 * The file path is not used; finishing a download only hides the download dialog.
	 */
	public void onDownloadDidFinish(String filepath) {
		didFinishdownload();
	}
	
	/**
	 * OPEN and LOAD get their own images; any other button type leaves the button's image
	 * unchanged.
	 */
	public void setBtnBuyStatus(ImageButton button, BookData rowData, StorageLocation location) {

		if(rowData.thisButtonType(getBaseContext(), location) == BookData.ButtonType.OPEN){
			button.setImageResource(R.drawable.btn_item_open);
		}else if(rowData.thisButtonType(getBaseContext(), location) == BookData.ButtonType.LOAD){
			button.setImageResource(R.drawable.btn_item_load);
		}
	}
	
	/**
	 * Null or empty rating counts as "0"; any other value must parse as a float. For "3.6",
	 * positions 0 to 3 meet thresholds 0.5 to 3.5 and turn gold, and position 4 (4.5) stays grey.
	 * idStars may hold at most five ids, the size of INDEX_RATING.
	 */
	public void setRateStart(View view, String rating, int[] idStars){

		int star_gold = R.drawable.star_a;
		int star_grey = R.drawable.star_n;

		if(rating == null || rating.equalsIgnoreCase("")){
			rating = "0";
		}

		float rate = Float.parseFloat(rating);
		for(int index = 0; index < idStars.length; index++){
			if(rate >= INDEX_RATING[index]){
				((ImageView)view.findViewById(idStars[index])).setImageResource(star_gold);
			}else{
				((ImageView)view.findViewById(idStars[index])).setImageResource(star_grey);
			}
		}
	}
	
	/**
	 * Same as the View version, but the star views are looked up in the activity.
	 */
	public void setRateStart(Activity view, String rating, int[] idStars){

		int star_gold = R.drawable.star_a;
		int star_grey = R.drawable.star_n;

		if(rating == null || rating.equalsIgnoreCase("")){
			rating = "0";
		}

		float rate = Float.parseFloat(rating);
		for(int index = 0; index < idStars.length; index++){
			if(rate >= INDEX_RATING[index]){
				((ImageView)view.findViewById(idStars[index])).setImageResource(star_gold);
			}else{
				((ImageView)view.findViewById(idStars[index])).setImageResource(star_grey);
			}
		}
	}
	
	/**
	 * Request code for the activity started by the two methods below; subclasses see 1 in their
	 * result callback.
	 */
	public static final int REQUEST_CODE = 1;
	
	/**
	 * Appends "?email=" and the session email, so url must not already carry a query; for example
	 * "…/pay" becomes "…/pay?email=" plus the email. The full URL is passed under KEY_URL.
	 */
	public void callMogapay(String url) {
		url += "?email=";
		url += Information.getEmailSession(getBaseContext());
		
		Information.logDEBUG(url);
		
		Intent i = new Intent(this, MogapayActivity.class);
		i.putExtra("KEY_URL", url);
		startActivityForResult(i, REQUEST_CODE);
	}

	/**
	 * Appends the session email only, so the caller's url must already end with its own parameter
	 * name, such as "…&email=".
	 */
	public void callMogapayShareBox(String url) {
		
		url += Information.getEmailSession(getBaseContext());
		
		Information.logDEBUG(url);
		
		Intent i = new Intent(this, MogapayActivity.class);
		i.putExtra("KEY_URL", url);
		startActivityForResult(i, REQUEST_CODE);
	}
	
	/**
	 * The email is url-encoded while id and rate are appended as given, so they must already be
	 * safe for a form body.
	 */
	public void rateBook(String mEmail, String id, String rate) {
		
		String data = "email="+Uri.encode(mEmail)+"&id="+id+"&rating="+rate;
		
		startConnection("https://comics.example/comic_api/index.php/api/api/rating", data, 1, InternalInfo.NOT_HANDLE, null);
	}
	
	
	/**
	 * Posts the email and book id to the download_book endpoint; the reply is only logged.
	 */
	public void conFirmDownloadMocomics(String mEmail, String id) {
		
		String data = "email="+Uri.encode(mEmail)+"&id="+id;
		
		startConnection("https://comics.example/comic_api/index.php/api/api/download_book", data, 1, InternalInfo.NOT_HANDLE, null);
	}
	
	/**
	 * Same form as above, sent to the comic box confirm_dl endpoint.
	 */
	public void conFirmDownloadShareComics(String mEmail, String id) {
		
		String data = "email="+Uri.encode(mEmail)+"&id="+id;
		
		startConnection("https://comics.example/mocomic_api/index.php/api/api_comicbox/confirm_dl", data, 1, InternalInfo.NOT_HANDLE, null);
	}
	
	/**
	 * Each call makes its own Handler on the calling thread's looper and passes it to
	 * HttpConnection. An error shows an alert and hides the progress dialog; a success is only
	 * logged, as the response body is not used here.
	 */
	@SuppressLint("HandlerLeak")
	public void startConnection(String url, String data, int method, int handlerType, MultipartEntity entity) {
		Log.d("chud", "url: "+url);
		Handler handler = new Handler(){
            @Override
            public void handleMessage(Message message){
                switch (message.what){
                case HttpConnection.DID_ERROR:
                {
                    Log.d("Connection Error", "HTTP Connection did error : " + message.obj);
                    showAlertBox("Connection Error!!!", "Please try again.");
                    didFinishParsing();
                    break;
                }
                case HttpConnection.DID_SUCCEED:
                	Information.logDEBUG("(String)message.obj: "+message.obj);
                    break;
                }
            }
        };
        
        HttpConnection connection = new HttpConnection(handler);
		// The multipart entity is attached only when given, and before create, so it is in place
		// when the request is built.
		if(entity != null) {
			connection.setMultipartEntity(entity);
		}
        connection.create(method, url, data);
	}
	
}
