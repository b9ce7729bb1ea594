/*
 * Loads and shows the app's featured page: a banner pager, a list of comic books, and a downloader
 * for a chosen book's pages. loadData and downloadCommics both go through startConnection, whose
 * Handler passes the response body to startParseXMLResponse. The SAX parse events go to the
 * Handler built by handlerInformation, which fills the static vectors and, at document end, calls
 * setBanner, setAlbum or setBookToDownload. mBanner and mItem are shared scratch objects between
 * those events, so the events must arrive in document order. Back key, splash banner and Exchanger
 * callbacks manage the start-app flag and a progress dialog.
 */
package th.nw.MuayTHcomic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvinor.chudlibs.Information;
import com.valvinor.chudlibs.SessionManager;
import com.valvinor.datahandler.DrawableManager;
import com.valvinor.datahandler.HttpConnection;
import com.valvinor.datahandler.ParserXMLHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;
import com.torsavia.data.BannerData;
import com.torsavia.data.BookData;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.MogapayData;
import com.torsavia.data.PathData;
import com.torsavia.datahandler.ItemListViewHolder;
import com.torsavia.datahandler.SexyAlbumDownloadAsync;
import com.torsavia.splashbanner2.SplashBanner;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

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
 * Implements ExchangerListener so that Exchanger can report its screen state through
 * onStartWaiting, onShow, onDismiss and onShowNotPossible, which open and close progressDialog.
 */
