/*
 * Sends getLinks a string in which the book's catalog URL and each chapter URL are followed by
 * their names in square brackets. It then checks that the chapters are saved as one book, each
 * with a link to its stylesheet and the stylesheet stored in its "_files" folder.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bralavan.mwr.Library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BookService;

/**
 * The links that a page hands to getLinks download as a book, with each page's CSS.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksDownloadTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void linksHandedToGetLinksBecomeABookWithItsChaptersAndCss() throws Exception {
		BookService.start();
		String book = "http://book.easou.com/book/moon-blade/";
		// One string holds the catalog URL with the book's name, then "9.html" and "10.html" with
		// the chapter names; the expected result is a book named "Moon Blade" with two chapters.
		AdblockManager.Instance(context).getAdblockFilter().getLinks(
				book + "[Moon Blade]" + book + "9.html[Chapter 9]" + book + "10.html[Chapter 10]");
		// Runs the work posted to the main looper before polling for the stored chapters.
		shadowOf(Looper.getMainLooper()).idle();
		Library.waitFor(() -> NativeBookManager.GetInstance().SearchArticlesByBookName("Moon Blade").size() == 2);

		BookItem shelf = NativeBookManager.GetInstance().SearchBooks("Moon Blade").get(0);
		List<String> names = new ArrayList<String>();
		for (ArticleItem chapter : shelf.GetArticleItems()) {
			names.add(chapter.getName());
			String html = chapter.GetContent();
			assertTrue(html, html.contains("Moon Blade, chapter"));
			String id = new File(chapter.getUrlPath()).getName().replace(".html", "");
			// The saved page links to "<id>_files/style.css" just before "</head>", where id is
			// the page's file name without ".html".
			assertTrue(html, html.contains("<link href=\"" + id + "_files/style.css\" rel=\"stylesheet\" type=\"text/css\"></head>"));
			assertTrue(new File(shelf.getBookUrl(), id + "_files/style.css").length() > 0);
		}
		// Chapters keep the order they were given in, 9 before 10.
		assertEquals(List.of("Chapter 9", "Chapter 10"), names);
	}
}
