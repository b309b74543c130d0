package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bralavan.mwr.Library;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BookService;

/**
 * Job 14: the links that a page hands to getLinks download as a book, with each page's CSS.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksDownloadTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void linksHandedToGetLinksBecomeABookWithItsChaptersAndCss() throws Exception {
		BookService.start();
		String book = "http://book.easou.com/book/moon-blade/";
		AdblockManager.Instance(context).getAdblockFilter().getLinks(
				book + "[Moon Blade]" + book + "1.html[Chapter 1]" + book + "2.html[Chapter 2]");
		shadowOf(Looper.getMainLooper()).idle();
		Library.waitFor(() -> NativeBookManager.GetInstance().SearchArticlesByBookName("Moon Blade").size() == 2);

		BookItem shelf = NativeBookManager.GetInstance().SearchBooks("Moon Blade").get(0);
		for (ArticleItem chapter : shelf.GetArticleItems()) {
			String html = chapter.GetContent();
			assertTrue(html, html.contains("Moon Blade, chapter"));
			String id = new File(chapter.getUrlPath()).getName().replace(".html", "");
			assertTrue(html.contains("<link href=\"" + id + "_files/style.css\""));
			assertTrue(new File(shelf.getBookUrl(), id + "_files/style.css").length() > 0);
		}
	}
}
