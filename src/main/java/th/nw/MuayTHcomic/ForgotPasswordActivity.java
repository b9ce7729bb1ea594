/*
 * Runs a two-step password reset screen: the user first submits an email, which goes to the
 * sendcode endpoint. On a success status the send-code form is hidden and the confirm form is
 * shown. The user then submits the code and a new password, which go with the same email to the
 * forgotpass endpoint, and a success status closes the activity. Both requests go through
 * startConnection, whose handler parses the XML reply with startParseXMLResponse, and that parser
 * feeds finished elements to the handler built by handlerInformation. The handlerType value passed
 * through these three methods tells the two steps apart, with NOT_HANDLE marking the code request.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.torsavia.data.InternalInfo;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.entity.mime.MultipartEntity;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Activity which lets the user request a reset code by email and then set a
 * new password with that code.
 */
public class ForgotPasswordActivity extends BaseDialogActivity {

	/**
	 * Static, so it is shared by every instance of this activity; it is set from the intent in
	 * onCreate, overwritten by attemptSendCodeToEmail, and read by attemptConfirmPassword to name
	 * the account the code belongs to.
	 */
	private static String mEmail;
	private EditText mConFirmPass_CodeView;
	private EditText mConFirmPass_NewPasswordView;
	private EditText mConFirmPass_ConFirmPasswordView;
	private EditText mSendCode_EmailView;

	/**
	 * The default email to populate the email field with.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	/**
	 * Copies of the confirm-form fields, taken again on every submit by attemptConfirmPassword.
	 */
	private String mNewPassword;
	private String mConfirmPassword;
	private String mCode;

