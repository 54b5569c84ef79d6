/*
 * Lists one developer's ROMs for the detected device as tappable entries. The list comes either
 * from a single ROM passed as JSON in the intent or from a manifest fetched through
 * Helper.beginDownload, and both paths end in showRoms. A tap builds a one-part RomPackage and
 * hands it to DownloadService.
 */
package com.elraria.rommanager;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One developer's ROMs for this device, from the manifest at "manifest_url", or just the ROM in
 * "rom" when an update check opens it. A tap downloads the ROM with DownloadService.
 */
public class RomList extends AnalyticsActivity
{
	static final String LOGTAG = "RomList";

	boolean mFree;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature has to be requested before any content is added, so this comes ahead of
		// super.onCreate; beginDownload turns this spinner on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		String name = getIntent().getStringExtra("name");
		if (name != null)
			setTitle(name);

		super.onCreate(savedInstanceState);

		// When true, a tap skips the licence check; the flag is read once here, but the licence
		// itself is checked at each tap.
		mFree = getIntent().getBooleanExtra("free", false);
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));

		String rom = getIntent().getStringExtra("rom");
		if (rom != null)
		{
			try
			{
				// A single ROM is wrapped in a one-element array so it goes through the same
				// filter; it is still dropped unless its device matches detected_device.
				showRoms(new JSONArray().put(new JSONObject(rom)));
			}
			catch (Exception ex)
			{
				Helper.showAlertDialog(this, R.string.roms_error);
				Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
			}
			return;
		}

		// The callbacks run on the UI thread and are skipped once mDestroyed is set, so no dialog
		// is shown for a closed screen.
		Helper.beginDownload(getIntent().getStringExtra("manifest_url"), this, false, new DownloadContext()
		{
			public void onDownloadFailed()
			{
				Helper.showAlertDialog(RomList.this, R.string.manifests_unavailable);
			}

			public void onDownloadComplete(final String filePath)
			{
				try
				{
					showRoms(new JSONObject(Helper.readFile(filePath)).getJSONArray("roms"));
				}
				catch (Exception ex)
				{
					Helper.showAlertDialog(RomList.this, R.string.roms_error);
					Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
				}
			}

			public boolean getDestroyed()
			{
				return mDestroyed;
			}
		});
	}

	void showRoms(JSONArray roms) throws Exception
	{
		PreferenceScreen screen = getPreferenceScreen();
		String detectedDevice = mSettings.getString("detected_device");
		for (int i = 0; i < roms.length(); i++)
		{
			final JSONObject rom = roms.getJSONObject(i);
			// "visible" defaults to true; a ROM with no "device" gives "", which matches no stored
			// device, and a null detectedDevice matches nothing at all.
			if (!rom.optBoolean("visible", true) || !rom.optString("device").equals(detectedDevice))
				continue;

			final String name = rom.getString("name");
			Preference preference = new Preference(this);
			preference.setTitle(name);
			screen.addPreference(preference);
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					if (!mFree && !Helper.isPremium(RomList.this, false, null))
					{
						Helper.showAlertDialog(RomList.this, R.string.premium_only);
						return true;
					}
					// Missing "url" or "referer" become "" through optString rather than failing
					// the tap.
					RomPart part = new RomPart();
					part.mName = name;
					part.mUrls.add(rom.optString("url"));
					part.mReferer = rom.optString("referer");
					RomPackage romPackage = new RomPackage();
					romPackage.mName = name;
					romPackage.mParts = new RomPart[] { part };

					Intent intent = new Intent(RomList.this, DownloadService.class);
					intent.putExtra("rompackage", romPackage);
					startService(intent);
					return true;
				}
			});
		}
	}
}
