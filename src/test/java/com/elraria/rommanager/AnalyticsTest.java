/*
 * Checks that analytics page views follow the "analytics" setting and that the ad view follows
 * "showads". Page views are detected by reading the log under the tracker's tag. The ad test
 * drives the list's scroll listener directly and reads the ad's layout rules.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	static String dispatched()
	{
		// Each page view the tracker dispatches shows up as a log entry under this tag.
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
	}

	@Test
	public void pageViewsAreTrackedOnlyWithAnalyticsOn()
	{
		Robolectric.setupActivity(SettingsScreen.class);
		assertTrue(dispatched().contains("pageview /Settings"));

		ShadowLog.clear();
		new Settings(RuntimeEnvironment.getApplication()).setBoolean("analytics", false);
		Robolectric.setupActivity(SettingsScreen.class);
		// An empty log list prints as "[]".
		assertEquals("[]", dispatched());
	}

	@Test
	public void theAdShowsWithShowAdsAndMovesAsTheListScrolls()
	{
		RomManager activity = Robolectric.setupActivity(RomManager.class);
		TextView ad = activity.findViewById(R.id.adview);
		assertEquals("ROM Manager", ad.getText().toString());
		ListView list = activity.getListView();
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With first visible 2, 2 visible and 4 in all, the list's end is on screen and the ad is
		// expected at the top; scrolled back to item 0 it is expected at the bottom.
		scroll.onScroll(list, 2, 2, 4);
		assertNotEquals(0, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		scroll.onScroll(list, 0, 2, 4);
		assertNotEquals(0, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		new Settings(activity).setBoolean("showads", false);
		// With "showads" off a new RomManager has no ad view at all.
		assertNull(Robolectric.setupActivity(RomManager.class).findViewById(R.id.adview));
	}
}
