/*
 * Shows a grid of free comic books fetched from the comic API, and can fetch one book's page list
 * to start a download. onCreate sends a GET through startConnection, whose Handler gets
 * HttpConnection messages and passes a successful XML body to startParseXMLResponse. That SAX
 * parse reports DOCUMENT_START, ELEMENT_START, ELEMENT_END and DOCUMENT_END messages to the
 * Handler from handlerInformation. By request type, that Handler fills the static vector
 * mBookDatas or mBookCommicsDatas, using mItem as the record being built. At document end it
 * either binds the grid or starts SexyAlbumDownloadAsync. The ExchangerListener callbacks show and
 * hide a spinner around the finish screen opened by the Back key.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MogapayData;
import com.torsavia.data.PathData;
import com.torsavia.datahandler.ItemAdapterGridAll;
import com.torsavia.datahandler.SexyAlbumDownloadAsync;
import com.torsavia.splashbanner2.SplashBanner;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.entity.mime.MultipartEntity;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AllActivity extends BaseDialogActivity implements ExchangerListener {
	
	private static final String APPLICATION_CODE = "YOUR_METAPS_APPLICATION_CODE";
	private static final boolean TEST_MODE = false;
	private static final int ORIENTATION = 1;
	
	/**
	 * Static, so both lists outlive this activity instance and are shared by any code that reads
	 * them; each is emptied at DOCUMENT_START of its own request type and then refilled element by
	 * element.
	 */
	public static Vector<BookData> mBookDatas = new Vector<BookData>();
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	
	/**
	 * Created when a "mogapay" element opens in the book-list response, then given mogapay_type
	 * and url from later elements; stays as it was when the response has no such element.
	 */
	public static MogapayData mMogapayData = null;
	
	/**
	 * Record under construction between an opening "book" or "item" element and its closing one,
	 * when it is added to a list and reset to null.
	 */
	private BookData mItem = null;
	
	/**
	 * Spinner shown while the Exchanger screen loads; onShow and onShowNotPossible dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker, mGaTrackerNarwhal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAnalytics();
		setActionBar(true);
		initial_header();
		setContentView(R.layout.activity_grid_menu);
		// Started before any request so the finish screen opened from onKeyDown is available
		// later.
		Exchanger.start(this, APPLICATION_CODE, ORIENTATION, TEST_MODE);
		initial_header_listener();
		setHeaderButton(InternalInfo.HEADER_ACTIVITY_FREE);
		
		String url = "https://comics.example/comic_api/index.php?/api/api/books_by_type/type/free/email/";
		// The session email becomes the last path segment, so the server answers for the signed-in
		// user.
		url += Information.getEmailSession(getBaseContext());
		
		// method 0, handler type 2: free book list
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);
	}
	
	/**
	 * Must run before onStart, which calls sendView on both trackers; onCreate always precedes
	 * onStart, so the order holds.
	 */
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
	 * Asks for the page list of one book; the reply goes through the HANDLER_BOOK_DOWNLOAD branch
	 * of handlerInformation and ends in setBookToDownload.
	 */
	public void downloadCommics(String bookid) {
		String url = ("https://comics.example/comic_api/index.php/api/api/content_by_bookid/id/"+bookid)+"/email/";
		url += Information.getEmailSession(getBaseContext());
		
		// method 0, handler type 6: pages of a comic to download
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);
	}
	
	/**
	 * Copies each item's content URL into an array in list order and names the album by the first
	 * item's ID; for items with contents a, b, c the task gets {a, b, c}. The only caller in this
	 * class passes a non-empty vector.
	 */
	public void setBookToDownload(Vector<BookData> datas) {
		try {
			int length = datas.size();
			String[] url = new String[length];
			for(int i = 0; i < datas.size(); i++) {
				url[i] = datas.get(i).content;
			}
			new SexyAlbumDownloadAsync(this, datas.get(0).getID(), PathData.StorageLocation.SexyAlbum).execute(url);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The adapter receives the passed vector itself, so for mBookDatas the grid reads the same
	 * static list that later parses refill.
	 */
	public void setBook(Vector<BookData> datas) {
		try {
			GridView gridView = (GridView) findViewById(R.id.grid_menu);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ItemAdapterGridAll itemAdapterGridAll = new ItemAdapterGridAll(this, datas, inflater);
	        gridView.setAdapter(itemAdapterGridAll);
		} catch (Exception e) {
		}
	}
	
	@Override
	@SuppressLint("HandlerLeak") public void startConnection(String url, String data, int method, final int handlerType, MultipartEntity entity) {
		Log.d("comicapp", "url: "+url);
		Log.d("comicapp", "data: "+data);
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
					if(handlerType != InternalInfo.NOT_HANDLE)
						try {
							Log.d("comicapp", "(String)msg.obj: "+msg.obj);
							startParseXMLResponse((String)msg.obj, handlerType);
						} catch(Exception e) {
							Log.d("Connection Exception","XML Pasing Excpetion : "+ e);
							didFinishParsing();
						}
					break;
				default:
					break;
				}
			}
		};
		HttpConnection connection = new HttpConnection(mHandler);
		// Every call in this class passes null here, so requests go out as plain GETs with empty
		// data.
		if(entity != null) {
			connection.setMultipartEntity(entity);
		}
		connection.create(method, url, data);
	}
	
	/**
	 * Builds a new SAX reader for each response and parses the whole string in this call. The
	 * Handler from handlerInformation is chosen by the same handlerType, so the request type
	 * decides how the elements are read.
	 */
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
				case ParserXMLHandler.DOCUMENT_START:
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						// Clearing at document start makes a repeated request replace the list
						// instead of appending duplicates.
						mBookDatas.removeAllElements();
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						mBookCommicsDatas.removeAllElements();
						break;
					default:
						break;
					}
					break;
				case ParserXMLHandler.ELEMENT_START://START_ELEMENT_NAME
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						if(data.name.equalsIgnoreCase("book")) {
							mItem = new BookData();
						} else if (data.name.equalsIgnoreCase("mogapay")) {
							mMogapayData = new MogapayData();
						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						if(data.name.equalsIgnoreCase("item")) {
							mItem = new BookData();
						}
						break;
					default:
						break;
					}
					break;
				case ParserXMLHandler.ELEMENT_END://CURRENT_ELEMENT_VALUES
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						// The mogapay checks come first, so an "url" element anywhere in a
						// book-list reply goes to mMogapayData and never to a book.
						if(data.name.equalsIgnoreCase("mogapay_type")) {
							mMogapayData.mogapay_type = data.value.trim();
						} else if(data.name.equalsIgnoreCase("url")) {
							mMogapayData.url = data.value.trim();
						} else if(data.name.equalsIgnoreCase("id")) {
							mItem.setID(data.value.trim());
						} else if(data.name.equalsIgnoreCase("title")) {
							mItem.title = data.value.trim();
						} else if(data.name.equalsIgnoreCase("image")) {
							mItem.setImage(data.value.trim());
						} else if(data.name.equalsIgnoreCase("issue")) {
							mItem.issue = data.value.trim();
						} else if(data.name.equalsIgnoreCase("name")) {
							mItem.name = data.value.trim();
						} else if(data.name.equalsIgnoreCase("rating")) {
							mItem.rating = data.value.trim();
						} else if(data.name.equalsIgnoreCase("cnt_rating")) {
							mItem.cnt_rating = data.value.trim();
						} else if(data.name.equalsIgnoreCase("eighteenup")) {
							mItem.eighteenup = data.value.trim();
						} else if(data.name.equalsIgnoreCase("purchase_type")) {
							mItem.purchase_type = data.value.trim();
						} else if(data.name.equalsIgnoreCase("read_status")) {
							mItem.read_status = data.value.trim();
						} else if(data.name.equalsIgnoreCase("book")) {
							// The same object is appended, and nulling mItem means the next
							// opening element must create a fresh record.
							mBookDatas.add(mItem);
							mItem = null;
						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						if(data.name.equalsIgnoreCase("id")) {
							mItem.setID(data.value.trim());
						} else if(data.name.equalsIgnoreCase("page")) {
							mItem.page = data.value.trim();
						} else if(data.name.equalsIgnoreCase("content")) {
							mItem.content = data.value.trim();
						} else if(data.name.equalsIgnoreCase("item")) {
							mBookCommicsDatas.add(mItem);
							mItem = null;
						}
						break;
					default:
						break;
					}
					break;
				case ParserXMLHandler.DOCUMENT_END://END_DOCUMENT_ELEMENT
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						// An empty reply leaves the grid as it was.
						if(mBookDatas.size() > 0) {
							setBook(mBookDatas);
						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						if(mBookCommicsDatas.size() > 0) {
							setBookToDownload(mBookCommicsDatas);
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		};
		return mHandler;
	}
	
	/**
	 * Back is consumed (returns true) and does not finish the activity here. It sets the start-app
	 * flag and opens the Exchanger finish screen with this activity as listener. Other keys go to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Information.setStartApp(getBaseContext(), true);
			Exchanger.showFinishScreen(this, this, false);
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}
	
	/**
	 * With true, a banner shows only when the stored start-app flag is set. With false, the flag
	 * is set first and the banner is shown with "2" and true. A failure to start is logged and
	 * ignored.
	 */
	public void setSplashBanner(Boolean startApp) {
		if(startApp) {
			if(Information.getStartApp(getBaseContext())) {
				try {
					SplashBanner.getInstance(InternalInfo.APPID, "1", false).start(this);
				} catch (Exception e) {
					Log.e("comicapp", "splash banner did not start", e);
				}
			}
		} else {
			try {
				Information.setStartApp(getBaseContext(), true);
				SplashBanner.getInstance(InternalInfo.APPID, "2", true).start(this);
			} catch (Exception e) {
				Log.e("comicapp", "splash banner did not start", e);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SplashBanner.getInstance().onActivityResult(this, requestCode);
	}
	
	/**
	 * Exit-dialog confirm action: closes the Information dialog, then shows the exit banner
	 * through setSplashBanner(false).
	 */
	public final class btnOkToExit implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Information.close_dialog();
            setSplashBanner(false);
        }
    }
	
	@Override
	public void onStartWaiting(Activity activity) {
		// A new spinner is made only when none is showing, so repeated calls do not stack dialogs.
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}

	@Override
	public void onDismiss(Activity activity, int reason) {
		// Every dismiss reason falls to default, so dismissal has no effect here.
		switch (reason) {
		default:
			break;
		}
	}

	@Override
	public void onShow(Activity activity) {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onShowNotPossible(Activity activity, int cause) {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		String errorCause = "";
		// Causes 0 to 3 leave errorCause empty; any other gets its number, so cause 7 gives "Cause
		// unknown (7)". The method returns false for every cause.
		switch (cause) {
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		default:
			errorCause = "Cause unknown (" + cause + ")";
			break;
		}
		return false;
	}
}
