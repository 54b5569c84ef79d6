/*
 * Callbacks for a download's failure or saved file, plus an owner-destroyed check.
 */
package com.elraria.rommanager;

public interface DownloadContext
{
	public void onDownloadFailed();
	public void onDownloadComplete(final String filePath);
	public boolean getDestroyed();
}
