/*
 * Lists the signed-in user's comics in a grid, fetched from a server as XML. initialAccount, run
 * from onCreate, either sends the user to login and closes, or requests the album for the session
 * email through startConnection. That connection's handler shows a dialog on start and an alert on
 * error, and on success passes the body to startParseXMLResponse. Its SAX parser feeds messages to
 * the handler built by handlerInformation, which rebuilds the static mMyBookDatas list record by
 * record through the shared mItem field and hands it to setBook to bind to the grid.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.GridView;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MyBookData;
import com.torsavia.datahandler.ItemMyAlbumGrid;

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

public class MyAlbumActivity extends BaseDialogActivity{
	
 
    
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private Tracker mGaTrackerNarwhal;
    /**
     * Static, so one list is shared by every instance; it is emptied at each document start and
     * refilled by the parse.
     */
    public static Vector<MyBookData> mMyBookDatas = new Vector<MyBookData>();
    /**
     * The record being filled between an item's ELEMENT_START and the ITEM_BOOK message named item
     * that stores it; null otherwise.
     */
    private MyBookData mItem = null;
    
    //parser
    private static final short SET_BOOK 			= 10;
    private static final short ITEM_BOOK 			= 8;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);	
		setAnalytics();
		setActionBar(true);
		initial_header();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_my_comics_grid_book);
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
			
			 
			String url = "https://comic.example/comic_api/index.php/api/api/myalbum/email/";
			// The session email is appended as the last path segment, so the request is a GET with
			// an empty body and no multipart entity.
			url = url+Information.getEmailSession(getBaseContext());
			startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK , null);
			
		}else{
			finish();
		}
		
	}
	
	
	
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
	

	
	/**
	 * Each call builds a new ItemMyAlbumGrid adapter over the given list and sets it on the grid,
	 * replacing any earlier one. An exception leaves the grid as it was.
	 */
	public void setBook(Vector<MyBookData> dataList){
    	try {
    		GridView gridView = (GridView) findViewById(R.id.my_grid_menu);
        	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ItemMyAlbumGrid adapterbg = new ItemMyAlbumGrid(MyAlbumActivity.this, dataList,inflater);
            gridView.setAdapter(adapterbg);
		} catch (Exception e) {
		}
    }
	
	@SuppressLint("HandlerLeak")
	public void startConnection(String url,String data,int method,int handlerType,MultipartEntity multipartEntity){		
		Log.d("chud", "url: "+url);
		Log.d("chud", "data: "+data);
		// The handler is created on the calling thread, so HttpConnection's status messages are
		// handled there. handlerType decides whether the dialog shows and whether a success body
		// is parsed.
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
					case HttpConnection.DID_START:
						if(handlerType!=InternalInfo.NOT_HANDLE){
							showDialog(DIALOG_CONNECTION_START);
						}
						
					break;
					case HttpConnection.DID_ERROR:
						/** Messages 1 // HTTP: Error 	**/ 
						Log.d("Connection Error", "HTTP Connection did error : "+msg.obj);
						MyAlbumActivity.this.showAlertBox("Connection Error!!!","Please try again.");
						// Error and parse failure both end in didFinishParsing, with no list
						// update.
						MyAlbumActivity.this.didFinishParsing();
						
					break;
					case HttpConnection.DID_SUCCEED:
						/** Messages 2 // XML: Response 	**/
						if(handlerType!=InternalInfo.NOT_HANDLE)
							try{
								Log.d("chud", "(String)msg.obj: "+msg.obj);
								MyAlbumActivity.this.startParseXMLResponse((String)msg.obj,handlerType);
							}catch(Exception e){
								Log.d("Connection Exception", "XML Pasing Excpetion : "+e);
								MyAlbumActivity.this.didFinishParsing();	
							}	
					break;
				} 
			}
		};
		
		HttpConnection _HttpConnector = new HttpConnection(mHandler);
		// A multipart body is attached only when one is given; the call in initialAccount passes
		// null.
		if(multipartEntity!=null){
			_HttpConnector.setMultipartEntity(multipartEntity);
		}
		_HttpConnector.create(method, url, data);
	}
	public void startParseXMLResponse(String dataXml,int handlerType) throws 
	SAXException, ParserConfigurationException, IOException{
		// A new SAX parser is built for each response, and parse reads the string synchronously
		// through its callbacks to ParserXMLHandler.
		SAXParserFactory  spf = SAXParserFactory.newInstance();
		SAXParser 			sp = spf.newSAXParser();
		XMLReader 			xr = sp.getXMLReader();
		Handler 	mHandler= handlerInformation(handlerType);
		ParserXMLHandler 			XMLHandler = new ParserXMLHandler(this,mHandler);
		StringReader 				sr = new StringReader(dataXml);
		InputSource 		is = new InputSource(sr);
		xr.setContentHandler(XMLHandler);
		xr.parse(is);
	}
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(int handlerType){
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ParserXMLHandler.ElementData parsedata = (ParserXMLHandler.ElementData)msg.obj;
				switch(msg.what){
					case ParserXMLHandler.DOCUMENT_START:{
						// Clearing at document start makes each response replace the album rather
						// than add to it.
						mMyBookDatas.removeAllElements();
						break;
					}
					case ParserXMLHandler.ELEMENT_START:
						// a new book item begins
						if(parsedata.name.equalsIgnoreCase("item")){
							// Only an element named item starts a fresh record for later field
							// messages to fill.
							mItem = new MyBookData();
						}
					break;
					case SET_BOOK:
						// An empty list leaves the grid untouched, so a response with no items
						// keeps whatever was shown.
						if(mMyBookDatas.size()>0)
						MyAlbumActivity.this.setBook(mMyBookDatas);
					break;
					/** Parser MyBookData 		**/
					case ITEM_BOOK:{
						// Field values are trimmed, so a gbookid of " 42 " is stored as "42";
						// gimage goes through setGImage rather than direct assignment.
						if (parsedata.name.equalsIgnoreCase("gbookid")) {
							mItem.gbookid = parsedata.value.trim();
						}else if (parsedata.name.equalsIgnoreCase("gimage")) {
							mItem.setGImage(parsedata.value.trim());
						}else if (parsedata.name.equalsIgnoreCase("title")) {
							mItem.title = parsedata.value.trim();
						}else if (parsedata.name.equalsIgnoreCase("item")) {
							// An ITEM_BOOK message named item closes the record: it is appended
							// and mItem cleared, so the next record needs its own item start.
							mMyBookDatas.add(mItem);
							mItem = null;break;
						}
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
