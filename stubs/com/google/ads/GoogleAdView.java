// Stand-in for the ad service's view, which no registry serves: it shows the spec's app name on
// a plain solid background, so that the ad's place on the screen is visible. No network.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class GoogleAdView extends TextView
{
	public GoogleAdView(Context context)
	{
		super(context);
	}

	public GoogleAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void showAds(AdSenseSpec spec)
	{
		setBackgroundColor(Color.rgb(255, 224, 130));
		setTextColor(Color.BLACK);
		setPadding(8, 8, 8, 8);
		setText(spec.mAppName);
	}
}
