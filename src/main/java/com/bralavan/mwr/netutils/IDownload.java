/*
 * A download task that the manager can start, stop, describe and receive callbacks from.
 */
package com.bralavan.mwr.netutils;

public interface IDownload {
	public void Start();
	public void Stop();
	public int GetDownloadType();
	public String GetName();
	public String GetImageUrl();
	public void addListener(IDownloadListener listener);
	public void removeListener(IDownloadListener listener);
}
