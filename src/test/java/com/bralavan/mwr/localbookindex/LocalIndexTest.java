/*
 * Robolectric tests of LocalBookIndexActivity on books stored with Library. The catalog is split
 * into pages whose row count depends on the screen, and the test moves through them with the
 * previous and next buttons and with a seek-bar dialog. A tapped row opens the local reader, or
 * for a chapter whose file is missing or empty, a toast and the web index. The bookmark tab lists
 * only marked chapters. A book with no chapters, or a name that matches none, shows a toast and no
 * rows.
 */
package com.bralavan.mwr.localbookindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.localbookpage.LocalBookPageActivity;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.webbookindex.WebBookIndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A book's local index, paged to the screen, with its bookmarks tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalIndexTest {

	/**
	 * The activity under test, set by open and read by every helper below.
	 */
	private LocalBookIndexActivity index;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the index and waits for the worker that measures the page and reads the chapters. */
	private void open(Intent intent) throws Exception {
		index = Robolectric.buildActivity(LocalBookIndexActivity.class, intent).setup().get();
		// Polls up to 100 times, 50 ms apart (5 s), until the page label has text or a toast has
		// appeared. The cases with nothing to show produce only a toast, so both ends count.
		for (int i = 0; i < 100 && pageText().length() == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	private void openBook(Tb_NativeBook book) throws Exception {
		// The book is read back through NativeBookManager and passed as the serializable
		// "bookItem" extra.
		open(new Intent().putExtra("bookItem", NativeBookManager.GetInstance().GetBookByID(book.id)));
	}

	private String pageText() {
		return ((TextView) index.findViewById(R.id.localbookindex_pagenumbers)).getText().toString();
	}

	private ListView list() {
		return (ListView) index.findViewById(R.id.localbookindex_cataloglist);
	}

	private void tap(int id) throws Exception {
		index.findViewById(id).performClick();
		idle();
	}

	private ArticleItem row(int position) {
		return (ArticleItem) list().getAdapter().getItem(position);
	}

	private Intent tapRow(int position) {
		// performItemClick with a null view still calls the list's click listener for that
		// position.
		list().performItemClick(null, position, 0);
		idle();
		return shadowOf(index).getNextStartedActivity();
	}

	@Test
	public void chaptersArePagedToTheScreenAndOpenInTheReaderOrOnTheWeb() throws Exception {
		String[] chapters = new String[20];
		for (int i = 0; i < chapters.length; i++)
			chapters[i] = "text of " + (i + 1);
		chapters[2] = null; // the third chapter's file is missing
		chapters[3] = ""; // the fourth chapter's file is empty
		// Twenty chapters: the third with no file, the fourth with an empty file, the rest with
		// text.
		Tb_NativeBook book = Library.addBook("Long Book", 1, chapters);
		openBook(book);

		int rows = list().getAdapter().getCount();
		// The rows per page come from the screen, so the test reads them rather than fixing a
		// number. Fewer than 20 means at least two pages.
		assertTrue("a page holds at least one row", rows >= 1 && rows < 20);
		// Ceiling division: with 7 rows a page, (20 + 6) / 7 = 3 pages.
		int pages = (20 + rows - 1) / rows;
		assertEquals(index.getString(R.string.pagenumber) + "1 / " + pages, pageText());
		// On the first page the previous button is hidden.
		assertEquals(View.INVISIBLE, index.findViewById(R.id.localbookindex_prevpage).getVisibility());
		assertEquals("Long Book chapter 1", row(0).getName());

		tap(R.id.localbookindex_nextpage);
		assertEquals(index.getString(R.string.pagenumber) + "2 / " + pages, pageText());
		// Page 2 begins one past the first page's rows, e.g. chapter 8 with 7 rows a page.
		assertEquals("Long Book chapter " + (rows + 1), row(0).getName());
		tap(R.id.localbookindex_prevpage);
		assertEquals("Long Book chapter 1", row(0).getName());

		tap(R.id.localbookindex_pagenumberslayout);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar seek = (SeekBar) shadowOf(dialog).getView();
		// The seek bar's progress is the page counted from 0, so pages - 1 selects the last page.
		seek.setProgress(pages - 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(index.getString(R.string.pagenumber) + pages + " / " + pages, pageText());
		// The last page holds the remainder: with 7 rows a page, 20 - 2 * 7 = 6 rows.
		assertEquals(20 - (pages - 1) * rows, list().getAdapter().getCount());
		assertEquals(View.INVISIBLE, index.findViewById(R.id.localbookindex_nextpage).getVisibility());

		tap(R.id.localbookindex_prevpage);
		// Steps back until page 1; the space after "1" keeps a label such as "10 / 12" from
		// matching.
		while (!pageText().startsWith(index.getString(R.string.pagenumber) + "1 "))
			tap(R.id.localbookindex_prevpage);
		// Row 1 is chapter 2, whose file has text, so it opens in the local reader with fromFlag
		// 1.
		Intent reader = tapRow(1);
		assertEquals(LocalBookPageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(1, reader.getIntExtra("fromFlag", 0));
		assertEquals("Long Book chapter 2", ((ArticleItem) reader.getSerializableExtra("articleItem")).getName());

		// Row 2 is the third chapter, whose file is missing: a toast asks to download again and
		// the web index opens instead.
		Intent web = tapRow(2);
		assertEquals(index.getString(R.string.PleaseDownloadAgain), ShadowToast.getTextOfLatestToast());
		assertEquals(WebBookIndexActivity.class.getName(), web.getComponent().getClassName());
		// Row 3, the fourth chapter with an empty file, also leads to the web index.
		assertEquals(WebBookIndexActivity.class.getName(), tapRow(3).getComponent().getClassName());
	}

	@Test
	public void bookmarksTabListsTheMarkedChapters() throws Exception {
		Tb_NativeBook book = Library.addBook("Marked", 1, "one", "two", "three");
		// The second chapter is marked before the index opens, so the bookmark tab has exactly one
		// entry.
		ArticleItem second = NativeBookManager.GetInstance().GetBookByID(book.id).GetArticleItems().get(1);
		NativeBookManager.GetInstance().AddBookMark(second);
		openBook(book);
		assertEquals(3, list().getAdapter().getCount());

		tap(R.id.localbookindex_bookmark);
		// The list changes after the tab tap rather than during it, so this polls until only the
		// marked chapter shows.
		Library.waitFor(() -> {
			idle();
			return list().getAdapter().getCount() == 1;
		});
		assertEquals("Marked chapter 2", row(0).getName());
		tap(R.id.localbookindex_catalog);
		Library.waitFor(() -> {
			idle();
			return list().getAdapter().getCount() == 3;
		});
	}

	@Test
	public void anEmptyCatalogAndAnUnknownNameSayThereIsNothing() throws Exception {
		// A book with no chapters shows the noResult toast and an empty list.
		openBook(Library.addBook("Empty", 1));
		assertEquals(index.getString(R.string.noResult), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list().getAdapter().getCount());

		// Without the reset, the old toast would end open's polling loop at once and be read as
		// the new result.
		ShadowToast.reset();
		// A "BOOK_NAME" that matches no book should give the find_nothing toast and leave the next
		// button hidden.
		open(new Intent().putExtra("BOOK_NAME", "No such book"));
		assertEquals(index.getString(R.string.find_nothing), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, index.findViewById(R.id.localbookindex_nextpage).getVisibility());
	}
}
