/*
 * Robolectric tests of the InstallRom file browser. Each test opens the activity on a scratch
 * folder with a "path" extra and an optional "zips" queue, taps entries by title, and checks what
 * follows: the started intent, the dialog, the recovery command file and the recorded reboots.
 * setUp gives the folder one subfolder, one dot-folder, three zips (one with a space) and a text
 * file, so the listing checks can tell what is left out. Developer mode, set through Settings,
 * turns a zip tap from an immediate install into a queue dialog.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallRomTest
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every expected path in the intent extras and in the command file is built from this folder's
	 * absolute path.
	 */
	final File folder = new File(Environment.getExternalStorageDirectory(), "sd");
	InstallRom activity;

	@Before
	public void setUp() throws Exception
	{
		new File(folder, "roms").mkdirs();
		// The dot-folder and notes.txt exist so the listing check can show that only "roms/" and
		// the three zips appear.
		new File(folder, ".hidden").mkdirs();
		// "my rom.zip" drives the spaces check; the other two zips install directly or join the
		// queue.
		for (String name: new String[] { "a.zip", "b.zip", "my rom.zip", "notes.txt" })
			new File(folder, name).createNewFile();
	}

	/**
	 * setup() runs the activity through its start-up, so the preference screen is already filled;
	 * passing null sends no queue.
	 */
	void open(ArrayList<String> zips)
	{
		Intent intent = new Intent(app, InstallRom.class).putExtra("path", folder.getPath()).putStringArrayListExtra("zips", zips);
		activity = Robolectric.buildActivity(InstallRom.class, intent).setup().get();
	}

	/**
	 * Clicks every entry whose title matches, so an unknown title clicks nothing. It then idles
	 * the main looper so that dialogs and intents posted by the click exist before any assertion.
	 */
	void tap(String title)
	{
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (screen.getPreference(i).getTitle().equals(title))
				screen.getPreference(i).performClick(screen);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> rebootReasons()
	{
		// The shadow PowerManager records reboot reasons instead of rebooting, so an empty list
		// means no install was started.
		return shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).getRebootReasons();
	}

	@Test
	public void foldersAndZipsAreListedAndAZipIsInstalled() throws Exception
	{
		ArrayList<String> queued = new ArrayList<>(Collections.singletonList("/sdcard/first.zip"));
		open(queued);
		PreferenceScreen screen = activity.getPreferenceScreen();
		List<String> zips = new ArrayList<>();
		// Starts at 1 because the folder entry is expected at index 0; the zip titles are sorted
		// so the check does not depend on listing order.
		for (int i = 1; i < screen.getPreferenceCount(); i++)
			zips.add(screen.getPreference(i).getTitle().toString());
		Collections.sort(zips);
		assertEquals("roms/", screen.getPreference(0).getTitle());
		assertEquals(Arrays.asList("a.zip", "b.zip", "my rom.zip"), zips);

		// A folder tap opens another InstallRom on the folder's absolute path and passes the queue
		// on unchanged.
		tap("roms/");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(folder, "roms").getAbsolutePath(), next.getStringExtra("path"));
		assertEquals(queued, next.getStringArrayListExtra("zips"));

		// Reopening with no queue makes the zip tap install at once.
		open(null);
		tap("a.zip");
		// One absolute path per line, each ending in a newline.
		assertEquals(new File(folder, "a.zip").getAbsolutePath() + "\n", TestWeb.takeCommandFile());
		assertEquals(Collections.singletonList("recovery"), rebootReasons());
		// The tracker writes hits to the log only when it dispatches, so this also shows that the
		// install hit was dispatched.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString().contains("event Install/SD Card/SD Card"));
	}

	@Test
	public void aFolderThatCannotBeListedShowsNothing()
	{
		Intent intent = new Intent(app, InstallRom.class).putExtra("path", new File(folder, "missing").getPath());
		// A missing folder yields an empty screen, not an error.
		assertEquals(0, Robolectric.buildActivity(InstallRom.class, intent).setup().get().getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void spacesAreRefusedAndDeveloperModeQueuesZips() throws Exception
	{
		open(null);
		tap("my rom.zip");
		assertEquals(app.getString(R.string.no_spaces), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refusal comes before anything is written, so no reboot is recorded.
		assertTrue(rebootReasons().isEmpty());

		// The setting is stored before open so the new activity reads it.
		new Settings(app).setBoolean("developer_mode", true);
		open(new ArrayList<>(Collections.singletonList("/sdcard/first.zip")));
		tap("b.zip");
		AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.install_queue), shadowOf(queue).getTitle());
		// The dialog lists file names, with the queued zip first and the tapped zip last.
		assertEquals("first.zip\nb.zip\n", shadowOf(queue).getMessage());
		assertTrue(rebootReasons().isEmpty());

		queue.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent another = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstallRom.class.getName(), another.getComponent().getClassName());
		// The neutral button queues instead of installing: a new InstallRom carries the old queue
		// plus b.zip's absolute path.
		assertEquals(Arrays.asList("/sdcard/first.zip", new File(folder, "b.zip").getAbsolutePath()), another.getStringArrayListExtra("zips"));

		// This activity's queue still holds only first.zip, so confirming installs that and b.zip,
		// in that order.
		tap("b.zip");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("/sdcard/first.zip\n" + new File(folder, "b.zip").getAbsolutePath() + "\n", TestWeb.takeCommandFile());
		assertEquals(Collections.singletonList("recovery"), rebootReasons());
	}
}
