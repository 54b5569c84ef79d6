/*
 * Lists the developers whose ROMs suit the detected device, read from a downloaded JSON manifest
 * list. onCreate sets an empty preference screen and starts the download; its DownloadContext
 * callbacks either show an error or hand the saved file to getRoms. getRoms shows only an upgrade
 * prompt when the manifest needs a newer app version; otherwise it builds one clickable entry per
 * matching developer, grouped under free and premium headers. Clicking an entry opens RomList for
 * that developer's manifest.
 */
package com.elraria.rommanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeveloperList extends AnalyticsActivity
{
	static final String LOGTAG = "DeveloperList";

	/**
	 * These fields hide the same-named fields of AnalyticsActivity, so the copies set and read
	 * here are separate from the ones the base class creates and releases.
	 */
	boolean mDestroyed = false;

	Settings mSettings;
	String mDetectedDevice;

    
    @Override
	protected void onDestroy() 
	{
		mSettings.destroy();
		mDestroyed = true;

		super.onDestroy();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Window features have to be requested before super.onCreate, which can add the ad overlay
        // to the content.
        requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
    	super.onCreate(savedInstanceState);
    	
    	mSettings = new Settings(this);
		// Device key used in getRoms to pick which developers are listed.
		mDetectedDevice = mSettings.getString("detected_device");

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

				DownloadContext context = new DownloadContext()
				{
					@Override
					public void onDownloadFailed() 
					{
				    	Helper.showAlertDialog(DeveloperList.this, R.string.manifests_unavailable);
					}

					@Override
					public void onDownloadComplete(final String filePath)
					{
						getRoms(filePath);
					}

					@Override
					public boolean getDestroyed() 
					{
						// Reports this class's own destroyed flag, which onDestroy sets.
						return mDestroyed;
					}
					
				};
				Helper.beginDownload("https://rom.vendor.example/file/ROMManagerManifest/manifests.js", this, false, context); 
    }

    void getRoms(final String filePath)
    {
		try
		{
			PreferenceScreen screen = getPreferenceScreen();
			// Clearing first keeps entries from piling up if getRoms runs more than once.
			screen.removeAll();

			// now parse the json
			String jsonString = Helper.readFile(filePath);
			JSONObject jsonObject = new JSONObject(jsonString);
			int minVersion = jsonObject.getInt("minversion");
			int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// When the manifest needs a newer build than the installed version code, only an
			// upgrade prompt appears; its OK button opens the store listing and closes this
			// screen, and no developers are listed.
			if (minVersion > currentVersion)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.upgrade);
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{   @Override
					public void onClick(DialogInterface dialog, int which) 
				    {
						Intent intent = new Intent();
						intent.setData(Uri.parse("market://details?id=com.example.rommanager"));
						startActivity(intent);
						DeveloperList.this.finish();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();				
		    	return;
			}
			
			JSONArray manifests = jsonObject.getJSONArray("manifests");
			int count = 0;
			int freeCount = 0;
			int premiumCount = 0;
			
			for (int i = 0; i < manifests.length(); i++)
			{
				JSONObject developer = manifests.getJSONObject(i);
				final String manifestUrl = developer.getString("manifest");
				JSONObject manifestDevices = developer.optJSONObject("roms");
				if (manifestDevices != null)
				{
					// A developer is listed when its "roms" object maps the detected device or
					// "all" to true; a missing key reads as false, and developers with no "roms"
					// object are skipped.
					if (manifestDevices.optBoolean(mDetectedDevice)
						|| manifestDevices.optBoolean("all"))
					{					
						count++;

						Preference preference = new Preference(this);
						final String name = developer.getString("developer");
						preference.setTitle(name);

						String summary = developer.optString("summary");
						if (summary != null)
						{
							preference.setSummary(summary);
						}
						
						final boolean free = developer.optBoolean("free");
						
						// free entries sort under the free header, premium ones after the premium header
						if (free)
						{
							preference.setOrder(freeCount + 1);
							freeCount++;
						} 
						else
						{
							preference.setOrder(freeCount + premiumCount + 10000 + 1);
							premiumCount++;
						}

						screen.addPreference(preference);	
						
						preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
						{
							@Override
							public boolean onPreferenceClick(Preference preference) 
							{
								try
								{
									// The manifest URL, free flag and name are captured per entry,
									// so each click opens RomList for its own developer.
									Intent intent = new Intent(DeveloperList.this, RomList.class);
									intent.putExtra("manifest_url", manifestUrl);
									intent.putExtra("free", free);
									intent.putExtra("name", name);
									startActivity(intent);
								}
								catch (Exception ex)
								{
							    	Helper.showAlertDialog(DeveloperList.this, R.string.manifests_error);
							    	Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
								}
								
								return true;
							}							
						});
					}
				}

			}
			
			// count covers free and premium entries alike, so zero means no developer matched this
			// device.
			if (count == 0)
			{
				Helper.showAlertDialogAndFinish(this, R.string.manifests_no_roms);
			}
			
			// A header is added only for a group that has entries; the premium header sits just
			// past the last free entry and below every premium entry.
			if (freeCount > 0)
			{
				PreferenceCategory category = new PreferenceCategory(this);
				category.setTitle(R.string.free_header);
				category.setOrder(0);
				screen.addPreference(category);
			}
			
			if (premiumCount > 0)
			{
				PreferenceCategory category = new PreferenceCategory(this);
				category.setTitle(R.string.premium_header);
				category.setOrder(freeCount + 1);
				screen.addPreference(category);
			}

	    }
		catch (Exception ex)
		{
	    	// Any failure in reading, parsing or building the list ends here with an error dialog
	    	// and a log entry.
	    	Helper.showAlertDialog(DeveloperList.this, R.string.roms_error);
	    	Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
		}
    }
}
