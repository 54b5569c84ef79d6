/*
 * Counts clicks on the credits preference in a counter kept on the SettingsScreen, and on every
 * tenth click flips the stored superuser flag and toasts its new value.
 */
package com.elraria.rommanager;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

class CreditClickListener implements OnPreferenceClickListener {
	final SettingsScreen screen;
	
	CreditClickListener(SettingsScreen screen) {
		this.screen = screen;
	}

    public boolean onPreferenceClick(Preference preference) {
    	screen.creditClickCount++;
    	// With the count starting at 0, clicks 10, 20, 30 and so on each flip the flag.
    	if (screen.creditClickCount % 10 == 0) {
    		boolean superuser = screen.mSettings.getBoolean("superuser", false);
    		superuser = !superuser;
    		screen.mSettings.setBoolean("superuser", superuser);
    		Toast toast = Toast.makeText(screen, "Superuser: " + superuser, Toast.LENGTH_LONG);
    		toast.show();
    	}
		return true;
    }
}
