/*
 * Shows the albums that belong to one group book, taken from the intent extra KEY_GBOOKID, as a
 * grid, and lets the user open, download or delete them. Every server request goes through
 * startConnection, whose handler passes the XML reply to startParseXMLResponse; handlerInformation
 * then turns the parse events into data according to the handler type. An album list reply fills
 * mMyBookDatas and then calls setBook. A page list reply fills mBookCommicsDatas and then calls
 * setBookToDownload. A delete reply fills mResponseData and, on success, calls
 * deleteComicsOnStorege. The records being built (mItem, mBookData, mResponseData) and the two
 * static vectors are shared by all replies, so one reply's parse events fill whichever of them its
 * handler type selects.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MyBookData;
import com.torsavia.data.PathData;
import com.torsavia.datahandler.ItemMyAlbumByIDGrid;
import com.torsavia.datahandler.SexyAlbumDownloadAsync;

import java.io.File;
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

public class MyAlbumByIDActivity extends BaseDialogActivity
{	
	
	
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	public static final String KEY_GBOOKID				= "KEY_GBOOKID";
	public static final String KEY_TITLE				= "KEY_TITLE";
	
	/**
	 * Static, so both vectors outlive this instance and are shared by every instance. Each one is
	 * cleared at the document start of its own reply type and filled as each item element closes.
	 */
	public static Vector<MyBookData> mMyBookDatas = new Vector<MyBookData>();
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	
	/**
	 * Holds the page record being built between an item's start and end tags in a page list reply.
	 * It is null outside an item.
	 */
	private BookData mBookData = null;
	
	/**
	 * Analytics are set up here because onStart uses the trackers right after onCreate. The layout
	 * is set before the request so that setBook can find the grid when the reply arrives. The
	 * user's session email and the group book id are added as plain path segments after /email/
	 * and /gbookid/.
	 */
	@Override
    public void  onCreate(Bundle savedInstanceState)
    {
   	        	
    	super.onCreate(savedInstanceState);
    	setAnalytics();
    	setActionBar(true);
    	initial_header();
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
        setContentView(R.layout.activity_my_comics_grid_book);
    
                
        String link_api = "https://comics.example/comic_api/index.php/api/api/myalbum_gbookid/email/";
        link_api += Information.getEmailSession(getBaseContext());
        link_api += "/gbookid/"+getIntent().getStringExtra(KEY_GBOOKID);
                 
        // GET request, parsed as the album list of this group book
        startConnection( link_api,"", HttpConnection.GET, InternalInfo.HANDLER_BOOK, null);
        
    }
    
    /**
     * Both trackers come from the same GoogleAnalytics instance. This must run before onStart,
     * which calls sendView on them.
     */
    public void setAnalytics()
    {
     	mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");
        mGaTrackerNarwhal = mGaInstance.getTracker("UA-00000000-0");       
    }
    
    /**
     * Each time the activity becomes visible, a view named by the simple class name is sent to
     * both trackers, then EasyTracker is told the activity started. onStop makes the matching
     * activityStop call.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("chud", "### onStart ###");
        mGaTracker.sendView(this.getClass().getSimpleName());
        mGaTrackerNarwhal.sendView(this.getClass().getSimpleName());  

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("chud", "### onStop ###");
        EasyTracker.getInstance().activityStop(this);
    }
    
        
  
    /**
     * Holds the delete reply: result is compared without regard to case against STR_SUCCESS, and
     * id names the album whose local folder gets removed.
     */
    public class ResponseData
	{
		final public static String STR_SUCCESS 					= "success";
		
		final public static String TAG_RESPONSE 				= "response";
		final public static String TAG_RESULT 					= "result";
		final public static String TAG_ID 						= "id";
		
		public String result;
		public String id;
	}
    
    private ResponseData mResponseData = null;
         
    /**
     * The adapter and both listeners use the same dataList (the static mMyBookDatas), so a grid
     * position maps straight to a list index. This holds as long as the vector is not refilled
     * while the grid is showing.
     */
    public void setBook( final Vector<MyBookData> dataList )
    {
	try
	{	
	
		GridView gridView = (GridView)findViewById(R.id.my_grid_menu);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		ItemMyAlbumByIDGrid adapter = new ItemMyAlbumByIDGrid(MyAlbumByIDActivity.this, dataList, inflater);
		gridView.setAdapter(adapter);
	        
	        gridView.setLongClickable(true);
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
	            // The album at this position is captured in btnOk, so confirming the dialog
	            // deletes exactly that album.
	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	            {
		            
		            setDialogScreen(R.drawable.btn_item_ok
		            				,getString(R.string.str_notic_remove_this_album)
	        						,new btnOk(dataList.get(position))
	    	        				,new btnCancel());
		            
		            return true; // return false แล้วจะมองเป็น click
		        }
			});
			
	        gridView.setClickable(true);
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	            	// If the album's files are already stored under the SexyAlbum location, the
	            	// viewer opens with its id, free flag and location name. Otherwise the page
	            	// list is requested, and at the end of that reply the download starts.
	            	if(dataList.get(position).isHaveComicOnStorage(getBaseContext(), PathData.StorageLocation.SexyAlbum))
	            	{
		                    Intent mIntent = new Intent(getBaseContext(),ViewSexyAlbumActivity.class);
							mIntent.putExtra("KEY_BOOK_ID", dataList.get(position).id);
							mIntent.putExtra("KEY_BOOK_FREE", dataList.get(position).isPurchaseFree());
							mIntent.putExtra("KEY_STOREGE_LOCATION", PathData.StorageLocation.SexyAlbum.toString());
							
							// With CLEAR_TOP, if a ViewSexyAlbumActivity is already in the task,
							// the activities above it are closed instead of a second copy being
							// stacked.
							mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mIntent);
	                }else
	                {
	                	downloadCommics( dataList.get(position).id );
	                }
	            } 
	        });
	        
     }catch(Exception e){}
    }
    
 /**
  * Sends the page list request for one album. Its reply is parsed with HANDLER_BOOK_DOWNLOAD,
  * which fills mBookCommicsDatas and hands it to setBookToDownload.
  */
 public void downloadCommics( String bookid )
 {
 	
	String link = "https://comics.example/comic_api/index.php/api/api/content_by_bookid/id/";
	link += bookid;
	link += "/email/"+Information.getEmailSession(getBaseContext());

 	// GET request, parsed as the page list of the book
 	startConnection(link,"",HttpConnection.GET,InternalInfo.HANDLER_BOOK_DOWNLOAD,null);
 }
    
    /**
     * Copies each page's content into the array in list order. For three pages, arrPageUrl holds
     * contents 0, 1 and 2. The first page's id is used as the album id for the download. The only
     * caller runs this when the list is not empty, so get(0) exists.
     */
    public void setBookToDownload( final Vector<BookData> booklist )
    {
    	String[] arrPageUrl = new String[ booklist.size() ];
    	for( int i = 0; i < booklist.size(); i++ ) arrPageUrl[i] = booklist.get(i).content;
    	new SexyAlbumDownloadAsync(MyAlbumByIDActivity.this,booklist.get(0).getID(),PathData.StorageLocation.SexyAlbum).execute(arrPageUrl);
    }  
    
 /**
  * Shows the shared message dialog with both buttons visible, gives btn_01 the chosen image,
  * attaches the two listeners and sets the text. Any exception while filling the dialog is caught
  * and dropped.
  */
 @Override
 public void setDialogScreen(int idImageBtnOK
		,String msg
		,View.OnClickListener btn_01
		,View.OnClickListener btn_02)
   {
	try
	{
		
		Information.showActivityDialog_notitle( this, R.layout.dialog_message);

		ImageButton btn_ok = (ImageButton)Information.getInstanceDialog(this).findViewById(R.id.btn_01);
		btn_ok.setImageResource( idImageBtnOK );
		Information.getInstanceDialog(this).findViewById(R.id.btn_01).setVisibility(View.VISIBLE);
		Information.getInstanceDialog(this).findViewById(R.id.btn_02).setVisibility(View.VISIBLE);

		initial_dialog_message_Listener(btn_01, btn_02);
		
		TextView txt_message = (TextView)Information.getInstanceDialog( this ).findViewById(R.id.txt_message);
		txt_message.setText(msg);
     }catch(Exception e){}
   }
 
 
    /**
     * The Handler is bound to the looper of the thread that creates it, and the runnable runs on
     * that looper after the current message. It deletes the folder, shows a toast and restarts the
     * activity.
     */
    public void deleteComicsOnStorege( final String id, final PathData.StorageLocation location  )
    {
    	Handler handler = new Handler();
    	handler.post(
    					new Runnable()
    					{
    						public void run()
    						{
    							// The id becomes a folder under the location's cache directory, so
    							// only a single plain name is accepted. An id like "../x" or "a/b"
    							// leaves the files in place, but the toast and restart still
    							// happen.
    							if( isSingleFolderName(id) )
    							{
    								File folderOnStorege = new File(PathData.getExternalCacheDir( getBaseContext(), id, location));
    								PathData.DeleteRecursive(folderOnStorege);
    							}
    					    	
    					    	//user ไม่ต้อง refresh หน้าจออีก
    							Toast.makeText(getBaseContext(), getString(R.string.str_success), Toast.LENGTH_SHORT).show();
    					    	// Relaunching with the same intent keeps KEY_GBOOKID, so the new
    					    	// instance fetches the album list again without the deleted album.
    					    	startActivity(getIntent());
    					    	finish();
    						}
    					}
    				);
    	
    	
    }

    /**
     * Accepts a single path segment only. For example, "12" passes; null, "", ".", "..", "a/b" and
     * "a\b" fail. The last check compares the name with File.getName, which keeps only the final
     * segment, so any remaining separator also makes the name fail.
     */
    private static boolean isSingleFolderName( String name )
    {
    	return name != null
    			&& name.length() > 0
    			&& !name.equals(".")
    			&& !name.equals("..")
    			&& name.indexOf('/') < 0
    			&& name.indexOf('\\') < 0
    			&& name.equals(new File(name).getName());
    }

     
    /**
     * HttpConnection reports progress through this handler as DID_START, DID_SUCCEED or DID_ERROR.
     * With NOT_HANDLE, the spinner and the parsing are skipped, but an error still shows the
     * alert.
     */
    @SuppressLint("HandlerLeak")
	@Override public void startConnection( String url , String data , int method, final int handlerType, MultipartEntity entity) 
		{
			Log.d("chud", "url: " + url);
			Log.d("chud", "data: " + data);
			// Start Http Connections
						
			Handler handler = new Handler() 
			{
	        	 public void handleMessage( Message message )
	        	 {
	        		 
	        		 switch ( message.what )
	        		 {

					 case HttpConnection.DID_START: // Dialog ที่หมุนๆ
					 {
						 if( handlerType != InternalInfo.NOT_HANDLE ) showDialog(DIALOG_CONNECTION_START);
						 break;
					 }
					 
					case HttpConnection.DID_SUCCEED : // success
					{
						if( handlerType != InternalInfo.NOT_HANDLE )
						{
							try
							{
								Log.d("chud", "(String)message.obj: " + message.obj);
								// The reply is parsed inside the handler. A parse or cast failure
								// only logs and stops the spinner, and no data is shown.
								startParseXMLResponse((String)message.obj,handlerType);
							}
							catch(Exception e)
							{
								Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
								didFinishParsing(); // Stop Dialog
							}
							
						}
						
					}
					break;
				 
					case HttpConnection.DID_ERROR : { // error

						Log.d("Connection Error", "HTTP Connection did error : " + message.obj);
						// Shown for every handler type, including NOT_HANDLE. The spinner is then
						// stopped.
						showAlertBox("Connection Error!!!", "Please try again.");
						
						didFinishParsing(); // Stop Dialog
					}
					break;

				  }
	          }
         };// end Handler
                                                                        
         
         HttpConnection connection = new HttpConnection( handler );
         // A multipart entity is attached only when one is given. Every call in this activity
         // passes null with GET.
         if( entity != null ) connection.setMultipartEntity(entity);
         connection.create( method, url, data);

	}

	/**
	 * Builds a SAX reader whose content handler, ParserXMLHandler, reports document and element
	 * events to the handler chosen by TAG. Parser exceptions propagate to the caller, which
	 * catches them.
	 */
	public void startParseXMLResponse( String xmlResponse, int TAG ) throws SAXException, ParserConfigurationException, IOException
	{
		
			SAXParserFactory 	spf = SAXParserFactory.newInstance();
			SAXParser 			sp = spf.newSAXParser ();
			XMLReader 			xr = sp.getXMLReader ();
			Handler handler =  handlerInformation(TAG);
		
			ParserXMLHandler parser = new ParserXMLHandler(this, handler );
			StringReader sr = new StringReader(xmlResponse);
	    	InputSource is =  new InputSource(sr);
	    	
	    	xr.setContentHandler(parser);
			xr.parse(is);
	}
	
	// handlerType: 2 = album list, 6 = book pages, 9 = delete album
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(final int handlerType)
	{
		// Each message carries a ParserXMLHandler.ElementData in obj. The document start resets
		// state. An element start creates a record on "item" or "response". An element end copies
		// the trimmed value into the field matching the tag name and stores the record when "item"
		// closes. The document end acts on the collected data.
		Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
					ParserXMLHandler.ElementData data = (ParserXMLHandler.ElementData)msg.obj;
				
					switch(msg.what)
					{
		                case ParserXMLHandler.DOCUMENT_START: // start of document
		                {
		        			switch(handlerType)
		                	{
							case InternalInfo.HANDLER_BOOK:
		                	{
		            			 // The vector is static and shared, so it is cleared here.
		            			 // Otherwise a repeated fetch would add to the previous list.
		            			 mMyBookDatas.removeAllElements();
		            			break;
		                	}
		                
		                	case InternalInfo.HANDLER_BOOK_DOWNLOAD:
		                	{
		            			mBookCommicsDatas.removeAllElements();
		                		
		                		break;
		                	}
		                	
		                	case InternalInfo.HANDLER_DELETE_COMIC:
		                	{
		                		break;
		                	}
		                	
		                	default:
							break;
		                	
		                	}		        			
		        			
		        			break;
		                }
		                
		        		 case ParserXMLHandler.ELEMENT_START: // start of element
		        		 {
		                	switch(handlerType)
		                	{
							case InternalInfo.HANDLER_BOOK:
		                	{
		        					if( data.name.equalsIgnoreCase("item") )
		        					{
		        						mItem = new MyBookData();
		        					}
		                		
		                		
		                		break;
		                	}
		                
		                	case InternalInfo.HANDLER_BOOK_DOWNLOAD:
		                	{
		                		if( data.name.equalsIgnoreCase("item") )
		    					{
		                			mBookData = new BookData();
		    					}
		                		
		                		break;
		                	}
		                	
		                	case InternalInfo.HANDLER_DELETE_COMIC:
		                	{
		                		// A new ResponseData is created only when a "response" element
		                		// opens. The result and id tags then fill this object.
		                		if( data.name.equalsIgnoreCase(ResponseData.TAG_RESPONSE) )
		    					{
		                			mResponseData = new ResponseData();
		    					}
		                		break;
		                	}
		                	
		                	default:
							break;
		                	}
		                	break;
		        			
		        		 }
		                
		                case ParserXMLHandler.ELEMENT_END: // end of element
		                {
		                	switch(handlerType)
		                	{
							case InternalInfo.HANDLER_BOOK:
		                	{
		                	
		                		// Tag names are compared without regard to case, and tags not
		                		// listed are ignored. Values are written to the current mItem,
		                		// which exists only after an "item" start.
		                		if(data.name.equalsIgnoreCase("id") )
		    					{
		                			mItem.id = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("bookimage") )
		    					{
		    						mItem.setBookImage(data.value.trim());
		    					}else if(data.name.equalsIgnoreCase("name") )
		    					{
		    						mItem.name = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("issue") )
		    					{
		    						mItem.issue = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("purchase_type") )
		    					{
		    						mItem.purchase_type = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("read_status") )
		    					{
		    						mItem.read_status = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("item") )
		    					{
		    						// The record is appended and the field set to null, so the
		    						// next item start creates a fresh object and each list entry
		    						// is distinct.
		    						mMyBookDatas.add(mItem);
		    						mItem = null;
		    					}
		                		
		    					break;
		                	}
		                
		                	case InternalInfo.HANDLER_BOOK_DOWNLOAD:
		                	{
		                	
		                		if( data.name.equalsIgnoreCase("id") )
		    					{
		                			mBookData.setID(data.value.trim());
		    					}else if( data.name.equalsIgnoreCase("page") )
		    					{
		    						mBookData.page = data.value.trim();
		    					}else if(data.name.equalsIgnoreCase("content"))
		    					{
		    						mBookData.content = data.value.trim();
		    					}else if( data.name.equalsIgnoreCase("item") )
		    					{
		    						mBookCommicsDatas.add(mBookData);
		    						mBookData = null;
		    					}
		                		
		    					break;
		                	}
		                	
		                	case InternalInfo.HANDLER_DELETE_COMIC:
		                	{
				        	
		                		if( data.name.equalsIgnoreCase(ResponseData.TAG_RESULT) )
		    					{
		                			mResponseData.result = data.value.trim();
		    					}else if( data.name.equalsIgnoreCase(ResponseData.TAG_ID) )
		    					{
		    						mResponseData.id = data.value.trim();
		    					}
		                		break;
		                	}
		                	
		                	default:
							break;
		                	}
		                	
		        			
		        			break;
		                }
		                
		                case ParserXMLHandler.DOCUMENT_END: // end of document
		                {
		                	switch(handlerType)
		                	{
							case InternalInfo.HANDLER_BOOK:
		                	{
		                		// An empty list skips setBook, so the grid gets no adapter.
		                		if( mMyBookDatas.size() > 0 ) setBook( mMyBookDatas );
		                		
		    					break;
		                	}
		                
		                	case InternalInfo.HANDLER_BOOK_DOWNLOAD:
		                	{
			        			if(  mBookCommicsDatas.size() > 0 ) setBookToDownload( mBookCommicsDatas  );
		                		break;
		                	}
		                	
		                	case InternalInfo.HANDLER_DELETE_COMIC:
		                	{
		            			Information.logDEBUG("### END_DOCUMENT HANDLER_DELETE_COMIC ###");
			        			Information.logDEBUG("mResponseData.id: "+mResponseData.id);
			        			Information.logDEBUG("mResponseData.result: "+mResponseData.result);
				        		
				        		// Local files are removed only when the result equals "success",
				        		// ignoring case. Any other result is only logged.
				        		if( mResponseData.result.equalsIgnoreCase(ResponseData.STR_SUCCESS) )
				        		{
				        			deleteComicsOnStorege( mResponseData.id, PathData.StorageLocation.SexyAlbum);
				        				        			
				        		}
				        		
		                		break;
		                	}
		                	
		                	default:
							break;
		                	}
		                
		        			
		        			
		        			break;
		                }
		                
					}
					
				}// handleMessage
			}; // handler 
		
		return mHandler;
	} // public Handler handlerInformation(final int handlerType)
	 
	 /**
	  * Holds the album record being built for the album list reply, between an item's start and
	  * end tags.
	  */
	 private MyBookData mItem = null;

     /**
      * Keeps the album chosen by the long press. The click closes the dialog, then sends the
      * delete request, whose reply is parsed as HANDLER_DELETE_COMIC.
      */
     final public class btnOk implements View.OnClickListener
  	{
          private MyBookData  bookData = null;
          
          public btnOk(MyBookData bookData)
          {
        	this.bookData = bookData;
          }
  		@Override public void onClick(View arg0) 
  		{
  			
  			Information.close_dialog();

  			String link_api = "https://comics.example/comic_api/index.php/api/api/delete_multi_album/id/";
  			link_api+=bookData.id;
  			link_api+="/email/"+Information.getEmailSession(getBaseContext());
  			// GET request, parsed as the delete response
  			startConnection( link_api,"", HttpConnection.GET, InternalInfo.HANDLER_DELETE_COMIC, null );
  	    			
  		}
  	}
      
    /**
     * Only closes the dialog, so nothing is sent and the grid stays as it is.
     */
    final public class btnCancel implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Information.close_dialog();
		}
  	
  	}

    
}
