/*
 * Downloads the parts of a ROM package in the background and, when started without a package,
 * checks a developer's manifest for a newer ROM build. Each start of the service is routed by
 * onStart either to processRomPackage or to checkForUpdates, and each of these runs its network
 * work on its own thread. The download thread and the main thread share the volatile cancel flag,
 * mThread and one notification id. The notification's delete action broadcasts a cancel that
 * mReceiver turns into setting the flag and stopping the service. After an update check, safeStop
 * stops the service only if no download thread is still running.
 */
package com.elraria.rommanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
	final String LOGTAG = "DownloadService";
	/**
	 * Written on the main thread (new package or cancel broadcast) and polled by the download
	 * thread between reads and between parts, so volatile makes each write visible without
	 * locking.
	 */
	volatile boolean cancel = false;
	/**
	 * The single active download thread; processRomPackage replaces it and safeStop checks whether
	 * it is still alive.
	 */
	Thread mThread = null;
	/**
	 * Created when the service is constructed, so runnables posted here run on the main thread,
	 * where stopSelf and startActivity are called.
	 */
	Handler mHandler = new Handler();
	 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    NotificationManager mNotificationManager;
    /**
     * One id is shared by the progress, completion, error and update-available notifications, so
     * each one replaces the previous.
     */
    private static final int NOTIFICATION_ID = 2323;

    private void processRomPackage(Intent intent) {
    	final RomPackage romPackage = intent.getParcelableExtra("rompackage");
    	mNotificationManager.cancelAll();
    	// Stops any running download and waits for its thread to end before the flag is cleared,
    	// so only one download thread writes files and notifications at a time.
    	cancel = true;
    	if (mThread != null) {
    		try {
				mThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    	}
    	cancel = false;
    	mThread = new Thread() {
        	// Counts parts that are finished, found in the cache or empty; it feeds the "(n of m)"
        	// text, so the first part shows as 1.
        	int partsDownloaded = 0;
        	PendingIntent pending;
        	
        	Notification mNotification = new Notification(R.drawable.progress, romPackage.mName, 0);
        	{
                Intent i = new Intent();
                i.setAction("com.example.rommanager.canceldownload");
                i.putExtra("id",NOTIFICATION_ID);
                
        		Intent launch = new Intent(DownloadService.this, RomManager.class);
        		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		pending = PendingIntent.getActivity(DownloadService.this, 0, launch, PendingIntent.FLAG_CANCEL_CURRENT);
        		
                PendingIntent canceller =
                    PendingIntent.getBroadcast(DownloadService.this, 0, i, 0);
                
                // Dismissing the notification sends the cancel broadcast that mReceiver handles.
                mNotification.deleteIntent = canceller;
                mNotification.setLatestEventInfo(DownloadService.this, romPackage.mName, romPackage.mName, pending);
                mNotification.tickerText = romPackage.mName;
                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        	}
        	
        	// Returns the absolute path of the local copy for this URL, or null when that file
        	// does not exist yet.
        	String fileExists(URL url) {
        		File path = Helper.computeFilePath(url);
        		if (!path.exists())
        			return null;
        		return path.getAbsolutePath();
        	}
        	
            /**
             * Update the download progress notification.
             */        
            private void fireProgressNotification(int percentage) {
            	RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_progress);
            	views.setProgressBar(R.id.ProgressBar01, 100, percentage, false);
            	views.setTextViewText(R.id.notificationTitle, downloadTemplate);
            	views.setImageViewResource(R.id.notificationIcon, R.drawable.progress);
                views.setTextViewText(R.id.notificationPercentage, percentage + "%");

                // The text here is null because the custom contentView set next supplies the
                // title, bar and percentage; the call keeps the tap intent pending.
                mNotification.setLatestEventInfo(getApplicationContext(), null, null, pending);
                
                mNotification.contentView = views;
                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            }
            
            String downloadTemplate;

            void downloadFile(String url, String referer) throws Exception {
        		Log.i(LOGTAG, "Attempting download of " + url);
        		URL uri = new URL(url);
        		File path = Helper.computeFilePath(uri);
            	Log.i(LOGTAG, "Downloading: " + uri);
    			
    			URLConnection conn = uri.openConnection();
    			if (!Helper.isJavaScriptNullOrEmpty(referer)) {
        			conn.addRequestProperty("Referer", referer);
    			}
                int totalSize = conn.getContentLength();
            	DataInputStream connectionInputStream = new DataInputStream(conn.getInputStream());
            	
            	// The data goes to a ".tmp" file and is renamed only after it passes the zip
            	// check, so a partial or cancelled download never takes the final name that the
            	// cache lookup tests.
            	File tmpPath = new File(path.toString() + ".tmp");
                path.getParentFile().mkdirs();
            	FileOutputStream fout = new FileOutputStream(tmpPath);
            	
            	byte [] buff = new byte[200000];
            	int totalRead = 0;
            	// Progress is published only after each further 100000 bytes so the notification
            	// is not updated on every read.
            	int nextPublish = 100000;
            	while (true) {
            		int read = connectionInputStream.read(buff);
            		if (read == -1)
            			break;
            		if (cancel) {
            			fout.close();
            			connectionInputStream.close();
            			return;
            		}
            		totalRead += read;
            		// Example: totalSize 1000000 and totalRead 250000 give factor 0.25 and 25%.
            		// When the server sends no length, getContentLength is -1 and the check below
            		// skips publishing.
            		double factor = totalRead / (double)totalSize;
            		int percentage = (int)(factor * 100d);
            		if (totalSize != -1 && totalRead > nextPublish) {
                		fireProgressNotification(percentage);
                		nextPublish = totalRead + 100000;
            		}
            		fout.write(buff, 0, read);
            	}
            	fout.close();
            	connectionInputStream.close();
            	
            	// Each downloaded file must open as a valid zip; otherwise the localized "corrupt"
            	// message is thrown and the caller moves on to the next URL.
            	if (!Helper.isValidZip(tmpPath.getAbsolutePath()))
                    throw new Exception(getString(R.string.corrupt));
            	
        		if (!tmpPath.renameTo(path))
        			throw new Exception("Unable to save " + path);
            	Log.i(LOGTAG, "Download complete. Bytes received: " + totalRead);
            	
            	romPackage.mFiles.add(path.getAbsolutePath());
				Log.i(LOGTAG, "Download complete.");
            }
            

            
            void downloadFile(RomPart filePart) throws Exception {

            	// Example: the first of three parts shows "name (1 of 3)".
            	downloadTemplate = filePart.mName + String.format(" (%d of %d)", partsDownloaded + 1, romPackage.mParts.length);
        		mNotification.setLatestEventInfo(DownloadService.this, romPackage.mName, downloadTemplate, pending);
        		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        		
        		boolean hasUrls = false;
        		// Blank, null or "null" URLs are skipped in the cache pass and do not count toward
        		// hasUrls.
        		for (String url: filePart.mUrls) {
        			if (url == null || url.equals("") || url.equals("null"))
        				continue;
        			hasUrls = true;
        			String cachedPath = fileExists(new URL(url));
        			if (cachedPath == null)
        				continue;
					Log.i(LOGTAG, url + " found in cache.");
        			// A cached file that is a valid zip is used without downloading and counts as
        			// done; an invalid one is deleted so it is fetched again.
        			if (Helper.isValidZip(cachedPath)) {
        				++partsDownloaded;
        				romPackage.mFiles.add(cachedPath);
        				return;
        			}
    				// file is corrupt, blow it away
    				try {
    					new File(cachedPath).delete();
    				}
    				catch (Exception ex) {
    				}
        		}
        		
        		// no valid cached copy. try to download it.
        		if (hasUrls) {
            		String lastException = "Unable to download ROM part";
            		// Starting at a random index spreads load across mirrors. Start falls in
            		// 0..size, and the modulo wraps it. Example: with 3 URLs the loop makes 6
            		// attempts, so each mirror is tried twice; the first success returns.
            		int start = (int)Math.round(Math.random() * filePart.mUrls.size());
            		for (int i = 0; i < filePart.mUrls.size() * 2; i++) {
                		if (cancel) {
                			return;
                		}
            			int index = (start + i) % filePart.mUrls.size();
                		try {
                    		downloadFile(filePart.mUrls.get(index), filePart.mReferer);
                    		++partsDownloaded;
                    		return;
                		}
                		catch (Exception ex) {
                			lastException = ex.getLocalizedMessage();
                			Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
                		}
            		}
            		
            		// Only the message of the last failed attempt is reported to run, which shows
            		// it in the error notification.
            		throw new Exception(lastException);
        		}
        		else {// it was a dummy rom part...
    				// A part with no usable URLs has nothing to fetch but still advances the part
    				// counter.
    				++partsDownloaded;
        		}
            }
            
            private void setNotification(int tickertextid, String contenttext) {
            	String tickertext = getString(tickertextid);
        		// Cancelling first and then notifying again lets the new ticker text appear
        		// instead of silently updating the existing notification.
        		mNotificationManager.cancel(NOTIFICATION_ID);
                mNotification.tickerText = tickertext;
            	mNotification.setLatestEventInfo(DownloadService.this, tickertext, contenttext, pending);
            	mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            }
            
            public void run() {
            	// Holds the name of the part being processed so an error notification can say
            	// which part failed.
            	String currentPart = romPackage.mName;
        		try {
        			// A partial wake lock keeps the CPU running through long downloads; the
        			// finally block releases it on every exit path.
        			WakeLock.acquirePartial(DownloadService.this);
	            	for (RomPart filePart: romPackage.mParts) {
	            		currentPart = filePart.mName;
                		if (cancel) 
                			break;
	            		downloadFile(filePart);
	            	}
	
	        		if (!cancel) {	
	        	        Intent noti = new Intent(DownloadService.this, RomManager.class);
	        	        noti.putExtra("rompackage", romPackage);
	        	        noti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	        	        // Replaces the tap intent so the completion notification opens RomManager
	        	        // with the finished package, the same screen that startActivity opens
	        	        // right away.
	        	        pending = PendingIntent.getActivity(DownloadService.this, 0, noti, PendingIntent.FLAG_CANCEL_CURRENT);
						startActivity(noti);
						
						setNotification(R.string.rom_download_complete, romPackage.mName);
	        		}
	        		else {
	                    mNotificationManager.cancelAll();
	        		}
        		}
        		catch(Exception ex) {
        			Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
        			setNotification(R.string.rom_download_error_short, currentPart + ": " + ex.getLocalizedMessage());
        		}
        		finally {
        			WakeLock.release();
        		}
            }
        };
        mThread.start();
    }    
    
    /**
     * Scans the "roms" array for the entry whose "modversion" equals the running build. Entries
     * that fail to parse are logged and skipped, and null means the build is not listed.
     */
    private JSONObject findModVersionInManifest(JSONObject rommanifest, String modversion) throws JSONException {
		JSONArray roms = rommanifest.getJSONArray("roms");
		for (int i = 0; i < roms.length(); i++) {
			try {
				JSONObject rom = roms.getJSONObject(i);
				String rommodversion = rom.optString("modversion");
	    		
				if (rommodversion == null || !rommodversion.equals(modversion))
					continue;
				return rom;
			}
			catch (Exception ex) {
				Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
			}
		}
		return null;
    }
    
    String mDetectedDevice;
    Settings mSettings;
    /**
     * Example: current incremental 5 and matching entries with 6, 8 and 7 return the 8 entry.
     * Hidden entries and entries for another product or device are skipped. An entry equal to the
     * current incremental is never returned, so null means no newer build.
     */
    private JSONObject findNewestUpdate(JSONObject rommanifest, String product, int incremental) throws JSONException {
		JSONArray upgrades = rommanifest.getJSONArray("roms");
		int maxIncremental = incremental;
		JSONObject ret = null;
		for (int i = 0; i < upgrades.length(); i++) {
			try {
				JSONObject rom = upgrades.getJSONObject(i);
				String romproduct = rom.optString("product");
				if (!rom.optBoolean("visible", true) || romproduct == null || !romproduct.equals(product))
					continue;
				
				String romdevice = rom.optString("device");
				if (romdevice == null || !romdevice.equals(mDetectedDevice))
					continue;
				
				int newincremental = rom.getInt("incremental");
				if (newincremental > maxIncremental) {
					maxIncremental = newincremental;
					ret = rom;
				}
			}
			catch (Exception ex) {
				Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
			}
		}
		return ret;
    }

    /**
     * Downloads the developer's ROM manifest, finds the running build in it to learn its product
     * and incremental, and then looks for a newer build of that product.
     */
    private JSONObject checkManifestForUpdates(JSONObject manifestObject, String modversion) throws JSONException, IOException {
		String manifest_url = manifestObject.getString("manifest");
		String rommanifest = StreamUtility.downloadUrl(manifest_url);
		JSONObject rommanifestobj = new JSONObject(rommanifest);
		JSONObject currentRom = findModVersionInManifest(rommanifestobj, modversion);
		if (currentRom == null)
			return null;
		
		String product = currentRom.optString("product");
		if (product == null)
			return null;
		
		int incremental = currentRom.getInt("incremental");
		return findNewestUpdate(rommanifestobj, product, incremental);
    }

	/**
	 * Posted to the main thread so it reads mThread where processRomPackage sets it; the service
	 * stops only when no download is still running.
	 */
	private void safeStop() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mThread == null || !mThread.isAlive())
					stopSelf();
			}
		});
	}
	
    private void checkForUpdates(final Intent intent) {
    	final String modversion = SystemProperties.get("ro.modversion");
    	final String developer = SystemProperties.get("ro.rommanager.developerid");
    	// Update checks need a premium user, both system properties and a device name saved in
    	// settings; otherwise the service stops at once.
    	if (!Helper.isPremium(this, true, null) || modversion == null || developer == null || mDetectedDevice == null) {
        	safeStop();
        	return;
    	} 
    	
    	Thread thread = new Thread() {
    		public void run() {
    			try {
    				String source = StreamUtility.downloadUrl("https://rom.manifests.example/file/ROMManagerManifest/manifests.js");
    				JSONObject manifestObject = new JSONObject(source);
    				JSONArray manifestsObject = manifestObject.getJSONArray("manifests");
    				for (int j = 0; j < manifestsObject.length(); j++) {
            			try {
            				JSONObject devobj = manifestsObject.getJSONObject(j);
            				final String manifest_url = devobj.getString("manifest");
            				String devid = devobj.getString("id");
            				// Only the manifest entry whose id matches the device's developer id
            				// is checked; the thread returns after that entry whether or not an
            				// update is found.
            				if (!devid.equals(developer))
            					continue;
            				JSONObject newerRom = checkManifestForUpdates(devobj, modversion);
            				if (newerRom == null) {
    							// Only an interactive check tells the user there is no update, by
    							// opening RomManager; background checks end silently.
    							if (intent.getBooleanExtra("interactive", false)) {
        							mHandler.post(new Runnable() {
        								@Override
        								public void run() {
        					            	Intent noUpdate = new Intent(DownloadService.this, RomManager.class);
        					            	noUpdate.putExtra("noupdate", false);
        					    			noUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        									startActivity(noUpdate);
        								}
        							});
    							}
            					return;
            				}
            				
            				String name = newerRom.getString("name");

							final Intent romList = new Intent(DownloadService.this, RomList.class);
            				romList.putExtra("manifest_url", manifest_url);
            				romList.putExtra("manifest", devobj.toString());
            				romList.putExtra("rom", newerRom.toString());
        			    	romList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

							if (intent.getBooleanExtra("interactive", false)) {
    							mHandler.post(new Runnable() {
    								@Override
    								public void run() {
    									startActivity(romList);
    								}
    							});
							}
							
			        		// The notification is posted in both the interactive and the
			        		// background case, so an update found in the background still reaches
			        		// the user.
			        		PendingIntent pending = PendingIntent.getActivity(DownloadService.this, NOTIFICATION_ID, romList, PendingIntent.FLAG_CANCEL_CURRENT);
							Notification noti = new Notification(R.drawable.progress, name, 0);
							String title = getString(R.string.update_available);
							noti.setLatestEventInfo(DownloadService.this, title, name, pending);
			                noti.tickerText = title;
			                mNotificationManager.notify(NOTIFICATION_ID, noti);
							return;
            			}
            			catch (Exception ex) {
            				Log.e(LOGTAG, ex.getLocalizedMessage(), ex);	
            			}
    				}
    			}
    			catch (Exception ex) {
    				Log.e(LOGTAG, ex.getLocalizedMessage(), ex);
    			}
    			finally {
    				// Runs after every outcome, including errors and early returns, so the service
    				// does not stay alive after the check.
    				safeStop();
    			}
    		}
    	};
    	thread.start();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);

    	// A package extra means a download request; any other start is treated as an update check.
    	if (intent.hasExtra("rompackage")) {
    		processRomPackage(intent);
    	}
    	else {
    		checkForUpdates(intent);
    	}
    }
    
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Sets the flag the download thread polls; that thread then stops at its next read or
        	// part and clears its notifications.
        	cancel = true;
        	Log.i(LOGTAG, "Cancelling download");
        	DownloadService.this.stopSelf();
        }
    };
        
    @Override
    public void onDestroy() {
    	if (mSettings != null) {
    		mSettings.destroy();
    		mSettings = null;
    	}
    	// Pairs with the registration in onCreate.
    	unregisterReceiver(mReceiver);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	mSettings = new Settings(this);    	
    	mDetectedDevice = mSettings.getString("detected_device");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Listens for the action that the download notification's delete intent broadcasts.
        registerReceiver(mReceiver, new IntentFilter("com.example.rommanager.canceldownload"));
    }
}
