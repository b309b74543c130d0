/*
 * Seeds the database with an unfinished batch download of "River Song": 2 of 4 chapters done, with
 * the stored book already holding those two. The test then starts the stub service and waits for
 * the download manager to finish the download by itself. Afterwards the book holds four chapters,
 * the fourth with the stub's chapter HTML, and the row reads finished with a count of 4.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;

import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_DownloadArticle;
import com.bralavan.mwr.databaseutils.Tb_DownloadItem;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BookService;

/**
 * An unfinished download, kept in the database, resumes when the app starts again (each
 * test class runs in a JVM of its own, so the download manager starts here for the first time).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {

	@Test
	public void anUnfinishedDownloadResumesWhenTheAppStartsAgain() throws Exception {
		// the rows the engine had written when the app stopped: 2 of 4 chapters done
		Tb_NativeBook stored = Library.addBook("River Song", 1, "one", "two");
		Tb_DownloadItem item = new Tb_DownloadItem();
		item.id = "unfinished";
		item.bookId = stored.id;
		item.bookName = "River Song";
		item.catalogUrl = "http://book.easou.com/book/river-song/";
		item.status = DownloadManager.STATUS_DOWNLOADING;
		item.downloadType = DownloadManager.DOWNLOAD_TYPE_BATCH;
		item.currentIndex = 2;
		item.finishedCount = 2;
		item.totalCount = 4;
		Tb_DownloadItem.AddDownloadItem(item);
		for (int n = 1; n <= 4; n++) {
			Tb_DownloadArticle art = new Tb_DownloadArticle();
			art.id = "a" + n;
			art.downloadItemId = item.id;
			art.name = "Chapter " + n;
			art.urlPath = item.catalogUrl + n + ".html";
			art.srcWebSiteUrl = "http://book.easou.com";
			// bookOrder is 0-based, while chapter names and URLs count from 1.
			art.bookOrder = n - 1;
			// The flag separates chapters 3 and 4 from the two chapters the book already holds.
			art.isDownload = n > 2 ? 1 : 0;
			art.classtype = DownloadManager.ARTICLEITEM_WJSERVER;
			Tb_DownloadArticle.AddDownloadArticle(art);
		}

		BookService.start();
		// DownloadManager.GetInstance is first called inside this wait, after the stub is up, so
		// the resumed download's requests reach the stub.
		Library.waitFor(() -> DownloadManager.GetInstance().getAllItems().get(0).getStatus() == DownloadManager.STATUS_FINISH);
		ArrayList<ArticleItem> chapters = NativeBookManager.GetInstance().GetBookByID(stored.id).GetArticleItems();
		assertEquals(4, chapters.size());
		// The fourth chapter's content is the stub's chapter 4 text inside a content div.
		assertEquals("<div id=\"content\">River Song, chapter 4: the story goes on.</div>", chapters.get(3).GetContent());
		Tb_DownloadItem row = Tb_DownloadItem.GetAllDownloadItem().get(0);
		assertEquals(DownloadManager.STATUS_FINISH, row.status);
		assertEquals(4, row.finishedCount);
	}
}
