/*
 * Covers the shelf activity: books fill pages of a paged grid, a swipe turns the page, a tap opens
 * the book's index, the find bar filters as text is typed, and delete mode removes the ticked
 * books. Each helper idles the main looper after it acts, because the shelf refreshes through
 * posted work. The last test checks the two paging adapters directly, without an activity.
 */
package com.bralavan.mwr.localbookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_DownloadItem;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.localbookindex.LocalBookIndexActivity;
import com.bralavan.mwr.netutils.BindingBookItem;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.DownloadManager;
import com.bralavan.mwr.publicutils.GlobalData;
import com.bralavan.mwr.reuse.view.PagesBooksAdapter;
import com.bralavan.mwr.reuse.view.PagesBooksAdapterState;
import com.bralavan.mwr.reuse.view.PagesScrollLayout;
import com.bralavan.mwr.reuse.view.PagesServerBooksAdapter;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The shelf, finding on it, and deleting from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	private LocalBookStoreActivity shelf;

	private void openShelf() {
		shelf = Robolectric.buildActivity(LocalBookStoreActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each child of this layout is one page, and its first child is that page's GridView.
	 */
	private PagesScrollLayout pages() {
		return (PagesScrollLayout) shelf.findViewById(R.id.localbookstore_booksgroup);
	}

	private GridView page(int index) {
		return (GridView) ((ViewGroup) pages().getChildAt(index)).getChildAt(0);
	}

	private void tap(int id) {
		shelf.findViewById(id).performClick();
		idle();
	}

	/** Taps a book the way the grid reports it: with the row view that the adapter made. */
	private void tapBook(GridView grid, int position) {
		// getView with a null convertView builds a new row, and performItemClick passes it to the
		// grid's item listener as a real tap would.
		View row = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(row, position, 0);
		idle();
	}

	private String bookName(GridView grid, int position) {
		return ((BookItem) grid.getAdapter().getItem(position)).getName();
	}

	/**
	 * A down, one move and an up within 100 ms on the same row. Dragging from 250 to 50 turns to
	 * the next page, and the opposite drag turns back.
	 */
	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		pages().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		pages().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 100, 0));
		pages().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	/**
	 * Only the dot for the current page shows text, its 1-based page number; if no dot has text,
	 * the result is an empty string.
	 */
	private String currentDot() {
		ViewGroup dots = (ViewGroup) shelf.findViewById(R.id.localbookstore_bottomlayout);
		for (int i = 0; i < dots.getChildCount(); i++) {
			CharSequence text = ((TextView) dots.getChildAt(i)).getText();
			if (text.length() > 0)
				return text.toString();
		}
		return "";
	}

	@Test
	public void booksFillPagesASwipeTurnsOneAndATapOpensTheIndex() throws Exception {
		// Seventeen books here and one more below make eighteen. At 16 to a page, the shelf has
		// two pages holding 16 and 2 books.
		for (int i = 1; i <= 17; i++)
			Library.addBook(String.format("Book %02d", i), 1000 + i, "text " + i);
		// the newest book has a cover file of its own (a 7 x 9 image)
		String cover = GlobalData.Instance().getBookCoverDir() + "/cover.png";
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(7, 9, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.FileOutputStream out = new java.io.FileOutputStream(cover);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Tb_NativeBook withCover = Library.addBook("Covered", 2000, "text");
		// The cover record is linked to the book by its name, and its path points at the PNG file
		// written above.
		com.bralavan.mwr.databaseutils.Tb_BookCover record = new com.bralavan.mwr.databaseutils.Tb_BookCover();
		record.imageID = "c1";
		record.bookName = "Covered";
		record.imagePath = cover;
		com.bralavan.mwr.databaseutils.Tb_BookCover.AddCover(record);

		openShelf();
		assertEquals(2, pages().getChildCount());
		assertEquals(16, page(0).getAdapter().getCount());
		assertEquals(2, page(1).getAdapter().getCount());
		// The shelf lists the book added with 2000 first and "Book 17" (1017) second.
		assertEquals(withCover.bookName, bookName(page(0), 0));
		ImageView coverView = (ImageView) page(0).getAdapter().getView(0, null, page(0))
				.findViewById(R.id.localbookpagebookitem_bookimg);
		// A width of 7 shows that the cover came from the decoded file.
		assertEquals(7, coverView.getDrawable().getIntrinsicWidth());
		assertEquals("1", currentDot());

		swipe(250, 50);
		assertEquals("2", currentDot());
		swipe(50, 250);
		assertEquals("1", currentDot());

		// Position 1 is "Book 17". The tap starts LocalBookIndexActivity with the book in the
		// "bookItem" extra.
		tapBook(page(0), 1);
		Intent opened = shadowOf(shelf).getNextStartedActivity();
		assertEquals(LocalBookIndexActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Book 17", ((BookItem) opened.getSerializableExtra("bookItem")).getName());
	}

	@Test
	public void findFiltersAsOneTypesAndCancelOrBackRestoresTheShelf() throws Exception {
		Library.addBook("Red River", 1, "a");
		Library.addBook("Red Moon", 2, "b");
		Library.addBook("Blue Sea", 3, "c");
		openShelf();

		tap(R.id.localbookstore_findbook);
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.localbookstore_findlayout).getVisibility());
		EditText find = (EditText) shelf.findViewById(R.id.localbookstore_find_editbox);
		// The grid is filtered as the text changes, with no submit step.
		find.setText("Red");
		idle();
		assertEquals(2, page(0).getAdapter().getCount());
		find.setText("Red M");
		idle();
		assertEquals(1, page(0).getAdapter().getCount());
		assertEquals("Red Moon", bookName(page(0), 0));
		find.setText("Green");
		idle();
		// When nothing matches, the shelf has no page at all, not one empty page.
		assertEquals(0, pages().getChildCount());

		tap(R.id.localbookstore_find_cancel);
		assertEquals(3, page(0).getAdapter().getCount());
		assertEquals(View.GONE, shelf.findViewById(R.id.localbookstore_findlayout).getVisibility());

		tap(R.id.localbookstore_findbook);
		find.setText("Blue");
		idle();
		assertEquals(1, page(0).getAdapter().getCount());
		// While the find bar is open, the back key is consumed: onKeyDown returns true, the full
		// list comes back, and the toolbar shows again.
		assertTrue(shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(3, page(0).getAdapter().getCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.localbookstore_toolbarlayout).getVisibility());
	}

	@Test
	public void deleteWantsATickThenRemovesTheTickedBooksAndStopsTheirDownloads() throws Exception {
		final Tb_NativeBook first = Library.addBook("First", 1, "a", "b");
		final Tb_NativeBook second = Library.addBook("Second", 2, "c");
		Tb_NativeBook kept = Library.addBook("Kept", 3, "d");
		// A paused batch download for "First"; deleting that book must mark the download as
		// stopped.
		Tb_DownloadItem download = new Tb_DownloadItem();
		download.id = "dl1";
		download.bookName = "First";
		download.status = DownloadManager.STATUS_PAUSE;
		download.downloadType = DownloadManager.DOWNLOAD_TYPE_BATCH;
		Tb_DownloadItem.AddDownloadItem(download);
		openShelf();

		tap(R.id.localbookstore_deletebook);
		// Confirming with nothing ticked only shows the uncheck tip, and no book is deleted.
		tap(R.id.localbookstore_delete_confirm);
		assertEquals(shelf.getString(R.string.book_house_book_delete_uncheck_tip), ShadowToast.getTextOfLatestToast());

		// The order on the shelf is Kept, Second, First, so positions 1 and 2 tick Second and
		// First.
		tapBook(page(0), 1);
		tapBook(page(0), 2);
		tap(R.id.localbookstore_delete_confirm);
		// The deletion finishes after the confirm returns, so each poll idles the looper and then
		// checks whether the grid is down to one book.
		Library.waitFor(() -> {
			idle();
			return page(0).getAdapter().getCount() == 1;
		});

		assertFalse(new File(first.bookPath).exists());
		assertFalse(new File(second.bookPath).exists());
		assertTrue(new File(kept.bookPath).exists());
		assertEquals(1, page(0).getAdapter().getCount());
		assertEquals("Kept", bookName(page(0), 0));
		assertEquals(1, Tb_DownloadItem.GetAllDownloadItem().get(0).isStop);
	}

	@Test
	public void anExactMultipleOfThePageSizeEndsOnAFullPage() {
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		for (int i = 0; i < 20; i++)
			books.add(new BindingBookItem());
		Context context = RuntimeEnvironment.getApplication();
		PagesBooksAdapter shelfPages = new PagesBooksAdapter(context, PagesBooksAdapterState.STATE_BOOKS, books, 10, null);
		PagesServerBooksAdapter storePages = new PagesServerBooksAdapter(context, PagesBooksAdapterState.STATE_BOOKS, books, 10, null);
		shelfPages.setCurrentPageNo(1);
		storePages.setCurrentPageNo(1);
		assertEquals(10, shelfPages.getCount());
		assertEquals(10, storePages.getCount());
		// there is no third, empty page to turn to
		shelfPages.setCurrentPageNo(2);
		storePages.setCurrentPageNo(2);
		assertEquals(1, shelfPages.getCurrentPageNo());
		assertEquals(1, storePages.getCurrentPageNo());
	}
}
