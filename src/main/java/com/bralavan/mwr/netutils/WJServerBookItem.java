/*
 * Adapts a book to the lookup service by its name. GetArticleItems fetches the latest-chapter list
 * and wraps each row as a WJServerArticleItem. GetCatalogItems fetches the per-source book list
 * and wraps each row as a WJServerCatalogItem tied to this book. Each list method calls its own
 * fetch helper, which sends a GET with the URL-encoded name and a fixed device id and returns the
 * UTF-8 body or null. A null list means the body was null or empty, the service reported failure,
 * or parsing failed; an empty list means the service succeeded with no rows.
 */
package com.bralavan.mwr.netutils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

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

public class WJServerBookItem extends BookItem{
	//爬虫请求网址
	private static final String WJURL_GETART = "http://service.bookinfo.example/exaWebReader/device/bookinfos/getLatestChapter.json?";
	private static final String WJURL_GETCATA = "http://service.bookinfo.example/exaWebReader/device/bookinfos/findByBookName.json?";
	
	// 设置该类应该使用的超时时间。单位：毫秒
	public static final int mTimeoutConnection = 9000;
	public static final int mTimeoutSocket = 30000;
	/**
	 * Each endpoint has its own static parameter object, shared by all instances, and every
	 * request sets the same 9 s connect and 30 s socket timeouts on it.
	 */
	private static final HttpParams mHttpParameters_getArt = new BasicHttpParams();
	private static final HttpParams mHttpParameters_getCata = new BasicHttpParams();
	
	//获取文章目录列表
	@Override
	public ArrayList<ArticleItem> GetArticleItems() {
		
		//返回的ArticItem列表
		ArrayList<ArticleItem> items = new ArrayList<ArticleItem>();
		
		//得到书名
		String bookName = getName();
		// A null name makes URLEncoder throw inside the helper, which then returns null, so this
		// method returns null as well.
		String artInfo = getArticleInfoString(bookName);
		boolean success = false;
		

		if (null != artInfo &&!"".equals(artInfo)){
			try{
				
				//JSON内容
				JSONObject jsonObject = new JSONObject(artInfo);
				//判断是否成功开始读取
				success = jsonObject.getBoolean("success");
				
				if(success){
					//读取返回的JSON-正文部分
					JSONArray jsonRows = jsonObject.getJSONArray("rows");
					int artSize = jsonRows.length();
					//遍历所有返回的内容,获取每个内容列表
					for (int i = 0; i < artSize; i++) 
					{
						
						// Each getString call throws when its key is missing, and the catch below
						// then discards the whole list instead of skipping the row.
						JSONObject artObj = jsonRows.getJSONObject(i);
						
						String webSiteName = artObj.getString("sourceName");
						String webSiteUrl = artObj.getString("source");
						String title = artObj.getString("title");
						String url = artObj.getString("url");
						
						// Each article keeps a reference to this book, and its source site name
						// and URL come from the same row as its title and link.
						WJServerArticleItem art = new WJServerArticleItem(this);
						art.setSrcWebSiteName(webSiteName);
						art.setSrcWebSiteUrl(webSiteUrl);
						art.setName(title);
						art.setUrlPath(url);
						
						//增加到返回的列表
						items.add(art);
					}
				}
				else{
					items = null;
				}
				
			}catch(Exception e){
				items = null;
			}
			
			
			// Reached only with a non-empty body: a successful response with zero rows gives an
			// empty list, not null.
			return items;
			
		}
		
	
		return null;
	}
	
	//获取最新章节信息
	private String getArticleInfoString(String bookName){
		String sResult;
		DefaultHttpClient httpClient = null;
		try
		{
			//设置请求参数 
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_getArt, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_getArt, mTimeoutSocket);
			//初始化HTTP客户端
			httpClient = new DefaultHttpClient(mHttpParameters_getArt);
			
			//get method
			String convertbookName = URLEncoder.encode(bookName);
			String url = WJURL_GETART + "bookName="+convertbookName + "&deviceId=1";
			HttpGet httpGet = new HttpGet(url); 
			//获取响应请求
			HttpResponse response = httpClient.execute(httpGet);
			//抽取响应正文
			sResult =EntityUtils.toString(response.getEntity(),
													"utf-8");
		}
		catch (ClientProtocolException e)
		{
			sResult = null;
		}
		catch (IOException e)
		{
			sResult = null;
		}
		catch (Exception e)
		{
			sResult = null;
		}
		finally
		{
			//释放连接
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
		return sResult;
	}
	
	@Override
	public ArrayList<ArticleItem> GetArticleItemsNextPage() {

		// No paging is offered for this source, so callers always receive null.
		return null;
	}
	
	
	@Override
	public ArrayList<CatalogItem> GetCatalogItems() {
		ArrayList<CatalogItem> items = new ArrayList<CatalogItem>();

		//得到书名
		String bookName = getName();

		// Uses the same name-based lookup as the cover search, but reads each row's source and
		// bookUrl instead of its image URL.
		String artInfo = getCatalogInfoString(bookName);

		boolean success = false;

		if (null != artInfo &&!"".equals(artInfo)){
			try{

				//JSON内容
				JSONObject jsonObject = new JSONObject(artInfo);

				//判断是否成功开始读取
				success = jsonObject.getBoolean("success");
				if(success){
					//读取返回的JSON-正文部分
					JSONArray jsonRows = jsonObject.getJSONArray("rows");
					int webSiteSize = jsonRows.length();
					for (int i = 0; i < webSiteSize; i++)
					{
						JSONObject webSiteObj = jsonRows.getJSONObject(i);
						String webSiteName = webSiteObj.getString("sourceName");
						String webSiteUrl = webSiteObj.getString("source");
						// The row's bookUrl becomes the catalog page URL, and its source becomes
						// the site URL that WJServerCatalogItem later sends when it requests
						// chapter pages.
						String catalogPageUrl = webSiteObj.getString("bookUrl");
						
					
						WJServerCatalogItem cata = new WJServerCatalogItem(this);
						cata.setCatalogUrl(catalogPageUrl);
						cata.setSourceWebSiteUrl(webSiteUrl);
						cata.setSourceWebSiteName(webSiteName);

						items.add(cata);
					}
				}
				else{
					items = null;
				}

			}catch(JSONException e){
				items = null;
			}

			return items;

		}


		return null;
	}
	
	/**
	 * Follows the same request pattern as getArticleInfoString, but targets the book-name lookup
	 * endpoint and uses its own timeout parameters.
	 */
	private String getCatalogInfoString(String bookName){
		String sResult;
		DefaultHttpClient httpClient = null;
		try
		{
			//设置请求参数 
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_getCata, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters_getCata, mTimeoutSocket);
			//初始化HTTP客户端
			httpClient = new DefaultHttpClient(mHttpParameters_getCata);
			
			//get method
			String convertbookName = URLEncoder.encode(bookName);
			String url = WJURL_GETCATA + "bookName="+convertbookName + "&deviceId=1";
			
			HttpGet httpGet = new HttpGet(url); 
			//获取响应请求
			HttpResponse response = httpClient.execute(httpGet);
			//抽取响应正文
			sResult =EntityUtils.toString(response.getEntity(),
													"utf-8");
		}
		catch (ClientProtocolException e)
		{
			sResult = null;
		}
		catch (IOException e)
		{
			sResult = null;
		}
		catch (Exception e)
		{
			sResult = null;
		}
		finally
		{
			//释放连接
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		
		return sResult;
	}
}
