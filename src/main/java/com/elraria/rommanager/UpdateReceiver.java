package com.elraria.rommanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a quiet update check when the phone has booted.
 */
public class UpdateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// No "interactive" extra, so this check runs as the quiet kind.
		context.startService(new Intent(context, DownloadService.class));
	}
}
