/*
 * Tests DownloadService end to end against TestWeb: two-part packages are downloaded into the
 * cache, and the service's notification, its start of RomManager and the cached files are checked.
 * Failure cases cover a part that is not a zip, reuse of a valid cached copy without a request,
 * and the cancel broadcast arriving while a request is held open. Each run is started through
 * Robolectric and finished by joining the service's thread and then running the main looper.
 */
package com.elraria.rommanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	static final String ROM = "http://rom.vendor.example/roms/rom.zip";
	static final String GAPPS = "http://rom.vendor.example/roms/gapps.zip";

	final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final TestWeb web = new TestWeb();

	/**
	 * Mirrors the cache layout of Helper.computeFilePath for http URLs: ROM maps to
	 * clockworkmod/download/rom.vendor.example/roms/rom.zip under external storage.
	 */
	static File cached(String url)
	{
		return new File(Environment.getExternalStorageDirectory(), "clockworkmod/download/" + url.substring("http://".length()));
	}

	static RomPackage romPackage()
	{
		RomPackage romPackage = new RomPackage();
		romPackage.mName = "Nightly";
		romPackage.mParts = new RomPart[] { new RomPart(), new RomPart() };
		romPackage.mParts[0].mName = "Rom";
		romPackage.mParts[0].mUrls.add(ROM);
		romPackage.mParts[1].mName = "Gapps";
		romPackage.mParts[1].mUrls.add(GAPPS);
		return romPackage;
	}

	DownloadService download() throws Exception
	{
		Intent intent = new Intent(app, DownloadService.class).putExtra("rompackage", romPackage());
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	static void finish(DownloadService service) throws Exception
	{
		// The download runs on the service's thread; once it ends, running the main looper
		// delivers anything it posted there.
		service.mThread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification notification()
	{
		// 2323 is the notification id the service is expected to use.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2323);
	}

	@Test
	public void partsAreDownloadedAndOfferedForInstall() throws Exception
	{
		web.pages.put(ROM, TestWeb.zip("rom"));
		web.pages.put(GAPPS, TestWeb.zip("gapps"));
		finish(download());

		assertTrue(Helper.isValidZip(cached(ROM).getPath()) && Helper.isValidZip(cached(GAPPS).getPath()));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RomManager.class.getName(), next.getComponent().getClassName());
		RomPackage downloaded = next.getParcelableExtra("rompackage");
		// The file paths keep the order of the parts: ROM first, then GAPPS.
		assertEquals(Arrays.asList(cached(ROM).getAbsolutePath(), cached(GAPPS).getAbsolutePath()), downloaded.mFiles);
		assertEquals(app.getString(R.string.rom_download_complete), notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void failuresCacheAndCancel() throws Exception
	{
		// A part that is no zip fails the download, naming the part.
		web.pages.put(ROM, TestWeb.zip("rom"));
		web.serve(GAPPS, "not a zip");
		finish(download());
		assertEquals(app.getString(R.string.rom_download_error_short), notification().extras.getString(Notification.EXTRA_TITLE));
		assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Gapps: "));
		assertNull(shadowOf(app).getNextStartedActivity());
		// The bad download is expected to be removed, so the cache holds no invalid file.
		assertFalse(cached(GAPPS).exists());

		// Valid copies in the cache are used without a request.
		try (FileOutputStream out = new FileOutputStream(cached(GAPPS)))
		{
			out.write(TestWeb.zip("gapps"));
		}
		// Only requests made from here on count, to show the cached copies were used.
		web.requests.clear();
		finish(download());
		assertTrue(web.requests.isEmpty());
		assertEquals(RomManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The cancel broadcast stops a download under way.
		cached(ROM).delete();
		// The gate keeps the server's answer back, so the download is still under way when the
		// cancel arrives.
		web.gate = new CountDownLatch(1);
		DownloadService service = download();
		TestWeb.waitFor(() -> !web.requests.isEmpty());
		app.sendBroadcast(new Intent("com.example.rommanager.canceldownload"));
		// Running the main looper delivers the broadcast to the service before the gate opens.
		shadowOf(Looper.getMainLooper()).idle();
		web.gate.countDown();
		finish(service);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The cancelled download leaves no file behind and does not start RomManager.
		assertFalse(cached(ROM).exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
