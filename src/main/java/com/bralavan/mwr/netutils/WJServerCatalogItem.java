/*
 * Fetches one page of a book's chapter list from a single source site and turns it into article
 * items. GetArticles builds the request from the owning book's name and this catalog's source URL,
 * then parses the JSON rows. It returns a one-entry map whose key is the reported total chapter
 * count and whose value is that page of articles. getArticleInfoString sends the GET with book
 * name, source, fixed device id, page number and page size, and it logs and returns null on any
 * exception.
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

public class WJServerCatalogItem extends CatalogItem {
	//爬虫请求网址
	private static final String WJURL = "http://service.bookinfo.example/exaWebReader/device/bookinfos/findBooks.json?";
	
	// 设置该类应该使用的超时时间。单位：毫秒
	public static final int mTimeoutConnection = 9000;
	public static final int mTimeoutSocket = 30000;
	/**
	 * Shared by all instances and given the same timeouts again on each request.
	 */
	private static final HttpParams mHttpParameters = new BasicHttpParams(); 
	
	//已知书名构造函数
	public WJServerCatalogItem(BookItem book){
		super(book);
	}
	//获取URL对应书每页文章的列表清单
	@Override
	public Map<Integer, ArrayList<ArticleItem>> GetArticles(int pageNo, int pageSize, int order) {
		
		//每页文章列表
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		//书的总文章数
		int totalSize = 0;
		//文章的创建时间
		String currentDate = "";
		//得到书名
		String bookName = GetBookItem().getName();
		//获取来源网站网址
		String websiteUrl = getSourceWebSiteUrl();
		//爬取JSON信息
		String artInfo = getArticleInfoString(bookName, websiteUrl, currentDate, pageNo, pageSize);
		
		//判断JSON以及成功读取
		boolean success = false;
		
		// Returns null when the body is null or empty, when success is false, or on a
		// JSONException; otherwise it returns a map with exactly one entry.
		if (null != artInfo &&!"".equals(artInfo)){
			try{
				//JSON内容
				JSONObject jsonObject = new JSONObject(artInfo);
				//判断是否成功开始读取
				success = jsonObject.getBoolean("success");
				if(!success){
					return null;
				}
				
				//读取返回的JSON-正文部分
				JSONArray jsonRows = jsonObject.getJSONArray("rows");
				int bookSize = jsonRows.length();
				//遍历所有返回的内容,获取每个内容列表
				for (int i = 0; i < bookSize; i++) 
				{
					
					JSONObject bookObj = jsonRows.getJSONObject(i);
					
					String bookId = bookObj.getString("id");
					String createTime = bookObj.getString("updateTime");
					String bookUrl = bookObj.getString("bookUrl");
					// Each row overwrites totalSize, so the map key is the last row's total; with
					// zero rows the key stays 0.
					totalSize = bookObj.getInt("total");
					
					
					// Articles from all rows go into one list, and each article carries its row's
					// id as book ID and its own sort value as book order.
					JSONArray jsonArts = bookObj.getJSONArray("detail");
					int artSize = jsonArts.length();
					
					for (int j = 0; j < artSize; j++) 
					{
					
					JSONObject artObj = jsonArts.getJSONObject(j);
					
					String artName = artObj.getString("title");
					String artUrl = artObj.getString("url");
					int artOrder = artObj.getInt("sort");
					
					WJServerArticleItem artItem = new WJServerArticleItem(GetBookItem());
					artItem.setName(artName);
					artItem.setUrlPath(artUrl);
					// The source site name and URL come from this catalog item, not from the row.
					artItem.setSrcWebSiteName(getSourceWebSiteName());
					artItem.setSrcWebSiteUrl(getSourceWebSiteUrl());
					artItem.setBookOrder(artOrder);
					artItem.setBookID(bookId);
					
					//增加到返回的列表
					arts.add(artItem);
					}

					
				}
				
			}catch(JSONException e){
				// A missing key or a wrong type in any row discards the whole page.
				Log.i("==========WJServerCatalogItem====GetBookCatalogArticles", e.toString());
				return null;
			}
			
	
			Map<Integer, ArrayList<ArticleItem>> returnMap = new HashMap<Integer, ArrayList<ArticleItem>>();
			// Example: one row with total 120 and 20 detail entries gives a map of 120 to a list
			// of 20 articles.
			returnMap.put(totalSize, arts);
			return returnMap;
			
		}
		
	
		return null;
	}
	
	//爬取关于本书内容列表信息
	private String getArticleInfoString(String bookName, String websiteUrl, String date, int pageNo, int pageSize){
		String sResult;
		DefaultHttpClient httpClient = null;
		try
		{
			//设置请求参数 
			HttpConnectionParams.setConnectionTimeout(mHttpParameters, mTimeoutConnection);
			HttpConnectionParams.setSoTimeout(mHttpParameters, mTimeoutSocket);
			//初始化HTTP客户端
			httpClient = new DefaultHttpClient(mHttpParameters);
			
			//get method
			String convertbookName = URLEncoder.encode(bookName);
			String convertWebSiteUrl = URLEncoder.encode(websiteUrl);
			String convertCurrentDate = URLEncoder.encode(date);
			
			// Example: page 2 with size 20 for name X gives bookName=X&source=(encoded
			// source)&deviceId=1&pageNo=2&pageSize=20; pageNo and pageSize are appended as given.
			String url = WJURL + "bookName="+convertbookName + "&source="+convertWebSiteUrl + "&deviceId=1" + "&pageNo=" + pageNo+"&pageSize="+pageSize;
			HttpGet httpGet = new HttpGet(url); 
			//获取响应请求
			HttpResponse response = httpClient.execute(httpGet);
			//抽取响应正文
			sResult =EntityUtils.toString(response.getEntity(),
													"utf-8");
		}
		catch (ClientProtocolException e)
		{
			Log.i("==========WJServerCatalogItem====getArticleInfoString", e.toString());
			sResult = null;
		}
		catch (IOException e)
		{
			Log.i("==========WJServerCatalogItem====getArticleInfoString", e.toString());
			sResult = null;
		}
		catch (Exception e)
		{
			Log.i("==========WJServerCatalogItem====getArticleInfoString", e.toString());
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
