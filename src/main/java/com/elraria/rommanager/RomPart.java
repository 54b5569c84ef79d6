package com.elraria.rommanager;

import java.util.ArrayList;

/**
 * One file of a RomPackage, with the mirrors it can be downloaded from.
 */
public class RomPart
{
	public String mName;
	/**
	 * Starts empty so Parcel.readStringList can fill it.
	 */
	public ArrayList<String> mUrls = new ArrayList<String>();
	public String mReferer;
}
