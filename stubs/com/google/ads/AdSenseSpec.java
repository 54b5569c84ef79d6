// Stand-in for the ad service's ad request, which no registry serves: it keeps the app name that
// GoogleAdView shows and accepts the other settings the app makes. No network.
package com.google.ads;

public class AdSenseSpec
{
	public enum AdType { TEXT }

	String mAppName;

	public AdSenseSpec(String clientId)
	{
	}

	public AdSenseSpec setChannel(String channel)
	{
		return this;
	}

	public AdSenseSpec setCompanyName(String companyName)
	{
		return this;
	}

	public AdSenseSpec setAppName(String appName)
	{
		mAppName = appName;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType)
	{
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled)
	{
		return this;
	}
}
