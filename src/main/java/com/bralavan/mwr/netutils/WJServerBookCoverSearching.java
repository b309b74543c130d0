/*
 * Finds and stores a cover image for one book on a background thread, then tells every registered
 * listener how the search ended. Start launches a thread whose run calls doCrawler. doCrawler
 * first tries the book's own image URL, then each image URL returned by a book-name lookup, and
 * hands each candidate to saveImage until one succeeds. saveImage downloads the image into the
 * cover directory and records it in the cover table, unless the cover manager already has a path
 * for that book name. setBook must be called before Start, because doCrawler reads the book
 * without a null check.
 */
package com.bralavan.mwr.netutils;

import android.util.Log;

import com.bralavan.mwr.databaseutils.Tb_BookCover;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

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

public class WJServerBookCoverSearching implements IDownload, Runnable{
	/**
	 * Base of the lookup request; getImageInfoString appends the URL-encoded book name and a fixed
	 * device id.
	 */
	private static final String WJURL = "http://service.bookinfo.example/exaWebReader/device/bookinfos/findByBookName.json?";
	
	protected ArrayList<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
	/**
	 * Volatile so that a Stop call made from another thread is seen by the row loop in doCrawler;
	 * Start clears it before each run.
	 */
	protected volatile boolean isStop = false;
	private BookItem book = null;
	protected Thread thread = null;
	
	// 设置该类应该使用的超时时间。单位：毫秒
	public static final int mTimeoutConnection = 9000;
	public static final int mTimeoutSocket = 30000;
	/**
	 * One parameter object is shared by every instance, and each request sets the same two
	 * timeouts on it before building its client.
	 */
	private static final HttpParams mHttpParameters = new BasicHttpParams();
	
	//设置图书信息
	public void setBook(BookItem book){
		this.book = book;
	}
	
	@Override
	public void Start() {
		isStop = false;
		// A new thread is created on each call, and the field simply takes the newest thread.
		thread = new Thread(WJServerBookCoverSearching.this);
		thread.start();
	}

	@Override
	public void run() {
		doCrawler();
	}
	//获取并保存封面图片
	private void doCrawler(){
		// Locking the instance makes runs started by repeated Start calls on the same object
		// execute one after another instead of interleaving.
		synchronized(this){
			try{
				/*------------------------------- 尝试从图书信息中获取封面 ---------------------------------------------*/
				String bookCoverImageUrl = book.getImageUrl();// 从图书信息中获取封面
				if (null != bookCoverImageUrl && !"".equals(bookCoverImageUrl))
				{
					// If saving this URL fails, control falls through to the web lookup instead of
					// reporting failure.
					boolean b = saveImage(bookCoverImageUrl,book.getName(),book.getBookUrl());
					if (b)
					{
						for (int j =0;j<listeners.size();j++){
							listeners.get(j).onItemFinish(WJServerBookCoverSearching.this,1, 1);
						}
						// Returning here skips the failure notification at the end, so each
						// listener hears exactly one result per run.
						return;
					}
					
				}
				
				/*------------------------------- 尝试从网上获取封面 ---------------------------------------------*/
				String wjBookName = book.getName();
				String artInfo = getImageInfoString(wjBookName);
				// A body that is not a JSON object throws here, and the catch below turns that
				// into a failure notification.
				JSONObject jsonObject = new JSONObject(artInfo);
				
				// getBoolean throws when the key is missing, which also ends as a failure.
				boolean success = jsonObject.getBoolean("success");
				if (success)
				{
					//读取返回的JSON-正文部分
					JSONArray jsonRows = jsonObject.getJSONArray("rows");
					int webSiteSize = jsonRows.length();
					//遍历所有返回的内容,获取每个内容列表
					for (int i = 0; i < webSiteSize && !isStop; i++) 
					{
						//内容列表信息
						JSONObject webSiteObj = jsonRows.getJSONObject(i);
						//图片网址
						String wjImagePath = webSiteObj.getString("imageUrl");
						// Rows are tried in order. The first one whose image saves, or Stop, ends
						// the search.
						if(null != wjImagePath && !"".equals(wjImagePath)){
							//从图片网址中获取图片并保存到封面目录
							boolean b = saveImage(wjImagePath, book.getName(),book.getBookUrl());
							if (b)
							{
								for (int j =0;j<listeners.size();j++){
									listeners.get(j).onItemFinish(WJServerBookCoverSearching.this,1, 1);
								}
								return;
							}
						}	
					}
				}
				
			}catch(Exception e){
				Log.i("==========WJServerBookCoverSearching====doCrawler", e.toString());
			}
			// Listeners hear a failure (0, 1) from an exception as when no candidate saves.
			for (int i=0;i<listeners.size();i++){
				listeners.get(i).onItemFinish(WJServerBookCoverSearching.this,0, 1);
			}
		}
	}
	
