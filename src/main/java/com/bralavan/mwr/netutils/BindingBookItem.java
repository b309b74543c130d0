/*
 * Extends BookItem for a book bound to a server-side catalog lookup and a local article table.
 * GetCatalogItems calls getCatalogInfoString to fetch JSON for the book's name, then turns each
 * row into a WJServerCatalogItem. When srcWebSiteUrl matches a row's source, only that row is
 * returned. GetArticleItems reads the book's saved articles from SQLite by id. The name and id
 * must be set before these methods are called.
 */
package com.bralavan.mwr.netutils;

import com.bralavan.mwr.databaseutils.SqliteTemp;
import com.bralavan.mwr.databaseutils.Tb_NativeArticle;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BindingBookItem extends BookItem{
	
	/**
	 * Base of the catalog query; getCatalogInfoString appends the bookName and deviceId
	 * parameters, so it ends with "?".
	 */
	private static final String WJURL_GETCATA = "http://service.bookserver.example/exaWebReader/device/bookinfos/findByBookName.json?";
	
	/**
	 * Source site that GetCatalogItems narrows to; when null, every row is returned.
	 */
	private String srcWebSiteUrl;
	
	public String getSrcWebSiteUrl() {
		return srcWebSiteUrl;
	}

	public void setSrcWebSiteUrl(String srcWebSiteUrl) {
		this.srcWebSiteUrl = srcWebSiteUrl;
	}

	/**
	 * Book key passed as the bookID parameter in GetArticleItems' query.
	 */
	private String id;
	
	/**
	 * Shared by all instances; getCatalogInfoString sets both timeouts on it before each client is
	 * built.
	 */
	private static final HttpParams mHttpParameters_getCata = new BasicHttpParams();
	
	/**
	 * Milliseconds, so 30 seconds each for connecting and for socket reads.
	 */
	public static final int mTimeoutConnection = 30000;
	
	public static final int mTimeoutSocket = 30000;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	private boolean mCheck;
	
	public boolean isCheck() {
		return mCheck;
	}

	public void setCheck(boolean check) {
		this.mCheck = check;
	}

	/**
	 * Always returns null here.
	 */
	@Override
	public ArrayList<ArticleItem> GetArticleItemsNextPage() {
		return null;
	}

	@Override
	public ArrayList<CatalogItem> GetCatalogItems() {
		ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();
		String bookName = this.getName();
		String artInfo = getCatalogInfoString(bookName);
		// A null or empty response skips parsing and returns null. If "success" is false, or a key
		// is missing, returnItems stays null and so does the result.
		if(artInfo != null && !"".equals(artInfo))
		{
			ArrayList<CatalogItem> returnItems = null;
			try
			{
				JSONObject jsonObject = new JSONObject(artInfo);
				boolean success = jsonObject.getBoolean("success");
				if(success)
				{
					JSONArray jsonRows = jsonObject.getJSONArray("rows");
					int webSiteSize = jsonRows.length();
					ArrayList<CatalogItem> allItems = new ArrayList<CatalogItem>();
					for(int i = 0; i < webSiteSize ; i++)
					{
						JSONObject webSiteObj = jsonRows.getJSONObject(i);
						String webSiteName = webSiteObj.getString("sourceName");
						String webSiteUrl = webSiteObj.getString("source");
						String catalogPageUrl = webSiteObj.getString("bookUrl");
						WJServerCatalogItem cata = new WJServerCatalogItem(this);
						cata.setCatalogUrl(catalogPageUrl);
						cata.setSourceWebSiteUrl(webSiteUrl);
						cata.setSourceWebSiteName(webSiteName);
						allItems.add(cata);
						// 只返回与指定来源网站匹配的目录
						if(srcWebSiteUrl != null && srcWebSiteUrl.equals(webSiteUrl))
						{
							items.add(cata);
							return items;
						}
					}
					// Assigned only after the loop ends, so a bad row anywhere yields null, not a
					// partial list.
					returnItems = allItems;
				}
			}
			catch(Exception ee)
			{
				
			}
			return returnItems;
		}
		return null;
	}
	
	private String getCatalogInfoString(String bookName){
		String sResult = null;
		DefaultHttpClient httpClient = null;
		try{
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_getCata, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_getCata, mTimeoutSocket);
			httpClient = new DefaultHttpClient(mHttpParameters_getCata);
			// The one-argument encode uses the platform default charset and turns spaces into "+".
			String convertbookName = URLEncoder.encode(bookName);
			String url = WJURL_GETCATA + "bookName=" + convertbookName + "&deviceId=1";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			// The body is read as UTF-8 whatever the status code; any exception leaves sResult
			// null.
			sResult = EntityUtils.toString(response.getEntity(), "utf-8");
		}catch (ClientProtocolException e) {
			sResult = null;
		}catch (IOException e) {
			sResult = null;
		}catch (Exception e) {
			sResult = null;
		} finally {
			// Each call builds its own client, and shutdown releases its connections on success or
			// failure.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return sResult;
	}

	@Override
	public ArrayList<ArticleItem> GetArticleItems() {
		
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		String bookId = getId();
		
		// "group by articleName" keeps one row per article name, and "order by bookorder asc" sets
		// the reading order of the returned list.
		try {
			List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
					new String[]{ bookId },
					Tb_NativeArticle.SQL_SELECT +
					" where bookID = ? group by articleName" +
					" order by bookorder asc ");

			for (Tb_NativeArticle nativeArticle : nativeArticles) {
				BindingArticleItem art = new BindingArticleItem(this);
				art.setId(nativeArticle.id);
				art.setName(nativeArticle.articleName);

				// Only "1", compared ignoring case, marks a bookmark; null or any other value
				// gives false.
				if ("1".equalsIgnoreCase(nativeArticle.isBookMark))
					art.setBookMark(true);
				else
					art.setBookMark(false);
				art.setBookMarkTime(nativeArticle.bookmarkDate);
				art.setEditDate(nativeArticle.readDate);

				art.setUrlPath(nativeArticle.savePath);
				art.setBookOrder(nativeArticle.bookorder);
				
				arts.add(art);
			}
		} catch (Exception e) {
		}
		
		// Never null: on a query or mapping failure, the caller gets whatever articles were added
		// before it, possibly none.
		return arts;
	}

}
