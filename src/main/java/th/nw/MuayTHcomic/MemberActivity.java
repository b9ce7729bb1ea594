/*
 * Lists the logged-in member's paid books in a grid and downloads a chosen book's pages. onCreate
 * requests the books feed with the session email, and downloadCommics requests one book's content.
 * Each reply passes through startConnection, startParseXMLResponse and the handler from
 * handlerInformation. That handler uses handlerType to pick which static vector to clear at
 * document start, fill element by element, and pass at document end to setBook or
 * setBookToDownload. Pressing back opens an exit dialog whose OK button shows a splash banner.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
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
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MogapayData;
import com.torsavia.data.PathData;
import com.torsavia.datahandler.ItemAdapterGridMember;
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

public class MemberActivity extends BaseDialogActivity {

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;

	/**
	 * The record being filled: it is created at a book or item start tag, completed by the child
	 * end tags, added to a vector at its own end tag and then set back to null, so a child tag
	 * outside a record finds it null. Both feeds share this one field.
	 */
	private BookData mItem = null;
	/**
	 * Public and static, so the vectors outlive this activity and are shared by all instances;
	 * each is cleared at the start of its own feed's document, so a new reply replaces the old
	 * contents rather than adding to them.
	 */
	public static Vector<BookData> mBookDatas = new Vector<BookData>();
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	/**
	 * Replaced with a new object whenever a mogapay start tag appears in the books feed; it is not
	 * reset at document start, so a feed without that tag leaves the previous value.
	 */
	public static MogapayData mMogapayData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAnalytics();
		// enable ActionBar
		setActionBar(true);
		initial_header();
		setContentView(R.layout.activity_grid_menu);
		initial_header_listener();
		setHeaderButton(InternalInfo.HEADER_ACTIVITY_MEMBER);
		// load the paid books of the logged in member
		String url = "https://api.comicapp.example/comic_api/index.php?/api/api/books_by_type/type/paid/email/";
		// The session email becomes the last path segment, giving .../type/paid/email/<email>.
		url += Information.getEmailSession(getBaseContext());
		// HANDLER_BOOK routes the parsed reply to the grid through setBook.
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);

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
	 * Builds .../content_by_bookid/id/<bookid>/email/<session email>, so bookid 42 gives
	 * .../id/42/email/..., and tags the request HANDLER_BOOK_DOWNLOAD so its items reach
	 * setBookToDownload.
	 */
	public void downloadCommics(final String bookid) {
		String url = "https://api.comicapp.example/comic_api/index.php/api/api/content_by_bookid/id/" + bookid;
		url += "/email/";
		url += Information.getEmailSession(getBaseContext());
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);

	}

	public void setBookToDownload(Vector<BookData> mBookCommicsDatas) {

		try {
			// One URL per page item, in the order the items appeared in the reply; three items
			// give a three-element array for the download task.
			String[] urls = new String[mBookCommicsDatas.size()];
			for (int i = 0; i < mBookCommicsDatas.size(); i++) {
				urls[i] = mBookCommicsDatas.get(i).content;
			}
			// The download's book id is taken from the first item; an empty vector would throw
			// here and the catch would swallow it, but the caller in this file checks the size
			// first.
			new SexyAlbumDownloadAsync(this, mBookCommicsDatas.get(0).getID(), PathData.StorageLocation.SexyAlbum).execute(urls);
		} catch (Exception e) {
		}

	}

	public void setBook(Vector<BookData> mBookDatas) {
		try {
			// Builds a new adapter over the given vector on each call, replacing the grid's
			// previous adapter; any exception is ignored.
			GridView menu = (GridView) findViewById(R.id.grid_menu);
			LayoutInflater myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ItemAdapterGridMember adapter = new ItemAdapterGridMember(this, mBookDatas, myInflater);
			menu.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	// ----------------------------------------------------------------
	@SuppressLint("HandlerLeak")
	@Override
	public void startConnection(final String url, String data, int method, final int handlerType, MultipartEntity mEntity) {
		Log.d("devlog", "url: " + url);
		Log.d("devlog", "data: " + data);
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {

				switch (msg.what) {
					// connection started
					case HttpConnection.DID_START:
						// Only requests with a handlerType other than NOT_HANDLE show the progress
						// dialog; both requests in this file use one.
						if (handlerType != InternalInfo.NOT_HANDLE) {
							MemberActivity.this.showDialog(DIALOG_CONNECTION_START);
						}
						break;
					// connection error
					case HttpConnection.DID_ERROR:
						Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);
						showAlertBox("Connection Error!!!", "Please try again.");
						didFinishParsing();

						break;
					// response received
					case HttpConnection.DID_SUCCEED:
						// A NOT_HANDLE reply is dropped without parsing, and a parse failure only
						// logs and calls didFinishParsing, with no alert shown.
						if (handlerType != InternalInfo.NOT_HANDLE) {
							try {
								Log.d("devlog", "(String)message.obj: " + msg.obj);
								startParseXMLResponse((String) msg.obj, handlerType);
							} catch (Exception ex) {
								Log.d("Connection Exception", "XML Pasing Excpetion : " + ex);
								didFinishParsing();
							}
						}

						break;
				} // end switch

			}
		};
		HttpConnection hc = new HttpConnection(mHandler);
		if (mEntity != null) {
			hc.setMultipartEntity(mEntity);
		}
		hc.create(method, url, data);
	}

	// ----------------------------------------------------------------------------------------------
	public void startParseXMLResponse(String text, int handlerType) throws SAXException, ParserConfigurationException, IOException {
		// Parses the whole reply on the calling thread; ParserXMLHandler passes the SAX events to
		// the handler that matches handlerType, and parser errors go up to the caller's catch.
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
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj is cast for every message, including document start and end, where only
				// msg.what is then used.
				ParserXMLHandler.ElementData retElementData = (ParserXMLHandler.ElementData) msg.obj;
				switch (msg.what) {
					// start of document
					case ParserXMLHandler.DOCUMENT_START:
						// Clearing at document start means a reply with zero records leaves the
						// vector empty, and DOCUMENT_END then skips the setBook or download call.
						switch (handlerType) {
							// member books
							case InternalInfo.HANDLER_BOOK:
								// to clear data
								mBookDatas.removeAllElements();
								break;
							// set the download content by bookid
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:
								mBookCommicsDatas.removeAllElements();
								break;
						}
						break;

					// start of element
					case ParserXMLHandler.ELEMENT_START:
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:
								// Only book and mogapay start tags open a record; other start tags
								// are ignored, because their values are read at their end tags.
								if (retElementData.name.equalsIgnoreCase("book")) {
									mItem = new BookData();
								} else if (retElementData.name.equalsIgnoreCase("mogapay")) {
									mMogapayData = new MogapayData();
								}
								break;
							// set the download content by bookid
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:
								// <item>
								if (retElementData.name.equalsIgnoreCase("item")) {
									mItem = new BookData();
								}
								break;
						}
						break;

					// end of element
					case ParserXMLHandler.ELEMENT_END:

						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:

								// Tags match without case; mogapay_type and url go to mMogapayData
								// and the rest go to the current book, so each must appear after
								// its parent's start tag.
								if (retElementData.name.equalsIgnoreCase("mogapay_type")) {
									mMogapayData.mogapay_type = retElementData.value.trim();
								}
								// url
								else if (retElementData.name.equalsIgnoreCase("url")) {
									mMogapayData.url = retElementData.value.trim();
								}
								// id
								else if (retElementData.name.equalsIgnoreCase("id")) {
									mItem.setID(retElementData.value.trim());
								}
								// title
								else if (retElementData.name.equalsIgnoreCase("title")) {
									mItem.title = retElementData.value.trim();
								}
								// image
								else if (retElementData.name.equalsIgnoreCase("image")) {
									mItem.setImage(retElementData.value.trim());
								}
								// issue
								else if (retElementData.name.equalsIgnoreCase("issue")) {
									mItem.issue = retElementData.value.trim();
								}
								// name
								else if (retElementData.name.equalsIgnoreCase("name")) {
									mItem.name = retElementData.value.trim();
								}
								// rating
								else if (retElementData.name.equalsIgnoreCase("rating")) {
									mItem.rating = retElementData.value.trim();
								}
								// cnt_rating
								else if (retElementData.name.equalsIgnoreCase("cnt_rating")) {
									mItem.cnt_rating = retElementData.value.trim();
								}
								// eighteenup
								else if (retElementData.name.equalsIgnoreCase("eighteenup")) {
									mItem.eighteenup = retElementData.value.trim();
								}
								// purchase_type
								else if (retElementData.name.equalsIgnoreCase("purchase_type")) {
									mItem.purchase_type = retElementData.value.trim();
								}
								// read_status
								else if (retElementData.name.equalsIgnoreCase("read_status")) {
									mItem.read_status = retElementData.value.trim();
								}
								// <book>
								else if (retElementData.name.equalsIgnoreCase("book")) {
									// The finished book is added and mItem is cleared, so the next
									// book tag starts a fresh record instead of overwriting this
									// one.
									mBookDatas.add(mItem);
									mItem = null;
								}
								break;

							// set the download content by bookid
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:

								// id
								if (retElementData.name.equalsIgnoreCase("id")) {
									// Inside each item, id, page and content fill the current
									// record; content holds the URL that setBookToDownload later
									// passes to the download task.
									mItem.setID(retElementData.value.trim());
								}
								// page
								else if (retElementData.name.equalsIgnoreCase("page")) {
									mItem.page = retElementData.value.trim();
								}
								// content
								else if (retElementData.name.equalsIgnoreCase("content")) {
									mItem.content = retElementData.value.trim();
								}
								// <item>
								else if (retElementData.name.equalsIgnoreCase("item")) {
									mBookCommicsDatas.add(mItem);
									mItem = null;
								}
								break;
						}

						break;

					// end of document
					case ParserXMLHandler.DOCUMENT_END:
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:
								// An empty feed calls nothing, so neither the grid nor a download
								// is touched.
								if (mBookDatas.size() > 0) {
									setBook(mBookDatas);
								}
								break;

							// set the download content by bookid
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:
								if (mBookCommicsDatas.size() > 0) {
									setBookToDownload(mBookCommicsDatas);
								}
								break;
						}
						break;

				} // end switch
			} // end handleMessage()
		};
		return mHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the activity does not close; an exit dialog is
		// shown instead, with btnOkToExit on OK and a listener that only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View.OnClickListener lis = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Information.close_dialog();
				}
			};
			setDialogScreen(R.drawable.btn_item_ok, getString(R.string.str_exit), new btnOkToExit(), lis);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ----------------start button--------------------------------------------------------------

	public final class btnOkToExit implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// OK closes the dialog and shows the banner through setSplashBanner(false); this
			// listener does not itself finish the activity.
			Information.close_dialog();
			 setSplashBanner(false);
		}
	}

	// splash banner
	public void setSplashBanner(Boolean startApp) {

		// With true, the banner shows only if the stored start-app flag is set. With false, it
		// first sets that flag to true and then shows the banner with the other arguments, so an
		// exit prepares a later call with true. A banner that fails to start is logged and
		// otherwise ignored.
		if (startApp) {
			if (Information.getStartApp(getBaseContext())) {
				try {
					SplashBanner splashBanner = SplashBanner.getInstance(InternalInfo.APPID, "1", false);
					splashBanner.start(this);
				} catch (Exception e) {
					Log.e("devlog", "splash banner did not start", e);
				}
			}
		} else {
			try {
				Information.setStartApp(getBaseContext(), true);
				SplashBanner splashBanner = SplashBanner.getInstance(InternalInfo.APPID, "2", true);
				splashBanner.start(this);

			} catch (Exception e) {
				Log.e("devlog", "splash banner did not start", e);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is passed to the SplashBanner singleton after the base class has
		// handled the result.
		SplashBanner.getInstance().onActivityResult(this, requestCode);
	}
}