	/**
	 * Both trackers come from one GoogleAnalytics instance in setAnalytics and both get a view in
	 * onStart, so setAnalytics has to run first; onCreate does this because it runs before
	 * onStart.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why these calls come
		// before the layout is set.
		setActionBar(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setAnalytics();
		setContentView(R.layout.activity_forgot_password);
		// Only the send-code form is visible at start; handlerInformation swaps the two forms once
		// the server reports that the code was sent.
		findViewById(R.id.forgot_layout_confirm_password).setVisibility(View.GONE);
		findViewById(R.id.forgot_layout_send_code).setVisibility(View.VISIBLE);

		final Intent intent = getIntent();
		// When the intent carries no EXTRA_EMAIL this is null, and setText(null) leaves the field
		// empty.
		mEmail = intent.getStringExtra(EXTRA_EMAIL);

		mSendCode_EmailView = (EditText) findViewById(R.id.send_code_edt_email);
		mSendCode_EmailView.setText(mEmail);

		mConFirmPass_NewPasswordView = (EditText) findViewById(R.id.con_pass_edt_new_password);
		mConFirmPass_ConFirmPasswordView = (EditText) findViewById(R.id.con_pass_edt_confirm_password);
		mConFirmPass_CodeView = (EditText) findViewById(R.id.con_pass_edt_code);

		findViewById(R.id.send_code_btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSendCodeToEmail();
			}
		});
		
		findViewById(R.id.con_pass_btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptConfirmPassword();
			}
		});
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

	/**
	 * Checks the confirm form and posts email, code and new password only if every check passes.
	 * The checks run in order (new password, confirm, code, match) and stop at the first failure,
	 * so with an empty new password and an empty code only the new password field gets an error
	 * and focus.
	 */
	public void attemptConfirmPassword() {
		// email
		mSendCode_EmailView.setError(null);
		mNewPassword = mConFirmPass_NewPasswordView.getText().toString();
		mConfirmPassword = mConFirmPass_ConFirmPasswordView.getText().toString();
		mCode = mConFirmPass_CodeView.getText().toString();
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mNewPassword)) {
			mConFirmPass_NewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mConFirmPass_NewPasswordView;
			cancel = true;
		} else if (TextUtils.isEmpty(mConfirmPassword)) {
			mConFirmPass_ConFirmPasswordView.setError(getString(R.string.error_field_required));
			focusView = mConFirmPass_ConFirmPasswordView;
			cancel = true;
		} else if (TextUtils.isEmpty(mCode)) {
			mConFirmPass_CodeView.setError(getString(R.string.error_field_required));
			focusView = mConFirmPass_CodeView;
			cancel = true;
		} else if (!mNewPassword.equals(mConfirmPassword)) {
			mConFirmPass_NewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mConFirmPass_NewPasswordView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't submit and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {

			String data = "email=" + Uri.encode(mEmail) + "&code=" + Uri.encode(mCode) + "&password=" + Uri.encode(mNewPassword); 
			// HANDLER_DATA rather than NOT_HANDLE makes startConnection show the progress dialog
			// and makes a success status finish this activity.
			startConnection("https://api.comicapp.example/comic_api/index.php/api/api/forgotpass", data, 1, InternalInfo.HANDLER_DATA, null);
		}
	}

	/**
	 * Checks only that the email is non-empty and contains '@', so "x@" passes; on success it
	 * stores the email in the static field for the later confirm step and requests a code.
	 */
	public void attemptSendCodeToEmail() {
		// email
		mSendCode_EmailView.setError(null);
		mEmail = mSendCode_EmailView.getText().toString();
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mEmail)) {
			mSendCode_EmailView.setError(getString(R.string.error_field_required));
			focusView = mSendCode_EmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mSendCode_EmailView.setError(getString(R.string.error_invalid_email));
			focusView = mSendCode_EmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't submit and focus the first
			// form field with an error.
			focusView.requestFocus();

		} else {

			Toast.makeText(getBaseContext(), "Please wait email.", Toast.LENGTH_LONG).show();
			// The email becomes the final path segment and the body is empty; NOT_HANDLE tags this
			// as the code request for the handlers below.
			String url = "https://api.comicapp.example/comic_api/index.php/api/api/sendcode/email/" + mEmail;
			startConnection(url, "", HttpConnection.GET, InternalInfo.NOT_HANDLE, null);
		}
	}

	/**
	 * Starts an HTTP request whose progress comes back as messages to the Handler built here. The
	 * Handler is created without a Looper, so it belongs to the calling thread, which is the UI
	 * thread for both callers, and the dialogs and form changes in its callbacks run there.
	 * handlerType is captured by the anonymous class and passed on to parsing, so the reply is
	 * handled for the right step.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void startConnection(final String url, String data, int method, final int handlerType, MultipartEntity mEntity) {
		Log.d("devlog", "url: " + url);
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {

				switch (msg.what) {
					// connection started
					case HttpConnection.DID_START:
						// sending the code shows no dialog; its form changes once the code is sent
						if (handlerType != InternalInfo.NOT_HANDLE) {
							ForgotPasswordActivity.this.showDialog(DIALOG_CONNECTION_START);
						}
						break;
					// connection error
					case HttpConnection.DID_ERROR:
						Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);
						showAlertBox("Connection Error!!!", "Please try again.");
						// A connection failure shows an alert and calls didFinishParsing, the same
						// ending used when parsing throws.
						didFinishParsing();

						break;
					// response received
					case HttpConnection.DID_SUCCEED:
						try {
							// to parse xml data
							Log.d("devlog", "(String)message.obj: " + msg.obj);
							// Every successful reply is parsed, including the code request's,
							// because its status element is what swaps the forms.
							startParseXMLResponse((String) msg.obj, handlerType);
						} catch (Exception ex) {
							// Any parse failure, including a reply that is not XML, ends here with
							// the exception text shown in the alert.
							Log.d("Connection Exception", "XML Pasing Excpetion : " + ex);
							showAlertBox(ex.toString(), "Please try again.");
							didFinishParsing();
						}

						break;
				} // end switch

			}
		};
		HttpConnection connection = new HttpConnection(mHandler);
		if (mEntity != null) {
			connection.setMultipartEntity(mEntity);
		}
		// The multipart entity, when given, is set before create so it is part of the request;
		// both callers here pass null.
		connection.create(method, url, data);
	}

	// ----------------------------------------------------------------------------------------------
	public void startParseXMLResponse(String text, int handlerType) throws SAXException, ParserConfigurationException, IOException {
		// Parses the whole reply string in one call. ParserXMLHandler passes the SAX events to the
		// handler from handlerInformation, and any parser error is thrown to the catch in
		// startConnection.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// never resolve external entities
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Returning an empty source rather than null stops the parser from opening the
				// entity's system id itself.
				return new InputSource(new StringReader(""));
			}
		});
		Handler mHandler = handlerInformation(handlerType);
		ParserXMLHandler myXMLHandler = new ParserXMLHandler(this, mHandler);
		StringReader sr = new StringReader(text);
		InputSource is = new InputSource(sr);
		xr.setContentHandler(myXMLHandler);
		xr.parse(is);

	}

	// --------------------------------------------------------------------------------------------
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType) {
		// Only ELEMENT_END messages are acted on, and only the status and errordesc elements
		// matter; their order in the reply is not checked.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// get the ElementData from myXMLHandler
				ParserXMLHandler.ElementData retElementData = (ParserXMLHandler.ElementData) msg.obj;

				switch (msg.what) {
					// end of element
					case ParserXMLHandler.ELEMENT_END:
						Information.logDEBUG("name: " + retElementData.name);
						Information.logDEBUG("value: " + retElementData.value);
						// Any status other than success, compared without case, is ignored here,
						// so a failed request leaves the form as it is unless an errordesc element
						// also arrives.
						if (retElementData.name.equalsIgnoreCase("status")) {
							if (retElementData.value.equalsIgnoreCase("success")) {
								// The same success status means different things for each step:
								// for the code request it reveals the confirm form, and for the
								// password request it closes the activity.
								if (handlerType == InternalInfo.NOT_HANDLE) {
									// the code is sent: switch to the confirm password form
									findViewById(R.id.forgot_layout_confirm_password).setVisibility(View.VISIBLE);
									findViewById(R.id.forgot_layout_send_code).setVisibility(View.GONE);
									showAlertBox("Please wait", "please wait for a while.");
								} else {
									finish();
								}
							}
						} else if (retElementData.name.equalsIgnoreCase("errordesc")) {
							// The server's error text is shown as a toast and set on all three
							// confirm fields whichever step failed, and focus moves to the new
							// password field.
							Toast.makeText(getBaseContext(), retElementData.value, Toast.LENGTH_LONG).show();
							mConFirmPass_NewPasswordView.setError(retElementData.value);
							mConFirmPass_ConFirmPasswordView.setError(retElementData.value);
							mConFirmPass_CodeView.setError(retElementData.value);
							mConFirmPass_NewPasswordView.requestFocus();
						}

						break;

				} // end switch
			} // end handleMessage()
		};
		return mHandler;
	}

} // EndCass
