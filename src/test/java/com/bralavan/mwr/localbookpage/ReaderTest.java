/*
 * Drives LocalBookPageActivity on chapters of a stored book, opened with fromFlag 1 as the local
 * index opens them. open() primes the BindingBookTurnPageManager singleton before it builds the
 * activity, and the turn buttons move through that list. The helpers read what the page was last
 * given and what the title shows. The tests cover turning past either end, the tap that toggles
 * the top bar, bookmarks, and the zoom kept in the "CONFIG" preferences. They also cover refresh
 * re-reading the chapter file, a restart keeping the chapter that was turned to, and opening a
 * page file by path with fromFlag 4 and no Wi-Fi.
 */
package com.bralavan.mwr.localbookpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.BindingBookTurnPageManager;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.publicutils.GlobalData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader on a stored chapter, as the local index opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Reassigned by every open() call; the helpers always look at the latest reader.
	 */
	private LocalBookPageActivity reader;
	/**
	 * Kept so that a test can drive the lifecycle (pause, stop, restart) of the reader that open()
	 * built.
	 */
	private ActivityController<LocalBookPageActivity> controller;

	private void tap(int id) {
		reader.findViewById(id).performClick();
		// Clicks may post work to the main looper, and idling runs it before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shownText() {
		LocalBookWebView web = (LocalBookWebView) reader.findViewById(R.id.webView);
		// The reader shows chapter text through loadDataWithBaseURL, so the last data passed there
		// is what is on screen.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private String title() {
		return ((TextView) reader.findViewById(R.id.reader_title_text)).getText().toString();
	}

	/**
	 * The turn manager must be set before the activity is built. For example, opened at index 1 of
	 * three chapters, "next" shows the third, and a second "next" reports that there is no next
	 * page.
	 */
	private LocalBookPageActivity open(BookItem book, int chapter) {
		ArrayList<ArticleItem> chapters = book.GetArticleItems();
		BindingBookTurnPageManager.GetInstance().setInfo(chapters, chapter);
		Intent intent = new Intent().putExtra("articleItem", chapters.get(chapter)).putExtra("fromFlag", 1);
		controller = Robolectric.buildActivity(LocalBookPageActivity.class, intent).setup();
		return controller.get();
	}

	@Test
	public void readsChaptersInTurnKeepsTheBookmarkAndTheZoom() throws Exception {
		// on Wi-Fi the reader also asks for its ad banner
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, so that the reader takes the path that also asks for its
		// banner.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Tb_NativeBook stored = Library.addBook("Novel", 1, "first words", "second words", "third words");
		BookItem book = NativeBookManager.GetInstance().GetBookByID(stored.id);
		reader = open(book, 1);
		assertTrue(shownText().contains("second words"));
		// The title is the book name and a 1-based chapter number: index 1 shows "Novel chapter
		// 2".
		assertEquals("Novel chapter 2", title());

		View bar = reader.findViewById(R.id.reader_setting_top_bar);
		LocalBookWebView web = (LocalBookWebView) reader.findViewById(R.id.webView);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart count as a tap. The first tap hides the
		// top bar that is shown after setup, and the second shows it again.
		web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		web.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals(View.GONE, bar.getVisibility());
		web.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
		web.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());

		tap(R.id.reader_setting_next_btn);
		assertTrue(shownText().contains("third words"));
		assertEquals("Novel chapter 3", title());
		tap(R.id.reader_setting_next_btn);
		assertEquals(reader.getString(R.string.noNextPage), ShadowToast.getTextOfLatestToast());
		// Two "previous" taps lead from chapter 3 back to chapter 1; the third one only shows the
		// noPrePage toast.
		tap(R.id.reader_setting_pre_btn);
		tap(R.id.reader_setting_pre_btn);
		assertTrue(shownText().contains("first words"));
		tap(R.id.reader_setting_pre_btn);
		assertEquals(reader.getString(R.string.noPrePage), ShadowToast.getTextOfLatestToast());

		// Bookmarks the current chapter (chapter 1). The button switches to the bookmarked
		// drawable, and exactly one mark is stored for the book.
		tap(R.id.reader_setting_bookmark_btn);
		assertEquals(R.drawable.reader_setting_bookmarked,
				shadowOf(reader.findViewById(R.id.reader_setting_bookmark_btn).getBackground()).getCreatedFromResId());
		ArrayList<ArticleItem> marks = NativeBookManager.GetInstance().GetBookMarks(book);
		assertEquals(1, marks.size());
		assertEquals("Novel chapter 1", marks.get(0).getName());
		// opened again from the index, the chapter still has its bookmark
		reader = open(NativeBookManager.GetInstance().GetBookByID(stored.id), 0);
		assertEquals(R.drawable.reader_setting_bookmarked,
				shadowOf(reader.findViewById(R.id.reader_setting_bookmark_btn).getBackground()).getCreatedFromResId());

		// One zoom-in step stores 125, and a later reader starts at scale 1.25, so the stored
		// value is the scale in percent.
		tap(R.id.reader_setting_zoomin_btn);
		assertEquals(125, reader.getSharedPreferences("CONFIG", 0).getInt("webViewScaleValue", 0));
		reader = open(book, 2);
		assertEquals(1.25f, ((LocalBookWebView) reader.findViewById(R.id.webView)).getScale(), 0.001f);
		tap(R.id.reader_setting_back_btn);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void refreshReloadsTheChapterAndARestartKeepsTheTurnedToOne() throws Exception {
		Tb_NativeBook stored = Library.addBook("Saga", 1, "first words", "second words", "third words");
		BookItem book = NativeBookManager.GetInstance().GetBookByID(stored.id);
		reader = open(book, 0);
		// Rewrites the first chapter's file on disk; refresh must read the file again rather than
		// show what it already loaded.
		Library.write(book.GetArticleItems().get(0).getUrlPath(), "first words, corrected");
		tap(R.id.reader_setting_refresh_btn);
		assertTrue(shownText().contains("first words, corrected"));

		tap(R.id.reader_setting_next_btn);
		// A full stop and restart cycle. The reader still shows the second chapter it was turned
		// to, and "next" goes on to the third, so the turn position survives the restart.
		controller.pause().stop().restart().start().resume();
		assertTrue(shownText().contains("second words"));
		tap(R.id.reader_setting_next_btn);
		assertTrue(shownText().contains("third words"));
	}

	@Test
	public void opensAPageFileGivenByItsPathOnADeviceWithoutWifi() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No Wi-Fi network info at all; the reader must still open and show the page.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		String path = GlobalData.Instance().getBooksDir() + "/page.html";
		Library.write(path, "a saved page");
		// fromFlag 4 with a urlString path takes the place of the articleItem extra.
		Intent intent = new Intent().putExtra("urlString", path).putExtra("fromFlag", 4);
		reader = Robolectric.buildActivity(LocalBookPageActivity.class, intent).setup().get();
		assertTrue(shownText().contains("a saved page"));
	}
}
