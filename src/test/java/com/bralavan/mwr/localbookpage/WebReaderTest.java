/*
 * Drives the reader on chapters of a WJServerBookItem that the stub BookService serves, opened
 * with fromFlag 2 as the web index opens them. open() takes one page of four chapters from the
 * first catalog and primes the WebBookTurnPageManager singleton with it before it builds the
 * activity. When a chapter comes back empty, the reader shows a dialog, and its negative button
 * sends a report to the service. The reader also keeps the base URL of a page that it fetches
 * through loadUrl2, and a response that arrives late does not replace the newer page.
 */
package com.bralavan.mwr.localbookpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.CatalogItem;
import com.bralavan.mwr.netutils.WJServerBookItem;
import com.bralavan.mwr.netutils.WebBookTurnPageManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookService;

/**
 * The reader on web chapters, as the web index opens them, and its empty-content reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {

	private LocalBookPageActivity reader;

	/**
	 * The book items fetch their catalogs and chapters from the stub, so it must be running before
	 * any test builds one.
	 */
	@Before
	public void startService() throws Exception {
		BookService.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shownText() {
		return shadowOf((LocalBookWebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	/** Opens the reader on one chapter of a page of 4, as WebBookIndexActivity hands it over. */
	private void open(String bookName, int page, int index) {
		WJServerBookItem book = new WJServerBookItem();
		book.setName(bookName);
		CatalogItem catalog = book.GetCatalogItems().get(0);
		// GetArticles returns a map, and its first value is the chapter list of that page. Page 1
		// holds chapters 1 to 4, so index 3 is chapter 4, the last on its page.
		ArrayList<ArticleItem> chapters = catalog.GetArticles(page, 4, 0).values().iterator().next();
		WebBookTurnPageManager.GetInstance().SetInfo(chapters, catalog, index, page, 4, 3, 0);
		Intent intent = new Intent().putExtra("articleItem", chapters.get(index)).putExtra("fromFlag", 2);
		reader = Robolectric.buildActivity(LocalBookPageActivity.class, intent).setup().get();
		// Runs the work posted during setup, so that the chapter text or the empty-content dialog
		// is in place before the test reads it.
		idle();
	}

	private void tap(int id) {
		reader.findViewById(id).performClick();
		idle();
	}

	@Test
	public void webChaptersTurnAcrossPagesAndAnEmptyOneIsReported() throws Exception {
		open("River Song", 1, 3);
		assertTrue(shownText().contains("River Song, chapter 4: the story goes on."));

		// Turning past the last chapter of a page means the reader must fetch the next page of the
		// catalog.
		tap(R.id.reader_setting_next_btn); // chapter 5, on the next page, is empty on the site
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.webReaderContentNullHint), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The report arrives at the stub asynchronously, so the test polls its list. The request
		// carries the book id, the device id and the URL of the empty chapter.
		Library.waitFor(() -> BookService.reports.size() == 1);
		assertEquals("device/bookinfos/exception?{bookId=river-song, deviceId=1, url=http://book.easou.com/book/river-song/5.html}",
				BookService.reports.get(0));

		tap(R.id.reader_setting_next_btn);
		assertTrue(shownText().contains("River Song, chapter 6:"));
		// Two "previous" taps are needed to get from chapter 6 back to chapter 4, so the empty
		// chapter 5 still counts as a place to turn to.
		tap(R.id.reader_setting_pre_btn);
		tap(R.id.reader_setting_pre_btn);
		assertTrue(shownText().contains("River Song, chapter 4:"));

		// a source site that does not answer: the whole site is reported
		open("Mountain Path", 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Library.waitFor(() -> BookService.reports.size() == 2);
		// For a site that does not answer, the report carries only the site's domain, with no book
		// or chapter.
		assertEquals("device/websiteinfos/exception?{domain=http://far-library.example}", BookService.reports.get(1));
	}

	@Test
	public void aPageTheViewFetchesItselfKeepsItsAddressAndOnlyTheLatestIsShown() throws Exception {
		open("River Song", 0, 0);
		LocalBookWebView web = (LocalBookWebView) reader.findViewById(R.id.webView);
		// The gate holds the first chapter request open at the stub, and the counter shows when
		// that request has arrived.
		BookService.chapterGate = new CountDownLatch(1);
		int asked = BookService.chapterRequests.get();
		web.loadUrl2("http://book.easou.com/book/river-song/2.html");
		Library.waitFor(() -> BookService.chapterRequests.get() > asked);
		// a second page is asked for while the first one is still on its way
		web.loadUrl2("http://book.easou.com/");
		// Waits until the second page's result has been posted to the main looper, then runs it.
		// The page shown carries the second address as its base URL.
		Library.waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		idle();
		assertEquals("http://book.easou.com/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		BookService.chapterGate.countDown();
		// Cleared, so that later requests in the test are not held at the gate.
		BookService.chapterGate = null;
		Library.waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		idle();
		// After the held first response has been delivered, the screen still shows the second
		// page.
		assertTrue(shownText().contains("Easou"));
	}
}
