/*
 * Full-screen reader that shows the image files in one book's cache directory, one page at a time.
 * onCreate sets up the window and Exchanger, then setComics resolves the directory from intent
 * extras and may add a banner ad. It lists the files as ComicPageData sorted by mPage, and either
 * shows a help image on first read or goes straight to initialComics. Every page change goes
 * through setCurrentPage, which stores the index with DataStorage and then reads it back through
 * getCurrentPage before decoding that page's file. Next and Back move within 0 to mCount-1, and
 * pressing Next on the last page offers a rating dialog. ExchangerListener callbacks show and
 * dismiss a spinner around Exchanger ads.
 */
package th.nw.MuayTHcomic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvinor.chudlibs.Information;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;
import com.torsavia.data.ComicPageData;
import com.valvinor.chudlibs.DataStorage;
import com.torsavia.data.InternalInfo;
import com.torsavia.data.PathData;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewSexyAlbumActivity extends BaseDialogActivity implements ExchangerListener{
	/**
	 * Key of the rating flag that InternalInfo clears each time a book opens.
	 */
	public static final String KEY_VOTE_RATING = "KEY_VOTE_RATING";
	public static final String KEY_STOREGE_LOCATION = "KEY_STOREGE_LOCATION";
	public static final String KEY_BOOK_ID = "KEY_BOOK_ID";
	public static final String KEY_BOOK_PAGE = "KEY_BOOK_PAGE";
	public static final String KEY_BOOK_FREE = "KEY_BOOK_FREE";
	private int mImageHelp = R.drawable.im_help;
	private String mLocation;
	/**
	 * Number of page files, set after listing and sorting.
	 */
	private int mCount;
	private File mFile;
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private Bitmap mBitmap;
	private Vector<ComicPageData> mPageDatas;
	private AdView mAdView;
	private String mBookid;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	private ProgressDialog progressDialog = null;
	/* Exchanger settings */
	private static final String APPLICATION_CODE = "YOUR_EXCHANGER_APPLICATION_CODE";
	private static final boolean TEST_MODE = false;
	private static final int ORIENTATION = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features are requested before super.onCreate and setContentView, since they
		// cannot be requested once content is set.
		setActionBar(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setAnalytics();
		setContentView(R.layout.activity_reader);		
		// Navigation buttons stay hidden until initialComics shows them.
		setButton(View.GONE);

		Exchanger.start(this, APPLICATION_CODE, ORIENTATION, TEST_MODE);
		// A non-null bundle means the activity is being recreated, so the full-screen ad shows
		// only on a fresh start.
		if (savedInstanceState == null)
			Exchanger.showFullScreen(this, this, false);
		
		setComics();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Exchanger.showPrelude(this, null, null);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	/**
	 * Any exception closes the screen, for example when listFiles returns null because the
	 * directory does not exist, making addPageComics throw.
	 */
	public void setComics(){
		try {
			setFileComics();
			// KEY_BOOK_FREE defaults to true, so ads show unless the caller passes false.
			setAdmob(getIntent().getBooleanExtra(KEY_BOOK_FREE, true),getIntent().getStringExtra(KEY_STOREGE_LOCATION));
			InternalInfo.clearRateComic(getBaseContext(), KEY_VOTE_RATING);
			addPageComics();			
			sortComics();
			mCount = mPageDatas.size();
			setHelpComics();
		} catch (Exception e) {
			finish();
		}
	}
	
	public void setFileComics(){
		mBookid = getIntent().getStringExtra(KEY_BOOK_ID);
		Information.logDEBUG("mBookid: "+mBookid);
		mLocation = getIntent().getStringExtra(KEY_STOREGE_LOCATION);
		Information.logDEBUG("mLocation: "+mLocation);
		// A missing location falls back to the SexyAlbum storage location, both here and in the
		// cache path.
		if(mLocation !=null){
			mFile = new File(PathData.getExternalCacheDir(this,mBookid,mLocation));
		}else{
			mFile = new File(PathData.getExternalCacheDir(this,mBookid,PathData.StorageLocation.SexyAlbum));
		}  
		
		Information.logDEBUG("mFile.getPath: "+mFile.getPath());
	}
	
	public void setHelpComics(){
		mImageView = (ImageView)findViewById(R.id.imageView); 
		// On first read the help image is shown, and a tap on it starts the reader.
		if(InternalInfo.checkFirstRead(getBaseContext(),mBookid,mLocation)){			
			mImageView.setImageResource(mImageHelp);			
			mImageView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					initialComics();
				}
			});	
		}else{
			initialComics();
		}	
	}
	public void setAdmob(Boolean free,String location){    	
		// A failed ad setup is only logged, and the reader still opens.
		if(free)  {
			try {
				// Add the adView
				mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_UNIT_ID");

				LinearLayout  layout = (LinearLayout)findViewById(R.id.mainLayout);
				layout.addView(mAdView);	
				
				// Initiate a generic request to load it with an ad
				mAdView.loadAd(new AdRequest());

				Information.logDEBUG("setAdmob: "+free);
			} catch (Exception e) {
				Log.e("chud", e.getMessage());
			}
		}

	} 
	
	public void setAnalytics() {
		this.mGaInstance = GoogleAnalytics.getInstance(this);
		this.mGaTracker = this.mGaInstance.getTracker("UA-00000000-0");
		this.mGaTrackerNarwhal = this.mGaInstance.getTracker("UA-00000000-0");
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("chud", "### onStart ###");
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

	  @Override
	  public void onDestroy() {
		  // The ad view is destroyed before the activity to release its resources.
		  if (mAdView != null) {
			  mAdView.destroy();
		  }
		  super.onDestroy();
	  }
	
	public int getCurrentPage(){
		int mPageCurrent = InternalInfo.getCurrentPage(getBaseContext(), KEY_BOOK_PAGE+mBookid,mLocation);
		Information.logDEBUG("getCurrentPage: "+mPageCurrent);
		return mPageCurrent;
	}
	
	public Boolean checkEndOfPage(){
		Log.d("chud", "### checkEndOfPage ###");
		Log.d("chud", "getCurrentPage(): " +getCurrentPage());
		Log.d("chud", "mCount: " +mCount);
		// The last page index is mCount-1, e.g. 9 with 10 files.
		if(getCurrentPage() == mCount-1){
			return true;
		}else{
			return false;	
		}

	}
	
	/**
	 * Reopening a book that was left on its last page restarts at page 0; otherwise reading
	 * resumes at the stored page.
	 */
	public void setPageComics(){
		if(checkEndOfPage()){
			setCurrentPage(0);
		}else{
			setCurrentPage(getCurrentPage());
		}		
	}
	
	public void setCurrentPage(final int page){
		  // The work is posted to a Handler on the current thread, so it runs after the current
		  // event, decoding included.
		  Handler handler = new Handler();
		  handler.post(new Runnable() {
		   public void run() {
			    try {
		    		// The index is saved first, because the file is then chosen by reading it back
		    		// through getCurrentPage.
		    		DataStorage.setIntData(getBaseContext(), mLocation+KEY_BOOK_PAGE+mBookid, page);
			    	mBitmap = null;
				    mBitmap = BitmapFactory.decodeFile(mPageDatas.get(getCurrentPage()).mFullPath);
				    mImageView = new ImageView(getBaseContext());
					mImageView = (ImageView)findViewById(R.id.imageView); 	
					// A single attacher is created and reused, and update() refreshes its zoom
					// state for the new bitmap.
					if (mAttacher == null) mAttacher = new PhotoViewAttacher(mImageView);
					mImageView.setImageBitmap(mBitmap);
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mAttacher.update();	
			    } catch(Exception e){}
		   }
		  });


	}
	
	public void setButton(int type){
		findViewById(R.id.btnBack).setVisibility(type);
		findViewById(R.id.btnNext).setVisibility(type);
	}
	
	public void addPageComics(){
		mPageDatas = new Vector<ComicPageData>();
		mPageDatas.removeAllElements();	
		// Every entry in the directory becomes a page.
		for (File f : mFile.listFiles()) {
			mPageDatas.add(new ComicPageData(f));
		}
	}
	
	public void sortComics(){
		Collections.sort(mPageDatas, new MyIntComparable());
	}
	
	public void rateThisComic(){
		// A true flag skips the rating dialog.
		if (InternalInfo.getRateComic(getBaseContext(),KEY_VOTE_RATING)) {
		}else{
			Information.close_dialog();
			setDialogVoteRating(mBookid);						
		}
	}
	
	public void initialComics(){
		try {
			setButton(View.VISIBLE);
			setPageComics();
			findViewById(R.id.btnBack).setOnClickListener(new btnBack());
			findViewById(R.id.btnNext).setOnClickListener(new btnNext());
		} catch (Exception e) {
			finish();
		}
	
	}
	
	public class MyIntComparable implements Comparator<ComicPageData>{

		@Override
		public int compare(ComicPageData o1, ComicPageData o2) {
			 // Sorts ascending by mPage, so pages 3,1,2 become 1,2,3, and equal pages compare as
			 // 0.
			 return o2.mPage > o1.mPage ? -1 : (o2.mPage == o1.mPage ? 0 : 1);
		}
	}
	
	// Event Click //
	public final class btnNext implements View.OnClickListener
	  {
	    public void onClick(View v)
	    {
	    	int mPageCurrent = getCurrentPage();
	    	// With mCount 5, page 3 moves to 4, while page 4 stays at 4 and offers the rating
	    	// prompt.
	    	if(mPageCurrent<mCount-1){
	    		setCurrentPage(++mPageCurrent);
	    	}else{	
	    		setCurrentPage(mCount-1);	
	    		//pop-up vote rate.
	    		rateThisComic();
	    	}
	     }
	  }
	
	public final class btnBack implements View.OnClickListener
	  {
	    public void onClick(View v)
	    {
	    	int mPageCurrent = getCurrentPage();
	    	// At page 0 the same page is rendered again.
	    	if(getCurrentPage() > 0){
	    		setCurrentPage(--mPageCurrent);
	    	}else{
	    		setCurrentPage(0);
	    	}
	    }
	  }	
	
	// Crops an image to a centered square; usable as a Picasso transformation.
	public class CropSquareTransformation implements Transformation {
	  @Override 
	  public Bitmap transform(Bitmap source) {
	    // A 400x300 source gives size 300, x 50 and y 0. The source is recycled only when a new
	    // bitmap was created.
	    int size = Math.min(source.getWidth(), source.getHeight());
	    int x = (source.getWidth() - size) / 2;
	    int y = (source.getHeight() - size) / 2;
	    Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
	    if (result != source) {
	      source.recycle();
	    }
	    return result;
	  }
	
	  /**
	   * A fixed key, since every instance applies the same transform.
	   */
	  @Override public String key() { return "square()"; }
	}	
	
	
	/* ExchangerListener */
	@Override
	public void onStartWaiting(Activity activity) {
		// Returns early so a second spinner is not stacked over a visible one.
		if (progressDialog != null && progressDialog.isShowing())
			return;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onDismiss(Activity activity, int cause) {
	}

	@Override
	public void onShow(Activity activity) {
		// The spinner is removed once the ad appears.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public boolean onShowNotPossible(Activity activity, int cause) {
		// The spinner is also removed when the ad cannot be shown.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		if (cause != 1 && cause != 0 && cause != 2 && cause != 3) {
			String message = "Cause unknown (" + cause + ")";
		}
		return false;
	}
	

}
