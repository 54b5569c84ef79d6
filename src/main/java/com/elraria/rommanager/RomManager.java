/*
 * Builds the start screen and the first-run device setting, then reacts to how it was launched.
 * Each entry either opens another screen or starts DownloadService with "interactive". A
 * "rompackage" extra is shown as an install prompt whose OK hands the package's file paths to
 * Helper.installZips. A "noupdate" extra gives a plain alert instead.
 */
package com.elraria.rommanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * The launcher: stores the detected device and opens the other screens. Started with
 * "rompackage" it offers to install a downloaded ROM; with "noupdate" it says no update was found.
 */
public class RomManager extends AnalyticsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only the first run stores Build.DEVICE; later runs keep the stored value, which RomList
		// and DeveloperList filter by.
		if (mSettings.getString("detected_device") == null)
			mSettings.setString("detected_device", Build.DEVICE);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		addEntry(screen, R.string.download_rom).setIntent(new Intent(this, DeveloperList.class));
		Intent install = new Intent(this, InstallRom.class);
		// The install browser starts at the root of external storage.
		install.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
		addEntry(screen, R.string.install_rom).setIntent(install);
		addEntry(screen, R.string.check_for_updates).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(RomManager.this, DownloadService.class);
				// UpdateReceiver starts the same service without this extra.
				intent.putExtra("interactive", true);
				startService(intent);
				return true;
			}
		});
		addEntry(screen, R.string.settings).setIntent(new Intent(this, SettingsScreen.class));

		final RomPackage romPackage = getIntent().getParcelableExtra("rompackage");
		if (romPackage != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.install_rom);
			builder.setMessage(getString(R.string.install_rom_package, romPackage.mName));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The paths in mFiles are written one per line to the recovery command file
					// before the reboot, in list order.
					Helper.installZips(RomManager.this, romPackage.mFiles, false);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
		}
		else if (getIntent().hasExtra("noupdate"))
		{
			Helper.showAlertDialog(this, R.string.no_update);
		}
	}

	/**
	 * Returns the new entry so the caller can attach an intent or a click listener.
	 */
	Preference addEntry(PreferenceScreen screen, int titleId)
	{
		Preference preference = new Preference(this);
		preference.setTitle(titleId);
		screen.addPreference(preference);
		return preference;
	}
}
