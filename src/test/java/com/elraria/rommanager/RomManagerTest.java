/*
 * Robolectric tests of the launcher activity RomManager. One test checks that start-up stores
 * Build.DEVICE as "detected_device" and that its four entries, by position, open the developer
 * list, the file browser at external storage, an interactive update check and the settings screen.
 * The other test sends a RomPackage in the start intent, confirms the dialog, and checks that the
 * package's files reach the recovery command file, followed by a reboot into recovery.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RomManagerTest
{
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startStoresTheDeviceAndOpensEachEntry()
	{
		RomManager activity = Robolectric.setupActivity(RomManager.class);
		assertEquals(Build.DEVICE, new Settings(app).getString("detected_device"));

		PreferenceScreen screen = activity.getPreferenceScreen();
		ShadowActivity shadow = shadowOf(activity);
		// Entries are picked by index, so reordering the launcher screen breaks these checks.
		screen.getPreference(0).performClick(screen);
		assertEquals(DeveloperList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		screen.getPreference(1).performClick(screen);
		Intent install = shadow.getNextStartedActivity();
		assertEquals(InstallRom.class.getName(), install.getComponent().getClassName());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), install.getStringExtra("path"));
		screen.getPreference(2).performClick(screen);
		// The update check runs as a service, so it is read from the started services, not the
		// started activities.
		Intent check = shadow.getNextStartedService();
		assertEquals(DownloadService.class.getName(), check.getComponent().getClassName());
		// The default is false, so only an explicit true extra passes.
		assertTrue(check.getBooleanExtra("interactive", false));
		screen.getPreference(3).performClick(screen);
		assertEquals(SettingsScreen.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadedPackageIsInstalledOnOk() throws Exception
	{
		RomPackage romPackage = new RomPackage();
		romPackage.mName = "Nightly";
		// These paths are expected in the command file in this order, one per line.
		romPackage.mFiles.addAll(Arrays.asList("/sdcard/rom.zip", "/sdcard/gapps.zip"));
		// The intent crosses processes on a phone, so the package goes through a Parcel.
		Parcel parcel = Parcel.obtain();
		new Intent(app, RomManager.class).putExtra("rompackage", romPackage).writeToParcel(parcel, 0);
		// The read position must be rewound before the intent is rebuilt from the parcel.
		parcel.setDataPosition(0);

		// The activity receives only the rebuilt intent, so the check fails unless RomPackage
		// survives a write and read through a Parcel.
		Robolectric.buildActivity(RomManager.class, Intent.CREATOR.createFromParcel(parcel)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Nightly"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the OK button finish before the file and the reboots are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("/sdcard/rom.zip\n/sdcard/gapps.zip\n", TestWeb.takeCommandFile());
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		assertEquals(Collections.singletonList("recovery"), shadowOf(power).getRebootReasons());
	}
}
