/*
 * Lets the user browse a storage folder and pick ROM zips to install, shown as a preference list
 * with subfolders first and then ".zip" files, both without hidden entries. Each folder or "add
 * another" tap opens a new instance of the same activity and passes the zips queued so far in the
 * "zips" extra. A zip tap installs at once, or in developer mode first shows the queue with
 * options to install, cancel or add another zip. Paths that contain a space are refused with a
 * dialog.
 */
package com.elraria.rommanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;

public class InstallRom extends AnalyticsActivity {

	/**
	 * Zips queued by earlier screens; tapping an entry copies this list and never changes it.
	 */
	ArrayList<String> mZips;
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSettings != null)
			mSettings.destroy();
	}

	Settings mSettings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = new Settings(this);
        final ArrayList<File> files = new ArrayList<File>();
        PreferenceScreen screen = this.getPreferenceManager().createPreferenceScreen(this);
        
        setPreferenceScreen(screen);
        
        // When this extra is absent the queue starts empty, as on the first screen.
        mZips = getIntent().getStringArrayListExtra("zips");
        
        if (mZips == null) {
        	mZips = new ArrayList<String>();
        }
        
        String path = getIntent().getStringExtra("path");
        // With no path given, browsing starts at "/sdcard"; the "add another zip" button relies on
        // this to return to the top folder.
        if (path == null)
        	path = "/sdcard";
        
        File file = new File(path);
        // an unreadable or missing folder lists nothing
        File[] list = file.listFiles();
        if (list == null)
        	list = new File[0];
        
        for (final File folder: list) {
        	// Directories are listed in a first pass and zips in a second, so folders always
        	// appear above files.
        	if (!folder.isDirectory() || folder.getName().startsWith("."))
        		continue;
        	files.add(folder);
        	Preference pref = new Preference(this);
        	pref.setTitle(folder.getName() + "/");
        	screen.addPreference(pref);
        	
        	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
		        	Intent i = new Intent(InstallRom.this, InstallRom.class);
		        	// The child screen receives the same queue so zips already picked stay queued
		        	// while browsing deeper.
		        	i.putExtra("path", folder.getAbsolutePath());
		        	i.putStringArrayListExtra("zips", mZips);
		        	
					startActivity(i);					
					return true;
				}
			});
        }
        
        for (final File zipFile: list) {
        	if (zipFile.isDirectory() || zipFile.getName().startsWith("."))
        		continue;
        	
        	if (!zipFile.getName().endsWith(".zip"))
        		continue;
        	
        	files.add(zipFile);
        	Preference pref = new Preference(this);
        	pref.setTitle(zipFile.getName());
        	screen.addPreference(pref);
        	
        	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String zip = zipFile.getAbsolutePath();
		        		// A path with a space is not queued; only the explanation dialog is shown.
		        		if (zip.contains(" ")) {
		        			AlertDialog.Builder ab = new AlertDialog.Builder(InstallRom.this);
		        			ab.setTitle(R.string.install_rom);
		        			ab.setMessage(R.string.no_spaces);
			        		ab.setPositiveButton(android.R.string.ok, null);
			        		ab.create().show();
		        		}
		        		else {
		        			// A copy is taken so this screen's mZips stays unchanged if the user
		        			// cancels or goes back.
		        			final ArrayList<String> zips = new ArrayList<String>(mZips);
		        			zips.add(zip);
		        			// Developer mode allows several zips to be queued into one install;
		        			// otherwise the picked zip and any queued ones install at once.
		        			if (mSettings.getBoolean("developer_mode", false)) {
			        			AlertDialog.Builder ab = new AlertDialog.Builder(InstallRom.this);
			        			ab.setTitle(R.string.install_queue);
				        		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Helper.installZips(InstallRom.this, zips, false);
										trackEvent("Install", "SD Card", "SD Card");
									}
								});
				        		ab.setNegativeButton(android.R.string.cancel, null);
				        		ab.setNeutralButton(R.string.add_another_zip, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(InstallRom.this, InstallRom.class);
						                // The new screen opens without a path, so it starts at the
						                // top folder with the extended queue.
						                i.putStringArrayListExtra("zips", zips);
										startActivity(i);
									}
								});
				        		// The dialog lists each queued zip by file name, one per line, so
				        		// the user can check the order before installing.
				        		StringBuilder message = new StringBuilder();
				        		for (String s: zips) {
				        			message.append((new File(s)).getName()).append('\n');
				        		}
				        		ab.setMessage(message.toString());
				        		ab.create().show();
		        			}
		        			else {
								Helper.installZips(InstallRom.this, zips, false);	        			
								trackEvent("Install", "SD Card", "SD Card");
		        			}
		        		}
		        		return true;
				}
        	});
        }
    }
}
