/*
 * Carries a ROM between components inside intents. writeToParcel and CREATOR must write and read
 * the same fields in the same order: name, part count, then each part's name, mirrors and referer,
 * and finally the downloaded file paths.
 */
package com.elraria.rommanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A ROM to download: its parts, and once DownloadService has them, the paths of their files.
 */
public class RomPackage implements Parcelable
{
	public String mName;
	public RomPart[] mParts = new RomPart[0];
	public ArrayList<String> mFiles = new ArrayList<String>();

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mName);
		dest.writeInt(mParts.length);
		for (RomPart part: mParts)
		{
			dest.writeString(part.mName);
			dest.writeStringList(part.mUrls);
			dest.writeString(part.mReferer);
		}
		dest.writeStringList(mFiles);
	}

	public static final Parcelable.Creator<RomPackage> CREATOR = new Parcelable.Creator<RomPackage>()
	{
		public RomPackage createFromParcel(Parcel source)
		{
			RomPackage romPackage = new RomPackage();
			romPackage.mName = source.readString();
			// The array length comes from the count written before the parts; mUrls and mFiles
			// already exist from their initialisers, so readStringList has lists to fill.
			romPackage.mParts = new RomPart[source.readInt()];
			for (int i = 0; i < romPackage.mParts.length; i++)
			{
				RomPart part = new RomPart();
				part.mName = source.readString();
				source.readStringList(part.mUrls);
				part.mReferer = source.readString();
				romPackage.mParts[i] = part;
			}
			source.readStringList(romPackage.mFiles);
			return romPackage;
		}

		public RomPackage[] newArray(int size)
		{
			return new RomPackage[size];
		}
	};
}
