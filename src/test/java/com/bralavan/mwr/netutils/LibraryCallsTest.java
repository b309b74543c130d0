/*
 * Drives NativeBookManager, the local shelf, through its public calls, with test data written
 * straight to the web pages folder and the article table. The first test follows loose pages as
 * they become a book, that book merging with another, growing and being renamed. The second checks
 * today's downloads, searches, bookmarks and the recently used lists, whose dates are set around
 * the start of today. The third shows that a single page fetched through WebBookManager lands as a
 * loose page rather than in a book. The manager is a singleton, so every call in a test sees the
 * state left by the calls before it.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralavan.mwr.Library;
import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BookService;

/**
 * The library calls of NativeBookManager on stored books and loose articles.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	/**
	 * The shared singleton: anything stored by one call, such as a created book, is visible to
	 * every later call in the same test.
	 */
	private final NativeBookManager library = NativeBookManager.GetInstance();

	/** A loose article: a downloaded page with its "_files" folder and a row without a book. */
	private static void addLoose(String name, long downloadDate) throws Exception {
		// Loose pages live directly in the web pages folder, so the id, the page file and its
		// "_files" folder are all built from this one directory.
		String dir = GlobalData.Instance().getWebPagesDir();
		Tb_NativeArticle art = new Tb_NativeArticle();
		// Spaces become underscores, so "Page A" is stored as Page_A.html with a Page_A_files
		// folder.
		art.id = name.replace(' ', '_');
		art.articleName = name;
		art.savePath = dir + "/" + art.id + ".html";
		// The date is stored as a string; the ordering checks later depend on it ("Page B" with 2
		// comes before "Page A" with 1).
		art.downloadDate = "" + downloadDate;
		Library.write(art.savePath, "page " + name);
		// The folder must exist before the stylesheet can be written into it; the first test later
		// checks that this file moves along with the page.
		new File(dir + "/" + art.id + "_files").mkdirs();
		Library.write(dir + "/" + art.id + "_files/style.css", "p{}");
		Tb_NativeArticle.AddArticle(art);
	}

	/**
	 * Accepts mixed lists and reads the name through BookItem or ArticleItem; any other element
	 * type fails the cast.
	 */
	private static ArrayList<String> names(ArrayList<?> items) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object item : items)
			names.add(item instanceof BookItem ? ((BookItem) item).getName() : ((ArticleItem) item).getName());
		return names;
	}

	@Test
	public void looseArticlesMakeABookThatMergesGrowsAndIsRenamed() throws Exception {
		addLoose("Page A", 1);
		addLoose("Page B", 2);
		ArrayList<ArticleItem> loose = library.GetAllArticles();
		// Loose articles are listed newest download first: "Page B" (date 2) comes before "Page A"
		// (date 1).
		assertEquals(Arrays.asList("Page B", "Page A"), names(loose));

		// With no books (null) and a list of loose articles, the articles are moved into a new
		// book, so none stay loose afterwards.
		library.CreateNewBook("Made", "Me", "", null, loose);
		assertTrue(library.GetAllArticles().isEmpty());
		BookItem made = library.SearchBooks("Made").get(0);
		assertEquals("Me", made.getAuthor());
		ArrayList<ArticleItem> madeArticles = made.GetArticleItems();
		assertEquals(2, madeArticles.size());
		for (ArticleItem art : madeArticles) {
			// Each moved page's path now lies under the new book's folder, and its content still
			// reads back.
			assertTrue(art.getUrlPath().startsWith(made.getBookUrl() + "/"));
			assertTrue(art.GetContent().startsWith("page "));
		}
		// The "_files" folder travelled with its page into the book folder.
		assertTrue(new File(made.getBookUrl(), "Page_A_files/style.css").exists());

		Tb_NativeBook other = Library.addBook("Other", 5, "x", "y");
		// With a list of books and no articles (null), the books are merged into one; the old book
		// folders are removed and only "Merged" stays on the shelf.
		library.CreateNewBook("Merged", "", "", new ArrayList<BookItem>(Arrays.asList(made, library.GetBookByID(other.id))), null);
		assertEquals(Arrays.asList("Merged"), names(library.GetAllBooks()));
		assertFalse(new File(made.getBookUrl()).exists());
		assertFalse(new File(other.bookPath).exists());
		BookItem merged = library.GetAllBooks().get(0);
		// Two chapters from "Made" plus the two contents given to Library.addBook make 4; the last
		// one is "y", so the merged book keeps "Made" first and then the other book in its order.
		assertEquals(4, merged.GetArticleItems().size());
		assertEquals("y", merged.GetArticleItems().get(3).GetContent());

		addLoose("Page C", 3);
		// Moving the one new loose page raises the merged book from 4 to 5 chapters and leaves no
		// loose articles.
		library.AddArticlesToBook(null, library.GetAllArticles(), merged);
		assertEquals(5, library.SearchArticlesByBookName("Merged").size());
		assertTrue(library.GetAllArticles().isEmpty());

		library.UpdateBook(merged, "Renamed", "Writer", "/cover.png");
		// The id is read through BindingBookItem, which is what the shelf returns; an unknown id
		// gives null.
		BookItem renamed = library.GetBookByID(((BindingBookItem) merged).getId());
		assertEquals("Renamed", renamed.getName());
		assertEquals("Writer", renamed.getAuthor());
		assertEquals("/cover.png", renamed.getImageUrl());
		assertNull(library.GetBookByID("no such id"));
	}

	@Test
	public void bookmarksRecentReadsTodaysDownloadsAndSearches() throws Exception {
		long now = System.currentTimeMillis();
		// One millisecond before the start of today is the latest moment that still counts as
		// yesterday.
		long yesterday = DateUtil.getTodayBeginMsec() - 1;
		Library.addBook("Old Tale", yesterday, "o1");
		Tb_NativeBook fresh = Library.addBook("Fresh Tale", now, "f1", "f2");
		addLoose("Today Page", now);
		addLoose("Old Page", yesterday);

		assertEquals(Arrays.asList("Fresh Tale"), names(library.GetAllTodayDownloadBooks()));
		assertEquals(Arrays.asList("Fresh Tale"), names(library.SearchTodayDownloadBooks("Tale")));
		assertTrue(library.SearchTodayDownloadBooks("Old").isEmpty());
		assertEquals(Arrays.asList("Today Page"), names(library.GetAllTodayDownloadArticles()));
		assertEquals(Arrays.asList("Today Page"), names(library.SearchTodayDownloadArticles("Page")));
		assertEquals(Arrays.asList("Old Page"), names(library.SearchArticles("Old")));
		// Both books match "Tale"; the newer "Fresh Tale" is listed first.
		assertEquals(Arrays.asList("Fresh Tale", "Old Tale"), names(library.SearchBooks("Tale")));
		assertTrue(library.SearchBooks("Nothing like it").isEmpty());

		BookItem book = library.GetBookByID(fresh.id);
		ArticleItem second = book.GetArticleItems().get(1);
		library.AddBookMark(second);
		// Only the bookmarked second chapter is returned, and a fresh read of the chapters sees
		// the flag.
		assertEquals(Arrays.asList("Fresh Tale chapter 2"), names(library.GetBookMarks(book)));
		assertTrue(book.GetArticleItems().get(1).isBookMark());
		library.DeleteBookMark(second);
		assertTrue(library.GetBookMarks(book).isEmpty());

		library.AddToMRUList(library.SearchBooks("Old Tale").get(0));
		assertEquals("Old Tale", library.GetMRUBooks().get(0).getName());
		library.AddToMRUList(second);
		assertEquals("Fresh Tale chapter 2", library.GetMRUArticles().get(0).getName());
		// The loose pages come newest download first: today's page, then yesterday's.
		assertEquals(Arrays.asList("Today Page", "Old Page"), names(library.GetMRDArticles()));
	}

	@Test
	public void aSinglePageDownloadedFromTheWebIsALoosePage() throws Exception {
		BookService.start();
		WJServerBookItem book = new WJServerBookItem();
		book.setName("Moon Blade");
		// GetArticles(1, 1, 0) asks for page 1 of size 1; the map's single list is taken without
		// depending on its key.
		ArticleItem page = book.GetCatalogItems().get(0).GetArticles(1, 1, 0).values().iterator().next().get(0);
		WebBookManager.GetInstance().DownloadWebPage(page);
		// The download runs in the background, so the test polls until the loose article appears.
		Library.waitFor(() -> library.GetAllArticles().size() == 1);
		ArticleItem loose = library.GetAllArticles().get(0);
		assertEquals("Chapter 1", loose.getName());
		// A single page is saved directly in the web pages folder, not in a book folder.
		assertEquals(GlobalData.Instance().getWebPagesDir(), new File(loose.getUrlPath()).getParent());
		assertTrue(loose.GetContent().contains("Moon Blade, chapter 1"));
	}
}
