/*
 * Shows the details of one book fetched from a server and lets the user download or open it.
 * onCreate builds a book-detail URL, and startConnection issues the request through HttpConnection
 * with a Handler bound to a handler type. A successful response goes to startParseXMLResponse,
 * whose SAX events reach the Handler built by handlerInformation. For HANDLER_BOOK that Handler
 * fills mBookData and mMogapayData, then calls setBookDescription. For HANDLER_BOOK_DOWNLOAD it
 * fills the shared mBookCommicsDatas, then calls setBookToDownload. The buy button and cover share
 * one btnClick listener, which chooses between downloading, after adult-content and sign-in
 * dialogs, and opening the viewer.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.valvinor.datahandler.DrawableManager;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MogapayData;
import com.torsavia.data.PathData;
import com.torsavia.datahandler.SexyAlbumDownloadAsync;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.entity.mime.MultipartEntity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Dialogs, the progress dialog, star rating and buy-button helpers used here come from
 * BaseDialogActivity.
 */
public class DescriptionActivity extends BaseDialogActivity {

	/**
	 * Intent extra that must carry the book id; onCreate URL-encodes it into the request path.
	 */
	public static final String KEY_BOOKID = "KEY_BOOKID";

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;

	/**
	 * Replaced with a new BookData at each HANDLER_BOOK document start, then filled one field per
	 * closing element.
	 */
	private BookData mBookData = null;
	/**
	 * Static, so it is shared by every instance of this activity; filled from the mogapay_type and
	 * url elements.
	 */
	private static MogapayData mMogapayData = null;

	/**
	 * Static and public, so all instances share one list; it is cleared when a download response
	 * starts and read when that response ends.
	 */
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	/**
	 * Item currently being built while a download response is parsed; replaced at each item start
	 * and nulled once appended.
	 */
	private BookData mItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The trackers must exist before onStart sends views, which the lifecycle order
		// guarantees.
		setAnalytics();

