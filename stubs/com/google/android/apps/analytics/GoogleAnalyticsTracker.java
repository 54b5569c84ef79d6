// Stand-in for the analytics service's tracker, which no registry serves: hits are queued and
// dispatch() writes each one to the log (tag "GoogleAnalyticsTracker"), which is what reaches
// "the server" here.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker
{
	static final String LOGTAG = "GoogleAnalyticsTracker";
	static GoogleAnalyticsTracker sInstance;

	final ArrayList<String> mHits = new ArrayList<String>();
	String mAccount;

	public static synchronized GoogleAnalyticsTracker getInstance()
	{
		if (sInstance == null)
			sInstance = new GoogleAnalyticsTracker();
		return sInstance;
	}

	/**
	 * This stub ignores dispatchPeriod; hits leave only through dispatch().
	 */
	public synchronized void start(String account, int dispatchPeriod, Context context)
	{
		mAccount = account;
	}

	public synchronized void trackPageView(String page)
	{
		mHits.add("pageview " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value)
	{
		mHits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void dispatch()
	{
		for (String hit: mHits)
			Log.i(LOGTAG, mAccount + " " + hit);
		mHits.clear();
	}

	public synchronized void stop()
	{
		mAccount = null;
	}
}
