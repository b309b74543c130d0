/*
 * Runs downloads of web chapters against the stub BookService and controls them from the download
 * screen. A CountDownLatch in the stub holds chapter requests, which fixes the moment a pause or
 * stop lands. The request counter shows when the engine has reached the stub. The test polls the
 * DownloadManager singleton's items and reads the database rows for stored chapters and the isStop
 * flags.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.SqliteTemp;
import com.bralavan.mwr.databaseutils.Tb_DownloadItem;
import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.webdownloadmanager.WebDownloadListItemView;
import com.bralavan.mwr.webdownloadmanager.WebDownloadManagerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BookService;

/**
 * The download engine pauses and resumes a download from its row on the download screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

	@Before
	public void startService() throws Exception {
		BookService.start();
	}

	/**
	 * Counts every stored chapter row of any book, which is enough because each test stores one
	 * book's chapters.
	 */
	private static int storedChapters() throws Exception {
		return SqliteTemp.query(Tb_NativeArticle.class, null, Tb_NativeArticle.SQL_SELECT).size();
	}

	private static int status() {
		ArrayList<DownloadItem> items = DownloadManager.GetInstance().getAllItems();
		// Reads the last item; earlier items left in the singleton by another test stay in front
		// of it.
		return items.get(items.size() - 1).getStatus(); // the singleton keeps the items of an earlier test
	}

	@Test
	public void aDownloadPausesAndResumesFromItsRow() throws Exception {
		WJServerBookItem book = new WJServerBookItem();
		book.setName("Moon Blade");
		CatalogItem catalog = book.GetCatalogItems().get(0);
		// Page 1 of six chapters; the engine has to fetch all six.
		ArrayList<ArticleItem> chapters = catalog.GetArticles(1, 6, 0).values().iterator().next();
		CountDownLatch gate = new CountDownLatch(1);
		BookService.chapterGate = gate;
		int asked = BookService.chapterRequests.get();
		WebBookManager.GetInstance().DownloadWebPages("Moon Blade", catalog.getCatalogUrl(), null, chapters);
		Library.waitFor(() -> BookService.chapterRequests.get() > asked); // it waits at the first chapter

		WebDownloadManagerActivity screen = Robolectric.buildActivity(WebDownloadManagerActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.download_listview);
		assertEquals(DownloadManager.STATUS_DOWNLOADING, status());
		((WebDownloadListItemView) list.getAdapter().getView(0, null, list)).getDownloadStatusButton().performClick();
		BookService.chapterGate = null;
		gate.countDown();
		Library.waitFor(() -> status() == DownloadManager.STATUS_PAUSE);
		assertEquals(1, storedChapters());
		assertEquals(1, Tb_DownloadItem.GetAllDownloadItem().get(0).isStop);

		((WebDownloadListItemView) list.getAdapter().getView(0, null, list)).getDownloadStatusButton().performClick();
		Library.waitFor(() -> status() == DownloadManager.STATUS_FINISH);
		assertEquals(6, storedChapters());
		shadowOf(Looper.getMainLooper()).idle();
		WebDownloadListItemView row = (WebDownloadListItemView) list.getAdapter().getView(0, null, list);
		assertEquals(100, row.getProgressBar().getProgress());
		assertEquals(DownloadManager.STATUS_FINISH, Tb_DownloadItem.GetAllDownloadItem().get(0).status);
	}

	@Test
	public void startAllLeavesRunningDownloadsAndStopAllHoldsTheWaitingOne() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		BookService.chapterGate = gate;
		int asked = BookService.chapterRequests.get();
		String[] names = { "Moon Blade", "Moon Blade", "River Song", "Moonlight Tea" };
		// Four downloads: "Moon Blade" twice (pages 1 and 2), then "River Song" and "Moonlight
		// Tea", two chapters each.
		for (int i = 0; i < names.length; i++) {
			WJServerBookItem book = new WJServerBookItem();
			book.setName(names[i]);
			CatalogItem catalog = book.GetCatalogItems().get(0);
			WebBookManager.GetInstance().DownloadWebPages(names[i], catalog.getCatalogUrl(), null,
					catalog.GetArticles(i == 1 ? 2 : 1, 2, 0).values().iterator().next());
		}
		// With the gate shut, exactly three first-chapter requests reach the stub, so three
		// downloads run at once and the fourth waits.
		Library.waitFor(() -> BookService.chapterRequests.get() == asked + 3); // three run, one waits

		WebDownloadManagerActivity screen = Robolectric.buildActivity(WebDownloadManagerActivity.class).setup().get();
		// Start-all leaves the three running downloads as they are and does not start the fourth,
		// which stays ready.
		screen.findViewById(R.id.download_startandclear_all_button).performClick();
		ArrayList<DownloadItem> all = DownloadManager.GetInstance().getAllItems();
		// A copy of the last four items, so later changes to the singleton's list do not move
		// them.
		List<DownloadItem> items = new ArrayList<DownloadItem>(all.subList(all.size() - 4, all.size()));
		for (int i = 0; i < 3; i++)
			assertEquals(DownloadManager.STATUS_DOWNLOADING, items.get(i).getStatus());
		assertEquals(DownloadManager.STATUS_READY, items.get(3).getStatus());

		// Stop-all pauses the waiting download as well. The gate is opened only after the stop, so
		// the requests already in flight can finish and each download then settles as paused.
		screen.findViewById(R.id.download_stop_all_button).performClick();
		BookService.chapterGate = null;
		gate.countDown();
		Library.waitFor(() -> {
			for (DownloadItem item : items)
				if (item.getStatus() != DownloadManager.STATUS_PAUSE)
					return false;
			return true;
		});
		for (DownloadItem item : items)
			assertEquals(item.getBookName(), DownloadManager.STATUS_PAUSE, item.getStatus());
		for (Tb_DownloadItem row : Tb_DownloadItem.GetAllDownloadItem())
			assertEquals(1, row.isStop);
	}
}