		// bar
		this.setActionBar(true);
		this.initial_header();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_description);

		// The book id is encoded with Uri.encode, while the session email is appended as returned;
		// the reply is parsed under HANDLER_BOOK.
		String url = "https://api.example/comic_api/index.php/api/api/bookdetail_by_id/id/";
		url += Uri.encode(getIntent().getStringExtra(KEY_BOOKID));
		url += "/email/";
		url += Information.getEmailSession(getBaseContext());

		// A GET carries no body, so data is empty and no multipart entity is given.
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);

	}

	/**
	 * Both trackers come from the single GoogleAnalytics instance; onStart reports the same screen
	 * to each.
	 */
	public void setAnalytics() {
		// Google analytic
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		mGaTrackerNarwhal = mGaInstance.getTracker("UA-XXXXXXXX-X");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("comic", "### onStart ###");
		// The view name is the class's simple name, "DescriptionActivity".
		mGaTracker.sendView(this.getClass().getSimpleName());
		mGaTrackerNarwhal.sendView(this.getClass().getSimpleName());
		EasyTracker.getInstance().activityStart(this); // Google analytic
														// activity start.
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("comic", "### onStop ###");
		EasyTracker.getInstance().activityStop(this); // Google analytic
														// activity stop.
	}

	/**
	 * Collects each item's content URL in list order, so url[i] matches mBooks.get(i); three items
	 * give an array of length three. The book id is taken from element 0, so the list must be
	 * non-empty, which the DOCUMENT_END branch checks before calling.
	 */
	public void setBookToDownload(Vector<BookData> mBooks) {

		String[] url = new String[mBooks.size()];
		for (int i = 0; i < mBooks.size(); i++) {
			url[i] = mBooks.get(i).content;
		}

		new SexyAlbumDownloadAsync(this, mBooks.get(0).getID(),
				PathData.StorageLocation.SexyAlbum).execute(url);

	}

	/**
	 * Requests the content list for a book; the reply is parsed under HANDLER_BOOK_DOWNLOAD and,
	 * if it has items, reaches setBookToDownload.
	 */
	public void downloadCommics(String bookID) {
		String url = "https://api.example/comic_api/index.php/api/api/content_by_bookid/id/";
		url += bookID;
		url += "/email/";
		url += Information.getEmailSession(getBaseContext());

		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);
	}

	/**
	 * Runs after the detail response is fully parsed. Any exception while filling views is logged
	 * and closes the activity instead of leaving a half-filled screen.
	 */
	@SuppressLint("HandlerLeak")
	public void setBookDescription(BookData mBookData) {

		try {

			ImageView image = (ImageView) findViewById(R.id.des_iv_logo);
			DrawableManager dm = DrawableManager.getInstance();
			// The cover gets the same btnClick as the buy button, so tapping it downloads or opens
			// the book.
			dm.fetchDrawableOnThread(new btnClick(mBookData),
					mBookData.getImage(), image, R.drawable.loading01);

			// set description
			TextView txtTitle = (TextView) findViewById(R.id.des_txt_title);
			txtTitle.setText(mBookData.title);
			TextView txtIssue = (TextView) findViewById(R.id.des_txt_info);
			txtIssue.setText(mBookData.issue);

			int[] star_id = { R.id.des_star_01, R.id.des_star_02,
					R.id.des_star_03, R.id.des_star_04, R.id.des_star_05 };
			// The rating is passed as the parsed string together with the five star view ids in
			// order.
			setRateStart(this, mBookData.rating, star_id);

			// set btnBuy
			ImageButton btnBuy = (ImageButton) findViewById(R.id.des_btn_buy);
			// The button's state is set from the book and the SexyAlbum storage location before
			// its listener is attached.
			setBtnBuyStatus(btnBuy, mBookData, PathData.StorageLocation.SexyAlbum);
			btnBuy.setOnClickListener(new btnClick(mBookData));

			// set screenshots, each opening the viewer on its own page
			String[] urls = { Information.combinePath(InternalInfo.URL_IMAGE, mBookData.screenshot1),
					Information.combinePath(InternalInfo.URL_IMAGE, mBookData.screenshot2),
					Information.combinePath(InternalInfo.URL_IMAGE, mBookData.screenshot3) };
			// Every screenshot listener receives the same three-URL array; only the starting page
			// differs (0, 1 or 2).
			dm.fetchDrawableOnThread(new clickSS1(urls), urls[0],
					(ImageView) findViewById(R.id.des_iv_screenshot1), R.drawable.loading01);
			dm.fetchDrawableOnThread(new clickSS2(urls), urls[1],
					(ImageView) findViewById(R.id.des_iv_screenshot2), R.drawable.loading01);
			dm.fetchDrawableOnThread(new clickSS3(urls), urls[2],
					(ImageView) findViewById(R.id.des_iv_screenshot3), R.drawable.loading01);

		} catch (Exception e) {
			Log.e("comic", "book details could not be shown", e);
			finish();
		}

	}

	/**
	 * Opens ScreenShotActivity on the first screenshot, passing all three URLs so the viewer can
	 * page through them.
	 */
	public final class clickSS1 implements View.OnClickListener {

		private String[] urls;

		public clickSS1(String[] urls) {
			this.urls = urls;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(DescriptionActivity.this,
					ScreenShotActivity.class);

			intent.putExtra("KEY_URLS", urls);
			intent.putExtra("KEY_PAGE", 0);
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing ScreenShotActivity in the task is brought
			// forward and the activities above it are cleared, instead of a new copy being
			// stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}

	}

	/**
	 * Same as clickSS1 but starts on page 1, the second screenshot.
	 */
	public final class clickSS2 implements View.OnClickListener {

		private String[] urls;

		public clickSS2(String[] urls) {
			this.urls = urls;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(DescriptionActivity.this,
					ScreenShotActivity.class);

			intent.putExtra("KEY_URLS", urls);
			intent.putExtra("KEY_PAGE", 1);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}

	}

	/**
	 * Same as clickSS1 but starts on page 2, the third screenshot.
	 */
	public final class clickSS3 implements View.OnClickListener {

		private String[] urls;

		public clickSS3(String[] urls) {
			this.urls = urls;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(DescriptionActivity.this,
					ScreenShotActivity.class);

			intent.putExtra("KEY_URLS", urls);
			intent.putExtra("KEY_PAGE", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

		}

	}

	/**
	 * Chooses an action from the book's button type for the SexyAlbum location: LOAD leads to a
	 * download, OPEN launches the viewer, and any other type does nothing.
	 */
	public class btnClick implements View.OnClickListener {

		private BookData rowData;

		public btnClick(BookData rowData) {
			this.rowData = rowData;
		}

		@Override
		public void onClick(View v) {

			if (rowData
					.thisButtonType(getBaseContext(), PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.LOAD) {

				// Adult books first show a notice; its OK listener repeats the sign-in checks
				// below before downloading.
				if (rowData.isEighTeenUp()) {
					setDialogScreenOk(getString(R.string.str_notic_18up),
							new btnOkRateUPToSignIn(rowData), new btnCancel());
				} else if (!SessionManager.isLoggedIn(getBaseContext())) {

					// When not logged in, an automatic account is tried first; only if that
					// returns false does the sign-in dialog offer the LoginActivity intent.
					if (!autoCreateAccount()) {
						Intent intent;
						intent = new Intent(v.getContext(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// free
						setDialogScreenSignIn(
								getString(R.string.str_notic_signed_in_free),
								new btnOkToSignInFree(intent), new btnCancel());
					} else {
						downloadCommics(rowData.getID());
					}

				} else {
					downloadCommics(rowData.getID());
				}

			} else if (rowData.thisButtonType(getBaseContext(),
					PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.OPEN) {

				Intent intent = new Intent(v.getContext(),
						ViewSexyAlbumActivity.class);

				// The storage location is passed as its enum name string, and the free flag comes
				// from isPurchaseFree.
				intent.putExtra("KEY_BOOK_ID", rowData.getID());
				intent.putExtra("KEY_BOOK_FREE", rowData.isPurchaseFree());
				intent.putExtra("KEY_STOREGE_LOCATION",
						PathData.StorageLocation.SexyAlbum.toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				v.getContext().startActivity(intent);

			}

		}

	}

	/**
	 * Closes the current dialog, then hands the URL parsed from the "url" element to callMogapay.
	 */
	public final class btnOkNoticToPurchase implements View.OnClickListener {

		private MogapayData mogapayData;

		public btnOkNoticToPurchase(MogapayData mogapayData) {
			this.mogapayData = mogapayData;
		}

		@Override
		public void onClick(View v) {
			Information.close_dialog();
			callMogapay(mogapayData.url);
		}

	}

	/**
	 * Runs once the user accepts the adult notice, applying the same login and auto-account logic
	 * as btnClick's other LOAD path.
	 */
	public final class btnOkRateUPToSignIn implements View.OnClickListener {

		private BookData rowData;

		public btnOkRateUPToSignIn(BookData rowData) {
			this.rowData = rowData;
		}

		@Override
		public void onClick(View v) {

			Information.close_dialog();

			if (!SessionManager.isLoggedIn(getBaseContext())) {

				if (!autoCreateAccount()) {
					Intent intent;
					intent = new Intent(v.getContext(), LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// free
					setDialogScreenSignIn(
							getString(R.string.str_notic_signed_in_free),
							new btnOkToSignInFree(intent), new btnCancel());
				} else {
					downloadCommics(rowData.getID());
				}

			} else {
				downloadCommics(rowData.getID());
			}

		}

	}

	/**
	 * Only the intent is kept. A click swaps the current dialog for the purchase sign-in dialog,
	 * whose OK starts that intent.
	 */
	public final class btnOkRateUPToSignInPurchase implements View.OnClickListener {

		private Intent intent;

		public btnOkRateUPToSignInPurchase(BaseDialogActivity con,
				Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(View v) {
			Information.close_dialog();
			setDialogScreenSignIn(
					getString(R.string.str_notic_signed_in_purchase),
					new btnOk(intent), new btnCancel());

		}

	}

	/**
	 * Starts the sign-in intent, closes the dialog and finishes this activity, so it is no longer
	 * on the back stack.
	 */
	public final class btnOkToSignInFree implements View.OnClickListener {

		private Intent intent;

		public btnOkToSignInFree(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
			finish();
		}

	}

	/**
	 * Same sequence as btnOkToSignInFree, used for the purchase sign-in intent.
	 */
	public final class btnOkToSignInPurchase implements View.OnClickListener {

		private Intent intent;

		public btnOkToSignInPurchase(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
			finish();
		}

	}

	/**
	 * Starts the stored intent, closes the dialog and finishes this activity.
	 */
	public final class btnOk implements View.OnClickListener {

		private Intent intent;

		public btnOk(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
			finish();
		}

	}

	/**
	 * Only closes the dialog; no state changes.
	 */
	public final class btnCancel implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Information.close_dialog();

		}

	}

	/**
	 * Each request gets its own Handler that captures handlerType; the no-argument Handler is tied
	 * to the calling thread's looper, so callbacks run on that thread. For NOT_HANDLE, no progress
	 * dialog is shown and the response is ignored, but errors still raise an alert.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void startConnection(String url, String data, int method,
			final int handlerType, MultipartEntity multipartEntity) {

		Log.d("comic", "url: " + url);
		Log.d("comic", "data: " + data);

		Handler mHandler = new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {
				case HttpConnection.DID_START:
					if (handlerType != InternalInfo.NOT_HANDLE)
						showDialog(DIALOG_CONNECTION_START);
					break;

				case HttpConnection.DID_SUCCEED:
					if (handlerType != InternalInfo.NOT_HANDLE) {
						try {
							
                          Log.d("comic", "(String)msg.obj: " +msg.obj);

							// The body arrives as a String in msg.obj. Parse failures are logged
							// and followed by didFinishParsing instead of propagating.
							startParseXMLResponse((String) msg.obj,
									handlerType);
						} catch (Exception e) {
							Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
							didFinishParsing();
						}
						
					}
					break;

				case HttpConnection.DID_ERROR:
					Log.d("Connection Error", "HTTP Connection did error : "
							+ msg.obj);
					// Errors are reported the same way whatever the handler type.
					showAlertBox("Connection Error!!!", "Please try again.");
					didFinishParsing();
					break;
				default:
					break;
				}
			}
		};

		HttpConnection conn = new HttpConnection(mHandler);
		// A multipart entity is attached only when one is given; both GET calls here pass null.
		if (multipartEntity!=null)
			conn.setMultipartEntity(multipartEntity);

		conn.create(method, url, data);

	}

	/**
	 * Parses the whole response synchronously on the calling thread; each SAX event is forwarded
	 * by ParserXMLHandler to the Handler chosen for handlerType.
	 */
	public void startParseXMLResponse(final String response, int handlerType)
			throws SAXException, ParserConfigurationException, IOException {

		SAXParserFactory spf;
		SAXParser sp;
		XMLReader xr;

		spf = SAXParserFactory.newInstance();
		try {
			// Turning off external general and parameter entities stops entity declarations from
			// loading outside resources. If the parser rejects these features, the exception is
			// swallowed and parsing continues with its defaults.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException | SAXException e) {
			// parser does not support these features
		}
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();

		Handler mHandler = handlerInformation(handlerType);

		final ParserXMLHandler parser = new ParserXMLHandler(this, mHandler);
		StringReader sr = new StringReader(response);
		InputSource is = new InputSource(sr);

		xr.setContentHandler(parser);
		xr.parse(is);

	}

	/**
	 * Builds the Handler that turns parse events into BookData state for one handler type. msg.obj
	 * is cast to ElementData up front but only dereferenced in the element cases.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType) {

		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {

				ParserXMLHandler.ElementData current = (ParserXMLHandler.ElementData) msg.obj;

				switch (msg.what) {

				case ParserXMLHandler.DOCUMENT_START:

					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:

						// Fresh objects at each document start keep values from an earlier
						// response from mixing into this one.
						mBookData = new BookData();
						mMogapayData = new MogapayData();
						mItem = new BookData();
						break;

					case InternalInfo.HANDLER_BOOK_DOWNLOAD:

						// Clears the shared list so a new content response replaces, rather than
						// extends, the previous one.
						mBookCommicsDatas.removeAllElements();
						break;
					}

					break;

				case ParserXMLHandler.ELEMENT_START:

					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:

						// Item tags match case-insensitively, so <ITEM> also starts a new entry.
						if (current.name.equalsIgnoreCase("item")) {
							mItem = new BookData();
						}
						break;
					}

					break;

				case ParserXMLHandler.DOCUMENT_END:

					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:

						// The description is applied only after the whole document, so every
						// parsed field is already set.
						if (mBookData != null)
							setBookDescription(mBookData);
						break;

					case InternalInfo.HANDLER_BOOK_DOWNLOAD:

						// An empty content response starts no download.
						if (mBookCommicsDatas.size() > 0) {
							setBookToDownload(mBookCommicsDatas);
						}
						break;
					}

					break;

				case ParserXMLHandler.ELEMENT_END:

					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:

						// mogapay_type and url are matched case-sensitively and go through
						// Information.setData with an empty second argument; the other fields
						// ignore case and are trimmed.
						if (current.name.equals("mogapay_type")) {

							mMogapayData.mogapay_type = Information
									.setData(current.value, "");

						} else if (current.name.equals("url")) {

							mMogapayData.url = Information.setData(current.value,
									"");

						} else if (current.name.equals("id")) {

							// Matching uses the element name alone, so a repeated name anywhere in
							// the response overwrites the field and the last occurrence wins.
							mBookData.setID(current.value.trim());

						} else if (current.name.equalsIgnoreCase("image")) {

							mBookData.setImage(current.value.trim());

						} else if (current.name.equalsIgnoreCase("title")) {

							mBookData.title = current.value.trim();

						} else if (current.name.equalsIgnoreCase("issue")) {

							mBookData.issue = current.value.trim();

						} else if (current.name.equalsIgnoreCase("name")) {

							mBookData.name = current.value.trim();

						} else if (current.name.equalsIgnoreCase("rating")) {

							mBookData.rating = current.value.trim();

						} else if (current.name.equalsIgnoreCase("cnt_rating")) {

							mBookData.cnt_rating = current.value.trim();

						} else if (current.name.equalsIgnoreCase("price")) {

							mBookData.price = current.value.trim();

						} else if (current.name.equalsIgnoreCase("description")) {

							mBookData.description = current.value.trim();

						} else if (current.name.equalsIgnoreCase("credit")) {

							mBookData.credit = current.value.trim();

						} else if (current.name.equalsIgnoreCase("screenshot1")) {

							mBookData.screenshot1 = current.value.trim();

						} else if (current.name.equalsIgnoreCase("screenshot2")) {

							mBookData.screenshot2 = current.value.trim();

						} else if (current.name.equalsIgnoreCase("screenshot3")) {

							mBookData.screenshot3 = current.value.trim();

						} else if (current.name
								.equalsIgnoreCase("purchase_type")) {

							mBookData.purchase_type = current.value.trim();

						} else if (current.name.equalsIgnoreCase("read_status")) {

							mBookData.read_status = current.value.trim();

						} else if (current.name.equalsIgnoreCase("eighteenup")) {

							mBookData.eighteenup = current.value.trim();

						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:

						// id, page and content fill the current item. The item's closing tag
						// appends it and nulls mItem, so two item blocks yield two entries in
						// document order.
						if (current.name.equalsIgnoreCase("id")) {

							mItem.setID(current.value.trim());

						} else if (current.name.equalsIgnoreCase("page")) {

							mItem.page = current.value.trim();

						} else if (current.name.equalsIgnoreCase("content")) {

							mItem.content = current.value.trim();

						} else {

							// item
							if (current.name.equalsIgnoreCase("item")) {
								mBookCommicsDatas.add(mItem);
								mItem = null;
							}

						}
						break;
					}

					break;
				}

			}
		};

		return mHandler;
	}

}
