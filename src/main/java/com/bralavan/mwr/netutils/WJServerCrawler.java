/*
 * Talks to a remote book service over HTTP GET and turns its JSON replies into book lists, or
 * sends it notifications from background threads. Each private get...String helper does the same
 * steps. It builds a query URL and writes connection and socket timeouts into its own static
 * parameter set. It then executes the request with a fresh DefaultHttpClient and returns the body
 * as UTF-8 text, or null after any exception. Search and hot-book listing parse the "success" and
 * "rows" fields on the caller's thread, and hot-book parsing also queues cover downloads with
 * BookCoverManager. Adding a book, updating a catalog and reporting missing content each start a
 * new thread and return at once.
 */
package com.bralavan.mwr.netutils;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles information from the book server, such as hot books and search.
 */
public class WJServerCrawler {

	private static final String WJURL_HOTBOOK = "http://service.reader-api.example/exaWebReader/device/bookinfos/getRecommendedBooks.json?";
	/**
	 * Each endpoint has its own HttpParams object, so timeouts set for one request kind stay apart
	 * from the others; that object is reused on every call of its kind.
	 */
	private static final HttpParams mHttpParameters_hotBook = new BasicHttpParams();

	private static final String WJURL_SEARCH_BOOK = "http://service.reader-api.example/exaWebReader/device/bookinfos/search.json?";
	private static final HttpParams mHttpParameters_searchBook = new BasicHttpParams();

	private static final String WJURL_ADDBOOK = "http://service.reader-api.example/exaWebReader/device/bookinfos/addBook?";
	private static final HttpParams mHttpParameters_addBook = new BasicHttpParams();

	private static final String WJURL_UPDATECATA = "http://service.reader-api.example/exaWebReader/device/bookinfos/updateBook?";
	private static final HttpParams mHttpParameters_updateCata = new BasicHttpParams();

	private static final String WJURL_HANDLEWEBSITE = "http://service.reader-api.example/exaWebReader/device/websiteinfos/exception?";
	private static final HttpParams mHttpParameters_handleWebsite = new BasicHttpParams();

	private static final String WJURL_HANDLEART = "http://service.reader-api.example/exaWebReader/device/bookinfos/exception?";
	private static final HttpParams mHttpParameters_handleArt = new BasicHttpParams();

	/**
	 * Timeouts in milliseconds: 9000 to open a connection, 30000 to wait for data on the socket.
	 */
	public static final int mTimeoutConnection = 9000;
	public static final int mTimeoutSocket = 30000;

	/**
	 * Lazily created instance handed out by GetInstance.
	 */
	private static WJServerCrawler instance = null;

	private WJServerCrawler() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static WJServerCrawler GetInstance() {
		if (instance == null) {
			instance = new WJServerCrawler();
		}
		return instance;
	}

