/*
 * Opens WebBookIndexActivity on a book's first catalog source and works its two lists: groups of
 * chapters, then the chapters of an opened group. Ticking rows and tapping download stores
 * chapters in the Tb_NativeArticle table, and the tests poll that table. Helpers pick whichever
 * list is visible, since the checkbox ids differ between the two. Other tests cover a short last
 * group, cover lookups through BookCoverManager, and a group whose first chapter is empty.
 */
package com.bralavan.mwr.webbookindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.SqliteTemp;
import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.localbookindex.LocalBookIndexActivity;
import com.bralavan.mwr.localbookpage.LocalBookPageActivity;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.BookCoverManager;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.DownloadItem;
import com.bralavan.mwr.netutils.DownloadManager;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.netutils.WJServerBookCoverSearching;
import com.bralavan.mwr.netutils.WebBookManager;
import com.bralavan.mwr.netutils.WJServerBookItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BookService;

/**
 * A book's web index, its groups and chapters, and downloading them through the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebIndexTest {

	/**
	 * Set by open(); every helper below reads views from this activity.
	 */
	private WebBookIndexActivity index;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForAnswer() throws Exception {
		// The activity's answers are posted to the main looper, so each poll first runs that
		// queue; a null progress dialog means the answer was handled.
		Library.waitFor(() -> {
			idle();
			return index.mProgressDialog == null;
		});
	}

	private ListView visibleList() {
		ListView groups = (ListView) index.findViewById(R.id.webbookindex_cataloglist);
		// The group list and the chapter list share the screen; whichever is VISIBLE is the one
		// the helpers act on.
		return groups.getVisibility() == View.VISIBLE ? groups : (ListView) index.findViewById(R.id.webbookindex_cataloglist2);
	}

	private View row(int position) {
		// Builds a fresh row view from the adapter, so its state reflects the adapter's data and
		// not a view already on screen.
		return visibleList().getAdapter().getView(position, null, visibleList());
	}

	/**
	 * The checkbox id depends on the list: the group list uses webbookindex_listitem_checkbox, the
	 * chapter list webbookindex_listitem2_checkbox.
	 */
	private void tick(int position) {
		((CheckBox) row(position).findViewById(visibleList().getId() == R.id.webbookindex_cataloglist
				? R.id.webbookindex_listitem_checkbox : R.id.webbookindex_listitem2_checkbox)).setChecked(true);
	}

	private void tap(int id) {
		index.findViewById(id).performClick();
		idle();
	}

	private static int storedChapters() throws Exception {
		// Counts every stored article row, so the counts assume the tests begin with an empty
		// table.
		return SqliteTemp.query(Tb_NativeArticle.class, null, Tb_NativeArticle.SQL_SELECT).size();
	}

	private void open(String name) throws Exception {
		WJServerBookItem book = new WJServerBookItem();
		book.setName(name);
		// The activity receives the first catalog source of the named book through the
		// "catalogItem" extra.
		Intent intent = new Intent().putExtra("catalogItem", book.GetCatalogItems().get(0));
		index = Robolectric.buildActivity(WebBookIndexActivity.class, intent).setup().get();
		waitForAnswer();
	}

	@Test
	public void groupsAndChaptersDownloadToTheShelf() throws Exception {
		BookService.start();
		open("Moon Blade");

		int size = index.mPageSize;
		assertTrue(size >= 1 && size < 30);
		// Ceiling division over 30 chapters: a page size of 10 gives (30 + 9) / 10 = 3 groups, and
		// 7 gives 5.
		int groups = (30 + size - 1) / size;
		assertEquals(groups, visibleList().getAdapter().getCount());
		// The first group is titled with the range from chapter 1 to chapter size.
		assertEquals(index.getString(R.string.webbookindex_chapters, 1, size), ((PageItem) visibleList().getAdapter().getItem(0)).title);
		// the only page of groups is the last one: the service is asked to update the catalog
		Library.waitFor(() -> BookService.reports.size() == 1);
		// The report lists the book name, device id, catalog URL and the service's last-modified
		// time, in that order.
		assertEquals("device/bookinfos/updateBook?{bookName=Moon Blade, deviceId=1, directoryUrl=http://book.easou.com/book/moon-blade/, "
				+ "lastModifiedTime=" + BookService.LAST_MODIFIED + "}", BookService.reports.get(0));

		// Tapping download with nothing ticked shows a toast and does nothing else.
		tap(R.id.webbookindex_dodownload);
		assertEquals(index.getString(R.string.pleaseCheck), ShadowToast.getTextOfLatestToast());
		// "Check all" toggles: the first tap ticks every group including the last, and the second
		// unticks them.
		tap(R.id.webbookindex_checkalllayout);
		assertTrue(((CheckBox) row(groups - 1).findViewById(R.id.webbookindex_listitem_checkbox)).isChecked());
		tap(R.id.webbookindex_checkalllayout);
		assertEquals(false, ((CheckBox) row(0).findViewById(R.id.webbookindex_listitem_checkbox)).isChecked());
		tick(0);
		tick(1);
		// After the download tap, the first two groups are marked downloaded right away and the
		// third is not.
		tap(R.id.webbookindex_dodownload);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.webbookindex_listitem_downloaded).getVisibility());
		assertEquals(View.GONE, row(2).findViewById(R.id.webbookindex_listitem_downloaded).getVisibility());
		// Two full groups are stored: 2 * size chapters.
		Library.waitFor(() -> storedChapters() == 2 * size);

		// Opening group 2 (zero-based) shows chapters from 2 * size + 1; with size 10 that is
		// "Chapter 21".
		visibleList().performItemClick(null, 2, 0);
		waitForAnswer();
		assertEquals("Chapter " + (2 * size + 1), ((ArticleItem) visibleList().getAdapter().getItem(0)).getName());
		tick(0);
		tick(1);
		tap(R.id.webbookindex_dodownload);
		// The two ticked chapters add 2 to the stored count.
		Library.waitFor(() -> storedChapters() == 2 * size + 2);

		// the new book had no cover: it is looked up at the service and shown on the shelf
		Library.waitFor(() -> !BookCoverManager.GetInstance().GetCoverPath("Moon Blade").isEmpty());
		// The shelf shows the cover path found for the book.
		List<BookItem> shelf = NativeBookManager.GetInstance().GetAllBooks();
		assertEquals(BookCoverManager.GetInstance().GetCoverPath("Moon Blade"), shelf.get(0).getImageUrl());
		assertTrue(new File(shelf.get(0).getImageUrl()).length() > 50);
		assertEquals(1, shelf.size());
		assertEquals("Moon Blade", shelf.get(0).getName());
		List<ArticleItem> chapters = shelf.get(0).GetArticleItems();
		assertEquals(2 * size + 2, chapters.size());
		assertEquals("Chapter 1", chapters.get(0).getName());
		assertEquals("<div id=\"content\">Moon Blade, chapter 1: the story goes on.</div>", chapters.get(0).GetContent());
		// The book folder holds at least one entry per stored chapter.
		assertTrue(new File(shelf.get(0).getBookUrl()).list().length >= 2 * size + 2);
		// Polls until every download item has finished before counting the finished downloads.
		Library.waitFor(() -> {
			for (DownloadItem item : DownloadManager.GetInstance().getAllItems())
				if (item.getStatus() != DownloadManager.STATUS_FINISH)
					return false;
			return true;
		});
		assertEquals(3, DownloadManager.GetInstance().getDownloadedItems().size());

		// Row 3 of the open group is chapter 2 * size + 4; it opens in the reader with fromFlag 2.
		visibleList().performItemClick(null, 3, 0);
		Intent reader = shadowOf(index).getNextStartedActivity();
		assertEquals(LocalBookPageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(2, reader.getIntExtra("fromFlag", 0));
		assertEquals("Chapter " + (2 * size + 4), ((ArticleItem) reader.getSerializableExtra("articleItem")).getName());

		// The shelf button opens LocalBookIndexActivity for the same book name.
		tap(R.id.webbookindex_to_localbookindex);
		Intent local = shadowOf(index).getNextStartedActivity();
		assertEquals(LocalBookIndexActivity.class.getName(), local.getComponent().getClassName());
		assertEquals("Moon Blade", local.getStringExtra("BOOK_NAME"));
	}

	@Test
	public void aShortLastGroupIsMarkedOnlyWhenAllItsChaptersAreStored() throws Exception {
		BookService.start();
		open("Moonlight Tea");
		visibleList().performItemClick(null, 0, 0);
		waitForAnswer();
		tick(0);
		tap(R.id.webbookindex_dodownload);
		Library.waitFor(() -> storedChapters() == 1);
		open("Moonlight Tea");
		assertEquals(View.GONE, row(0).findViewById(R.id.webbookindex_listitem_downloaded).getVisibility());
	}

	@Test
	public void coversAreStillLookedUpAfterBooksThatHaveNone() throws Exception {
		BookService.start();
		// a lookup that has started is not taken for one that waits
		WJServerBookItem unknown = new WJServerBookItem();
		unknown.setName("Unknown 0");
		WJServerBookCoverSearching lookup = new WJServerBookCoverSearching();
		lookup.setBook(unknown);
		// The status is read while the test holds the lookup's monitor, and it must not be READY
		// once the lookup has been added.
		synchronized (lookup) {
			BookCoverManager.GetInstance().AddItem(lookup);
			assertNotEquals(BookCoverManager.STATUS_READY, BookCoverManager.GetInstance().getAllItems().get(0).getStatus());
		}
		// Five books that have no cover each queue a cover lookup; "River Song", queued after
		// them, must still get a stored cover larger than 50 bytes.
		for (int i = 1; i <= 5; i++)
			WebBookManager.GetInstance().DownloadWebPages("Unknown " + i, "http://book.easou.com/", null, new ArrayList<ArticleItem>());
		WebBookManager.GetInstance().DownloadWebPages("River Song", "http://book.easou.com/", null, new ArrayList<ArticleItem>());
		Library.waitFor(() -> !BookCoverManager.GetInstance().GetCoverPath("River Song").isEmpty());
		assertTrue(new File(BookCoverManager.GetInstance().GetCoverPath("River Song")).length() > 50);
	}

	@Test
	public void aTickedGroupWhoseFirstChapterIsEmptyIsNotDownloaded() throws Exception {
		BookService.start();
		// Ticking group 1 of "Autumn Rain", whose first chapter is empty, gives the "contents
		// null" toast instead of a download.
		open("Autumn Rain");
		tick(1);
		tap(R.id.webbookindex_dodownload);
		assertEquals(index.getString(R.string.InformWebsiteContentsNull), ShadowToast.getTextOfLatestToast());
		// opening the book asked for a catalog update; the report is not left for other tests
		Library.waitFor(() -> BookService.reports.toString().contains("Autumn Rain"));
		// Removing the report keeps the reports list as the next test expects it.
		BookService.reports.removeIf(report -> report.contains("Autumn Rain"));
	}

	@Test
	public void aRunningCoverLookupThatIsDeletedFreesItsSlot() throws Exception {
		BookService.start();
		BookCoverManager covers = BookCoverManager.GetInstance();
		// Six lookups, 0 to 5, are each added and then deleted while the monitor is held; the loop
		// only completes if a deleted lookup gives up its place for the next one.
		for (int i = 0; i <= 5; i++) {
			WJServerBookItem book = new WJServerBookItem();
			book.setName("Dropped " + i);
			WJServerBookCoverSearching lookup = new WJServerBookCoverSearching();
			lookup.setBook(book);
			synchronized (lookup) {
				covers.AddItem(lookup);
				assertNotEquals("lookup " + i, BookCoverManager.STATUS_READY, covers.getAllItems().get(covers.getAllItems().size() - 1).getStatus());
				covers.DeleteItem(lookup);
			}
		}
	}
}
