/*
 * Coordinates book downloading: it looks up or creates a local book record by name, then hands
 * article and page fetches to the DownloadManager queue as search tasks, and forwards hot-book,
 * search, catalog and new-book requests to WJServerCrawler. Paged catalog downloads run on one
 * low-priority background thread per book name, tracked in downloadThdMap so callers can find and
 * interrupt them, and a thread removes its own entry on the exit paths that call remove. A
 * separate HTTP request fetches the recommended website list as JSON and turns it into
 * BookWebSiteItem objects.
 */
package com.bralavan.mwr.netutils;

import android.util.Log;

import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class WebBookManager {

	/**
	 * Created on the first GetInstance call and then returned by every later call.
	 */
	private static WebBookManager  instance = null;
	/**
	 * Running paged download threads keyed by book name; Hashtable's synchronized methods let
	 * download threads remove entries while callers read or put.
	 */
	private Hashtable<String,Thread> downloadThdMap = null;
	
	private WebBookManager(){
		downloadThdMap = new Hashtable<String,Thread>();
	}
	
	public static WebBookManager GetInstance(){
		if(instance == null){
			instance = new WebBookManager();
		}
		return instance;
	}
	
	/**
	 * Returns the live map itself, so callers can interrupt a book's thread or check whether one
	 * is running.
	 */
	public Hashtable<String,Thread> getDownloadTaskMap(){
		return this.downloadThdMap;
	}
	
	public ArrayList<BookItem> GetHotBooks(){
		return WJServerCrawler.GetInstance().GetHotBooks();
	}
	
	public Map<Integer,ArrayList<BookItem>> SearchBooks(String keyword, int pageNo, int pageSize){
		
    	return WJServerCrawler.GetInstance().SearchBooks(keyword, pageNo, pageSize);
	}
	
	/**
	 * Queues a single article's content fetch; the DownloadManager task does the actual work.
	 */
	public void DownloadWebPage(ArticleItem article){
		ArticleContentSearching webPageSearching = new ArticleContentSearching();
		webPageSearching.setArticleItem(article);
		DownloadManager.GetInstance().AddItem(webPageSearching);
	}
	
	/**
	 * Returns at once if bookName, catalog or pageNoList is null or the list is empty; imageUrl
	 * may be null. The book lookup and record creation run on the calling thread, and only the
	 * page fetching runs on the background thread.
	 */
	public void DownloadWebPages(final String bookName, final CatalogItem catalog, final String imageUrl, final int pageSize, final ArrayList<Integer> pageNoList){
		if(bookName==null|| catalog==null||pageNoList==null || pageNoList.size()<1){
			return;
		}
		String bookID = null;
		// Reuses the first stored book with this name so repeated downloads share one id and
		// folder; otherwise a new UUID names both the record and its directory under the books
		// dir.
		List<Tb_NativeBook> books = Tb_NativeBook.GetBookByName(bookName);
		if(books!=null && books.size()>0){
			bookID = books.get(0).id;
		}else{
			bookID = UUID.randomUUID().toString();
			
			String bookCoverPath = BookCoverManager.GetInstance().GetCoverPath(bookName);
			// With no cover stored yet, a cover search is queued and the record is saved with the
			// null or empty path for now.
			if(bookCoverPath==null || "".equals(bookCoverPath)){
				WJServerBookCoverSearching bcs=new WJServerBookCoverSearching();
				WJServerBookItem sbi=new WJServerBookItem();
				sbi.setName(bookName);
				bcs.setBook(sbi);
				BookCoverManager.GetInstance().AddItem(bcs);
			}
			
			String b_path = GlobalData.Instance().getBooksDir();
			FileUtil.createDirectory(b_path+"/"+bookID);
			
			String srcWebSiteUrl = catalog.getSourceWebSiteUrl();
			Tb_NativeBook book = new Tb_NativeBook();
			book.id = bookID;
			book.bookName = bookName;
			book.author = "";
			book.imagePath = bookCoverPath;
			book.bookPath = b_path+"/"+bookID;
			book.srcWebSiteUrl = srcWebSiteUrl;
			book.type = "";
			book.size = "";
			book.readDate = "";
			book.createDate = new Date().getTime()+"";
			Tb_NativeBook.AddBook(book);
		}
		
		final String downLoadBookId = bookID;
        Thread downloadThread = new Thread(){
            @Override
            public void run() {
            	
            	String catalogUrl = catalog.getCatalogUrl();
            	// Collects the book orders already stored with non-empty content, e.g. orders 1
            	// and 2, so later pages can skip them.
            	ArrayList<ArticleItem> existArticles = NativeBookManager.GetInstance().SearchArticlesByBookName(bookName);
            	
            	ArrayList<Integer> existArticlesIndex=new ArrayList<Integer>();
            	for(ArticleItem art : existArticles){
            		if(!art.GetContent().equals("")){
            			existArticlesIndex.add(art.getBookOrder());
            		}
            	}
            	
            	boolean flag = false;
            	for(int i=0;i<pageNoList.size();i++){
            		// Interruption is checked before each page fetch and again before queueing, so
            		// an interrupt stops work between pages.
            		if(Thread.currentThread().isInterrupted()){
            			downloadThdMap.remove(bookName);
            			return;
            		}
            		
            		int currentIndex = pageNoList.get(i);
            		// Fetches one catalog page with order 0; a null result ends the whole
            		// download, not just this page.
            		Map<Integer,ArrayList<ArticleItem>> map = catalog.GetArticles(currentIndex, pageSize, 0);
            		if(map==null){
            			 downloadThdMap.remove(bookName);
            			 return;
            		}
            		
            		// Only the first entry of the returned map is used and its key is ignored; an
            		// empty map or empty page moves on to the next page number.
            		Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = map.entrySet().iterator();
                	if(it.hasNext()){
                		Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
                		ArrayList<ArticleItem> articles=entry.getValue();
                		if(articles!=null && articles.size()>=1){
                			if(Thread.currentThread().isInterrupted()){
                    			downloadThdMap.remove(bookName);
                    			return;
                    		}
                			// With stored orders {1,2} and a page holding orders 1, 2 and 3 that
                			// all have non-empty content, only order 3 is queued.
                			if(existArticlesIndex.size()>0){
                				ArrayList<ArticleItem> downloadArticles=new ArrayList<ArticleItem>();
                				for(ArticleItem art : articles){
                          			if(!art.GetContent().equals("") && !existArticlesIndex.contains(art.getBookOrder())){
                          				downloadArticles.add(art);
                          			}
                          		}
                				flag = downloadWebPages(downLoadBookId, bookName, catalogUrl, imageUrl, downloadArticles);
                				// false means the thread was interrupted inside downloadWebPages,
                				// which has already removed the map entry.
                				if(!flag){
	            					 return;
	            				}
                			}else{
	            				flag = downloadWebPages(downLoadBookId, bookName, catalogUrl, imageUrl, articles);
	            				if(!flag){
	            					 return;
	            				}
                			}
                		}else{
                			continue;
                		}
                	}else{
                		continue;
                	}
            	}
            	
            	downloadThdMap.remove(bookName);
            }
        };
        downloadThread.setPriority(Thread.MIN_PRIORITY);
        // Tracked before start(), so a thread that ends at once still removes its entry. A second
        // call for the same book name replaces the tracked thread.
        downloadThdMap.put(bookName,downloadThread);
        downloadThread.start();	
	}
	
	/**
	 * Same record lookup or creation as the paged variant, but the source website url comes from
	 * the first article, staying null for an empty list, and queueing happens on the calling
	 * thread.
	 */
	public void DownloadWebPages(final String bookName,final String catalogUrl,final String imageUrl,final ArrayList<ArticleItem> articles){
		
		String bookID = null;
		List<Tb_NativeBook> books = Tb_NativeBook.GetBookByName(bookName);
		if(books!=null && books.size()>0){
			bookID = books.get(0).id;
		}else{
			bookID = UUID.randomUUID().toString();
			
			String bookCoverPath = BookCoverManager.GetInstance().GetCoverPath(bookName);
			if(bookCoverPath==null || "".equals(bookCoverPath)){
				WJServerBookCoverSearching bcs=new WJServerBookCoverSearching();
				WJServerBookItem sbi=new WJServerBookItem();
				sbi.setName(bookName);
				bcs.setBook(sbi);
				BookCoverManager.GetInstance().AddItem(bcs);
			}
			
			String b_path = GlobalData.Instance().getBooksDir();
			FileUtil.createDirectory(b_path+"/"+bookID);
			
			String srcWebSiteUrl = null;
			if(articles!=null && articles.size()>0){
				ArticleItem art_temp = articles.get(0);
				if(art_temp!=null){
					srcWebSiteUrl = art_temp.getSrcWebSiteUrl();
				}
			}
			Tb_NativeBook book = new Tb_NativeBook();
				book.id = bookID;
				book.bookName = bookName;
				book.author = "";
				book.imagePath = bookCoverPath;
				book.bookPath = b_path+"/"+bookID;
				book.srcWebSiteUrl = srcWebSiteUrl;
				book.type = "";
				book.size = "";
				book.readDate = "";
				book.createDate = new Date().getTime()+"";
				Tb_NativeBook.AddBook(book);
		}
		
		downloadWebPages(bookID, bookName, catalogUrl, imageUrl, articles);	
	}
	
	/**
	 * Queues one batch task for all given articles. Returns false only when the current thread is
	 * interrupted, after removing the book's map entry; a null id or name or an empty list queues
	 * nothing and still returns true.
	 */
	private boolean downloadWebPages(String bookID,String bookName,String catalogUrl,String imageUrl,ArrayList<ArticleItem> articles){
		if(bookID!=null && bookName !=null&&articles!=null && articles.size()>=1){
    		BatchArticleContentSearching bs=new BatchArticleContentSearching();
    		bs.setBookId(bookID);
    		bs.setBookName(bookName);
    		bs.setImageUrl(imageUrl);
    		bs.setCatalogUrl(catalogUrl);
    	    bs.setDownloaditems(articles);
    	    if(Thread.currentThread().isInterrupted()){
    			downloadThdMap.remove(bookName);
    			return false;
    		}
    	    DownloadManager.GetInstance().AddItem(bs);
    	}
		return true;
	}
	
	/**
	 * Parses a string of url[name] pairs such as "C[Book] P1[Ch1]", where C and P1 are urls: the
	 * first pair gives catalogUrl and bookName, each later pair becomes one download item. The
	 * string must hold at least one pair, since group() is read straight after the first find.
	 */
	public synchronized void DownloadWebPages(final String urlStr){
    	
    	if(urlStr!=null && !"".equals(urlStr)){
    		ArrayList<WebBookBatchDownloadItem> downloaditems=new ArrayList<WebBookBatchDownloadItem>();
	    	
	
			// Lazy group 1 takes all text since the previous match up to the next '[', group 2 the
			// text up to the following ']'; DOTALL lets group 1 span line breaks, which trim()
			// then strips.
			Pattern classPattern = Pattern.compile("(.*?)\\[(.*?)\\]", Pattern.DOTALL|Pattern.MULTILINE|Pattern.UNIX_LINES);
			Matcher matcher = classPattern.matcher(urlStr);
			
			String catalogUrl="",bookName="";
			// the first "url[name]" pair is the catalog url and the book name
			matcher.find();
			matcher.group();
			// This pattern always has exactly two groups, so this check and the ones in the loop
			// always pass.
			if (matcher.groupCount() > 0) {
				catalogUrl = matcher.group(1).trim();
			}
			if (matcher.groupCount() > 1) {
				bookName = matcher.group(2).trim();
			}
			
			while (matcher.find()) {
				WebBookBatchDownloadItem item = new WebBookBatchDownloadItem();
				
				if (matcher.groupCount() > 0) {
					String artUrl = matcher.group(1).trim();
					
					if(artUrl==null||!artUrl.startsWith("http://")){
						continue;
					}
					
					item.setArticleUrl(artUrl);
				}
				
				if (matcher.groupCount() > 1) {
					String artName = matcher.group(2).trim();
					
					item.setArticleName(artName);
				}
				
				item.setBookName(bookName);
				item.setCatalogUrl(catalogUrl);
				// Orders come from the count already added, so they stay consecutive from 0 even
				// when pairs are skipped.
				item.setBookOrder(downloaditems.size());
				downloaditems.add(item);
			}
			
			
    		BatchWebPageSearching bs=new BatchWebPageSearching();
    		bs.setBookName(bookName);
    	    bs.setDownloaditems(downloaditems);
    	    
    	    DownloadManager.GetInstance().AddItem(bs);	
	    }	    
    }
	
	public boolean AddNewBook(String bookName){
		return WJServerCrawler.GetInstance().AddNewBook(bookName);
	}
	
	public boolean UpdateCatalog(String keyword, String srcUrl, String dirUrl){
		return WJServerCrawler.GetInstance().UpdateCatalog(keyword, srcUrl, dirUrl);
	}
	
	public void HandleNullContent(ArticleItem article){
		WJServerCrawler.GetInstance().HandleNullContent(article);
	}
	
	/**
	 * Returns null when the response is null or empty, when success is false, or when any expected
	 * JSON field is missing or malformed; otherwise one item per row, with the row's imageUrl
	 * appended to the service base path.
	 */
	public ArrayList<BookWebSiteItem> GetWebSites(){
		ArrayList<BookWebSiteItem> items  = new ArrayList<BookWebSiteItem>();
		String artInfo = getWebSiteInfoString();
		if(artInfo==null||"".equals(artInfo)){
			return null;
		}
		try{
			JSONObject jsonObject = new JSONObject(artInfo);  

			boolean success = jsonObject.getBoolean("success");
			if(!success){
				return null;
			}
			
			JSONArray jsonRows = jsonObject.getJSONArray("rows");
			
			int artSize = jsonRows.length();
			for(int i=0;i<artSize;i++){
				JSONObject artObj = jsonRows.getJSONObject(i);
				String name = artObj.getString("name");
				String url = artObj.getString("url");
				String imageUrl = artObj.getString("imageUrl");
				BookWebSiteItem item = new BookWebSiteItem();
				item.setWebSiteName(name);
				item.setWebSiteUrl(url);
				item.setImageUrl("http://service.example/exaWebReader/"+imageUrl);
				items.add(item);
			}
			
			return items;
		}catch(Exception e){
			Log.i("==========WebBookManager====GetWebSites", e.toString());
		}
		
		return null;
	}
	
	/**
	 * Fetches the raw recommended-website JSON with a GET; any exception is logged and leaves the
	 * result null.
	 */
	private String getWebSiteInfoString(){
		String sResult=null;  
		
		DefaultHttpClient httpClient = null;
		try{
			// The timeouts are written into the one static params object that every call shares.
			HttpConnectionParams.setConnectionTimeout(mHttpParameters_getWeb, WebBookManager.mTimeoutConnection);  
			HttpConnectionParams.setSoTimeout(mHttpParameters_getWeb, WebBookManager.mTimeoutSocket); 
			
			httpClient = new DefaultHttpClient(mHttpParameters_getWeb);
			String url = WJURL_GETWEB+"deviceId=1";
			
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(response.getEntity(), "utf-8"); 
		}catch (ClientProtocolException e) {
			Log.i("==========WebBookManager====getWebSiteInfoString", e.toString());
		} catch (IOException e) {
			Log.i("==========WebBookManager====getWebSiteInfoString", e.toString());
		}catch(Exception e){
			Log.i("==========WebBookManager====getWebSiteInfoString", e.toString());
		} finally {
			// also when execute or toString throws
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return sResult;
	}
	
	/**
	 * Connect and read timeouts in milliseconds, 9 s and 30 s, as HttpConnectionParams expects.
	 */
	public static final int mTimeoutConnection = 9000; 
	public static final int mTimeoutSocket = 30000;
	private static final String WJURL_GETWEB = "http://service.example/exaWebReader/device/bookinfos/getRecommendedWebsites.json?";
	
	private final static HttpParams mHttpParameters_getWeb = new BasicHttpParams(); 
}
