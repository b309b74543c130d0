/*
 * Calls the web book service directly through WebBookManager, WJServerBookItem, catalog and
 * article items, Rule and NetUtil, against the BookService started before each test. It covers
 * paged searches, catalogs per source, cached content rules and chapter content. It also covers
 * three failure cases: the service answering success:false, a site that does not answer, and a
 * page with nothing in it.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BookService;

/**
 * The service calls that the web store, web index, content rules and reports rest on, with their
 * branches: the service says success:false, the site does not answer, the page holds nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

	@Before
	public void startService() throws Exception {
		BookService.start();
	}

	private static WJServerBookItem book(String name) {
		WJServerBookItem book = new WJServerBookItem();
		book.setName(name);
		return book;
	}

	private static WJServerArticleItem chapter(String site, String url) {
		// The article is built with null and given only the site and page URL needed to fetch its
		// content.
		WJServerArticleItem art = new WJServerArticleItem(null);
		art.setSrcWebSiteUrl(site);
		art.setUrlPath(url);
		return art;
	}

	@Test
	public void searchIsPagedAndCatalogsComeBySource() {
		// The key of the returned map is the total number of matches and the value is the
		// requested page. "MOON" matches 2 books, so page 2 with size 1 holds only "Moonlight
		// Tea", and a search with no match has key 0.
		Map<Integer, ArrayList<BookItem>> second = WebBookManager.GetInstance().SearchBooks("MOON", 2, 1);
		assertEquals(2, (int) second.keySet().iterator().next());
		assertEquals("Moonlight Tea", second.get(2).get(0).getName());
		assertEquals(List.of(0), List.copyOf(WebBookManager.GetInstance().SearchBooks("nothing like it", 1, 10).keySet()));

		ArrayList<CatalogItem> sources = book("Moon Blade").GetCatalogItems();
		assertEquals(2, sources.size());
		assertEquals("http://far-library.example", sources.get(1).getSourceWebSiteUrl());
		// Page 3 of size 4 covers chapters 9 to 12 of 30. The key is the 30-chapter total, and
		// "Chapter 9" has book order 8, counted from zero.
		Map<Integer, ArrayList<ArticleItem>> page = sources.get(0).GetArticles(3, 4, 0);
		assertEquals(30, (int) page.keySet().iterator().next());
		assertEquals("Chapter 9", page.get(30).get(0).getName());
		assertEquals(8, page.get(30).get(0).getBookOrder());
		// An unknown book has no sources, so the list is empty rather than null.
		assertTrue(book("Unknown book").GetCatalogItems().isEmpty());

		// a source the service does not carry: it answers success:false
		WJServerCatalogItem elsewhere = new WJServerCatalogItem(book("Moon Blade"));
		elsewhere.setSourceWebSiteUrl("http://nowhere.example");
		// A success:false answer makes GetArticles return null rather than an empty map.
		assertNull(elsewhere.GetArticles(1, 4, 0));

		// The book's latest chapters come newest first, "Chapter 30" at the head of the two.
		ArrayList<ArticleItem> latest = book("Moon Blade").GetArticleItems();
		assertEquals(2, latest.size());
		assertEquals("Chapter 30", latest.get(0).getName());
		assertEquals(2, WebBookManager.GetInstance().GetWebSites().size());
	}

	@Test
	public void contentRulesArePerSiteAndCachedAndEmptyPagesGiveNothing() {
		RuleItem rule = Rule.instance().getContentRule("http://book.easou.com");
		assertEquals("<div id=\"content\">.+?</div>", rule.getRule());
		assertEquals("utf-8", rule.getCode());
		// A second request for the same site returns the same cached rule object; a site with no
		// rule gives null.
		assertSame(rule, Rule.instance().getContentRule("http://book.easou.com"));
		assertNull(Rule.instance().getContentRule("http://nowhere.example"));

		String site = "http://book.easou.com";
		assertEquals("<div id=\"content\">River Song, chapter 4: the story goes on.</div>",
				chapter(site, site + "/book/river-song/4.html").GetContent());
		// An empty page, a missing page and a site that does not answer all give an empty string
		// rather than null.
		assertEquals("", chapter(site, site + "/book/river-song/5.html").GetContent());
		assertEquals("", chapter(site, site + "/book/river-song/99.html").GetContent());
		assertEquals("", chapter("http://far-library.example", "http://far-library.example/book/moon-blade/1.html").GetContent());

		NetUtil net = new NetUtil();
		assertTrue(net.checkUrlAvailable(site));
		// The second source does not answer, so it is reported unavailable and has no
		// last-modified time (null).
		assertFalse(net.checkUrlAvailable("http://far-library.example"));
		assertEquals(BookService.LAST_MODIFIED, net.getLastModifiedTime(site + "/book/moon-blade/"));
		assertNull(net.getLastModifiedTime("http://far-library.example/book/moon-blade/"));
	}
}
