package com.elraria.rommanager;

import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher under Robolectric and prints the entries it shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		RomManager activity = Robolectric.setupActivity(RomManager.class);
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Reads mSettings directly, so the field has to stay visible within the package.
		System.out.println(activity.getTitle() + " on " + activity.mSettings.getString("detected_device"));
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			System.out.println("  " + screen.getPreference(i).getTitle());
	}
}