	/**
	 * 
	 * Get searching list
	 * 
	 * @param bookName
	 *            word to be searched
	 * 
	 */
	private String getSearchBookInfoString(String bookName, int pageNo,
			int pageSize) {
		String sResult = null;
		DefaultHttpClient httpClient = null;
		try {
			// The timeouts are written into the params before the client is built from them, so
			// the client uses these values.
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_searchBook, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_searchBook, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_searchBook);
			// The one-argument URLEncoder.encode form-encodes with the platform default charset,
			// so a space in the name becomes "+".
			String convertbookName = URLEncoder.encode(bookName);
			// pageNo and pageSize are sent as given; deviceId is always 1.
			String url = WJURL_SEARCH_BOOK + "bookName=" + convertbookName
					+ "&pageNo=" + pageNo + "&pageSize=" + pageSize
					+ "&deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			// The whole body is read as UTF-8 whatever the status code; if anything above throws,
			// sResult stays null.
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getSearchBookInfoString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getSearchBookInfoString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getSearchBookInfoString",
					e.toString());
		} finally {
			// Releases this client's connections whether or not the request succeeded; skipped
			// only when the client was never created.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return sResult;
	}

	/**
	 * 
	 * Get searching list, keyed by the total page count
	 * 
	 * @param keyword
	 *            word to be searched
	 */
	public Map<Integer, ArrayList<BookItem>> SearchBooks(String keyword,
			int pageNo, int pageSize) {
		// The result is a one-entry map whose key is the total page count and whose value is the
		// books parsed from rows. Null comes back for a null or empty body, success false, or any
		// parse error.
		ArrayList<BookItem> results = new ArrayList<BookItem>();
		int totalSize = 0;
		int totalPageCount = 0;
		Map<Integer, ArrayList<BookItem>> returnMap = null;

		String searchBookInfoString = getSearchBookInfoString(keyword, pageNo,
				pageSize);
		if (searchBookInfoString != null && !"".equals(searchBookInfoString)) {
			try {
				JSONObject jsonObject = new JSONObject(searchBookInfoString);
				boolean success = jsonObject.getBoolean("success");
				if (!success) {
					return null;
				}
				// total counts all matches and drives the page count below, while rows supplies
				// the items listed here.
				totalSize = jsonObject.getInt("total");
				JSONArray jsonRows = jsonObject.getJSONArray("rows");
				int bookSize = jsonRows.length();
				for (int i = 0; i < bookSize; i++) {
					String bookName = jsonRows.getJSONObject(
							i).getString("bookName");
					// Only bookName is read from each row; the item's other fields stay unset.
					WJServerBookItem item = new WJServerBookItem();
					item.setName(bookName);

					results.add(item);
				}
			} catch (Exception e) {
				Log.i("==========WJServerCrawler====SearchBooks", e.toString());
				return null;
			}

			// Ceiling division: total 45 with pageSize 20 gives 45 % 20 = 5, so 45 / 20 + 1 = 3
			// pages; total 40 gives exactly 2; total 0 gives key 0 with an empty list.
			if (totalSize % pageSize == 0) {
				totalPageCount = totalSize / pageSize;
			} else {
				totalPageCount = totalSize / pageSize + 1;
			}
			returnMap = new HashMap<Integer, ArrayList<BookItem>>();
			returnMap.put(totalPageCount, results);
			return returnMap;
		}
		return null;
	}

	/**
	 * 
	 * Get hotbook list
	 * 
	 */
	private String getHotBookInfoString() {
		String sResult = null;

		DefaultHttpClient httpClient = null;
		try {
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_hotBook, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_hotBook, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_hotBook);

			// The hot list takes no query parameter other than the fixed deviceId.
			String url = WJURL_HOTBOOK + "deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getHotBookInfoString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getHotBookInfoString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getHotBookInfoString",
					e.toString());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return sResult;
	}

	/**
	 * 
	 * Get hotbook list
	 * 
	 */
	public ArrayList<BookItem> GetHotBooks() {
		// Returns null for a null or empty body, success false, or a JSONException; otherwise a
		// list, which may be empty.
		ArrayList<BookItem> hotBooks = new ArrayList<BookItem>();

		String infoStr = getHotBookInfoString();
		if (infoStr != null && !"".equals(infoStr)) {

			try {

				JSONObject jsonObject = new JSONObject(infoStr);
				boolean success = jsonObject.getBoolean("success");
				if (!success) {
					return null;
				}
				JSONArray jsonRows = jsonObject.getJSONArray("rows");
				int bookSize = jsonRows.length();
				for (int i = 0; i < bookSize; i++) {
					JSONObject bookObj = jsonRows.getJSONObject(i);
					// getString throws if a key is missing, and the JSONException catch below then
					// drops the whole list rather than skipping the row.
					String bookName = bookObj.getString("bookName");
					String author = bookObj.getString("author");
					String bookUrl = bookObj.getString("url");
					// The server's imageUrl is taken as relative to the service root and prefixed
					// here; it is only used when a cover download has to be queued.
					String imageUrl = "http://service.reader-api.example/exaWebReader/"
							+ bookObj.getString("imageUrl");
					WJServerBookItem book = new WJServerBookItem();
					book.setName(bookName);
					book.setAuthor(author);
					book.setBookUrl(bookUrl);

					// A stored cover path from BookCoverManager is used when present; the returned
					// item then carries that local path as its imageUrl.
					String coverPath = BookCoverManager.GetInstance()
							.GetCoverPath(bookName);
					if (coverPath != null && !"".equals(coverPath)) {
						book.setImageUrl(coverPath);
					} else {
						// No cached cover yet: queue a cover download
						WJServerBookCoverSearching bcs = new WJServerBookCoverSearching();
						// The queued item is a separate copy that carries the remote image URL; in
						// this branch the item returned to the caller has no imageUrl set.
						WJServerBookItem sbi = new WJServerBookItem();
						sbi.setName(book.getName());
						sbi.setAuthor(book.getAuthor());
						sbi.setSize(book.getSize());
						sbi.setBookUrl(book.getBookUrl());
						sbi.setImageUrl(imageUrl);
						sbi.setType(book.getType());
						bcs.setBook(sbi);

						BookCoverManager.GetInstance().AddItem(bcs);
					}

					hotBooks.add(book);
				}
			} catch (JSONException e) {
				Log.i("==========WJServerCrawler====GetHotBooks", e.toString());
				return null;
			}

		} else {
			return null;
		}

		return hotBooks;
	}

	/**
	 * 
	 * Add new book
	 * 
	 * @param bookName
	 * 
	 */
	public boolean AddNewBook(String bookName) {

		// Returns true as soon as the thread starts, so the value says nothing about the server's
		// reply, which run discards.
		AddNewBookThread abt = new AddNewBookThread(bookName);
		Thread t = new Thread(abt);
		t.start();
		return true;
	}

	/**
	 * 
	 * Get info addnewbook
	 * 
	 * @param bookName
	 * 
	 */
	private String getAddNewBookString(String bookName) {
		String sResult = null;

		DefaultHttpClient httpClient = null;
		try {

			HttpConnectionParams.setConnectionTimeout(mHttpParameters_addBook, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_addBook, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_addBook);

			// Same default-charset form encoding as the search request.
			String convertbookName = URLEncoder.encode(bookName);
			String url = WJURL_ADDBOOK + "bookName=" + convertbookName
					+ "&deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getAddNewBookString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getAddNewBookString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getAddNewBookString",
					e.toString());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return sResult;
	}

	/**
	 * An inner class, so run can call the enclosing instance's private helper with the name
	 * captured at construction.
	 */
	class AddNewBookThread implements Runnable {

		private String bookName;

		public AddNewBookThread(String bookName) {
			this.bookName = bookName;
		}

		@Override
		public void run() {

			getAddNewBookString(bookName);
		}

	}

	/**
	 * 
	 * Update catalog
	 * 
	 */
	public boolean UpdateCatalog(String bookName, String srcUrl, String dirUrl) {
		// Returns true once the worker thread starts; the update request is sent only if a
		// last-modified time for dirUrl can be read.
		UpdateCatalogThread uct = new UpdateCatalogThread(bookName, srcUrl,
				dirUrl);
		Thread t = new Thread(uct);
		t.start();
		return true;
	}

	/**
	 * 
	 * Update catalog
	 * 
	 */
	private String getUpdateCataString(String bookName, String srcUrl,
			String dirUrl, String lastModifiedTime) {
		String sResult = null;

		DefaultHttpClient httpClient = null;
		try {

			HttpConnectionParams.setConnectionTimeout(mHttpParameters_updateCata, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_updateCata, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_updateCata);

			String convertbookName = URLEncoder.encode(bookName);
			// Only spaces in the timestamp are turned into %20; the book name is URL-encoded,
			// while dirUrl is appended as passed in.
			String convertDate = lastModifiedTime.replaceAll(" ", "%20");
			String url = WJURL_UPDATECATA + "bookName=" + convertbookName
					+ "&directoryUrl=" + dirUrl + "&lastModifiedTime="
					+ convertDate + "&deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getUpdateCataString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getUpdateCataString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getUpdateCataString",
					e.toString());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return sResult;
	}

	class UpdateCatalogThread implements Runnable {

		private String bookName;
		private String srcUrl;
		private String dirUrl;

		public UpdateCatalogThread(String bookName, String srcUrl, String dirUrl) {
			this.bookName = bookName;
			this.srcUrl = srcUrl;
			this.dirUrl = dirUrl;
		}

		@Override
		public void run() {
			// The last-modified lookup runs on this worker thread; a null or empty result skips
			// the update request entirely.
			NetUtil netUtil = new NetUtil();
			String lastModifiedTime = netUtil.getLastModifiedTime(dirUrl);
			if (lastModifiedTime != null && !"".equals(lastModifiedTime)) {
				getUpdateCataString(bookName, srcUrl, dirUrl, lastModifiedTime);
			}
		}
	}

	/**
	 * 
	 * Handle null return article
	 * 
	 * @param article
	 * 
	 */
	public void HandleNullContent(final ArticleItem article) {

		// Read on the calling thread into final locals so the anonymous thread can capture them.
		final String artUrl = article.getUrlPath();
		final String bookId = article.getBookID();
		final String domain = article.getSrcWebSiteUrl();

		new Thread() {

			@Override
			public void run() {

				NetUtil netUtil = new NetUtil();
				// If the article's source site answers, the single article is reported; otherwise
				// the whole site is reported by its domain.
				boolean b_domain = netUtil.checkUrlAvailable(domain);
				if (b_domain) {
					handleArticleException(artUrl, bookId);
				} else {
					handleWebSiteException(domain);
				}
			}

		}.start();

	}

	/**
	 * 
	 * Handle null return domain
	 * 
	 * @param domain
	 * 
	 */
	private boolean handleWebSiteException(String domain) {

		// success ends up true only when the body parses and its "success" field is true; no
		// response or bad JSON yields false. HandleNullContent ignores this value.
		String info = getHandleWebSiteExceptionString(domain);
		boolean success = false;
		if (info != null && !"".equals(info)) {
			try {
				success = new JSONObject(info).getBoolean("success");
			} catch (Exception e) {
				Log.i("==========WJServerCrawler====HandleWebSiteException",
						e.toString());
			}
		}

		return success;
	}

	/**
	 * 
	 * Handle null return domain
	 * 
	 * @param domain
	 * 
	 */
	private String getHandleWebSiteExceptionString(String domain) {
		String sResult = null;

		DefaultHttpClient httpClient = null;
		try {

			HttpConnectionParams.setConnectionTimeout(mHttpParameters_handleWebsite, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_handleWebsite, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_handleWebsite);

			// domain is appended as passed in, with no deviceId.
			String url = WJURL_HANDLEWEBSITE + "domain=" + domain;
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getHandleWebSiteExceptionString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getHandleWebSiteExceptionString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getHandleWebSiteExceptionString",
					e.toString());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return sResult;
	}

	/**
	 * 
	 * Handle null return article
	 * 
	 */
	private boolean handleArticleException(String artUrl, String bookId) {

		// Same outcome rule as handleWebSiteException: true only for a parsed body whose "success"
		// is true.
		String info = getHandleArticleExceptionString(artUrl, bookId);
		boolean success = false;
		if (info != null && !"".equals(info)) {
			try {
				success = new JSONObject(info).getBoolean("success");
			} catch (Exception e) {
				Log.i("==========WJServerCrawler====HandleArticleException",
						e.toString());
			}
		}

		return success;
	}

	/**
	 * 
	 * Handle null return article
	 * 
	 */
	private String getHandleArticleExceptionString(String artUrl, String bookId) {
		String sResult = null;

		DefaultHttpClient httpClient = null;
		try {

			HttpConnectionParams.setConnectionTimeout(mHttpParameters_handleArt, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_handleArt, mTimeoutSocket);
			httpClient=new DefaultHttpClient(mHttpParameters_handleArt);

			// artUrl and bookId are appended as passed in, followed by the fixed deviceId 1.
			String url = WJURL_HANDLEART + "url=" + artUrl + "&bookId=" + bookId
					+ "&deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("==========WJServerCrawler====getHandleArticleExceptionString",
					e.toString());
		} catch (IOException e) {
			Log.i("==========WJServerCrawler====getHandleArticleExceptionString",
					e.toString());
		} catch (Exception e) {
			Log.i("==========WJServerCrawler====getHandleArticleExceptionString",
					e.toString());
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return sResult;
	}
}
