/*
 * Fills Tb_DownloadItem with three batch downloads, one finished and two paused, then opens
 * WebDownloadManagerActivity over them. The test filters the list by type through a dialog, clears
 * finished items and cancels one download. Both actions are confirmed in an alert, and a negative
 * answer leaves everything unchanged. The screen's list, the table and DownloadManager are checked
 * after each step.
 */
package com.bralavan.mwr.webdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.databaseutils.Tb_DownloadItem;
import com.bralavan.mwr.netutils.DownloadItem;
import com.bralavan.mwr.netutils.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The download manager screen over the downloads kept in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

	/**
	 * Built after the rows are stored, so the screen loads all three.
	 */
	private WebDownloadManagerActivity screen;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a row straight to the table; finished and total give the progress shown on the
	 * screen.
	 */
	private static void store(String id, String name, int status, int finished, int total) {
		Tb_DownloadItem item = new Tb_DownloadItem();
		item.id = id;
		item.bookName = name;
		item.status = status;
		item.finishedCount = finished;
		item.totalCount = total;
		item.downloadDate = "2026/12/01";
		item.downloadType = DownloadManager.DOWNLOAD_TYPE_BATCH;
		Tb_DownloadItem.AddDownloadItem(item);
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.download_listview);
	}

	/**
	 * A fresh view from the adapter, which the screen's own view class builds.
	 */
	private WebDownloadListItemView row(int position) {
		return (WebDownloadListItemView) list().getAdapter().getView(position, null, list());
	}

	private static String text(WebDownloadListItemView row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Presses a button of the latest alert and runs the main looper so the screen handles the
	 * answer.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void listsStoredDownloadsFiltersThemAndClearsOrCancelsAfterAsking() {
		store("done", "Done Book", DownloadManager.STATUS_FINISH, 3, 3);
		store("paused", "Paused Book", DownloadManager.STATUS_PAUSE, 1, 4);
		store("other", "Other Book", DownloadManager.STATUS_PAUSE, 0, 2);
		// The list keeps the order in which the rows were stored.
		screen = Robolectric.buildActivity(WebDownloadManagerActivity.class).setup().get();

		assertEquals(3, list().getAdapter().getCount());
		WebDownloadListItemView paused = row(1);
		assertEquals("Paused Book", text(paused, R.id.book_name_textview));
		// The type label is followed by finished/total, and 1 of 4 shows as 25 percent progress.
		assertEquals(screen.getString(R.string.download_batch) + " 1/4", text(paused, R.id.download_type_textview));
		assertEquals(25, paused.getProgressBar().getProgress());

		// The type dialog offers three choices; choice 1 shows only finished downloads, so one row
		// remains.
		screen.findViewById(R.id.download_typelist_layout).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, types.getListView().getAdapter().getCount());
		assertEquals(screen.getString(R.string.download_type_downloading), types.getListView().getAdapter().getItem(2));
		shadowOf(types).clickOnItem(1);
		idle();
		assertEquals(screen.getString(R.string.download_type_downloaded),
				((TextView) screen.findViewById(R.id.download_typelist_textview)).getText().toString());
		assertEquals(1, list().getAdapter().getCount());
		Button clear = (Button) screen.findViewById(R.id.download_startandclear_all_button);
		// With the finished filter on, the shared button reads "clear all".
		assertEquals(screen.getString(R.string.download_clear_all), clear.getText().toString());

		clear.performClick();
		// Declining keeps the row; confirming removes it from the list and from the table, leaving
		// the two paused rows.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, list().getAdapter().getCount());
		clear.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(2, Tb_DownloadItem.GetAllDownloadItem().size());

		// Choice 0 shows every download again, so the two paused rows are back.
		screen.findViewById(R.id.download_typelist_layout).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		// Cancelling the first paused row also asks first; on confirmation the row is removed from
		// the table, leaving only "other".
		row(0).getCancelDownloadButton().performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list().getAdapter().getCount());
		row(0).getCancelDownloadButton().performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list().getAdapter().getCount());
		assertEquals(1, Tb_DownloadItem.GetAllDownloadItem().size());
		assertEquals("other", Tb_DownloadItem.GetAllDownloadItem().get(0).id);

		// "Stop all" marks the remaining row stopped in the table, and the manager's first item is
		// that same book.
		screen.findViewById(R.id.download_stop_all_button).performClick();
		assertEquals(1, Tb_DownloadItem.GetAllDownloadItem().get(0).isStop);
		DownloadItem left = DownloadManager.GetInstance().getAllItems().get(0);
		assertEquals("Other Book", left.getBookName());
	}
}
