/*
 * Singleton that queues cover downloads, keeps at most MAX_COUNT running and reports finishes to
 * registered Android Handlers. It also reads cover image paths from Tb_BookCover. AddItem
 * registers itself as each new item's listener and starts the item if a slot is free. onItemFinish
 * marks the item done, frees its slot, starts the first READY entry and posts a message to each
 * Handler. downloadCount tracks the DOWNLOADING entries, and AddItem, DeleteItem and onItemFinish
 * adjust it together.
 */
package com.bralavan.mwr.netutils;

import android.os.Handler;

import com.bralavan.mwr.databaseutils.Tb_BookCover;

import java.util.ArrayList;
import java.util.List;

public class BookCoverManager implements IDownloadListener {

	private static BookCoverManager instance = null;

	/**
	 * Status values for DownloadItem entries; STATUS_FINISH is also the what code of messages sent
	 * to listeners.
	 */
	public static final int STATUS_READY = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_FINISH = 4;

	/**
	 * Finished entries stay in this list, so they still block AddItem from re-adding the same
	 * name.
	 */
	private ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
	private ArrayList<Handler> listeners = new ArrayList<Handler>();
	/**
	 * Number of entries in STATUS_DOWNLOADING, kept at or below MAX_COUNT.
	 */
	private int downloadCount = 0;

	private static int MAX_COUNT = 5;

	private BookCoverManager() {

	}

	public static BookCoverManager GetInstance() {
		if (instance == null)
			instance = new BookCoverManager();
		return instance;
	}

	/**
	 * Returns the imagePath of the first matching row, or "" when none match.
	 */
	public String GetCoverPath(String bookName) {
		String coverPath = "";
		List<Tb_BookCover> covers = Tb_BookCover
				.GetCoversByBookName(bookName);
		if (covers == null || covers.size() < 1)
			return "";
		for (Tb_BookCover cover : covers) {
			coverPath = cover.imagePath;
			break;
		}
		return coverPath;
	}

	/**
	 * 得到本地封面列表
	 */
	public ArrayList<String> GetBookCoverList() {
		ArrayList<String> coverList = new ArrayList<String>();
		List<Tb_BookCover> covers = Tb_BookCover.GetAllBookCovers();
		if (covers == null || covers.size() < 1)
			return coverList;

		for (Tb_BookCover cover : covers) {
			String coverPath = cover.imagePath;
			coverList.add(coverPath);
		}
		return coverList;
	}

	/**
	 * 查询本地匹配书籍名称的封面
	 */
	public ArrayList<String> SearchBookCover(String bookName) {
		ArrayList<String> coverList = new ArrayList<String>();
		List<Tb_BookCover> covers = Tb_BookCover.SearchBookCoversByName(bookName);
		if (covers == null || covers.size() < 1)
			return coverList;

		for (Tb_BookCover cover : covers) {
			String coverPath = cover.imagePath;
			coverList.add(coverPath);
		}
		return coverList;
	}
	
	public void AddListener(Handler h) {
		synchronized (this) {
			listeners.add(h);
		}
	}

	public void DeleteListener(Handler h) {
		synchronized (this) {
			listeners.remove(h);
		}	
	}
	
	public void AddItem(IDownload item) {
		for (int j = 0; j < downloadList.size(); j++) {
			// An item counts as a duplicate if it is the same object or its name matches ignoring
			// case (e.g. "Foo" and "foo"); a duplicate returns with no change.
			if (item == downloadList.get(j).getItem()
					|| item
							.GetName()
							.equalsIgnoreCase(
									downloadList.get(j).getItem()
											.GetName())) {
				// 已在集合中
				return;
			}
		}

		DownloadItem dItem = new DownloadItem();
		dItem.setItem(item);
		dItem.getItem().addListener(this);
		dItem.setStatus(STATUS_READY);
		downloadList.add(dItem);

		// 未达到并发上限时立即开始
		if (downloadCount < MAX_COUNT) {
			downloadCount++;
			// The last entry is the dItem just appended.
			downloadList.get(downloadList.size() - 1).setStatus(STATUS_DOWNLOADING);
			item.Start();
		}
	}

	/**
	 * Matches by object identity only, unlike AddItem. Stops and unregisters the item only if it
	 * was queued; a running one frees its slot.
	 */
	public void DeleteItem(IDownload item) {
		boolean bfind = false;

		for (int i = 0; i < downloadList.size(); i++) {
			if (item == downloadList.get(i).getItem()) {
				bfind = true;
				if (downloadList.get(i).getStatus() == STATUS_DOWNLOADING)
					downloadCount--;
				downloadList.remove(i);// 移除指定选项
			}
		}

		// Removing the listener and calling Stop happen only for items that were in the list;
		// other items are ignored.
		if (bfind) {
			item.removeListener(this);
			item.Stop();
		}
	}

	public ArrayList<DownloadItem> getAllItems() {
		return downloadList;
	}

	@Override
	public void onItemReady(IDownload item) {

	}

	@Override
	public void onSDCardAvailableSpaceInSufficient() {

	}

	@Override
	public void onItemDownloading(IDownload item, ArticleItem articleItem,
			int finishedCount, int totalCount) {
		
	}

	@Override
	public void onItemPause(IDownload item, boolean isFail) {

	}

	@Override
	public void onItemFinish(IDownload item, int finishedCount, int totalCount) {
		boolean bfind = false;
		for (int i = 0; i < downloadList.size(); i++) {
			if (item == downloadList.get(i).getItem()) {
				downloadList.get(i).setStatus(STATUS_FINISH);
				bfind = true;
				break;
			}
		}

		// 启动下一个等待中的下载项
		downloadCount--;
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getStatus() == STATUS_READY) {
				downloadList.get(i).setStatus(STATUS_DOWNLOADING);
				downloadList.get(i).getItem().Start();
				downloadCount++;
				break;
			}
		}

		// Listeners hear only about items found in the list.
		if (bfind) {
			notifyItemFinish(item, finishedCount, totalCount);
		}
	}
	
	private void notifyItemFinish(IDownload item, int finishedCount, int totalCount){

		if (listeners == null || listeners.size() < 1)
			return;
		synchronized (this) {
			for (Handler h : listeners) {
				if (h == null)
					continue;
				// arg1 carries finishedCount, arg2 totalCount and obj the item; holding the lock
				// keeps AddListener and DeleteListener from changing the list mid-loop.
				h.sendMessage(h.obtainMessage(STATUS_FINISH, finishedCount, totalCount,
						item));
			}
		}
	
	}
}
