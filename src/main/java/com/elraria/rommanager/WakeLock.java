/*
 * Holds at most one partial wake lock in a static field shared by all callers.
 */
package com.elraria.rommanager;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a download runs.
 */
public class WakeLock
{
	static PowerManager.WakeLock sWakeLock;

	public static synchronized void acquirePartial(Context context)
	{
		// Releasing first means a second acquire never leaves an earlier lock held and
		// unreferenced.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RomManager:download");
		sWakeLock.acquire();
	}

	public static synchronized void release()
	{
		if (sWakeLock != null && sWakeLock.isHeld())
			sWakeLock.release();
		sWakeLock = null;
	}
}
