/*
 * Checks that the reader page hands the ad-block filter object to the WebView as its "adblock"
 * JavaScript interface, and that it loads the ad-block script some time after a page starts and
 * again when the page finishes. It also checks that a first start with no stored rules puts the
 * bundled rule list into the config database as rules of type 0. The test opens the first chapter
 * of a stored one-chapter book with fromFlag 1 and drives the WebView client callbacks by hand
 * through Robolectric's shadow.
 */
package com.bralavan.mwr.localbookpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.DbAdapter;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.netutils.AdblockManager;
import com.bralavan.mwr.netutils.ApplicationUtils;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.publicutils.GlobalData;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The ad-block script in the reader's pages, and its rules in the config database on the
 * first start.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockTest {

	/**
	 * The application context, passed to both the AdblockManager and DbAdapter singletons so that
	 * they work on the same config database.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aChapterGetsTheAdBlockScriptWhenItStartsAndWhenItFinishes() throws Exception {
		Tb_NativeBook stored = Library.addBook("Novel", 1, "words");
		ArrayList<ArticleItem> chapters = NativeBookManager.GetInstance().GetBookByID(stored.id).GetArticleItems();
		LocalBookPageActivity reader = Robolectric.buildActivity(LocalBookPageActivity.class,
				new Intent().putExtra("articleItem", chapters.get(0)).putExtra("fromFlag", 1)).setup().get();
		LocalBookWebView web = (LocalBookWebView) reader.findViewById(R.id.webView);
		ShadowWebView page = shadowOf(web);
		AdblockManager.AdblockFilters filters = AdblockManager.Instance(context).getAdblockFilter();
		// assertSame, not assertEquals: the interface must be the very object the manager holds,
		// so that rule changes made through the manager reach the page.
		assertSame(filters, page.getJavascriptInterface("adblock"));

		String script = ApplicationUtils.getAdBlockString(context);
		assertTrue(script.startsWith("javascript:"));
		page.getWebViewClient().onPageStarted(web, "about:blank", null);
		// Straight after onPageStarted nothing is loaded yet, so the script is posted with a
		// delay; three seconds of main-looper time are enough to run it.
		assertNull(page.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(script, page.getLastLoadedUrl());
		// Loading another URL first means the next check can only pass if onPageFinished loaded
		// the script again.
		web.loadUrl("about:blank");
		page.getWebViewClient().onPageFinished(web, "about:blank");
		assertEquals(script, page.getLastLoadedUrl());

		// no rules were stored: the bundled list is, as type 0, in the config database
		assertTrue(context.getDatabasePath(GlobalData.CONFIG_DATABASE).exists());
		assertTrue(DbAdapter.Instance(context).hasRulesofType(0));
		assertEquals(ApplicationUtils.getAdBlockFilters(context), DbAdapter.Instance(context).getRules());
		// The filter object carries the same text as the bundled list, so the page and the
		// database agree on the first start.
		assertEquals(ApplicationUtils.getAdBlockFilters(context), filters.getAdblockFilters());
		assertTrue(filters.getEnabled());
	}
}
