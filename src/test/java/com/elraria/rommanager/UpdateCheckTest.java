/*
 * Robolectric tests of the update check that DownloadService runs. setUp serves a manifest list
 * through the TestWeb rule, which answers the app's own URLs locally. It also sets the running
 * ROM's system properties and the stored device. Each test then runs the service until it stops
 * itself and checks the notification, the started activity and the requests made. The list entry
 * whose id matches ro.rommanager.developerid points at MANIFEST, and CURRENT matches ro.modversion
 * with incremental 1, the value a newer ROM must exceed.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
	/**
	 * LIST uses HTTPS and MANIFEST uses plain HTTP, so both of TestWeb's proxies are exercised.
	 */
	static final String LIST = "https://rom.manifests.example/file/ROMManagerManifest/manifests.js";
	static final String MANIFEST = "http://rom.manifests.example/libre.js";
	/**
	 * serve turns the single quotes into JSON's double quotes.
	 */
	static final String CURRENT = "{'name': 'Libre 1.0', 'modversion': 'Libre-1.0', 'product': 'libre', 'incremental': 1, 'device': 'crespo'}";

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Before each test the rule starts its servers and sets the JVM proxy properties; afterwards
	 * it stops them and opens any pending gate.
	 */
	@Rule
	public final TestWeb web = new TestWeb();

	@Before
	public void setUp()
	{
		web.serve(LIST, "{'manifests': [{'id': 'other', 'manifest': 'http://rom.manifests.example/other.js'},"
				+ "{'developer': 'Libre', 'id': 'libre', 'manifest': '" + MANIFEST + "'}]}");
		// These overrides stand for the installed ROM's properties, which the app reads to find
		// its current version and developer.
		ShadowSystemProperties.override("ro.modversion", "Libre-1.0");
		ShadowSystemProperties.override("ro.rommanager.developerid", "libre");
		new Settings(app).setString("detected_device", "crespo");
	}

	/**
	 * The service works off the main thread, so waitFor idles the looper for up to ten seconds
	 * until the service calls stopSelf.
	 */
	void check() throws Exception
	{
		Intent intent = new Intent(app, DownloadService.class).putExtra("interactive", true);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		TestWeb.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	Notification notification()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2323);
	}

	@Test
	public void newerRomIsOfferedAndOpensItsList() throws Exception
	{
		TestWeb.installLicence();
		// Libre 1.1 has incremental 2, higher than CURRENT's 1, for the same device, so it is
		// offered.
		web.serve(MANIFEST, "{'roms': [" + CURRENT + ", {'name': 'Libre 1.1', 'product': 'libre', 'incremental': 2,"
				+ " 'device': 'crespo', 'url': 'http://rom.manifests.example/libre-1.1.zip'}]}");
		check();

		assertEquals(app.getString(R.string.update_available), notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Libre 1.1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RomList.class.getName(), next.getComponent().getClassName());

		// Requests are cleared so the last check shows that RomList and its tap use data already
		// fetched, not the network.
		web.requests.clear();
		RomList list = Robolectric.buildActivity(RomList.class, next).setup().get();
		assertEquals(1, list.getPreferenceScreen().getPreferenceCount());
		list.getPreferenceScreen().getPreference(0).performClick(list.getPreferenceScreen());
		RomPackage romPackage = shadowOf(list).getNextStartedService().getParcelableExtra("rompackage");
		assertEquals(Collections.singletonList("http://rom.manifests.example/libre-1.1.zip"), romPackage.mParts[0].mUrls);
		assertTrue(web.requests.isEmpty());
	}

	@Test
	public void noUpdateHiddenOtherDeviceAndNoLicence() throws Exception
	{
		// Without the licence package the check makes no request and starts no activity.
		check();
		assertTrue(web.requests.isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		TestWeb.installLicence();
		// Both newer entries are skipped, the first for visible false and the second for device
		// "sholes" not matching "crespo", so the result is no notification and a "noupdate" start.
		web.serve(MANIFEST, "{'roms': [" + CURRENT + ", {'name': 'Hidden', 'product': 'libre', 'incremental': 2, 'device': 'crespo', 'visible': false},"
				+ "{'name': 'Sholes', 'product': 'libre', 'incremental': 3, 'device': 'sholes'}]}");
		check();
		assertNull(notification());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.hasExtra("noupdate"));
		Robolectric.buildActivity(RomManager.class, next).setup();
		assertEquals(app.getString(R.string.no_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void bootStartsAQuietCheck()
	{
		// A boot broadcast reaches the app's receiver, which starts DownloadService with no
		// extras, so "interactive" is absent and the check runs quietly.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertNull(started.getExtras());
	}
}
