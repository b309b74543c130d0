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
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BookService;

/**
 * Job 9: the download engine pauses and resumes a download from its row on the download screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

	@Before
	public void startService() throws Exception {
		BookService.start();
	}

	private static int storedChapters() throws Exception {
		return SqliteTemp.query(Tb_NativeArticle.class, null, Tb_NativeArticle.SQL_SELECT).size();
	}

	private static int status() {
		return DownloadManager.GetInstance().getAllItems().get(0).getStatus();
	}

	@Test
	public void aDownloadPausesAndResumesFromItsRow() throws Exception {
		WJServerBookItem book = new WJServerBookItem();
		book.setName("Moon Blade");
		CatalogItem catalog = book.GetCatalogItems().get(0);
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
}
