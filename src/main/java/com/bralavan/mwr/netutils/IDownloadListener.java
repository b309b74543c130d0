/*
 * Callbacks for one download's lifecycle: ready, per-article progress, finish with finished and
 * total counts, pause or failure, and low storage space.
 */
package com.bralavan.mwr.netutils;

public interface IDownloadListener {

	public void onItemReady(IDownload item);
	public void onItemFinish(IDownload item, int finishedCount, int totalCount);
	public void onItemDownloading(IDownload item, ArticleItem article, int curDownloaded, int totalSize);
	public void onSDCardAvailableSpaceInSufficient();
	public void onItemPause(IDownload item, boolean isFail);
	
}
