/*
 * Registration screen that checks the email, password and verification fields, then POSTs the
 * email and password as a form body. The reply goes the same way as in the other screens:
 * startConnection's Handler, then startParseXMLResponse, then the Handler from handlerInformation.
 * An "item" element with value "success" stores a login session with the submitted values and
 * opens FeaturedActivity. An "errordesc" element shows the server text in a toast and on all three
 * fields.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvinor.chudlibs.SessionManager;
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

public class CreateAccountActivity extends BaseDialogActivity { 
	/**
	 * Intent extra key for a prefilled email; without it the email field starts empty.
	 */
	public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";

	private EditText mEmailView, mPasswordView, mVerifyPasswordView;
	/**
	 * Captured when submit is pressed and reused when the success reply arrives, so the stored
	 * session holds the values that were sent even if the fields change meanwhile.
	 */
	private String mEmail, mPassword, mVerifyPassword;
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker, mGaTrackerNarwhal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAnalytics();
		setActionBar(false);
		// Android requires requestWindowFeature before setContentView, so this must stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_create_account);
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		mEmailView = (EditText) findViewById(R.id.cre_acc_edt_email); 
		mEmailView.setText(mEmail);
		
		mPasswordView = (EditText) findViewById(R.id.cre_acc_edt_password); 
		mVerifyPasswordView = (EditText) findViewById(R.id.cre_acc_edt_verify);
		// Done on the verify field only hides the keyboard and consumes the event; it does not
		// submit.
		mVerifyPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					return true;
				}
				return false;
			} 
		});

		findViewById(R.id.cre_acc_btn_submit).setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				attemptCreateAccount(); 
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
		Log.d("comicapp", "### onStart ###");
		mGaTracker.sendView(this.getClass().getSimpleName());
		mGaTrackerNarwhal.sendView(this.getClass().getSimpleName());
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("comicapp", "### onStop ###");
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Fields are checked bottom to top, so focusView ends on the topmost invalid field: an empty
	 * email plus a 3-character password focuses the email. Passwords need at least 4 characters
	 * ("abc" fails, "abcd" passes). A mismatched verification gets the same invalid-password
	 * message. The email needs only an "@".
	 */
	public void attemptCreateAccount() {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mVerifyPasswordView.setError(null);
		
		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mVerifyPassword = mVerifyPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid Verify Password.
		if (TextUtils.isEmpty(mVerifyPassword)) {
			mVerifyPasswordView.setError(getString(R.string.error_field_required));
			focusView = mVerifyPasswordView;
			cancel = true;
		} else if (mVerifyPassword.length() < 4) {
			mVerifyPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mVerifyPasswordView;
			cancel = true;
		} else if (!mVerifyPassword.equals(mPassword)) {
			mVerifyPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mVerifyPasswordView;
			cancel = true;
		}
		
		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}
		
		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Uri.encode keeps & and = inside values from splitting the form body: password "a&b"
			// is sent as "a%26b".
			String data = "email="+Uri.encode(mEmail)+"&password="+Uri.encode(mPassword);
			String url = "https://comics.example/comic_api/index.php/api/api/register_acc";
			// method 1 (POST), handler type 7: registration
			startConnection(url, data, 1, InternalInfo.HANDLER_DATA, null);
		}
	}
	
	@Override
	@SuppressLint("HandlerLeak") public void startConnection(String url, String data, int method, final int handlerType, MultipartEntity entity) {
		Log.d("comicapp", "url: "+url);
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_ERROR://HTTP error
					Log.d("Connection Error","HTTP Connection did error : "+ msg.obj);
					showAlertBox("Connection Error!!!", "Please try again.");
					didFinishParsing();
					break;
				case HttpConnection.DID_START://show loading
					if(handlerType != InternalInfo.NOT_HANDLE)
						showDialog(DIALOG_CONNECTION_START);
					break;
				case HttpConnection.DID_SUCCEED://response received
					try {
						Log.d("comicapp", "(String)msg.obj: "+msg.obj);
						startParseXMLResponse((String)msg.obj, handlerType);
					} catch(Exception e) {
						Log.d("Connection Exception","XML Pasing Excpetion : "+ e);
						showAlertBox(e.toString(), "Please try again.");
						didFinishParsing();
					}
					break;
				default:
					break;
				}
			}
		};
		HttpConnection connection = new HttpConnection(mHandler);
		if(entity != null) {
			connection.setMultipartEntity(entity);
		}
		connection.create(method, url, data);
	}
	
	public void startParseXMLResponse(String xml_string,int handlerType) throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// External entities are never loaded
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Handler mHandler = handlerInformation(handlerType);
		ParserXMLHandler myXMLHandler = new ParserXMLHandler(this, mHandler);
		StringReader mStringReader = new StringReader(xml_string);
		InputSource mInputSource = new InputSource(mStringReader);
		xr.setContentHandler(myXMLHandler);
		xr.parse(mInputSource);
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType) {
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				ParserXMLHandler.ElementData data = (ParserXMLHandler.ElementData) msg.obj;
				
				switch(msg.what) {
				case ParserXMLHandler.ELEMENT_END://CURRENT_ELEMENT_VALUES
					if(data.name.equalsIgnoreCase("item") ) {
						if(data.value.equalsIgnoreCase("success") ) {
							SessionManager.createLoginSession(getBaseContext(), mEmail, mPassword);
							Intent intent = new Intent(getBaseContext(), FeaturedActivity.class);
							// If FeaturedActivity is already in the task, the activities above it
							// are closed, and finish() removes this screen from the back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					} else if (data.name.equalsIgnoreCase("errordesc") ) {
						// The same server text is shown in the toast and as the error on all three
						// fields, and focus goes to the email field.
						Toast.makeText(getBaseContext(), data.value, Toast.LENGTH_LONG).show();
						mEmailView.setError(data.value);
						mPasswordView.setError(data.value);
						mVerifyPasswordView.setError(data.value);
						mEmailView.requestFocus();
					}
					break;
				default:
					break;
				}
			}
		};
		return mHandler;
	} 
	
	
}
