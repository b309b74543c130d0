/*
 * Keeps a queue of book and chapter download tasks that survives restarts, with at most MAX_COUNT
 * of them running at once. Each IDownload task is wrapped in a DownloadItem that holds its status
 * and progress, and an id that keys one Tb_DownloadItem row and its Tb_DownloadArticle rows. The
 * first GetInstance call rebuilds the queue from those rows. The manager registers itself as each
 * task's listener, so task callbacks update the in-memory status, post a message to the optional
 * Handler and write the change back to the database. A finish or pause frees a slot and starts the
 * first READY item in list order.
 */
package com.bralavan.mwr.netutils;

import android.os.Handler;

import com.bralavan.mwr.databaseutils.Tb_DownloadArticle;
import com.bralavan.mwr.databaseutils.Tb_DownloadItem;
import com.bralavan.mwr.databaseutils.UpdateUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DownloadManager implements IDownloadListener {

	/**
	 * These values are stored as Tb_DownloadArticle.classtype. On reload, EASOU to SODU map to their
	 * classes and any other value becomes WJServerArticleItem.
	 */
	public static final int ARTICLEITEM_EASOU = 1;
	public static final int ARTICLEITEM_QUSHIBO = 2;
	public static final int ARTICLEITEM_SODU = 3;
	public static final int ARTICLEITEM_WJSERVER = 4;
	/**
	 * Stored as Tb_DownloadItem.downloadType: on reload, 2 rebuilds a BatchArticleContentSearching
	 * with all of its chapter rows, and 1 rebuilds an ArticleContentSearching from its first
	 * chapter row.
	 */
	public static final int DOWNLOAD_TYPE_BATCH = 2;
	public static final int DOWNLOAD_TYPE_SINGLE = 1;
	/**
	 * The STATUS values are written to the status column and also sent as Message.what in the
	 * Handler notifications below.
	 */
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_FAILURE = 5;
	public static final int STATUS_FINISH = 4;
	public static final int STATUS_PAUSE = 3;
	public static final int STATUS_READY = 1;
	private static DownloadManager instance = null;
	/**
	 * Limit on how many items may be DOWNLOADING at the same time; downloadCount is checked
	 * against it before any Start.
	 */
	private static int MAX_COUNT = 3;
	/**
	 * List order matters: after a finish or pause, the scan picks the earliest READY entry to
	 * start next.
	 */
	private ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();

	/**
	 * Number of slots in use; it is raised whenever an item is switched to DOWNLOADING and lowered
	 * on finish, pause or delete of a downloading item.
	 */
	private int downloadCount = 0;

	/**
	 * When null, the notify methods send nothing, so state changes are only stored and kept in
	 * memory.
	 */
	private Handler monitor = null;

	private DownloadManager() {
		// Restores every stored task in the order the table returns them, then resumes as many as
		// the slot limit allows.
		List<Tb_DownloadItem> downloadItems = Tb_DownloadItem.GetAllDownloadItem();
		if (downloadItems != null) {

			Iterator<Tb_DownloadItem> it = downloadItems.iterator();

			while (it.hasNext()) {
				Tb_DownloadItem downloadItem = it.next();
				DownloadItem dItem = new DownloadItem();
				dItem.setStatus(downloadItem.status);
				dItem.setDownloadDate(downloadItem.downloadDate);
				dItem.setFinishedCount(downloadItem.finishedCount);
				dItem.setTotalCount(downloadItem.totalCount);
				dItem.setId(downloadItem.id);
				dItem.setBookName(downloadItem.bookName);

				if (downloadItem.downloadType == DOWNLOAD_TYPE_BATCH) {
					BatchArticleContentSearching bs = new BatchArticleContentSearching();
					bs.setBookId(downloadItem.bookId);
					bs.setBookName(downloadItem.bookName);
					bs.setImageUrl(downloadItem.imageUrl);
					bs.setCatalogUrl(downloadItem.catalogUrl);
					bs.setStopStatus(downloadItem.isStop);
					bs.setCurrentIndex(downloadItem.currentIndex);
					bs.setDownloadFinishedCount(downloadItem.finishedCount);

					ArrayList<ArticleItem> downList = new ArrayList<ArticleItem>();
					ArrayList<ArticleItem> unDownloadList = new ArrayList<ArticleItem>();

					List<Tb_DownloadArticle> downloadArticles = Tb_DownloadArticle
							.GetDownloadArticleByDownloadItemId(downloadItem.id);
					if (downloadArticles != null) {

						Iterator<Tb_DownloadArticle> itArticle = downloadArticles.iterator();

						while (itArticle.hasNext()) {

							Tb_DownloadArticle downloadArticle = itArticle.next();
							ArticleItem aItem;
							switch (downloadArticle.classtype) {
							case ARTICLEITEM_EASOU:
								aItem = new EasouArticleItem(null);
								break;
							case ARTICLEITEM_QUSHIBO:
								aItem = new QuShiBoArticleItem(null);
								break;
							case ARTICLEITEM_SODU:
								aItem = new SoDuArticleItem(null);
								break;
							default:
								aItem = new WJServerArticleItem(null);
								break;
							}
							aItem.setName(downloadArticle.name);
							aItem.setUrlPath(downloadArticle.urlPath);
							aItem.setEditDate(downloadArticle.editDate);
							aItem.setSrcWebSiteName(downloadArticle.srcWebSiteName);
							aItem.setSrcWebSiteUrl(downloadArticle.srcWebSiteUrl);
							aItem.setBookMark(downloadArticle.bookMark != 0);
							aItem.setBookMarkTime(downloadArticle.bookMarkTime);
							aItem.setBookOrder(downloadArticle.bookOrder);

							downList.add(aItem);

							// A nonzero isDownload marks a chapter that is still to be fetched;
							// AddItem writes 1 for chapters in the undownloaded set, and
							// onItemDownloading clears it to 0 once that chapter arrives.
							if (downloadArticle.isDownload != 0) {
								unDownloadList.add(aItem);
							}

						}

					}

					bs.setDownloaditems(downList);
					bs.setUnDownloadItems(unDownloadList);
					dItem.setItem(bs);
				} else if (downloadItem.downloadType == DOWNLOAD_TYPE_SINGLE) {
					ArticleContentSearching as = new ArticleContentSearching();

					List<Tb_DownloadArticle> downloadArticles = Tb_DownloadArticle
							.GetDownloadArticleByDownloadItemId(downloadItem.id);
					if (downloadArticles != null) {

						Iterator<Tb_DownloadArticle> itArticle = downloadArticles.iterator();

						// A single download uses only the first chapter row; any further rows for
						// the same id are ignored.
						if (itArticle.hasNext()) {

							Tb_DownloadArticle downloadArticle = itArticle.next();

							ArticleItem aItem;
							switch (downloadArticle.classtype) {
							case ARTICLEITEM_EASOU:
								aItem = new EasouArticleItem(null);
								break;
							case ARTICLEITEM_QUSHIBO:
								aItem = new QuShiBoArticleItem(null);
								break;
							case ARTICLEITEM_SODU:
								aItem = new SoDuArticleItem(null);
								break;
							default:
								aItem = new WJServerArticleItem(null);
								break;
							}
							aItem.setName(downloadArticle.name);
							aItem.setUrlPath(downloadArticle.urlPath);
							aItem.setEditDate(downloadArticle.editDate);
							aItem.setSrcWebSiteName(downloadArticle.srcWebSiteName);
							aItem.setSrcWebSiteUrl(downloadArticle.srcWebSiteUrl);
							aItem.setBookMark(downloadArticle.bookMark != 0);
							aItem.setBookMarkTime(downloadArticle.bookMarkTime);
							aItem.setBookOrder(downloadArticle.bookOrder);

							as.setNeedDownload(downloadArticle.isDownload != 0);
							as.setArticleItem(aItem);

						}

					}

					dItem.setItem(as);
				}

				// The listener must be attached before Start, so that the first callback already
				// finds this wrapper in downloadList.
				dItem.getItem().addListener(this);
				downloadList.add(dItem);

				// Example: five stored rows all READY give three started (downloadCount 3), and
				// the other two stay READY until a slot frees.
				if (downloadCount < MAX_COUNT && (dItem.getStatus() == STATUS_READY || dItem.getStatus() == STATUS_DOWNLOADING)) {
					downloadCount++;
					dItem.setStatus(STATUS_DOWNLOADING);
					dItem.getItem().Start();
				} else {
					// A row that was DOWNLOADING when the app last stopped but finds no slot is
					// demoted to READY, and isStop 1 is stored for it so the row matches the
					// item's state.
					if (dItem.getStatus() == STATUS_DOWNLOADING) {
						dItem.setStatus(STATUS_READY);

						try {
							UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
							update.addUpdateParam("status", STATUS_READY + "");
							update.addUpdateParam("isStop", "1");
							update.addWhereParam("id", dItem.getId());
							update.exe();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Created lazily; the first call runs the constructor, which reads the database and may start
	 * tasks at once.
	 */
	public static DownloadManager GetInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	/**
	 * Setting null turns notifications off; the lock keeps the swap from racing with a notify
	 * call.
	 */
	public void setHandler(Handler handler) {
		synchronized (this) {
			this.monitor = handler;
		}

	}

	/**
	 * Registers a task and starts it if a slot is free, otherwise it stays READY. Lookup is by
	 * identity, so adding the same object again writes no new rows, and one that is downloading is
	 * not started again.
	 */
	public void AddItem(IDownload item) {

		synchronized (this) {
			DownloadItem dItem = null;
			for (int i = 0; i < downloadList.size(); i++) {
				if(item == downloadList.get(i).getItem())
				{
					dItem = downloadList.get(i);
					break;
				}
			}

			// Only a task object not yet known gets a wrapper and rows; its progress starts at 0
			// of 1.
			if (dItem == null) {
				dItem = new DownloadItem();
				dItem.setItem(item);
				dItem.getItem().addListener(this);
				dItem.setStatus(STATUS_READY);
				dItem.setFinishedCount(0);
				// Placeholder total; onItemDownloading replaces it with the totals the task
				// reports.
				dItem.setTotalCount(1);
				dItem.setDownloadDate(DateUtil.getCurrentDateString("yyyy/MM/dd"));
				dItem.setBookName(item.GetName());

				downloadList.add(dItem);

				Tb_DownloadItem tbItem = new Tb_DownloadItem();
				// One random id ties the wrapper, the item row and every chapter row written
				// below, and it is the key used later by updates and deletes.
				tbItem.id = UUID.randomUUID().toString();
				dItem.setId(tbItem.id);
				tbItem.status = dItem.getStatus();
				tbItem.finishedCount = dItem.getFinishedCount();
				tbItem.totalCount = dItem.getTotalCount();
				tbItem.downloadDate = dItem.getDownloadDate();
				tbItem.downloadType = item.GetDownloadType();
				tbItem.bookName = item.GetName();

				if (item instanceof BatchArticleContentSearching) {
					BatchArticleContentSearching batchItem = (BatchArticleContentSearching) item;

					tbItem.bookId = batchItem.getBookId();
					tbItem.imageUrl = batchItem.GetImageUrl();
					tbItem.catalogUrl = batchItem.getCatalogUrl();
					tbItem.isStop = batchItem.getStopStatus();
					tbItem.currentIndex = batchItem.getCurrentIndex();

					ArrayList<ArticleItem> articleItems = batchItem.getDownloadItems();
					Iterator<ArticleItem> it = articleItems.iterator();

					while (it.hasNext()) {
						ArticleItem aItem = it.next();

						Tb_DownloadArticle tbArticle = new Tb_DownloadArticle();
						tbArticle.id = UUID.randomUUID().toString();
						tbArticle.downloadItemId = tbItem.id;
						tbArticle.name = aItem.getName();
						tbArticle.urlPath = aItem.getUrlPath();
						tbArticle.editDate = aItem.getEditDate();
						tbArticle.srcWebSiteName = aItem.getSrcWebSiteName();
						tbArticle.srcWebSiteUrl = aItem.getSrcWebSiteUrl();
						tbArticle.bookMark = aItem.isBookMark() ? 1 : 0;
						tbArticle.bookMarkTime = aItem.getBookMarkTime();
						tbArticle.bookOrder = aItem.getBookOrder();

						// The flag is 1 for a chapter still in the batch's undownloaded set, so
						// the constructor can rebuild that set on reload.
						tbArticle.isDownload = batchItem.unDownloadItemsContain(aItem) ? 1 : 0;

						// The class is stored as a code so the constructor can recreate the same
						// ArticleItem subclass; any other subclass is stored as WJSERVER.
						if (aItem instanceof EasouArticleItem) {
							tbArticle.classtype = ARTICLEITEM_EASOU;
						} else if (aItem instanceof QuShiBoArticleItem) {
							tbArticle.classtype = ARTICLEITEM_QUSHIBO;
						} else if (aItem instanceof SoDuArticleItem) {
							tbArticle.classtype = ARTICLEITEM_SODU;
						} else {
							tbArticle.classtype = ARTICLEITEM_WJSERVER;
						}

						Tb_DownloadArticle.AddDownloadArticle(tbArticle);
					}

				} else if (item instanceof ArticleContentSearching) {

					ArticleContentSearching acsItem = (ArticleContentSearching) item;
					ArticleItem aItem = acsItem.getArticleItem();

					if (aItem != null) {
						Tb_DownloadArticle tbArticle = new Tb_DownloadArticle();
						tbArticle.id = UUID.randomUUID().toString();
						tbArticle.downloadItemId = tbItem.id;
						tbArticle.name = aItem.getName();
						tbArticle.urlPath = aItem.getUrlPath();
						tbArticle.editDate = aItem.getEditDate();
						tbArticle.srcWebSiteName = aItem.getSrcWebSiteName();
						tbArticle.srcWebSiteUrl = aItem.getSrcWebSiteUrl();
						tbArticle.bookMark = aItem.isBookMark() ? 1 : 0;
						tbArticle.bookMarkTime = aItem.getBookMarkTime();
						tbArticle.bookOrder = aItem.getBookOrder();

						tbArticle.isDownload = acsItem.isNeedDownload() ? 1 : 0;

						if (aItem instanceof EasouArticleItem) {
							tbArticle.classtype = ARTICLEITEM_EASOU;
						} else if (aItem instanceof QuShiBoArticleItem) {
							tbArticle.classtype = ARTICLEITEM_QUSHIBO;
						} else if (aItem instanceof SoDuArticleItem) {
							tbArticle.classtype = ARTICLEITEM_SODU;
						} else {
							tbArticle.classtype = ARTICLEITEM_WJSERVER;
						}

						Tb_DownloadArticle.AddDownloadArticle(tbArticle);
					}

				}

				// The item row is written after its chapter rows, all under the same
				// downloadItemId.
				Tb_DownloadItem.AddDownloadItem(tbItem);

			}

			// This also handles a task that is already known: a READY or paused one is started if
			// a slot is free, and otherwise keeps its status.
			if (dItem.getStatus() != STATUS_DOWNLOADING && this.downloadCount < MAX_COUNT) {
				downloadCount++;
				dItem.setStatus(STATUS_DOWNLOADING);
				item.Start();
			}
		}

	}

	/**
	 * Removes the task found by identity. If it was running, it is stopped and its slot released,
	 * and then its chapter rows and item row are deleted. Releasing the slot here does not start a
	 * READY item; that happens only in onItemFinish and onItemPause.
	 */
	public void DeleteItem(IDownload item) {

		synchronized (this) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (item == downloadList.get(i).getItem()) {

					if (downloadList.get(i).getStatus() == STATUS_DOWNLOADING) {
						item.Stop();
						downloadCount--;
					}
					Tb_DownloadArticle.DeleteDownloadArticleByDownloadItemId(downloadList.get(i).getId());
					Tb_DownloadItem.DeleteDownloadItemById(downloadList.get(i).getId());
					item.removeListener(this);
					downloadList.remove(i);
					break;
				}
			}
		}

	}

	/**
	 * Returns the manager's own list rather than a copy, so a caller sees later changes and any
	 * change made to it alters the queue.
	 */
	public ArrayList<DownloadItem> getAllItems() {
		synchronized (this) {

			return downloadList;
		}
	}

	/**
	 * Example: a FINISH item with 8 of 10 chapters fails the count test and is left out.
	 */
	public ArrayList<DownloadItem> getDownloadedItems() {
		synchronized (this) {
			ArrayList<DownloadItem> retList = new ArrayList<DownloadItem>();
			if (downloadList != null)
				for (int i = 0; i < downloadList.size(); i++) {
					DownloadItem item = downloadList.get(i);
					if (item.getStatus() == STATUS_FINISH && item.getFinishedCount() >= item.getTotalCount()) {
						retList.add(item);
					}
				}
			return retList;
		}
	}

	/**
	 * FINISH items are not included, so a FINISH item with fewer finished than total, such as 8 of
	 * 10, is in neither this list nor the downloaded one.
	 */
	public ArrayList<DownloadItem> getDownloadingItems() {
		synchronized (this) {
			ArrayList<DownloadItem> retList = new ArrayList<DownloadItem>();
			if (downloadList != null)
				for (int i = 0; i < downloadList.size(); i++) {
					DownloadItem item = downloadList.get(i);
					if (item.getStatus() == STATUS_DOWNLOADING || item.getStatus() == STATUS_PAUSE
							|| item.getStatus() == STATUS_READY || item.getStatus() == STATUS_FAILURE) {
						retList.add(item);
					}
				}
			return retList;
		}
	}

	/**
	 * Deletes the rows of every fully finished item and then drops those items from memory. The
	 * result is that of removeAll, so it is false when no item qualified.
	 */
	public boolean clearDownloadedItems() {
		synchronized (this) {
			boolean ret = true;

			ArrayList<DownloadItem> downloadedList = getDownloadedItems();

			Iterator<DownloadItem> it = downloadedList.iterator();

			while (it.hasNext()) {
				DownloadItem item = it.next();

				Tb_DownloadArticle.DeleteDownloadArticleByDownloadItemId(item.getId());
				Tb_DownloadItem.DeleteDownloadItemById(item.getId());
			}
			if (downloadList != null) {
				ret = downloadList.removeAll(downloadedList);
			}
			return ret;
		}
	}

	/**
	 * Ignores null and already-running items. With a free slot, it stores DOWNLOADING with isStop
	 * 0 before the task starts, so an early callback finds the status already set.
	 */
	public synchronized void Start(DownloadItem item) {
		if (item == null || item.getItem() == null || item.getStatus() == STATUS_DOWNLOADING)
			return;

		if (this.downloadCount < MAX_COUNT) {
			downloadCount++;
			item.setStatus(STATUS_DOWNLOADING);

			try {
				UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
				update.addUpdateParam("status", item.getStatus() + "");
				update.addUpdateParam("isStop", "0");
				update.addWhereParam("id", item.getId());
				update.exe();
			} catch (Exception e) {

				e.printStackTrace();
			}

			item.getItem().Start();
		} else {
			// With no free slot, the item is queued as READY (stored and sent to the Handler), and
			// a later finish or pause starts it.
			onItemReady(item.getItem());
		}

	}

	/**
	 * Stops the task and stores isStop 1 with the current status. A waiting (READY) item becomes
	 * paused, so that no freed slot starts it; downloadCount is not changed here.
	 */
	public synchronized void Stop(DownloadItem item) {
		if (item == null || item.getItem() == null)
			return;

		item.getItem().Stop();
		if (item.getStatus() == STATUS_READY)
			item.setStatus(STATUS_PAUSE);

		// A DOWNLOADING item keeps its status both here and in the stored row; only isStop records
		// the stop.
		try {
			UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
			update.addUpdateParam("status", item.getStatus() + "");
			update.addUpdateParam("isStop", "1");
			update.addWhereParam("id", item.getId());
			update.exe();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Finds the wrapper by identity, marks it READY, posts a READY message with arg1 0 and stores
	 * only the status; isStop and downloadCount are left as they are.
	 */
	@Override
	public void onItemReady(IDownload item) {

		synchronized (this) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (item == downloadList.get(i).getItem()) {
					downloadList.get(i).setStatus(STATUS_READY);

					notifyItemReady(item, false);

					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}

			}
		}
	}

	/**
	 * Progress callback: it copies the task's counts into the wrapper, posts them as arg1 and
	 * arg2, and stores status, counts and, for a batch, its currentIndex.
	 */
	@Override
	public void onItemDownloading(IDownload item, ArticleItem articleItem, int finishedCount, int totalCount) {
		synchronized (this) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (item == downloadList.get(i).getItem()) {
					downloadList.get(i).setStatus(STATUS_DOWNLOADING);
					downloadList.get(i).setFinishedCount(finishedCount);
					downloadList.get(i).setTotalCount(totalCount);
					notifyItemDownloading(item, finishedCount, totalCount);

					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addUpdateParam("finishedCount", downloadList.get(i).getFinishedCount() + "");
						update.addUpdateParam("totalCount", downloadList.get(i).getTotalCount() + "");

						if (item instanceof BatchArticleContentSearching) {
							int currentIndex = ((BatchArticleContentSearching) item).getCurrentIndex();
							update.addUpdateParam("currentIndex", currentIndex + "");
						}

						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();

						// Marks the chapter with this bookOrder as fetched so that a reload leaves
						// it out of the undownloaded set. A null articleItem throws inside the
						// try, after the item row was already updated.
						UpdateUtil update2 = new UpdateUtil(Tb_DownloadArticle.class);
						update2.addUpdateParam("isDownload", "0");
						update2.addWhereParam("downloadItemId", downloadList.get(i).getId());
						update2.addWhereParam("bookOrder", articleItem.getBookOrder() + "");
						update2.exe();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

			}
		}
	}

	/**
	 * The counts stored are the wrapper's, as last set by onItemDownloading; the callback's own
	 * counts only go into the Handler message.
	 */
	@Override
	public void onItemFinish(IDownload item, int finishedCount, int totalCount) {
		synchronized (this) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (item == downloadList.get(i).getItem()) {
					downloadList.get(i).setStatus(STATUS_FINISH);

					notifyItemFinish(item, finishedCount, totalCount);

					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addUpdateParam("finishedCount", downloadList.get(i).getFinishedCount() + "");
						update.addUpdateParam("totalCount", downloadList.get(i).getTotalCount() + "");
						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}
			}

			// The slot is released even when no wrapper matched the item.
			downloadCount--;

			// Hands the freed slot to the first READY item. Example: three running and two
			// waiting; one finishes, the count drops to 2, the first waiting item starts and the
			// count is back to 3.
			for (int i = 0; i < downloadList.size(); i++) {
				if (downloadList.get(i).getStatus() == STATUS_READY) {
					downloadList.get(i).setStatus(STATUS_DOWNLOADING);
					downloadList.get(i).getItem().Start();
					downloadCount++;

					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addUpdateParam("isStop", "0");
						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

	/**
	 * A failed run is also stored as PAUSE with isStop 1; isFail only reaches the Handler as arg1
	 * (1 or 0). The freed slot then goes to the first READY item, as in onItemFinish.
	 */
	@Override
	public void onItemPause(IDownload item, boolean isFail) {
		synchronized (this) {
			for (int i = 0; i < downloadList.size(); i++) {
				if (item == downloadList.get(i).getItem()) {
					downloadList.get(i).setStatus(STATUS_PAUSE);
					notifyItemPause(item, isFail);
					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addUpdateParam("isStop", "1");
						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}
			}

			downloadCount--;

			for (int i = 0; i < downloadList.size(); i++) {
				if (downloadList.get(i).getStatus() == STATUS_READY) {
					downloadList.get(i).setStatus(STATUS_DOWNLOADING);
					downloadList.get(i).getItem().Start();
					downloadCount++;
					try {
						UpdateUtil update = new UpdateUtil(Tb_DownloadItem.class);
						update.addUpdateParam("status", downloadList.get(i).getStatus() + "");
						update.addUpdateParam("isStop", "0");
						update.addWhereParam("id", downloadList.get(i).getId());
						update.exe();
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

	@Override
	public void onSDCardAvailableSpaceInSufficient() {

	}

	/**
	 * Posts to the Handler's thread with what = status and obj = the task, so a UI receiver can
	 * match the message to a list entry by identity.
	 */
	private void notifyItemDownloading(IDownload item, int finishedCount, int totalCount) {
		synchronized (this) {
			if (monitor != null) {
				monitor.sendMessage(monitor.obtainMessage(STATUS_DOWNLOADING, finishedCount, totalCount, item));
			}
		}
	}

	private void notifyItemFinish(IDownload item, int finishedCount, int totalCount) {
		synchronized (this) {
			if (monitor != null) {
				monitor.sendMessage(monitor.obtainMessage(STATUS_FINISH, finishedCount, totalCount, item));
			}
		}

	}

	private void notifyItemPause(IDownload item, boolean isFailed) {
		synchronized (this) {
			if (monitor != null) {
				// For pause and ready messages, arg1 carries the failure flag and arg2 is always
				// 0.
				monitor.sendMessage(monitor.obtainMessage(STATUS_PAUSE, isFailed ? 1 : 0, 0, item));
			}
		}

	}

	private void notifyItemReady(IDownload item, boolean isFailed) {
		synchronized (this) {
			if (monitor != null) {
				monitor.sendMessage(monitor.obtainMessage(STATUS_READY, isFailed ? 1 : 0, 0, item));
			}
		}

	}

	/**
	 * Interrupts every thread in WebBookManager's task map whose key equals bookName. Whether the
	 * thread stops depends on its own interrupt handling, and the queue, its statuses and
	 * downloadCount are not touched.
	 */
	public void stopDownloadingTask(String bookName) {
		WebBookManager manager = WebBookManager.GetInstance();
		Hashtable<String, Thread> htable = manager.getDownloadTaskMap();
		for (Map.Entry<String, Thread> entry : htable.entrySet()) {
			if (entry.getKey().equals(bookName)) {
				Thread thread = entry.getValue();
				thread.interrupt();
			}
		}

	}

}
