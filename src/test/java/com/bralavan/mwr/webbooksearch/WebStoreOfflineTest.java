/*
 * Opens the web bookstore before BookService is started, so the service cannot be reached. The
 * store must say so and show no books. Content rules requested in that state come back null, and
 * the next request after the service starts fetches them.
 */
package com.bralavan.mwr.webbooksearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.Library;
import com.bralavan.mwr.netutils.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BookService;

/**
 * The web bookstore and content rules when the book service can't be reached (its stand-in is
 * not started at first).
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreOfflineTest {

	@Test
	public void theStoreSaysTheServiceCannotBeReachedAndRulesComeOnceItAnswers() throws Exception {
		WebBookSearchActivity store = Robolectric.buildActivity(WebBookSearchActivity.class).setup().get();
		// Runs the main looper until the store's progress dialog is closed, meaning the failed
		// answer was handled.
		Library.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return store.mProgressDialog == null;
		});
		// The failure shows the disconnect toast, and no page of books is added to the group.
		assertEquals(store.getString(R.string.disconnectWebNet), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) store.findViewById(R.id.webbooksearch_booksgroup)).getChildCount());

		// content rules that could not be fetched are fetched once the service answers
		assertNull(Rule.instance().getContentRule("http://book.easou.com"));
		// A failed fetch is not cached: the same request returns a rule once the service answers.
		BookService.start();
		assertNotNull(Rule.instance().getContentRule("http://book.easou.com"));
	}
}
