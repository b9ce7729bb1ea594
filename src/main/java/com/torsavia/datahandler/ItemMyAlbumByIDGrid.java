/*
 * Shows a grid of one album's issues (MyBookData) and lets the user read or download them. Tapping
 * a cover opens ViewSexyAlbumActivity when the issue is already in SexyAlbum storage. Otherwise it
 * requests the issue's content list by book id and the session email. The request goes through
 * HttpConnection, whose handler shows progress, reports errors and passes the XML reply to a SAX
 * parser. The parser posts element events to a second handler, which builds one BookData per item
 * into the static mBookCommicsDatas. At document end, their content values are handed to
 * SexyAlbumDownloadAsync. The static vectors and mItem are shared state, so one response should be
 * parsed at a time.
 */
package com.torsavia.datahandler;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvinor.chudlibs.Information;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.torsavia.data.BannerData;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MyBookData;
import com.torsavia.data.PathData;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.entity.mime.MultipartEntity;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import th.nw.MuayTHcomic.BaseDialogActivity;
import th.nw.MuayTHcomic.R;
import th.nw.MuayTHcomic.ViewSexyAlbumActivity;

public class ItemMyAlbumByIDGrid extends ArrayAdapter<MyBookData> {

	private BaseDialogActivity context;
	private LayoutInflater mInflater = null;
	/**
	 * These vectors are static, so every instance of this adapter shares them. banners() exposes
	 * mBannerList.
	 */
	public static Vector<BannerData> mBannerList = new Vector<BannerData>();
	public static Vector<BookData> mBookDatas = new Vector<BookData>();
	/**
	 * Cleared when a document starts, filled by initializeBookDataSetter, and read at document end
	 * by setBookToDownload.
	 */
	public static Vector<BookData> mBookCommicsDatas = new Vector<BookData>();
	/**
	 * The item currently being parsed; it is set at an item's start tag and reset to null at its
	 * end tag.
	 */
	private BookData mItem = null;
	public ItemMyAlbumByIDGrid(BaseDialogActivity context,List<MyBookData> objects,LayoutInflater inflater) {
		super(context,R.layout.activity_item_page_book, objects);
		mInflater = inflater;
		this.context = context;
	}

	/**
	 * Appends the book id, "/email/" and the session email to the content-by-bookid endpoint. For
	 * example, id "42" ends the URL with "/id/42/email/" plus the address.
	 */
	public void  downloadCommics(String bookid){

        String url = "https://comics.example/comic_api/index.php/api/api/content_by_bookid/id/";

        url += bookid;
        url += "/email/";
        url += Information.getEmailSession(context);
        
   
		    // A GET with no parameters or multipart body, so this handler type shows the progress
		    // dialog and has the reply parsed.
		    this.startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);
	}
	
	/**
	 * Collects each item's content value in document order. The book id comes from the first
	 * element, so the list must not be empty; the document-end handler checks this.
	 */
	public void setBookToDownload(Vector<BookData> dataList){
		String[] array = new String[dataList.size()];
		for(int i = 0; i < dataList.size();i++){
			array[i] = dataList.get(i).content;
		}
		
		SexyAlbumDownloadAsync download = new SexyAlbumDownloadAsync(this.context,dataList.get(0).getID(),PathData.StorageLocation.SexyAlbum);
		download.execute(array);
	}
	
    // Starts the HTTP request; a handlerType of -1 skips the progress dialog and parsing

