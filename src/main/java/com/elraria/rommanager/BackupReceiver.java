/*
 * Runs a scheduled backup when its broadcast arrives, on a new thread so onReceive returns at
 * once.
 */
package com.elraria.rommanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Thread t = new Thread() {
			public void run() {
				Helper.isPremium(context, true, null);
				
				// The next backup is scheduled before this one runs.
				Helper.scheduleNextBackup(context);

				// The stamp runs year-month-day-hour.minute.second on a 24-hour clock, so backup
				// names sort by time.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
				String nameStamp = formatter.format(new Date());
				Helper.doBackup(context, "ScheduledBackup-" + nameStamp);
			}
		};
		
		t.start();
	}
}
