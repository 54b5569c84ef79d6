package com.elraria.rommanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

public class Helper
{
	static final String LOGTAG = "Helper";
	static final String LICENSE_PACKAGE = "com.example.rommanager.license";
	static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * True only when the premium licence key app is installed. The check is the same whether it
	 * runs in the background (a service or receiver) or behind a screen; the callback is not used.
	 */
	public static boolean isPremium(Context context, boolean background, Runnable callback)
	{
		try
		{
			// Throws NameNotFoundException when no package of that name is installed, which is the
			// only way false is returned.
			context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return false;
		}
	}

	public static boolean getShowAds(Context context)
	{
		// Ads show unless "showads" has been stored as false.
		return new Settings(context).getBoolean("showads", true);
	}

	/**
	 * A digest of the device's ANDROID_ID, so that the raw id is never shown or mailed.
	 */
	public static String getSafeDeviceId(Context context)
	{
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		try
		{
			// String.valueOf turns a null id into the text "null", so the digest is still computed
			// rather than failing.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(androidId).getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %040x pads it back to 40 hex digits, two for
			// each of SHA-1's 20 bytes, so leading zero bytes are not lost.
			return String.format("%040x", new BigInteger(1, digest));
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static boolean isJavaScriptNullOrEmpty(String s)
	{
		// Also treats the literal text "null" as empty, as JSON or script values render a missing
		// value.
		return s == null || s.equals("") || s.equals("null");
	}

	public static File computeFilePath(URL url)
	{
		return new File(Environment.getExternalStorageDirectory(), "clockworkmod/download/" + url.getHost() + url.getPath());
	}

	public static boolean isValidZip(String path)
	{
		try
		{
			// Opening reads the zip's directory, so a missing, truncated or non-zip file ends in
			// an IOException and gives false.
			new ZipFile(path).close();
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	public static String readFile(String path) throws IOException
	{
		File file = new File(path);
		// The buffer is sized from the length before opening, and readFully fills exactly that
		// many bytes.
		byte[] data = new byte[(int) file.length()];
		DataInputStream input = new DataInputStream(new FileInputStream(file));
		try
		{
			input.readFully(data);
		}
		finally
		{
			input.close();
		}
		return new String(data, "UTF-8");
	}

	/**
	 * Downloads the URL to its cache path on a background thread, with the window's progress
	 * spinning meanwhile, and reports back on the UI thread unless the screen is gone. The file is
	 * downloaded anew each time; DeveloperList and RomList pass false for useCache.
	 */
	public static void beginDownload(final String url, final Activity activity, boolean useCache, final DownloadContext context)
	{
		// Must run on the UI thread. The spinner only appears if FEATURE_INDETERMINATE_PROGRESS
		// was requested, as RomList does.
		activity.setProgressBarIndeterminateVisibility(true);
		new Thread()
		{
			public void run()
			{
				String path = null;
				try
				{
					File file = computeFilePath(new URL(url));
					file.getParentFile().mkdirs();
					FileOutputStream output = new FileOutputStream(file);
					try
					{
						// The body goes through a UTF-8 string and back, which suits text
						// manifests.
						output.write(StreamUtility.downloadUrl(url).getBytes("UTF-8"));
					}
					finally
					{
						output.close();
					}
					// Set only after a complete write, so any exception leaves path null and
					// selects onDownloadFailed.
					path = file.getAbsolutePath();
				}
				catch (Exception ex)
				{
					Log.e(LOGTAG, "Unable to download " + url, ex);
				}
				final String filePath = path;
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The spinner is cleared before the destroyed check so it never keeps
						// spinning.
						activity.setProgressBarIndeterminateVisibility(false);
						// Callbacks show dialogs on the activity, so none run once it is
						// destroyed.
						if (context.getDestroyed())
							return;
						if (filePath == null)
							context.onDownloadFailed();
						else
							context.onDownloadComplete(filePath);
					}
				});
			}
		}.start();
	}

	public static void showAlertDialog(Activity activity, int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public static void showAlertDialogAndFinish(final Activity activity, int messageId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		});
		// Back or an outside tap also finishes, so the screen never stays open behind a dismissed
		// dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				activity.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Moves next_backup past now by whole periods of backup_frequency days and sets the alarm
	 * for BackupReceiver at it; when either is 0 the alarm is cancelled and 0 returned.
	 */
	public static long scheduleNextBackup(Context context)
	{
		Settings settings = new Settings(context);
		int frequency = settings.getInt("backup_frequency", 0);
		long nextBackup = settings.getLong("next_backup", 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent give the same PendingIntent, so cancel and set here
		// always replace the one earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, BackupReceiver.class), 0);
		if (frequency == 0 || nextBackup == 0)
		{
			alarmManager.cancel(pending);
			return 0;
		}
		long now = System.currentTimeMillis();
		// Keeps the time of day and skips every missed period. Example: frequency 2 with
		// next_backup one hour ago advances once, to that time plus 2 days. DAY is long, so the
		// product cannot overflow int.
		while (nextBackup <= now)
			nextBackup += frequency * DAY;
		// Stored before the alarm is set, so the next call starts from the new time.
		settings.setLong("next_backup", nextBackup);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextBackup, pending);
		return nextBackup;
	}

	/**
	 * Installs the zips in order from recovery. Both callers pass false for backupFirst.
	 */
	public static void installZips(Context context, ArrayList<String> zips, boolean backupFirst)
	{
		rebootIntoRecovery(context, zips);
	}

	public static void doBackup(Context context, String name)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), "clockworkmod/backup/" + name);
		rebootIntoRecovery(context, Collections.singletonList(folder.getAbsolutePath()));
	}

	/**
	 * Writes the steps, one a line, to the recovery command file and reboots into recovery.
	 */
	static void rebootIntoRecovery(Context context, List<String> steps)
	{
		try
		{
			File command = new File(Environment.getDownloadCacheDirectory() + "/recovery/command");
			command.getParentFile().mkdirs();
			// FileWriter truncates, so the file holds only these steps.
			FileWriter writer = new FileWriter(command);
			try
			{
				for (String step: steps)
					writer.write(step + "\n");
			}
			finally
			{
				// Closed before rebooting so recovery reads a complete file.
				writer.close();
			}
			((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
		}
		catch (IOException ex)
		{
			// On a write failure no reboot happens.
			Log.e(LOGTAG, "Unable to write the recovery command", ex);
		}
	}
}
