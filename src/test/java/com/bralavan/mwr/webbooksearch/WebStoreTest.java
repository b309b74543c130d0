/*
 * Runs WebBookSearchActivity against BookService, started before each test. The tests cover the
 * recommended books, cover images saved to Tb_BookCover, opening a book's index, reports for books
 * that are not opened, searching and reopening the store. Every action ends by running the main
 * looper until the progress dialog closes, so reads of the grid follow the handled answer.
 */
package com.bralavan.mwr.webbooksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_BookCover;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.CatalogItem;
import com.bralavan.mwr.webbookindex.WebBookIndexActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.BookService;

/**
 * The web bookstore and its covers against the book service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {

	/**
	 * Each test sets this; the helpers read views from it.
	 */
	private WebBookSearchActivity store;

	@Before
	public void startService() throws Exception {
		BookService.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private GridView firstPage() {
		ViewGroup pages = (ViewGroup) store.findViewById(R.id.webbooksearch_booksgroup);
		// The first child of the books group wraps the first page's grid; with no pages there is
		// no grid and null is returned.
		return pages.getChildCount() == 0 ? null : (GridView) ((ViewGroup) pages.getChildAt(0)).getChildAt(0);
	}

	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		GridView grid = firstPage();
		// A missing grid gives an empty list, so an empty result can be checked without a null
		// check.
		for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++)
			names.add(((BookItem) grid.getAdapter().getItem(i)).getName());
		return names;
	}

	/** Waits for the worker's answer: the progress dialog closes when it is handled. */
	private void waitForAnswer() throws Exception {
		Library.waitFor(() -> {
			idle();
			return store.mProgressDialog == null;
		});
	}

	private Intent tapBook(String name) {
		GridView grid = firstPage();
		// The book must be on the first page; a missing name gives -1.
		int position = shown().indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		idle();
		return shadowOf(store).getNextStartedActivity();
	}

	private void search(String text) throws Exception {
		// Clears earlier toasts, so a search that shows none is not matched against an old
		// message.
		ShadowToast.reset();
		((EditText) store.findViewById(R.id.webbooksearch_search_editbox)).setText(text);
		store.findViewById(R.id.webbooksearch_search_dosearch).performClick();
		waitForAnswer();
	}

	@Test
	public void recommendedBooksWithCoversSearchAndOpeningABook() throws Exception {
		store = Robolectric.buildActivity(WebBookSearchActivity.class).setup().get();
		waitForAnswer();
		// The recommended books arrive in this order on the first page.
		assertEquals(List.of("Moon Blade", "River Song", "Mountain Path", "Lost Scroll"), shown());
		// A cover is saved for each of the four books, each larger than 50 bytes.
		Library.waitFor(() -> Tb_BookCover.GetAllBookCovers().size() == 4);
		for (Tb_BookCover cover : Tb_BookCover.GetAllBookCovers())
			assertTrue(cover.bookName, new File(cover.imagePath).length() > 50);

		Intent index = tapBook("Moon Blade");
		assertEquals(WebBookIndexActivity.class.getName(), index.getComponent().getClassName());
		CatalogItem catalog = (CatalogItem) index.getSerializableExtra("catalogItem");
		// The index screen receives the book's catalog with its catalog URL.
		assertEquals("http://book.easou.com/book/moon-blade/", catalog.getCatalogUrl());

		tapBook("Mountain Path");
		tapBook("Lost Scroll");
		// These two books send addBook reports instead of opening an index, and the last toast
		// asks the user to wait.
		assertEquals(store.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		Library.waitFor(() -> BookService.reports.size() == 2);
		assertTrue(BookService.reports.contains("device/bookinfos/addBook?{bookName=Mountain Path, deviceId=1}"));
		assertTrue(BookService.reports.contains("device/bookinfos/addBook?{bookName=Lost Scroll, deviceId=1}"));

		store.findViewById(R.id.webbooksearch_searchbook).performClick();
		// A search of only spaces asks for input instead of searching.
		search("  ");
		assertEquals(store.getString(R.string.input_context), ShadowToast.getTextOfLatestToast());
		search("moon");
		// The search ignores case: "moon" finds both books.
		assertEquals(List.of("Moon Blade", "Moonlight Tea"), shown());
		search("No such book");
		assertEquals(store.getString(R.string.find_nothing), ShadowToast.getTextOfLatestToast());
		// With no match, a toast says nothing was found and the grid is cleared.
		assertEquals(List.of(), shown());
	}

	@Test
	public void aStoreOpenedAgainFromTheShelfShowsTheBooks() throws Exception {
		// Opens, leaves for the shelf and stops the store three times; each new screen must still
		// show all four books.
		for (int i = 0; i < 3; i++) {
			ActivityController<WebBookSearchActivity> screen = Robolectric.buildActivity(WebBookSearchActivity.class).setup();
			store = screen.get();
			waitForAnswer();
			assertEquals("store " + (i + 1), 4, shown().size());
			store.findViewById(R.id.webbooksearch_to_localbookstore).performClick();
			screen.pause().stop();
		}
	}
}
