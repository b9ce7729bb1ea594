/*
 * Runs a keyword book search and, on request, a book content download, both over HTTP with XML
 * responses. onCreate builds the search URL from the intent keyword and session email and passes
 * it to startConnection. The connection Handler shows a dialog when the request starts and alerts
 * on error. On success it feeds the response body to a SAX parser, whose ParserXMLHandler reports
 * document and element events to the Handler built by handlerInformation. That Handler, chosen by
 * handlerType, rebuilds one of two static BookData vectors. A search fills the grid through
 * setBook, and a download passes each item's content to SexyAlbumDownloadAsync. The field mItem
 * carries the item being built from its start event to its end event, so events must arrive in
 * document order.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.torsavia.datahandler.ItemAdapterGridSearch;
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

public class SearchActivity extends BaseDialogActivity {

	/**
	 * Intent extra holding the search keyword, read once in onCreate.
	 */
	public static final String KEY_SEARCH = "KEY_SEARCH";

	/**
	 * Static, so shared by every instance; emptied at the start of each search response and then
	 * given one BookData per item element.
	 */
	public static Vector<BookData> mBookDatas = new Vector<BookData>();
	/**
	 * Same pattern as mBookDatas, but for content download responses.
	 */
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	/**
	 * Replaced with a new object whenever a search response opens a mogapay element; its
	 * mogapay_type and url end events fill it.
	 */
	public static MogapayData mMogapayData = null;
	/**
	 * Holds the item between its start and end events; it is reset to null after being appended.
	 */
	private BookData mItem = null;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAnalytics();
		initial_header(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_search);
		
		
		//Setting data
		String url = "https://comics.example/comic_api/index.php/api/api/search_book/keyword/";
		// Uri.encode percent-escapes the keyword so it stays one path segment, e.g. "a b/c"
		// becomes "a%20b%2Fc".
		url += Uri.encode(getIntent().getStringExtra(KEY_SEARCH));
		url += "/email/";
		url += Information.getEmailSession(getBaseContext());
		// method 0, search result handler type 2
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);
		
	}
	
	public void setAnalytics() {
		this.mGaInstance = GoogleAnalytics.getInstance(this);
		// Both trackers come from the same instance; onStart sends each a view.
		this.mGaTracker = this.mGaInstance.getTracker("UA-00000000-0");
		this.mGaTrackerNarwhal = this.mGaInstance.getTracker("UA-00000000-0");
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("chud", "### onStart ###");
        // The screen name sent is the simple class name, "SearchActivity".
        this.mGaTracker.sendView(this.getClass().getSimpleName());
        this.mGaTrackerNarwhal.sendView(this.getClass().getSimpleName());
        
		EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("chud", "### onStop ###");
        
        
		EasyTracker.getInstance().activityStop(this);
		
    }
    
    /**
     * A new adapter is built over the given vector on every call, replacing the grid's contents;
     * any exception is swallowed and the grid is left unchanged.
     */
    public void setBook(Vector<BookData> mItemDatas){
		try {
			GridView grid_menu = (GridView)findViewById(R.id.grid_menu);
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			ItemAdapterGridSearch  adapterGrid= new ItemAdapterGridSearch(this,mItemDatas,inflater);
			grid_menu.setAdapter(adapterGrid);
		} catch (Exception e) {
		}
	}
    
    /**
     * The response is parsed under HANDLER_BOOK_DOWNLOAD, which ends in setBookToDownload once the
     * document closes with at least one item.
     */
    public void downloadCommics(String bookid){
    	String url = "https://comics.example/comic_api/index.php/api/api/content_by_bookid/id/";
		url += bookid;
		url += "/email/";
		url += Information.getEmailSession(getBaseContext());
		// method 0, book content handler type 6
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);
	}
    
    /**
     * The parameter hides the static field of the same name. Content ids are copied in item order,
     * and the first item's id is used for the whole download. An empty vector makes get(0) throw,
     * and the catch returns without starting a task.
     */
    public void setBookToDownload(Vector<BookData> mBookDatas){
		try {
			String[] ContentID = new String[mBookDatas.size()];
			for (int i=0; i<mBookDatas.size(); i++){
				ContentID[i] = mBookDatas.get(i).content;
			}
			
			// Start lengthy operation in a background thread
			SexyAlbumDownloadAsync task = new SexyAlbumDownloadAsync(this, mBookDatas.get(0).getID(),PathData.StorageLocation.SexyAlbum);
			// The array is passed as the task's varargs parameters.
			task.execute(ContentID);
		
		} catch (Exception e) {
		}
	}
    
    /* Connection */
	@SuppressLint("HandlerLeak")
	@Override
	public void startConnection(String url, String data, int method,
			final int handlerType, MultipartEntity entity) {
		Log.d("chud", "url: " + url);
		Log.d("chud", "data: " + data);
		// The Handler binds to the calling thread's looper, so HttpConnection's results are
		// handled on that thread.
		Handler connectionHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpConnection.DID_START: // connection started
					// NOT_HANDLE suppresses both the progress dialog and parsing, but the error
					// branch below still alerts.
					if(handlerType!=InternalInfo.NOT_HANDLE){
					showDialog(DIALOG_CONNECTION_START);
					}
					break;
				case HttpConnection.DID_SUCCEED: // response received
					if(handlerType!=InternalInfo.NOT_HANDLE){

					// XML parser
					try
				       {
						   Log.d("chud", "(String)message.obj: " + msg.obj);
				           // Parsing runs synchronously inside this callback.
				           startParseXMLResponse((String)msg.obj, handlerType);
				       }
				     catch(Exception e)
				     {   
				       Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
				       // A parse failure ends with the same didFinishParsing call as the
				       // connection error branch.
				       didFinishParsing();
				     } 
					}
					break;
				case HttpConnection.DID_ERROR: // connection error
					Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);
					// The alert is shown for every handlerType.
					showAlertBox("Connection Error!!!", "Please try again.");
					didFinishParsing();
					break;
				}
			}
		};
		
		
		
		HttpConnection connection = new HttpConnection(connectionHandler);
		// Both callers in this class pass null, so their requests carry no multipart body.
		if(entity != null){
			connection.setMultipartEntity(entity);
		}
		
		
		// This starts the request; its outcome comes back only as messages to connectionHandler.
		connection.create(method, url, data);
		
	}
	
	/**
	 * Each call builds a fresh parser. ParserXMLHandler relays SAX callbacks as messages to the
	 * Handler returned for handlerType.
	 */
	public void startParseXMLResponse(String response, int handlerType) throws SAXException, ParserConfigurationException, IOException
	 {   
      //Intializing SAX parser 
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader(); 
      // Turn off external entities where the parser supports it
      try {
          // A parser that does not support these features throws SAXException, which is ignored,
          // so parsing continues with that parser's defaults.
          xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException e) {
      }
     
      Handler mHandler= handlerInformation(handlerType);
      ParserXMLHandler parser = new ParserXMLHandler(this,mHandler);
       
      StringReader sr=new StringReader(response);
      InputSource is=new InputSource(sr); 
      xr.setContentHandler(parser);
      xr.parse(is);
	 }
	 
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType){
		
		Handler mHandler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				ParserXMLHandler.ElementData obj = (ParserXMLHandler.ElementData) msg.obj;
				switch (msg.what) {
				case ParserXMLHandler.ELEMENT_START: // element started
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						// Names match case-insensitively, and both element kinds are checked, so
						// neither excludes the other.
						if (obj.name.equalsIgnoreCase("item")) {
							mItem = new BookData();
						}
						if (obj.name.equalsIgnoreCase("mogapay")) {
							mMogapayData = new MogapayData();
						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						if (obj.name.equalsIgnoreCase("item")) {
							mItem = new BookData();
						}
						break;
					}
					break;
					
				case ParserXMLHandler.ELEMENT_END: // element value read
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						if (obj.name.equalsIgnoreCase("mogapay_type")) {
							// Values are trimmed. Only mogapay_type and url go to mMogapayData,
							// and every other listed field goes to mItem.
							mMogapayData.mogapay_type = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("url")) {
							mMogapayData.url = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("id")) {
							mItem.setID(obj.value.trim());
						} else if (obj.name.equalsIgnoreCase("title")) {
							mItem.title = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("image")) {
							mItem.setImage(obj.value.trim());
						} else if (obj.name.equalsIgnoreCase("issue")) {
							mItem.issue = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("name")) {
							mItem.name = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("rating")) {
							mItem.rating = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("cnt_rating")) {
							mItem.cnt_rating = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("eighteenup")) {
							mItem.eighteenup = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("purchase_type")) {
							mItem.purchase_type = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("read_status")) {
							mItem.read_status = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("item")) {
							// Adding on the item end event means every field read before it is
							// kept.
							mBookDatas.add(mItem);
							mItem = null;
						}
						break;
						
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						if (obj.name.equalsIgnoreCase("id")) {
							mItem.setID(obj.value.trim());
						} else if (obj.name.equalsIgnoreCase("page")) {
							mItem.page = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("content")) {
							mItem.content = obj.value.trim();
						} else if (obj.name.equalsIgnoreCase("item")) {
							mBookCommicsDatas.add(mItem);
							mItem = null;
						}
						break;
					}					
					break;
				case ParserXMLHandler.DOCUMENT_START: // document started
					switch (handlerType) {
					case InternalInfo.HANDLER_BOOK:
						// Clearing first keeps a previous search's results out of this one.
						mBookDatas.removeAllElements();
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						mBookCommicsDatas.removeAllElements();
						break;
					}
					break;
					
				case ParserXMLHandler.DOCUMENT_END: // document ended
					switch (handlerType) {	
					case InternalInfo.HANDLER_BOOK:
						// An empty result leaves the grid as it was and shows an alert instead.
						if (mBookDatas.size()>0){
							//Find Item Book.
							setBook(mBookDatas);
						}else{
							//Cant Find Item Book.
							showAlertBox("No items found.", "Item not found, Please use new keyword.");
						}
						break;
					case InternalInfo.HANDLER_BOOK_DOWNLOAD:
						// With no items, no download task starts.
						if (mBookCommicsDatas.size()>0){
							setBookToDownload(mBookCommicsDatas);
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