@SuppressLint("HandlerLeak")
public void startConnection(String urlString,String parameters,int requestType,final int handlerType, MultipartEntity entity) {
     Log.d("chud", "url: " + urlString);
     Log.d("chud", "data: " + parameters);
     HttpConnection http = null;
         // Set up a way to communicate with the UI thread.
         Handler httpHandler = new Handler() {
             public void handleMessage(Message msg) {
                 switch (msg.what) {
                     case HttpConnection.DID_START: {
                         if (handlerType != InternalInfo.NOT_HANDLE) {
                              // Show progress dialog
                             context.showDialog(BaseDialogActivity.DIALOG_CONNECTION_START);
                         }                        
                         break;
                     }
                     // On a connection error, an alert is shown and didFinishParsing is called; a
                     // parse failure below also calls didFinishParsing.
                     case HttpConnection.DID_ERROR: {
						 Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);

                         // Show Alert with connection error
                         context.showAlertBox("Connection Error!!!","Please try again.");
                         context.didFinishParsing();
                         break;
                     }
                     
                     case HttpConnection.DID_SUCCEED: {
                          if (handlerType != InternalInfo.NOT_HANDLE) {
                                  //Parse XML response 
                                  try{
                                	  Log.d("chud","(String)msg.obj: " + msg.obj);
                                      // Parsing runs inside the success case, so any SAX or I/O
                                      // exception is caught and logged here instead of reaching
                                      // the connection code.
                                      startParseXMLResponse((String)msg.obj,handlerType);
                                  }catch(Exception e){
                                      Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
                                      context.didFinishParsing();
                                  }
                              
                         }
                         break;
                     }
                 }
             }
         };
         
         // The multipart body is attached only when one is given, and create then issues the
         // request with the chosen method.
         http = new HttpConnection(httpHandler);
         if (entity!=null){
        	 http.setMultipartEntity(entity);
         }
         http.create(requestType, urlString, parameters);
 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyBookData rowData = this.getItem(position);
		// A new row is inflated on every call and convertView is ignored, so each call gets a
		// fresh holder and a fresh listener.
		View item = mInflater.inflate(R.layout.activity_item_page_book, null);
        ViewHolder holder = new ViewHolder(item);
             
           holder.logo().setTag(rowData.getBookImage());
           // The cover is the only click target, and each listener keeps its own row's MyBookData.
           holder.logo().setOnClickListener(new clickToRead(rowData));
       	// The cover box is 70×105 dp, converted to pixels for this screen before Picasso resizes
       	// the image.
       	int w = Information.pxFromDp(getContext(), 70);
       	int h = Information.pxFromDp(getContext(), 105);
       	Picasso.with(getContext()).load(rowData.getBookImage()).resize(w, h).placeholder(R.drawable.loading01).into(holder.logo());
        
        // The label shows the issue field, not the title.
        holder.title().setText(rowData.issue);
		return item;
	}
	
	private class ViewHolder{
        private View mRow;
        private ImageView logo=null;
        private TextView title=null;
        
        public ViewHolder(View row) {
            mRow = row; 
        }
        public ImageView logo(){
            if(logo==null){
                logo=(ImageView)mRow.findViewById(R.id.item_logo);
            }
            return logo;
        }
       
        public TextView title(){
            if(title==null){
                title=(TextView)mRow.findViewById(R.id.item_title);
            }
            return title;
        }
	    
	}
	
	public void startParseXMLResponse(String xmlString,int handlerType) throws SAXException, ParserConfigurationException, IOException{

	    // Set up a parse to handle incoming XML
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Never resolve external entities from the response
	    xr.setEntityResolver(new EntityResolver() {
	        @Override
	        public InputSource resolveEntity(String publicId, String systemId) {
	            // Any external entity or DTD the document names is read as empty input, so parsing
	            // never fetches it.
	            return new InputSource(new StringReader(""));
	        }
	    });

	    // Get a handler that can be used to post information to the UI thread  
	    Handler handler = handlerInformation(handlerType);
	    // ParserXMLHandler reports document and element events as messages to this handler, with
	    // ElementData in msg.obj.
	    ParserXMLHandler parser = new ParserXMLHandler(context, handler);
	    
	    
	    StringReader sr = new StringReader(xmlString);
	    InputSource is = new InputSource(sr);
	    
	    xr.setContentHandler(parser);
	    // Parse errors are thrown to the caller; startConnection catches them.
	    xr.parse(is);
	}

	public Vector<BannerData> banners(){
		return mBannerList;
	}
	
		
	@SuppressLint("HandlerLeak")
	public Handler handlerInformation(int handlerType){
		 Handler mHandler;
		 mHandler = new Handler() {
			 @Override
			 public void handleMessage(Message msg) {
				 // The cast runs for every message, but the element is read only in the element
				 // cases.
				 ParserXMLHandler.ElementData element = (ParserXMLHandler.ElementData)msg.obj;

				 switch(msg.what){
				 case ParserXMLHandler.DOCUMENT_START:
					 // Clearing at document start keeps items from an earlier reply out of this
					 // download.
					 mBookCommicsDatas.removeAllElements();
				 break;
				 case ParserXMLHandler.ELEMENT_START:
					 if(element.name.equalsIgnoreCase("item")){
						 // A new BookData is created on each item start tag; its id, page and
						 // content are filled as those child tags end.
						 mItem = new BookData();
					 }
				 break;
				 case ParserXMLHandler.ELEMENT_END:
					 initializeBookDataSetter(element);
				 break;
				 case ParserXMLHandler.DOCUMENT_END: {
						 // A reply with no items starts no download.
						 if(mBookCommicsDatas.size()>0){
							setBookToDownload(mBookCommicsDatas);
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
	
	/**
	 * Tag names match case-insensitively and values are trimmed. For example, <item><id> 7
	 * </id><content>a.jpg</content></item> adds a BookData with id "7" and content "a.jpg" when
	 * </item> closes. id, page and content are expected only inside an item, since mItem is null
	 * otherwise.
	 */
	private void initializeBookDataSetter(ParserXMLHandler.ElementData element){

		if(element.name.equalsIgnoreCase("id")){
			mItem.setID(element.value.trim());
		}else if(element.name.equalsIgnoreCase("page")){
			mItem.page = element.value.trim();
		}else if(element.name.equalsIgnoreCase("content")){
			mItem.content = element.value.trim();
		}else if(element.name.equalsIgnoreCase("item")){	
			mBookCommicsDatas.add(mItem);
			mItem = null;
		}
	}
	
	public final class clickToRead implements View.OnClickListener {
		private MyBookData rowData;
		
		public clickToRead(MyBookData rowData) {
			this.rowData = rowData;
		}
		@Override
		public void onClick(View v) {

			// A stored issue opens at once with its id, free flag and storage location; otherwise
			// the download path above starts.
			if(rowData.isHaveComicOnStorage(context,PathData.StorageLocation.SexyAlbum)){
				Intent intent = new Intent(v.getContext(),ViewSexyAlbumActivity.class);
				intent.putExtra("KEY_BOOK_ID", rowData.id);
				intent.putExtra("KEY_BOOK_FREE", rowData.isPurchaseFree());
				
				intent.putExtra("KEY_STOREGE_LOCATION", PathData.StorageLocation.SexyAlbum.toString());

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				v.getContext().startActivity(intent);	
			}else{
				downloadCommics(rowData.id);
			}
	
		}
		
	}
}
