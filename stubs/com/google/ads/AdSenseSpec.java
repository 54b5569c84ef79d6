// Stand-in for the ad service's ad request, which no registry serves: it only holds what the
// app asks for, so that GoogleAdView can show it. No network.
package com.google.ads;

public class AdSenseSpec
{
	public enum AdType { TEXT }

	final String mClientId;
	String mChannel;
	String mCompanyName;
	String mAppName;
	AdType mAdType;
	boolean mAdTestEnabled;

	public AdSenseSpec(String clientId)
	{
		mClientId = clientId;
	}

	public AdSenseSpec setChannel(String channel)
	{
		mChannel = channel;
		return this;
	}

	public AdSenseSpec setCompanyName(String companyName)
	{
		mCompanyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName)
	{
		mAppName = appName;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType)
	{
		mAdType = adType;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled)
	{
		mAdTestEnabled = adTestEnabled;
		return this;
	}
}
