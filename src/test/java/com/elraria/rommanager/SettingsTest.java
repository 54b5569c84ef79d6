/*
 * Robolectric tests of SettingsScreen. setUp opens a fresh activity for each test. The tests tap
 * preferences by key and answer the newest alert dialog, then check the checkbox state and
 * summary, the value read back through Settings, the enabled state of UpdateReceiver, started
 * intents and toasts. Both tap and click idle the main looper, so work posted by a click runs
 * before the assertions.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings.Secure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	final Application app = RuntimeEnvironment.getApplication();
	SettingsScreen screen;

	@Before
	public void setUp()
	{
		screen = Robolectric.setupActivity(SettingsScreen.class);
	}

	/**
	 * An unknown key gives a null preference, which makes performClick throw. The preference is
	 * returned so callers can read its new state.
	 */
	Preference tap(String key)
	{
		PreferenceScreen preferences = screen.getPreferenceScreen();
		Preference preference = preferences.findPreference(key);
		preference.performClick(preferences);
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/**
	 * Acts only on the most recent dialog, so it must follow the tap that opened it.
	 */
	static void click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachCheckboxSavesAndKeepsItsSummary()
	{
		for (String key: new String[] { "showads", "erase_recovery", "fast_nandroid", "developer_mode" })
		{
			CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
			// The state and summary are read before the tap, so the loop holds whatever the
			// defaults are.
			boolean checked = box.isChecked();
			CharSequence summary = box.getSummary();
			tap(key);
			assertEquals(key, !checked, box.isChecked());
			// Show ads flips its summary through summaryOn and summaryOff; fast nandroid keeps a
			// marker file at a phone's path instead of a setting.
			if (!key.equals("showads"))
				assertNotEquals(key, summary, box.getSummary());
			if (!key.equals("fast_nandroid"))
				assertEquals(key, !checked, new Settings(app).getBoolean(key, checked));
		}
		// Developer mode asks first; Cancel turns it off again, in the store as on the screen.
		click(AlertDialog.BUTTON_NEGATIVE);
		// These checks, together with the summary check, run after the loop left developer mode
		// checked, so they show that Cancel undid the tap.
		assertFalse(((CheckBoxPreference) screen.findPreference("developer_mode")).isChecked());
		assertFalse(new Settings(app).getBoolean("developer_mode", true));
		assertEquals(app.getString(R.string.developer_mode_off), screen.findPreference("developer_mode").getSummary());
	}

	@Test
	public void analyticsAsksAndUpdateNotificationsSwitchTheReceiver()
	{
		// Turning analytics off needs no confirmation, while turning it on again needs Positive on
		// the dialog that follows.
		tap("analytics");
		assertFalse(new Settings(app).getBoolean("analytics", true));
		tap("analytics");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new Settings(app).getBoolean("analytics", false));
		// Off, then on again, then Negative on the confirmation: the setting and its summary stay
		// off.
		tap("analytics");
		tap("analytics");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new Settings(app).getBoolean("analytics", true));
		assertEquals(app.getString(R.string.analytics_off), screen.findPreference("analytics").getSummary());

		ComponentName receiver = new ComponentName(app, UpdateReceiver.class);
		// Each tap switches the receiver component between disabled and enabled in the package
		// manager, not only a stored flag.
		tap("update_notifications");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		tap("update_notifications");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void deviceIdIsADigestMailedOnTheTenthTapAndCreditsFlipSuperuser()
	{
		// The summary is taken from ANDROID_ID when the activity is created, so the id is set
		// first and the activity is rebuilt.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "raw-android-id");
		screen = Robolectric.setupActivity(SettingsScreen.class);
		String digest = "ac049061315f422f7f6e2a755de0344d11449168";
		assertEquals(digest, screen.findPreference("device_id").getSummary());
		for (int i = 0; i < 9; i++)
			tap("device_id");
		// Nine taps start nothing; the tenth starts an intent that wraps the send intent under
		// EXTRA_INTENT.
		assertNull(shadowOf(screen).getNextStartedActivity());
		tap("device_id");
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(digest, send.getStringExtra(Intent.EXTRA_TEXT));

		// The credits count is separate from the device id count: nine taps leave superuser false
		// and show no toast, and the tenth sets it and toasts the new value.
		for (int i = 0; i < 9; i++)
			tap("credits");
		assertFalse(new Settings(app).getBoolean("superuser", false));
		assertNull(ShadowToast.getLatestToast());
		tap("credits");
		assertTrue(new Settings(app).getBoolean("superuser", false));
		assertEquals("Superuser: true", ShadowToast.getTextOfLatestToast());
	}
}
