/*
 * Base preference screen that can lay a text ad over its list and report page views and events to
 * an analytics tracker. onCreate reads the "analytics" setting and the ad flag, builds the ad
 * overlay when ads are on, then starts the tracker and logs the screen title when tracking is on.
 * Subclasses call trackEvent and trackPageView, which do nothing once tracking is off. onDestroy
 * releases the settings and stops the tracker. A scroll listener moves the ad between the bottom
 * and the top of the screen so it stays clear of the visible end of the list.
 */
package com.elraria.rommanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsActivity extends PreferenceActivity
{				
	Settings mSettings;
	protected GoogleAnalyticsTracker mTracker;
	boolean mIsTracking = true;
	boolean mDestroyed = false;
    private static final String LOGTAG = "RomManager";
    View mAdSenseRoot;
    GoogleAdView mAdView;
	    /**
	     * Whether the ad currently sits at the top; it starts false (bottom) and lets onScroll
	     * rebuild the layout only when the side actually changes.
	     */
	    private boolean mIsTop = false;
	    
	    private void setupAds() {
	    	// Any failure while building the ads is swallowed, so the screen still works without
	    	// them.
	    	try {
	        LayoutInflater inflater = LayoutInflater.from(this);
	        ListView lv = getListView();
	        
          mAdSenseRoot = inflater.inflate(R.layout.adsense, null);
          // getListView above has already set the list as content, so the ad layout is stacked
          // over the whole content area on top of it.
          addContentView(mAdSenseRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

          mAdView = (GoogleAdView) findViewById(R.id.adview);

          AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-XXXXXXXXXXXXXXXX")
                  
                  // AdSense 'channel' for performance tracking
                  .setChannel("YOUR_CHANNEL_ID")                           
 
                  // Company name and application name that appear in ads and on the 'Why these ads?' screen
                  .setCompanyName("ExampleSoft")
                  .setAppName("ROM Manager")
                  
                  // Serve only text ads
                  .setAdType(AdSenseSpec.AdType.TEXT)                                   
                  
                  .setAdTestEnabled(false);

          mAdView.showAds(adSenseSpec);
	        
	        // Move the ad to the top when the list is scrolled to its end, and back to the bottom at its start
	        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	           
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                
	            } 
	            
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            	try {
		              // At the start of the list the ad returns to the bottom; once the last item
		              // is visible it moves to the top. Example: 20 items, first visible 15 and 5
		              // visible gives 15 + 5 >= 20, so the ad moves up. A list that fits on one
		              // screen has first item 0 and keeps the ad at the bottom.
		              if (firstVisibleItem == 0) {
		                  if (mIsTop) {
		                      mIsTop = false;
		                      // move ads layout to bottom
		                      final RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		                      lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                      mAdView.setLayoutParams(lparams);
		                  }
		              } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
		                  if (!mIsTop) {
		                      mIsTop = true;
		                      // move ads layout to top
		                      final RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		                      lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		                      mAdView.setLayoutParams(lparams);
		                  }
		              } 
	            	}
	            	catch (Exception ex) {
	            	}
	            }
	        });
	    	}
	    	catch (Exception ex) {
	    	}
	    }
	    
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
		mSettings = new Settings(this);
		// Tracking stays on unless the user turned off the "analytics" setting; it must be read
		// before trackPageView below checks it.
		mIsTracking = mSettings.getBoolean("analytics", true);

        final boolean showAds = Helper.getShowAds(AnalyticsActivity.this);
        
        if (showAds) {
        	setupAds();
        }
        
        if (mIsTracking)
        {
			try
			{
				mTracker = GoogleAnalyticsTracker.getInstance();
				mTracker.start("UA-XXXXXXX-X", 10, this);
				// The first page view is the activity's title, so each subclass is logged under
				// its own title.
				trackPageView(getTitle());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }

	void trackEvent(String category, String action, String label) 
	{
		// Each event is dispatched right away rather than waiting for a batch.
		if (mIsTracking)
		{
			try
			{
				mTracker.trackEvent(category, action, label, 0);
				mTracker.dispatch();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	void trackPageView(CharSequence title) 
	{		
		if (mIsTracking)
		{
			try
			{
				// Spaces become underscores behind a leading slash, so a title "Rom List" is
				// logged as "/Rom_List".
				mTracker.trackPageView("/" + title.toString().replace(' ', '_'));
				mTracker.dispatch();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
    protected void onDestroy()
    {
    	super.onDestroy();
    	if (mSettings != null) {
    		mSettings.destroy();
    		mSettings = null;
    	}
    	
    	mDestroyed = true;
		// The tracker is stopped only when tracking was on, matching the start in onCreate.
		if (mIsTracking)
			mTracker.stop();
    }
}