	/**
	 * Fetches the lookup response for a book name as a UTF-8 string and gives null on any
	 * exception; the client's connection manager is shut down either way, so each call uses a
	 * fresh client.
	 */
	private String getImageInfoString(String bookName){
		String sResult = null;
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
			// Example: a name of "A B" is sent as bookName=A+B&deviceId=1, because URLEncoder
			// applies form encoding.
			String url = WJURL + "bookName="+convertbookName + "&deviceId=1";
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
	
	//获取保存图片
	private boolean saveImage(String imageUrl, String bookName,String bookUrl){
		// Returns true when the image was written and recorded. It also returns true when the
		// cover manager already reports a path longer than one character for the book name, and
		// then nothing is downloaded. Any exception returns false.
		String savePath = GlobalData.Instance().getBookCoverDir();//得到存图片地址
		//利用UUID生成图片名称
		String uuid=UUID.randomUUID().toString();
		//获得图片扩展名 
		String ext = PathUtil.getUrlFileExtension(imageUrl);
		// The stored name is a random UUID followed by whatever extension PathUtil takes from the
		// URL, so separate downloads do not collide on a file name.
		String fileName = uuid + ext;
		
		try{
			//先查询一下该图书是否存在封面
			String coverPath = BookCoverManager.GetInstance().GetCoverPath(bookName);
			
			//如果数据库不存在该图书的封面信息
			if (null == coverPath || coverPath.length()<=1)
			{
				//创建连接
				URL url = new URL(imageUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// These per-download timeouts, 7 s to connect and 15 s to read, are separate from
				// the 9 s and 30 s used for the JSON lookup.
				conn.setConnectTimeout(7000);//设置超时时间
				conn.setReadTimeout(15000);
				    
				//得到输入流
				InputStream inputStream = conn.getInputStream();
				//包装为数据输入流
				DataInputStream dis = new DataInputStream(inputStream);
			
				File resourceFile = new File(savePath, fileName);
				
				if(!resourceFile.exists()){
					resourceFile.createNewFile();
				}
				//输出流
				DataOutputStream fos = new DataOutputStream(new FileOutputStream(resourceFile));
				
				byte[] buffer = new byte[1024*4];
				int count = 0;
				//开始读取
				while((count=dis.read(buffer)) > 0 ){
					fos.write(buffer, 0, count);

				}
				
				fos.close();
				dis.close();
				conn.disconnect();
				
				Tb_BookCover bookCover = new Tb_BookCover();
				// The record reuses the UUID as its id, and imagePath joins the cover directory
				// and the file name with a slash.
				bookCover.imageID = uuid;
				bookCover.bookName = bookName;
				bookCover.bookUrl = bookUrl;
				bookCover.imagePath = savePath + "/" + fileName;
				Tb_BookCover.AddCover(bookCover);
			}

		}catch(Exception e){
			Log.i("==========WJServerBookCoverSearching====saveImage", e.toString());
			return false;
		}
		return true;
	}
	

	@Override
	public void Stop() {
		// Checked only between rows of the web lookup, so a download already under way runs to its
		// end; a run stopped in that loop still notifies listeners of failure.
		isStop = true;
	}

	@Override
	public void addListener(IDownloadListener listener) {
		// Membership is tested with equals, so adding the same listener twice leaves one entry,
		// and that listener is notified once.
		if(listeners.indexOf(listener) == -1){
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(IDownloadListener listener) {
		if(listeners.indexOf(listener) != -1){
			listeners.remove(listener);
		}
	}

	@Override
	public String GetName() {
		// Gives an empty string before setBook has been called.
		return book == null ? "" :book.getName();
	}

	@Override
	public String GetImageUrl() {
		return "";
	}

	@Override
	public int GetDownloadType() {
		return DownloadManager.DOWNLOAD_TYPE_SINGLE;
	}

}
