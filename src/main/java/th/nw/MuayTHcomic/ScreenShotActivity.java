/*
 * A full-screen, swipeable image viewer. The intent's KEY_URLS array gives one page per URL, and
 * KEY_PAGE selects the first page shown, 0 if absent. Each page is a zoomable ImageView whose
 * image is fetched on a background thread.
 */
package th.nw.MuayTHcomic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valvinor.datahandler.DrawableManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ScreenShotActivity extends Activity {

	public static final String KEY_URLS = "KEY_URLS";
	public static final String KEY_PAGE = "KEY_PAGE";
    private ViewPager mViewPager;
    private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private Tracker mGaTrackerNarwhal;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Title removal and full-screen flags are applied before super.onCreate so they take
		// effect before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        setAnalytics();
        
        // Any exception during setup is caught. A missing KEY_URLS extra, for example, fails in
        // the adapter constructor and leaves the screen without content.
        try {
        	mViewPager = new HackyViewPager(this);
            setContentView(mViewPager);
    		mViewPager.setAdapter(new SamplePagerAdapter(this, getIntent().getStringArrayExtra(KEY_URLS)));
            mViewPager.setCurrentItem(getIntent().getIntExtra(KEY_PAGE, 0));
        } catch (Exception e) {
        }
	}
	
	public void setAnalytics(){
        mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker =  mGaInstance.getTracker("UA-XXXXXXXX-X");
		mGaTrackerNarwhal =  mGaInstance.getTracker("UA-XXXXXXXX-X");
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log.d("comicapp", "### onStart ###");
    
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
	 * The page count is fixed at construction from the URL array's length. Each page is an
	 * ImageView that is created when needed and removed when the pager drops it.
	 */
	static class SamplePagerAdapter extends PagerAdapter {

        private int count;
        private String[] urls;

        public SamplePagerAdapter(Activity activity, String[] urls) {
        	this.urls = urls;
            this.count = urls.length;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView; PhotoViewAttacher adds pinch zoom and panning.
            ImageView imageView = new ImageView(container.getContext());
            
            PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
            // The loading01 drawable is shown until the fetched image arrives on another thread.
            // update() then refreshes the attacher for the image view.
            DrawableManager.getInstance().fetchDrawableOnThread(urls[position], imageView, R.drawable.loading01);
            mAttacher.update();
            
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object here is the ImageView returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because instantiateItem returns the view itself as the
            // page key.
            return view == object;
        }
    }
}