public class FeaturedActivity extends BaseDialogActivity implements 
			ExchangerListener {

	/**
	 * Set in setAnalytics, which onCreate calls before anything else, because onStart sends views
	 * through both trackers.
	 */
	private GoogleAnalytics 	mGaInstance;
	private Tracker 			mGaTracker;	
	private Tracker 			mGaTrackerNarwhal;	
	
	/**
	 * Passed unchanged as the last argument of Exchanger.start in onCreate.
	 */
	private final static boolean TEST_MODE = false; //false:run,true:debug
	private final static String APPLICATION_CODE = "YOUR_METAPS_APPLICATION_CODE";
	/**
	 * Passed as the orientation argument of Exchanger.start.
	 */
	private final static int ORIENTATION = 1;	
	
	//for handler
	private BannerData 				mBanner = null;
	/**
	 * Scratch book for the parse in progress, used by both the featured and the download handler
	 * types: created at an opening book, sharecomic or item tag, filled by child tags, then added
	 * to a list and reset to null at the closing book or item tag.
	 */
	private BookData 				mItem = null;
	/**
	 * Static, so every instance shares these lists. Each one is cleared at DOCUMENT_START for its
	 * handler type. BannerPagerAdapter keeps a reference to mBannerList itself, not a copy.
	 */
	public static Vector<BannerData> mBannerList = new Vector<BannerData>();
	public static Vector<BookData> 	mBookDatas = new Vector<BookData>();
	public static Vector<BookData> 	mBookCommicsDatas = new Vector<BookData>();
	/**
	 * Replaced by a new object at each opening mogapay tag and filled by mogapay_type and by any
	 * url tag that comes while no banner is open.
	 */
	public static MogapayData		mMogapayData = null;
	
	public LinearLayout 			list_album;
	private ViewPager 				mPager;
	private PageIndicator 			mIndicator;
	private ProgressDialog 			progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: analytics first for onStart, then content view, then the header
		// listener, then loading the data, so that the views exist when the parse results arrive.
		super.onCreate(savedInstanceState);
		this.setAnalytics();
		this.setActionBar(true);
		this.initial_header();
		this.setContentView(R.layout.activity_main);
		Exchanger.start(this, APPLICATION_CODE, ORIENTATION, TEST_MODE);			
		initial_header_listener();
		this.setHeaderButton(InternalInfo.HEADER_ACTIVITY_FEATURED);
		this.loadDataFromStartApp();
		// Device identifiers are written only through Information.logDEBUG.
		Information.logDEBUG("ANDROID_ID: " +  Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		Information.logDEBUG("MODEL: " +  android.os.Build.MODEL);	
		TelephonyManager telephonyManager = ((TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE ));
		Information.logDEBUG("TelephonyManager getDeviceId: " +  telephonyManager.getDeviceId());
		Information.logDEBUG("DEVICE: " +  android.os.Build.DEVICE);	
		Information.logDEBUG("ID: " +  android.os.Build.ID);	
	}
	
	//main
	public void loadData(Boolean isStartApp){
		// The email from the session goes into the URL path and also, URL-encoded, into the
		// request body built below.
		String url = "https://api.example/comic_api/index.php/api/api/mainpage/email/" + Information.getEmailSession(getBaseContext());
		String data = "email=" + Uri.encode(Information.getEmailSession(getBaseContext()));
		data = data + "&ua=" + Uri.encode(Information.getUA());
		data = data + "&app_version=" + Uri.encode(Information.getAppVersion(getBaseContext()));
		// open_app is "1" only when called from the start-app branch of loadDataFromStartApp.
		data = data + "&open_app=" + (isStartApp ? "1" : "0");
		// The method value 2 is passed through to HttpConnection.create as it is. HANDLER_FEATURED
		// sends the parsed response to the banner and album branches of handlerInformation.
		startConnection(url, data, 2, InternalInfo.HANDLER_FEATURED, null);		
	}
	
	public void loadDataFromStartApp(){
		// When the start-app flag is set, splash banner "1" is shown before loading with
		// open_app=1. Otherwise the page loads with open_app=0. onKeyDown and setSplashBanner set
		// this flag to true.
		if(Information.getStartApp(getBaseContext())){
			try {	
				SplashBanner.getInstance(InternalInfo.APPID, "1", false).start(this);
				loadData(true);
			} catch (Exception e) {
				Log.e("appdev", "start-up banner or data did not load", e);
			}			
		}
		else{
			loadData(false);	
		}
	}

	//download
	public void downloadCommics(String bookid){
		// A GET with an empty body. HANDLER_BOOK_DOWNLOAD sends the parsed items into
		// mBookCommicsDatas, and setBookToDownload then starts the download.
		String url = "https://api.example/comic_api/index.php/api/api/content_by_bookid/id/" + bookid +
					"/email/" + Information.getEmailSession(getBaseContext());
		startConnection(url, "", HttpConnection.GET, InternalInfo.HANDLER_BOOK_DOWNLOAD, null);		
	}
	
	@SuppressLint("NewApi")
	public void setBanner(Vector<BannerData> dataList){
		try {
			mPager 			= (ViewPager) findViewById(R.id.main_pager);
			// Asking the parent not to intercept keeps horizontal swipes on the pager inside a
			// scrolling parent. Returning false still lets the pager handle the touch itself.
			mPager.setOnTouchListener(new View.OnTouchListener() {	                
				public boolean onTouch(View v, MotionEvent event) {
	                v.getParent().requestDisallowInterceptTouchEvent(true);
	                return false;
	            }
	        });
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override public void onPageScrollStateChanged(int arg0) { }
				@Override public void onPageSelected(int arg0) { }
				@Override public void onPageScrolled(int arg0, float arg1, int arg2) {
					// The same request is made again on every scroll step, since a parent may
					// reset it during a drag.
					mPager.getParent().requestDisallowInterceptTouchEvent(true);
				}});
			mPager.setAdapter(new BannerPagerAdapter(dataList));
			mIndicator 		= (CirclePageIndicator) findViewById(R.id.main_indicator);
			// The indicator is bound after the adapter is set, so it reads the page count from the
			// adapter.
			mIndicator.setViewPager(mPager);
		} catch (Exception e) {  }					
	}	
	
	public void setAlbum(Vector<BookData> dataList){
		try {
			list_album = (LinearLayout)findViewById(R.id.main_list);
			// Removes the rows of the last load, so a repeated featured response rebuilds the list
			// instead of adding to it.
			list_album.removeAllViewsInLayout();
			list_album.setClickable(true);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One row is inflated per book, in list order. holder.index records the position i.
			for (int i=0; i < dataList.size(); i++) {
		        View convertView = null;
		        final BookData rowData = dataList.get(i);
		        if(null == convertView) {
		            convertView = inflater.inflate(R.layout.activity_item_list, null);  
		            ItemListViewHolder holder = new ItemListViewHolder(convertView);
		            convertView.setTag(holder);		            
		        }
		        final ItemListViewHolder holder = (ItemListViewHolder) convertView.getTag();
		        holder.index = i;	
		        holder.logo().setTag(rowData.getImage());	
				// Loads the cover on a background thread and shows the loading01 drawable until it
				// arrives.
				DrawableManager.getInstance().fetchDrawableOnThread(rowData.getImage(), holder.logo(),R.drawable.loading01);
				holder.title().setText(rowData.title);
				holder.info().setText(rowData.issue);	
				holder.rating().setText("( " + rowData.cnt_rating +" "+ getString(R.string.str_rating) +" )");
				// button
				this.setBtnBuyStatus(holder.button_buy(),rowData,PathData.StorageLocation.SexyAlbum);
				holder.button_buy().setTag(rowData);
				holder.button_buy().setOnClickListener(new View.OnClickListener() {					
	    			@Override
	    			public void onClick(View v) {
	    				Log.d("appdev", "position: ");
	    				Log.d("appdev", "button_buy: " + v.getTag().toString());
	    				// The book is read back from the button's tag at click time instead of
	    				// from a captured variable.
	    				final BookData rowData = (BookData) v.getTag();
	    				if(rowData.thisButtonType(getBaseContext(),PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.LOAD){
							// A LOAD button on a book marked eighteen-plus first shows a
							// confirmation. btnOkRateUPToSignIn then runs the same
							// login-or-download choice as the branch below.
							if(rowData.isEighTeenUp())
							{   							    	
								setDialogScreenOk(getString(R.string.str_notic_18up), new btnOkRateUPToSignIn(rowData),new btnCancel());
							}
							else{
								if (!SessionManager.isLoggedIn(getBaseContext())) {
									// When no user is logged in, autoCreateAccount is tried first.
									// Only when it returns false is the sign-in dialog shown,
									// pointing at LoginActivity.
									if(!autoCreateAccount()){
										final Intent intent = new Intent(v.getContext(),LoginActivity.class);	
							    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    		
							    		setDialogScreenSignIn(getString(R.string.str_notic_signed_in_free), new btnOkToSignInFree(intent), new btnCancel());
									}
									else{
										downloadCommics(rowData.getID());
									}
								}
								else{
									downloadCommics(rowData.getID());
								}
							}
	    				}    				
	    				else if(rowData.thisButtonType(getBaseContext(),PathData.StorageLocation.SexyAlbum) == BookData.ButtonType.OPEN){
			    			// An OPEN button starts the album viewer. The extra keys must match
			    			// what ViewSexyAlbumActivity reads, including the spelling
			    			// KEY_STOREGE_LOCATION.
			    			final Intent intent = new Intent(v.getContext(),ViewSexyAlbumActivity.class);
			    			intent.putExtra("KEY_BOOK_ID", rowData.getID());
			    			intent.putExtra("KEY_BOOK_FREE", rowData.isPurchaseFree());
			    			intent.putExtra("KEY_STOREGE_LOCATION", PathData.StorageLocation.SexyAlbum.toString());
			    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				    		      					    		     
				    		v.getContext().startActivity(intent);
	    				}
	    			}
	    		});				
				// Draws the star rating from rowData.rating into the row's star views.
				this.setRateStart(holder.mRow, rowData.rating, holder.idStars);
				// Replaces the holder in the row's tag with the book, so the row click below reads
				// the BookData. After this the holder can no longer be reached through the row's
				// tag.
				convertView.setTag(rowData);
				convertView.setOnClickListener(new View.OnClickListener() {					
	    			@Override
	    			public void onClick(View v) {
	    				final BookData rowData = (BookData)v.getTag();
	    				final Intent intent=new Intent(v.getContext(), DescriptionActivity.class);
	    				// The description screen uses the key KEY_BOOKID, which differs from
	    				// KEY_BOOK_ID used for the viewer.
	    				intent.putExtra("KEY_BOOKID", rowData.getID());
	    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				v.getContext().startActivity(intent);
	    			}
				});				
				list_album.addView(convertView);			        
		    }	        
	    } catch (Exception e) {  }				
	}
		
	public void setBookToDownload(Vector<BookData> dataList){
		try {
			
			// Gathers each item's content URL in document order. For three parsed items, url has
			// length 3 and url[0] is the first item's content.
			String[] url = new String[dataList.size()];
			for (int i=0; i < dataList.size(); i++) {
				url[i] = dataList.get(i).content;
			}	
			// The first item's ID names the book for the whole download. Callers pass only
			// non-empty lists, since get(0) needs at least one item.
			new SexyAlbumDownloadAsync(this,dataList.get(0).getID(),PathData.StorageLocation.SexyAlbum).execute(url);
	    } catch (Exception e) {  }				
	}
	
	//BEGIN: private class to manage startConnection
	@Override
	@SuppressLint("HandlerLeak") 
	public void startConnection(String url, String data, int method, final int handlerType, MultipartEntity meEntity) {
		Log.d("appdev", "url: "+url);
		Log.d("appdev", "data: "+data);
		
		// A Handler built without a Looper argument uses the calling thread's Looper, so
		// startConnection must run on a thread that has one. Here that is the UI thread.
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				 switch (msg.what) {
					 case HttpConnection.DID_START:	// Connection started.
						 // NOT_HANDLE requests skip both the connection dialog and the parse. Only
						 // errors are reported for them.
						 if(handlerType != InternalInfo.NOT_HANDLE){
							 showDialog(DIALOG_CONNECTION_START);
						 }
					 break;
					 case HttpConnection.DID_SUCCEED:	// Connection succeessful.
						 if(handlerType != InternalInfo.NOT_HANDLE){
							 try{
								 	Log.d("appdev", "message.obj: "+msg.obj);
								 	Information.logDEBUG("Message length :" + ((String)msg.obj).length());
									// msg.obj holds the response body as a String. A parse failure
									// is logged, and didFinishParsing is called so the connection
									// state is closed.
									startParseXMLResponse((String)msg.obj, handlerType);
							 }
							 catch(Exception e){
								Log.d("Connection Exception", "XML Pasing Excpetion : " + e);
								didFinishParsing();
							 }  
						 }  
					 break;
					 case HttpConnection.DID_ERROR:	// Unable to establish connection.
						Log.d("Connection Error", "HTTP Connection did error : " + msg.obj);
						// Errors raise the alert for every handler type, including NOT_HANDLE.
						showAlertBox("Connection Error!!!", "Please try again.");
						didFinishParsing();
					 break;
					 default:
				 }
			}
		};
			
		HttpConnection mConnection = new HttpConnection(mHandler);
		// Callers in this class pass null, so the multipart entity is set only by other callers.
		if (meEntity!=null)
		mConnection.setMultipartEntity(meEntity);	
		mConnection.create (method, url, data);
	}
	
	public void startParseXMLResponse(String result, int handlerType) throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory spf 	= SAXParserFactory.newInstance();
		SAXParser sp 			= spf.newSAXParser();
		XMLReader xr 			= sp.getXMLReader();
		// do not resolve external entities from the server response
		try {
			// External entities in the response are turned off. A reader that does not support
			// these features throws SAXException, which is ignored so the parse still runs.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {  }
		// A new Handler is made for each response, bound to its handler type. ParserXMLHandler
		// delivers the element events to it.
		Handler mHandler 		= handlerInformation (handlerType);
		ParserXMLHandler mParserXML = new ParserXMLHandler(this, mHandler);
		StringReader sr 		= new StringReader(result);
		InputSource is 			= new InputSource(sr);
		xr.setContentHandler(mParserXML);
		// Parses the whole string. The document end is when the results are put on screen.
		xr.parse(is);
	}
	
	/**
	 * Returns the shared static list itself, so callers see later parses of it.
	 */
	public Vector<BannerData> banners(){
		return mBannerList;
	}

	@SuppressLint("HandlerLeak")
	public Handler handlerInformation (final int handlerType){
		Handler mHandler = new Handler() {
			@SuppressWarnings("unused")
			public void handleMessage(Message msg) {
				ParserXMLHandler.ElementData element = (ParserXMLHandler.ElementData) msg.obj;		//retrieve parsed data
				switch(msg.what){		
					case 	ParserXMLHandler.DOCUMENT_START:   	// data begin
								switch (handlerType){
									case InternalInfo.HANDLER_FEATURED:	
											mBannerList.removeAllElements();
											mBookDatas.removeAllElements();
										break;
									case InternalInfo.HANDLER_BOOK_DOWNLOAD:
										mBookCommicsDatas.removeAllElements();
										break;
								}							
						break;
					case	ParserXMLHandler.ELEMENT_START:	// element begin
								switch (handlerType){
									case InternalInfo.HANDLER_FEATURED:	
												if (element.name.equalsIgnoreCase("banner"))
												{	
													mBanner 				= new BannerData();
												}		
												else if (element.name.equalsIgnoreCase("book")){
													mItem 			= new BookData();
												}											
												else if (element.name.equalsIgnoreCase("sharecomic")){
													// A sharecomic starts a new item filled by the same
													// child tags. Its closing tag has no branch, so only
													// a closing book tag adds an item to mBookDatas.
													mItem 			= new BookData();
												}
												else if (element.name.equalsIgnoreCase("mogapay")){
													mMogapayData 	= new MogapayData();
												}		
										break;
									case InternalInfo.HANDLER_BOOK_DOWNLOAD:	
											if (element.name.equalsIgnoreCase("item")){
												mItem 			= new BookData();
											}
										break;
								}	
						break;
					case	ParserXMLHandler.ELEMENT_END:  	// element end
								switch (handlerType){
									case InternalInfo.HANDLER_FEATURED:
										
										// The order of these branches decides where a url goes.
										// With <banner><url>a</url></banner>, mBanner is set, so
										// the url reaches the banner branch below. With
										// <mogapay><url>b</url></mogapay> after the banner has
										// closed, mBanner is null, so mMogapayData gets b.
										if (element.name.equalsIgnoreCase("mogapay_type")){
											mMogapayData.mogapay_type = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("url") && mBanner == null){
											mMogapayData.url = element.value.trim();
										}	
										else if (element.name.equalsIgnoreCase("priority")){
											mBanner.priority = element.value.trim();
										}				
										else if (element.name.equalsIgnoreCase("image_banner")){
											mBanner.setImage(element.value.trim());
										}										
										else if (element.name.equalsIgnoreCase("url")){
											mBanner.url = element.value.trim();
										}		
										else if (element.name.equalsIgnoreCase("banner")){
											// Adding the banner and clearing mBanner to null lets
											// any later url tag go to mMogapayData again.
											mBannerList.add(mBanner);
											mBanner = null;
										}
										else if (element.name.equalsIgnoreCase("id")){
											mItem.setID(element.value.trim());
										}
										else if (element.name.equalsIgnoreCase("title")){
											mItem.title = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("image")){
											mItem.setImage(element.value.trim());
										}
										else if (element.name.equalsIgnoreCase("issue")){
											mItem.issue = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("name")){
											mItem.name = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("rating")){
											mItem.rating = element.value.trim();
										}		
										else if (element.name.equalsIgnoreCase("cnt_rating")){
											mItem.cnt_rating = element.value.trim();
										}	
										else if (element.name.equalsIgnoreCase("eighteenup")){
											mItem.eighteenup = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("purchase_type")){
											mItem.purchase_type = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("read_status")){
											mItem.read_status = element.value.trim();
										}
										else if (element.name.equalsIgnoreCase("book")){
											// The item is stored only at the closing book tag and
											// then set to null, so child tags must come between
											// the opening and closing book tags.
											mBookDatas.add(mItem);
											mItem = null;
										}											
										break;
									case InternalInfo.HANDLER_BOOK_DOWNLOAD:	
												if (element.name.equalsIgnoreCase("id")){
													mItem.setID(element.value.trim());
												}
												else if (element.name.equalsIgnoreCase("page")){
													mItem.page = element.value.trim();
												}
												else if (element.name.equalsIgnoreCase("content")){
													mItem.content = element.value.trim();
												}											
												else if (element.name.equalsIgnoreCase("item")){
													// Each closing item tag adds one page item, in
													// document order, which is the order
													// setBookToDownload uses for the URLs.
													mBookCommicsDatas.add(mItem);
													mItem = null;
												}
											break;
								} // end switch of element 
						break;
					case	ParserXMLHandler.DOCUMENT_END:	// data available
									switch (handlerType){
										case InternalInfo.HANDLER_FEATURED:										   
											    // An empty list leaves the pager or album views as
											    // they were before this response.
											    if(mBannerList.size()>0)
											    {
											    	setBanner(mBannerList);
											    }
											    if(mBookDatas.size()>0)
											    {
												    setAlbum(mBookDatas);
											    }
											break;
										case InternalInfo.HANDLER_BOOK_DOWNLOAD:	
												if(mBookCommicsDatas.size()>0)
											    {
												    setBookToDownload(mBookCommicsDatas);
											    }
											break;
									}	
						break;
					default:
				} // end switch
			} // end fun
		}; // end new Handler()
		return mHandler;
	}
	
	
	/**
	 * mBannerDatas is a static field, so each new adapter replaces the list that every adapter
	 * instance reads.
	 */
	static class BannerPagerAdapter extends PagerAdapter {
		private static Vector<BannerData> mBannerDatas;
		        
		public BannerPagerAdapter(Vector<BannerData> dataList) {
			mBannerDatas = dataList;
		}
		        
		@Override
		public int getCount() {
			return mBannerDatas.size();
		}
		        
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageView mImageView = new ImageView(container.getContext());
			// Each page is a new ImageView. DrawableManager gets a clickToURL for that page's
			// banner along with its image, and shows the loading00 drawable until the image loads.
			DrawableManager.getInstance().fetchDrawableOnThread(new clickToURL(mBannerDatas.get(position)),mBannerDatas.get(position).getImage(), mImageView, R.drawable.loading00);					        
			container.addView(mImageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);		
			return mImageView;
		}
		        
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem created, so pages the pager drops are let
			// go.
			container.removeView((View) object);
		}

		/**
		 * instantiateItem returns the view itself as the page key, so a plain identity check is
		 * enough.
		 */
		@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
	
		/**
		 * Opens the banner's url with ACTION_VIEW. data.url is read when the banner is clicked,
		 * not when the listener is made.
		 */
		public final class clickToURL implements android.view.View.OnClickListener{
			private BannerData data;
			
			public clickToURL(BannerData data) {
				this.data = data;
			}
			public void onClick(View v) {
				Log.e("appdev", "data.url: " + data.url);				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(data.url));				
				v.getContext().startActivity(i);	
			}						
		}

	}
	//END: private class to manage startConnection
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean handled = true;
		  // Back sets the start-app flag, so the next loadDataFromStartApp shows the splash banner
		  // and sends open_app=1. It also shows the Exchanger finish screen. super is not called
		  // for back, so the key is reported as handled.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
			  Information.setStartApp(getBaseContext(),true);			  
			  Exchanger.showFinishScreen(FeaturedActivity.this, FeaturedActivity.this, false);
		  } else {
		    handled = super.onKeyDown(keyCode, event);
		  }
		  return handled;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the request code to the SplashBanner singleton that was started in
		// loadDataFromStartApp or setSplashBanner.
		SplashBanner.getInstance().onActivityResult(FeaturedActivity.this, requestCode);
    }
	@Override
	public void onStartWaiting(Activity activity)
	{
		// A new spinner is made only when none is showing, so repeated calls don't stack dialogs.
		// Because it can't be cancelled, it stays until onShow or onShowNotPossible closes it.
		if((progressDialog == null) || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onShow(Activity activity) {
		// The Exchanger screen has appeared, so the waiting spinner is closed.
		if((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDismiss(Activity activity, int cause)
	{
		// nothing to do for any cause
	}

	@Override
	public boolean onShowNotPossible(Activity activity, int cause)
	{
		// The screen could not be shown, so the spinner is closed. Returning false is the result
		// for every cause.
		if((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (cause != 1 && cause != 0 && cause != 2 && cause != 3) {
			String message = "Cause unknown (" + cause + ")";
		}
		return false;
	}

	/**
	 * Starts the stored intent first and then closes the dialog through Information.close_dialog.
	 */
	public final class btnOkToSignInFree implements android.view.View.OnClickListener
	{
		private Intent intent;
		
		public btnOkToSignInFree(Intent intent)
		{
			this.intent = intent;
		}

		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
		}						
	}	
	
	public final class btnOkToSignInPurchase implements android.view.View.OnClickListener
	{
		private Intent intent;
		
		public btnOkToSignInPurchase(Intent intent)
		{
			this.intent = intent;
		}

		public void onClick(View v) {
			v.getContext().startActivity(intent);
			Information.close_dialog();
		}						
	}	
	
	/**
	 * Closes the dialog and then, through setSplashBanner(false), sets the start-app flag and
	 * shows splash banner "2".
	 */
	public final class btnOkToExit implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			Information.close_dialog();
			setSplashBanner(false);
		}						
	}	
	
	public final class btnCancel implements android.view.View.OnClickListener
	{
		public void onClick(View v) {
			Information.close_dialog();
		}						
	}	
		
	/**
	 * Keeps the URL given at construction and passes it to callMogapayShareBox after closing the
	 * dialog.
	 */
	public final class btnOkPayMogapy implements android.view.View.OnClickListener
	{
		private String mUrl;
		
		public btnOkPayMogapy(String url)
		{
			 mUrl = url;
		}
		
		public void onClick(View v) {
			Information.close_dialog();
			callMogapayShareBox(mUrl);
			
		}						
	}
	
	/**
	 * Keeps the MogapayData object given to it. If mMogapayData is later replaced, this listener
	 * still uses the old object's url.
	 */
	public final class btnOkNoticToPurchase implements android.view.View.OnClickListener
	{
		private MogapayData mogapayData;
		
		public btnOkNoticToPurchase(MogapayData mogapayData)
		{
			this.mogapayData = mogapayData;
		}
		
		public void onClick(View v) {
			Information.close_dialog();
			callMogapay(mogapayData.url);
			
		}						
	}	
	
	public final class btnOkRateUPToSignIn implements android.view.View.OnClickListener
	{
		private BookData rowData;
		
		public btnOkRateUPToSignIn(BookData rowData)
		{
			this.rowData = rowData;
		}
		
		public void onClick(View v) {
		    	Information.close_dialog();
		    	
		    // Runs after the eighteen-plus confirmation. autoCreateAccount is tried before the
		    // sign-in dialog, the same way as the direct LOAD branch in setAlbum.
		    if (!SessionManager.isLoggedIn(getBaseContext())) {
		    	if(autoCreateAccount()){
		    		downloadCommics(rowData.getID());
		    	}
		    	else{
		    	final Intent intent = new Intent(v.getContext(),LoginActivity.class);	
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		setDialogScreenSignIn(getString(R.string.str_notic_signed_in_free), new btnOkToSignInFree(intent), new btnCancel());
		    	}
		    }
		    else{
		    	downloadCommics(rowData.getID());
		    }
		}						
	}
	

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("appdev","### onStart ###");
		// Both trackers must already exist. onCreate sets them up before onStart runs.
		mGaTracker.sendView(this.getClass().getSimpleName());
		mGaTrackerNarwhal.sendView(this.getClass().getSimpleName());
		// EasyTracker's activityStart here is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	 @Override
	 protected void onStop()
	 {
	   super.onStop(); 
	   Log.d("appdev","### onStop ###");
	   EasyTracker.getInstance().activityStop(this);
	 }
	 
	 public void setAnalytics(){
		// Both trackers come from the same GoogleAnalytics instance through getTracker with the
		// same id string.
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
		mGaTrackerNarwhal = mGaInstance.getTracker("UA-00000000-0");
	 }
	 
	 public void setSplashBanner(Boolean boolToStartsApp){	
		 // Does nothing when true. When false, it sets the start-app flag and starts splash banner
		 // "2" with true as its third argument. Failures are only logged.
		 if(!boolToStartsApp){
			 try {
				 Information.setStartApp(getBaseContext(),true);			  				 
				 SplashBanner.getInstance(InternalInfo.APPID, "2", true).start(this);
			 } catch (Exception e) {
				 Log.e("appdev", "splash banner did not start", e);
			 }
		 }
	 }	 
}
