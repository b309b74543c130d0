/*
 * Saves one article's content to local storage on a worker thread and records it in the
 * native-article table, reporting progress and the outcome to registered listeners. Start spawns
 * the thread that runs doDownload. The content comes from the ArticleItem, so setArticleItem must
 * be called first. Each save gets a fresh UUID that names both the HTML file and a companion
 * "_files" directory under the web-pages directory.
 */
package com.bralavan.mwr.netutils;

import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ArticleContentSearching implements IDownload, Runnable {
	private static final String  SAVE_PATH=GlobalData.Instance().getWebPagesDir();
	
	protected Thread thread;
	protected boolean isStop=false;
	private ArticleItem article;
	private String imageUrl;
	private boolean needDownload=true;   //需要下载？   当此篇文章缓存在本地时，就不再需要下载了
	protected ArrayList<IDownloadListener> listeners = new ArrayList<IDownloadListener>();	
	public void setArticleItem(ArticleItem art)
	{
		article = art;
	}

	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	@Override
	public void Start() {
		isStop=false;
		thread = new Thread(this);
		thread.start();
	}

	

	@Override
	public void run() {
		doDownload();
	}
	
	/**
	 * Listeners hear 50 of 100 before any work and 100 of 100 after the record is stored, then one
	 * onItemFinish call. Its first argument is 1 on success and 0 on each failure path: empty
	 * content, too little space, or an exception while writing.
	 */
	private void doDownload() {
		long sdCardSpace= FileUtil.getSDCardAvailableSize();
		String articleID= UUID.randomUUID().toString();
		String html = article.GetContent();
			for(int j=0;j<listeners.size();j++)
			{

				listeners.get(j).onItemDownloading(this, article,50,100);
			}
				
		if(html!=null && !html.equals("") )
		{
			//单篇文章写入文件
			try {
				// Compares the UTF-8 byte size with the free space on external storage. An exactly
				// equal size counts as too little.
				if(html.getBytes("utf-8").length >=sdCardSpace)
				{
					for(int i=0;i<listeners.size();i++)
					{
						listeners.get(i).onItemFinish(this,0,1);
						listeners.get(i).onSDCardAvailableSpaceInSufficient();
					}
						
					return;
				}
			} catch (UnsupportedEncodingException e) {
			}
						
			
			try {
				//创建图片等资源文件目录
				String saveFilePath= SAVE_PATH+ "/" +articleID +"_files/";
				File file_tmp = new File(saveFilePath);
				if (!file_tmp.exists()) {
					file_tmp.mkdirs();
				}
				//保存html到文件
				File file = new File(SAVE_PATH,articleID+".html");
				if (!file.exists()) {
					file.createNewFile();
				}
				RandomAccessFile fileWriter =	new RandomAccessFile(file, "rwd");		
				try {
					// Writes at the current end of the file, which is offset 0 for a freshly
					// created file. Mode "rwd" writes content to the device synchronously.
					fileWriter.seek(file.length());
					fileWriter.write( html.getBytes("utf-8"));
				} finally {
					fileWriter.close();
				}
				
				
				//生成文章对象类
				Tb_NativeArticle tb_NativeArticle = new Tb_NativeArticle();
				tb_NativeArticle.id=articleID;
				// The record is stored without a book id and marked as not bookmarked. The save
				// time is kept as epoch milliseconds in text.
				tb_NativeArticle.bookID=null;
				tb_NativeArticle.articleName=article.getName() ;
				tb_NativeArticle.articleUrl=article.getUrlPath();
				tb_NativeArticle.downloadDate= new Date().getTime() +"";
				tb_NativeArticle.savePath=SAVE_PATH + "/" + articleID+".html";
				tb_NativeArticle.catalogUrl="";
				tb_NativeArticle.isBookMark="0";	
				tb_NativeArticle.bookmarkDate="";
				tb_NativeArticle.bookorder= article.getBookOrder();
				tb_NativeArticle.readDate="";
			
				Tb_NativeArticle.AddArticle(tb_NativeArticle);
				
				// Set once the article is on disk, so callers can tell it need not be fetched
				// again.
				needDownload=false;
				for(int j=0;j<listeners.size();j++)
				{

					listeners.get(j).onItemDownloading(this, article,100,100);
				}
				
			} catch (Exception e) {
				for(int i=0;i<listeners.size();i++)
					listeners.get(i).onItemFinish(this,0,1);	
				return;
			}
			
			synchronized (this.listeners){
				for(int i=0;i<listeners.size();i++)						
					listeners.get(i).onItemFinish(this,1,1);
			}
		}else{
			for(int i=0;i<listeners.size();i++)
				listeners.get(i).onItemFinish(this,0,1);
		}

		
	}
	@Override
	public void Stop() {
		isStop=true;
	}

	@Override
	public void addListener(IDownloadListener l) {
		// Duplicate listeners are ignored, so each listener receives every callback once.
		if(listeners.indexOf(l)==-1)  listeners.add(l); 
	}

	@Override
	public void removeListener(IDownloadListener l) {
		if(listeners.indexOf(l)!=-1)  listeners.remove(l);  
	}

	@Override
	public String GetName() {
		return article!=null?article.getName():"";
	}

	@Override
	public String GetImageUrl() {
		return imageUrl;
	}

	@Override
	public int GetDownloadType() {
		return DownloadManager.DOWNLOAD_TYPE_SINGLE;
	}

	public ArticleItem getArticleItem(){
		return article;
	}
	public boolean isNeedDownload() {
		return needDownload;
	}
	public void setNeedDownload(boolean needDownload) {
		this.needDownload = needDownload;
	}
}
