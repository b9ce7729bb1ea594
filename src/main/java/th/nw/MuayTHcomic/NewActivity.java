/*
 * Shows a list of new comic books fetched over HTTP and downloads the pages of a book the user
 * picks. onCreate sets up analytics, the header and the Exchanger, then calls loadData. loadData
 * and downloadCommics build GET URLs that end with the session email and pass them to
 * startConnection. On a successful response the body goes to startParseXMLResponse, where a SAX
 * parse reports events to the Handler from handlerInformation. That Handler fills the static
 * vectors through the shared mItem field and, at document end, hands them to setBook or
 * setBookToDownload. The nested click listeners drive sign-in, purchase and exit dialogs, and the
 * Exchanger callbacks show and hide a progress dialog.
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
import android.widget.ListView;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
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
import com.torsavia.datahandler.ItemAdapterListNew;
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

public class NewActivity extends BaseDialogActivity implements ExchangerListener {
	
	/**
	 * Passed unchanged to Exchanger.start in onCreate.
	 */
	private static final boolean TEST_MODE = false;
	private static final int ORIENTATION = 1;
	private static final String APPLICATION_CODE = "YOUR_METAPS_APPLICATION_CODE";
	
	/**
	 * The record being built between an "item" start tag and its end tag; it is set to null once
	 * the record is added to a list.
	 */
	private BookData mItem = null;
	/**
	 * Book list from the HANDLER_BOOK response, cleared at each document start; static, so every
	 * instance of this class shares it.
	 */
	public static Vector<BookData> mItemList = new Vector<BookData>();
	/**
	 * Page records from the HANDLER_BOOK_DOWNLOAD response, cleared at each document start and
	 * passed to setBookToDownload.
	 */
	public static Vector<BookData> mBookCommicsDatas =  new Vector<BookData>();
	/**
	 * Replaced each time a "mogapay" element opens in the book list response; it holds the
	 * mogapay_type and url values.
	 */
	public static MogapayData mMogapayData = null;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setAnalytics();
        setActionBar(true);
        initial_header();
        
        // The content view is set before loadData, because setBook looks up R.id.list_menu in this
        // layout.
        setContentView(R.layout.activity_single_list_menu);
        
        Exchanger.start(NewActivity.this, APPLICATION_CODE, ORIENTATION, TEST_MODE);
        
        initial_header_listener();
        setHeaderButton(InternalInfo.HEADER_ACTIVITY_NEW);
        
        loadData();
	}
    
    /*********************				API CONNECTION          START			*****************/
    
    private ProgressDialog progressDialog = null;
    
    
    /**
     * The response is parsed as HANDLER_BOOK, which fills mItemList and shows it through setBook.
     */
    public void loadData() {
		
    	String url = "https://api.comicstore.example/comic_api/index.php/api/api/showpage/page/new/email/";
    	url = url + Information.getEmailSession(getBaseContext());
    	startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);
    }
    
    /**
     * Must run before onStart, which sends a screen view through both trackers; onCreate calls it
     * first.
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
    
    	// The screen name is the simple class name, here "NewActivity".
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
    
    
    /**
     * For a bookid of "42" the URL ends with "content_by_bookid/id/42/email/" followed by the
     * session email; the response is parsed as HANDLER_BOOK_DOWNLOAD.
     */
    public void downloadCommics(String bookid) {
    	
    	String url = "https://api.comicstore.example/comic_api/index.php/api/api/content_by_bookid/id/";
    	url += bookid;
    	url += "/email/";
    	url += Information.getEmailSession(getBaseContext());
    	startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);
    }
    
    /**
     * Binds the given records to the list through a new ItemAdapterListNew; any exception is
     * caught, and the list keeps its old adapter.
     */
    public void setBook(Vector<BookData> mDatas) {
    	try {
    		ListView list = (ListView)findViewById(R.id.list_menu);
        	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        	
        	ItemAdapterListNew adapter = new ItemAdapterListNew(this, mDatas, inflater);
        	list.setAdapter(adapter);
    	} catch(Exception e) {
    		
    	}
	 }
    
    /**
     * The no-argument Handler is bound to the looper of the calling thread, so HttpConnection's
     * status messages are handled on that thread.
     */
    @SuppressLint("HandlerLeak")
	@Override
    public void startConnection(String url, String data, int method, final int handlerType, MultipartEntity entity) {
    	
    	Log.d("comicapp", "url: "+url);
    	Log.d("comicapp", "data: "+data);
    	
    	Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HttpConnection.DID_START: {
                    	// With NOT_HANDLE the request runs without the start dialog, and its
                    	// response body is not parsed.
                    	if(handlerType != InternalInfo.NOT_HANDLE) {
                    		showDialog(DIALOG_CONNECTION_START);
                    	}
                        break;
                    }
                    case HttpConnection.DID_ERROR: {
                        Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);
                        showAlertBox("Connection Error!!!", "Please try again.");
                        // Both the error path and a failed parse call didFinishParsing.
                        didFinishParsing();
                        break;
                    }
                    case HttpConnection.DID_SUCCEED: {
                        if(handlerType != InternalInfo.NOT_HANDLE) {
                        	try {
                        		Log.d("comicapp", "message.obj: "+msg.obj);
                            	// The parse runs synchronously inside handleMessage, on the
                            	// Handler's thread.
                            	startParseXMLResponse((String) msg.obj, handlerType);
                            } catch (Exception e) {
                                Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
                                didFinishParsing();
                            }
                        }
                        break;
                    }
                }
            }
        };
        HttpConnection connection = new HttpConnection(handler);

        // Only multipart requests get an entity; every call in this class passes null.
        if(entity != null)
        	connection.setMultipartEntity(entity);
        
        connection.create(method, url, data);
    }
    
	public void startParseXMLResponse(String body, int handlerType) throws SAXException, ParserConfigurationException, IOException {
        
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // Never load external entities referenced by the response
        xr.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // The parser's events arrive at this Handler as Messages: what is DOCUMENT_START,
        // ELEMENT_START, ELEMENT_END or DOCUMENT_END, and obj is an ElementData carrying the
        // element's name and value.
        Handler handler = handlerInformation(handlerType);
        ParserXMLHandler pxml = new ParserXMLHandler(this, handler);

        StringReader sr = new StringReader(body);
        InputSource is = new InputSource(sr);
        xr.setContentHandler(pxml);
        xr.parse(is);
    }
	
	/**
	 * Returns a Handler that acts as a small state machine. handlerType chooses which list is
	 * cleared, which tags are read and what is done at document end.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType) {
	
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			
				ParserXMLHandler.ElementData data = (ParserXMLHandler.ElementData)msg.obj;
				switch (msg.what) {
					case ParserXMLHandler.DOCUMENT_START: {
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:{
								// Clearing at document start keeps a reload from appending to the
								// previous results.
								mItemList.removeAllElements();
								break;
							}
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:
								mBookCommicsDatas.removeAllElements();
								break;
						default:
							break;
						}
						break;
					}
					case ParserXMLHandler.ELEMENT_START: {
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:{
								// Tag names are matched without regard to case. A "mogapay" tag
								// opens a payment record, and each "item" tag opens a new
								// BookData.
								if(data.name.equalsIgnoreCase("mogapay")) {
									mMogapayData = new MogapayData();
								}
								else if(data.name.equalsIgnoreCase("item")) {
									mItem = new BookData();
								}
								break;
							}
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:{
								if(data.name.equalsIgnoreCase("item")) {
									mItem = new BookData();
								}
								break;
							}
						default:
							break;
						}
						break;
					}
					case ParserXMLHandler.ELEMENT_END: {
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:{
								// Tags are tested in a fixed order, so "url" always goes to
								// mMogapayData, even inside an item. Every other field tag writes
								// to the open mItem, and each value is trimmed.
								if(data.name.equalsIgnoreCase("mogapay_type")) {
									mMogapayData.mogapay_type = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("url")) {
									mMogapayData.url = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("id")) {
									mItem.setID(data.value.trim());
								}
								else if(data.name.equalsIgnoreCase("title")){
									mItem.title = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("image")){
									mItem.setImage(data.value.trim());
								}
								else if(data.name.equalsIgnoreCase("issue")){
									mItem.issue = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("name")){
									mItem.name = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("rating")){
									mItem.rating = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("cnt_rating")){
									mItem.cnt_rating = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("eighteenup")){
									mItem.eighteenup = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("purchase_type")){
									mItem.purchase_type = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("read_status")){
									mItem.read_status = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("item")){
									mItemList.add(mItem);
									mItem = null;
								}
								break;
							}
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:{
								// Download responses carry only id, page and content for each
								// item.
								if(data.name.equalsIgnoreCase("id")){
									mItem.setID(data.value.trim());
								}
								else if(data.name.equalsIgnoreCase("page")) {
									mItem.page = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("content")){
									mItem.content = data.value.trim();
								}
								else if(data.name.equalsIgnoreCase("item")){
									mBookCommicsDatas.add(mItem);
									mItem = null;
								}
								break;
							}
						default:
							break;
						}
						break;
					}
					case ParserXMLHandler.DOCUMENT_END:
						switch (handlerType) {
							case InternalInfo.HANDLER_BOOK:{
								// The list is replaced only when at least one item was parsed; an
								// empty response leaves the current adapter in place.
								if(mItemList.size() > 0) {
									setBook(mItemList);
								}
								break;
							}
							case InternalInfo.HANDLER_BOOK_DOWNLOAD:{
								// The download starts only when at least one page record was
								// parsed.
								if(mBookCommicsDatas.size() > 0) {
									setBookToDownload(mBookCommicsDatas);
								}
							}
						default:
							break;
					}
						break;
					}
				}
		};
		return mHandler;
	}
	
	/**
	 * Collects each record's content, in order, into the task parameters, so three page records
	 * give an array of length 3. The book id comes from the first record.
	 */
	public void setBookToDownload(Vector<BookData> mDatas) {
    	try {
    		String[] params = new String[mDatas.size()];
    		for(int i = 0; i < mDatas.size(); ++i) {
    			params[i] = mDatas.get(i).content;
    		}
    		
    		new SexyAlbumDownloadAsync(NewActivity.this, mDatas.get(0).getID(), PathData.StorageLocation.SexyAlbum).execute(params);
    	} catch(Exception e) {
    		
    	}
	 }
	
	 /* ********************					HANDLE BUTTON          START                  ******************** */
	
	public final class btnOkToExit implements View.OnClickListener {
		/**
		 * Closes the dialog and shows the banner through the startApp == false branch of
		 * setSplashBanner.
		 */
		public void onClick(View v) {
			Information.close_dialog();
			setSplashBanner(false);
		}
	}
	
	public final class btnCancel implements View.OnClickListener {
		public void onClick(View v) {
			Information.close_dialog();
		}
	}
	
	/**
	 * Holds the row's book. On click it downloads at once for a logged-in user; otherwise it first
	 * tries autoCreateAccount.
	 */
	public final class btnOkRateUPToSignIn implements View.OnClickListener {
		private BookData rowData;
		
		public btnOkRateUPToSignIn(BookData _rowData) {
			this.rowData = _rowData;
		}
		public void onClick(View v) {
			Information.close_dialog();
			
			if(SessionManager.isLoggedIn(getBaseContext()) == false) {
				if(autoCreateAccount()) {
					downloadCommics(rowData.getID());
				} else {
					// If the account cannot be created automatically, a sign-in dialog offers the
					// login screen with this intent.
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					// CLEAR_TOP brings back an existing LoginActivity and removes the activities
					// above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					setDialogScreenSignIn(getString(R.string.str_notic_signed_in_free), new btnOkToSignInFree(intent), new btnCancel());
				}
			} else {
				downloadCommics(rowData.getID());
			}
		}
	}	
	
	/**
	 * Starts the stored intent, then closes the dialog.
	 */
	public final class btnOkToSignInFree implements View.OnClickListener {
		private Intent intent;
		
		public btnOkToSignInFree(Intent _intent) {
			this.intent = _intent;
		}
		public void onClick(View v) {
			v.getContext().startActivity(this.intent);
			Information.close_dialog();
		}
	}
	
	/**
	 * Opens the payment flow at the url of the MogapayData passed in.
	 */
	public final class btnOkNoticToPurchase implements View.OnClickListener {
		private MogapayData mogapayData;
		
		public btnOkNoticToPurchase(MogapayData _mogapayData) {
			this.mogapayData = _mogapayData;
		}
		public void onClick(View v) {
			Information.close_dialog();
			callMogapay(mogapayData.url);
		}
	}
	
	/**
	 * Behaves like btnOkToSignInFree: starts the stored intent, then closes the dialog.
	 */
	public final class btnOkToSignInPurchase implements View.OnClickListener {
		private Intent intent;
		
		public btnOkToSignInPurchase(Intent _intent) {
			this.intent = _intent;
		}
		public void onClick(View v) {
			v.getContext().startActivity(this.intent);
			Information.close_dialog();
		}
	}
	
	/**
	 * With startApp true, a banner is shown only if the stored start-app flag is set. With false,
	 * the flag is set first and a banner is shown with the "2" argument and true.
	 */
	public void setSplashBanner(Boolean startApp) {
		if(startApp) {
			if(Information.getStartApp(getBaseContext())){
		    	try {
	       			SplashBanner.getInstance(InternalInfo.APPID, "1", false).start(NewActivity.this);
	       		} catch (Exception e) {
					Log.e("comicapp", "splash banner did not start", e);
				}
		    }
		} else {
			try {
				Information.setStartApp(getBaseContext(),true);
       			SplashBanner.getInstance(InternalInfo.APPID, "2", true).start(NewActivity.this);
       		} catch (Exception e) {
				Log.e("comicapp", "splash banner did not start", e);
			}
		}
	}
	
	/**
	 * Forwards the request code to the SplashBanner singleton.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    SplashBanner.getInstance().onActivityResult(this, requestCode);
	}
	
	/**
	 * Exchanger callback: it creates a spinner only when none is showing, so repeated calls never
	 * stack dialogs. The spinner cannot be cancelled by the user.
	 */
	public void onStartWaiting(Activity activity) {
	    if((progressDialog == null) || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
	    }
	}

	public void onDismiss(Activity activity, int cause) {
	}
	
	/**
	 * Once the Exchanger screen is shown, the waiting spinner is dismissed.
	 */
	public void onShow(Activity activity) {
	    if((progressDialog != null) && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }
	}
	
	/**
	 * Dismisses the spinner and returns false.
	 */
	public boolean onShowNotPossible(Activity activity, int cause) {
	    if((progressDialog != null) && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }
	    if (cause != 1 && cause != 0 && cause != 2 && cause != 3) {
	    	String why = "Cause unknown (" + cause + ")";
	    }
	    return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the start-app flag, shows the Exchanger finish screen with this activity as
		// listener, and consumes the key by returning true. Other keys go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Information.setStartApp(getBaseContext(),true);
			
			Exchanger.showFinishScreen(NewActivity.this, this,false);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
