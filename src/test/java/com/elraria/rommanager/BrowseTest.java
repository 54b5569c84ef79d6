/*
 * Tests browsing: DeveloperList reading the developer list and RomList reading one developer's
 * manifest, both fetched over TestWeb. The device is fixed to "crespo" before each test, so
 * filtering can be checked with ROMs for other devices. Error cases open the activity and wait for
 * the alert it shows, comparing its message with the expected string resource.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	/**
	 * Served through TestWeb; DeveloperList is expected to fetch the developer list from this
	 * address.
	 */
	static final String LIST = "https://rom.vendor.example/file/ROMManagerManifest/manifests.js";
	static final String MANIFEST = "http://rom.vendor.example/dev/manifest.js";

	final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestWeb web = new TestWeb();

	@Before
	public void setUp()
	{
		// Set before any activity starts, so RomManager's first-run code would not replace it and
		// the lists filter by this device.
		new Settings(app).setString("detected_device", "crespo");
	}

	static List<String> titles(PreferenceActivity activity)
	{
		PreferenceScreen screen = activity.getPreferenceScreen();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			titles.add(screen.getPreference(i).getTitle().toString());
		return titles;
	}

	/**
	 * Kept so a test can check afterwards whether the activity is finishing.
	 */
	PreferenceActivity opened;

	/** Opens the activity and returns the message of the alert it then shows. */
	String alertOf(Class<? extends PreferenceActivity> type, Intent intent) throws Exception
	{
		// The alert shown before opening is remembered so the wait ends only when a new one
		// appears, since the download finishes on another thread.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		opened = Robolectric.buildActivity(type, intent).setup().get();
		TestWeb.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void developersForThisDeviceAreListedUnderTheirHeaders() throws Exception
	{
		// Three developers: Paid lists "all" and lands under the premium header, Other has only
		// sholes and is dropped, and Libre has crespo and is free, so the expected order is free
		// header, Libre, premium header, Paid.
		web.serve(LIST, "{'minversion': 1, 'manifests': ["
				+ "{'developer': 'Paid', 'manifest': 'http://rom.vendor.example/paid.js', 'roms': {'all': true}},"
				+ "{'developer': 'Other', 'manifest': 'http://rom.vendor.example/other.js', 'free': true, 'roms': {'sholes': true}},"
				+ "{'developer': 'Libre', 'manifest': '" + MANIFEST + "', 'free': true, 'roms': {'crespo': true}}]}");
		DeveloperList activity = Robolectric.setupActivity(DeveloperList.class);
		TestWeb.waitFor(() -> activity.getPreferenceScreen().getPreferenceCount() > 0);
		assertEquals(Arrays.asList(app.getString(R.string.free_header), "Libre", app.getString(R.string.premium_header), "Paid"), titles(activity));

		PreferenceScreen screen = activity.getPreferenceScreen();
		// Index 1 is Libre, because index 0 is the free header.
		screen.getPreference(1).performClick(screen);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RomList.class.getName(), intent.getComponent().getClassName());
		assertEquals(MANIFEST, intent.getStringExtra("manifest_url"));
		assertTrue(intent.getBooleanExtra("free", false));
		assertEquals("Libre", intent.getStringExtra("name"));
	}

	@Test
	public void developerListErrorsAreShown() throws Exception
	{
		Intent intent = new Intent(app, DeveloperList.class);
		// Nothing is served yet, so the download fails and the unavailable message is expected.
		assertEquals(app.getString(R.string.manifests_unavailable), alertOf(DeveloperList.class, intent));

		web.serve(LIST, "{'minversion': 2, 'manifests': []}");
		// A minversion above what the app accepts asks for an upgrade.
		assertEquals(app.getString(R.string.upgrade), alertOf(DeveloperList.class, intent));

		web.serve(LIST, "{'minversion': 1, 'manifests': [{'developer': 'Other', 'manifest': 'x', 'roms': {'sholes': true}}]}");
		// The only developer targets sholes, so no developer is left for crespo; its OK button is
		// expected to finish the activity.
		assertEquals(app.getString(R.string.manifests_no_roms), alertOf(DeveloperList.class, intent));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestWeb.waitFor(() -> opened.isFinishing());

		// Truncated JSON makes parsing fail, which gives the general error message.
		web.serve(LIST, "{'minversion': 1");
		assertEquals(app.getString(R.string.roms_error), alertOf(DeveloperList.class, intent));
	}

	@Test
	public void romsForThisDeviceStartTheirDownload() throws Exception
	{
		// Of four ROMs only Nightly and Stable should show: Hidden is marked not visible and
		// Sholes is for another device.
		web.serve(MANIFEST, "{'roms': ["
				+ "{'name': 'Nightly', 'device': 'crespo', 'url': 'http://rom.vendor.example/nightly.zip', 'referer': 'http://rom.vendor.example/'},"
				+ "{'name': 'Hidden', 'device': 'crespo', 'visible': false},"
				+ "{'name': 'Sholes', 'device': 'sholes'},"
				+ "{'name': 'Stable', 'device': 'crespo', 'url': 'http://rom.vendor.example/stable.zip'}]}");
		Intent intent = new Intent(app, RomList.class).putExtra("manifest_url", MANIFEST).putExtra("name", "Libre");
		// "free" is set here, so the tap needs no licence; the same intent without it is used for
		// the premium case below.
		RomList activity = Robolectric.buildActivity(RomList.class, new Intent(intent).putExtra("free", true)).setup().get();
		TestWeb.waitFor(() -> activity.getPreferenceScreen().getPreferenceCount() > 0);
		assertEquals("Libre", activity.getTitle());
		assertEquals(Arrays.asList("Nightly", "Stable"), titles(activity));

		PreferenceScreen screen = activity.getPreferenceScreen();
		screen.getPreference(0).performClick(screen);
		RomPackage romPackage = shadowOf(activity).getNextStartedService().getParcelableExtra("rompackage");
		assertEquals("Nightly", romPackage.mName);
		assertEquals("http://rom.vendor.example/nightly.zip", romPackage.mParts[0].mUrls.get(0));
		assertEquals("http://rom.vendor.example/", romPackage.mParts[0].mReferer);

		// A premium developer's ROM needs the licence.
		RomList premium = Robolectric.buildActivity(RomList.class, intent).setup().get();
		TestWeb.waitFor(() -> premium.getPreferenceScreen().getPreferenceCount() > 0);
		premium.getPreferenceScreen().getPreference(0).performClick(premium.getPreferenceScreen());
		assertEquals(app.getString(R.string.premium_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(premium).getNextStartedService());
	}
}
