/*
 * Saves each ArticleItem's text as a UTF-8 .html file under the books directory, in a folder named
 * by bookID, and records one Tb_NativeArticle row per saved article, on a thread started by Start.
 * run picks one of two passes. The normal pass walks downloaditems from currentIndex. The retry
 * pass goes once through the items still in undownloadList. Both passes report progress, finish,
 * pause and low free space to the registered listeners. The accessors at the end expose
 * currentIndex, undownloadList, downloadFinishedCount and the stop flag, so a later run can resume
 * where an earlier one stopped.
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

/**
 * 批量将文章内容保存到本地
 * 
 */
public class BatchArticleContentSearching implements IDownload, Runnable{

	/**
	 * Read from GlobalData once, when the class loads, and shared by every instance.
	 */
	private final static String SAVE_PATH = GlobalData.Instance().getBooksDir();
	protected Thread thread;	
	/**
	 * Volatile because Stop is called on another thread than run. Only the normal pass checks it,
	 * and only between items.
	 */
	protected volatile boolean isStop = false;
	protected ArrayList<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
	private ArrayList<ArticleItem> downloaditems;
	private String bookName;
	private String catalogUrl;
	private String imageUrl;
	/**
	 * Index of the next item in downloaditems. It advances for every visited item, whether
	 * skipped, failed or saved, so reaching the list size means all items were visited, not that
	 * all were saved.
	 */
	private int currentIndex = 0;
	/**
	 * Counts only items actually written and recorded. Listeners receive it alongside the total
	 * list size.
	 */
	private int downloadFinishedCount = 0;  //已下载完成文档的个数
	private String bookID;

	/**
	 * Items not yet saved. An item leaves this list only after its file and database row succeed,
	 * and doDownloadFail retries what remains.
	 */
	private ArrayList<ArticleItem> undownloadList = new ArrayList<ArticleItem>();//未下载的任务列表
	
	public void setBookName(String bookName){
		this.bookName=bookName;
	}
	
	public void setBookId(String id) {
		this.bookID = id;
	}
	
	public void setImageUrl(String imageUrl){
		this.imageUrl = imageUrl;
	}
	
	/**
	 * Appends to undownloadList instead of replacing it, so calling this again adds the same items
	 * a second time; setUnDownloadItems replaces the list.
	 */
	public void setDownloaditems(ArrayList<ArticleItem> downloaditems) {
		this.downloaditems = downloaditems;
		undownloadList.addAll(downloaditems);
	}

	public void setCatalogUrl(String catalogUrl) {
		this.catalogUrl = catalogUrl;
	}

	@Override
	public void Start() {
		isStop = false;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		int totalCount = downloaditems.size();
		// The normal pass runs while items remain unvisited, or when currentIndex is 0, which also
		// covers an empty list. With 10 items and currentIndex 4 it continues from item 4. With
		// currentIndex 10 and 2 items left unsaved, only those 2 are retried. With none left, no
		// listener hears anything.
		if(currentIndex==0||currentIndex<totalCount)
		{
			//正常下载
			doDownloadNormal();
		}
		else
		{
			if(undownloadList.size()>0)
			{
				//重新下载未完成的任务
				doDownloadFail();
			}
		}
	}
	
	private void doDownloadNormal()
	{
		int urlCount = downloaditems.size();
		boolean isInSufficient = false;  //磁盘空间不足标志
		while (!isStop && currentIndex < urlCount) {
			// Free space is queried again for each item because every earlier write reduces it.
			long sdCardSpace = FileUtil.getSDCardAvailableSize(); //获取SD的可用空间
			ArticleItem art = downloaditems.get(currentIndex);
			String content = art.GetContent();
			// Empty content is skipped without counting as finished, so the item stays in
			// undownloadList.
			if(content==null || "".equals(content)){
				currentIndex++;
				continue;
			}
			try {
				// If the UTF-8 size is at least the free space, the item is skipped and left in
				// undownloadList. For example, 3 MB of content with 2 MB free is skipped.
				// Listeners get a single space warning after the loop, however many items hit
				// this.
				if(content.getBytes("utf-8").length>=sdCardSpace){
					isInSufficient = true;
					currentIndex++;
					continue;
				}
			} catch (UnsupportedEncodingException e1) {
			}
			String articleName = art.getName();
			String articleUrl = art.getUrlPath();
			int bookOrder=art.getBookOrder();
			
			// A new UUID per attempt names both the .html file and its _files folder, so a retry
			// never appends to an earlier attempt's file.
			String articleID = UUID.randomUUID().toString();
			try {
				// 创建文件目录
				String savePath=SAVE_PATH + "/" +bookID+"/"+ articleID+"_files/";
				File resourceDir = new File(savePath);
				if (!resourceDir.exists()) {
					resourceDir.mkdirs();
				}

				// 写入内容到本地
				File file = new File(SAVE_PATH + "/" + bookID, articleID
						+ ".html");// 文件路径（路径+文件名）
				if (!file.exists()) {
					file.createNewFile();
				}
				// 创建支持读写文件操作的RandomAccessFile
				RandomAccessFile fileWriter = new RandomAccessFile(file, "rwd");
				try {
					fileWriter.seek(file.length());// 跳到文件末尾
					fileWriter.write(content.getBytes("utf-8"));
				} finally {
					fileWriter.close();
				}

				Tb_NativeArticle tb_NativeArticle = new Tb_NativeArticle();
				tb_NativeArticle.id = articleID;
				tb_NativeArticle.bookID = bookID;
				tb_NativeArticle.articleName = articleName;
				tb_NativeArticle.articleUrl = articleUrl;
				// Download time is stored as milliseconds since the epoch, written as a decimal
				// string.
				tb_NativeArticle.downloadDate = new Date().getTime() + "";
				tb_NativeArticle.savePath = SAVE_PATH + "/" + bookID + "/"
						+ articleID + ".html";
				tb_NativeArticle.catalogUrl = catalogUrl;
				tb_NativeArticle.isBookMark = "0";
				tb_NativeArticle.bookmarkDate = "";
				tb_NativeArticle.bookorder=bookOrder;
				tb_NativeArticle.readDate="";
				Tb_NativeArticle.AddArticle(tb_NativeArticle);
				// Both counters advance before notification, so listeners already see this item
				// counted.
				downloadFinishedCount++;
				currentIndex++;
			 
				// Callbacks run while holding the listeners lock, so addListener and
				// removeListener on other threads wait until every callback returns.
				synchronized (listeners) {
					for (int j = 0; j < listeners.size(); j++) {
						 
						listeners.get(j).onItemDownloading(this, art,
								downloadFinishedCount, urlCount);
					}
				}	
				
				undownloadList.remove(art);
			} catch (Exception e) {
				// Any file or database failure moves past the item and leaves it in undownloadList
				// for a later retry pass.
				currentIndex++;
				continue;
			}
		}
		boolean isFinish = false;// 发送完成消息
		// After the loop, listeners get onItemFinish if every item was visited, otherwise
		// onItemPause because Stop ended the loop. The space warning follows in either case.
		if (currentIndex >= urlCount) {
			isFinish = true;
		}
		synchronized (listeners) {
			if (isFinish) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onItemFinish(this, downloadFinishedCount,
							urlCount);
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					// 发生暂停
					listeners.get(i).onItemPause(this, false);
				}
			}
			//发送磁盘空间不足
			if(isInSufficient){
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onSDCardAvailableSpaceInSufficient();
				}
			}
		}
	}
	
	/**
	 * 重新下载之前未下载成功的任务
	 */
	private void doDownloadFail()
	{
		boolean isInSufficient = false;  //磁盘空间不足标志
		// Iterates over a copy because undownloadList.remove inside the loop would shift the
		// positions being read.
		ArrayList<ArticleItem> tempUnDownloadList = new ArrayList<ArticleItem>();
		tempUnDownloadList.addAll(undownloadList);
		int failCount = tempUnDownloadList.size();
		// The stop flag is not checked here, so a retry pass always goes through its whole copy.
		for (int i = 0; i < failCount; i++) {
			 
			long sdCardSpace = FileUtil.getSDCardAvailableSize(); //获取SD的可用空间
			ArticleItem art = tempUnDownloadList.get(i);
			String content = art.GetContent();
			if(content==null || "".equals(content)){
				continue;
			}
			try {
				if(content.getBytes("utf-8").length>=sdCardSpace){
					isInSufficient = true;
					continue;
				}
			} catch (UnsupportedEncodingException e1) {
			}
			String articleName = art.getName();
			String articleUrl = art.getUrlPath();
			int bookOrder=art.getBookOrder();
			
			String articleID = UUID.randomUUID().toString();	
			try {
				// 创建文件目录
				String savePath=SAVE_PATH + "/" +bookID+"/"+ articleID+"_files/";
				File resourceDir = new File(savePath);
				if (!resourceDir.exists()) {
					resourceDir.mkdirs();
				}

				// 写入内容到本地
				File file = new File(SAVE_PATH + "/" + bookID, articleID
						+ ".html");// 文件路径（路径+文件名）
				if (!file.exists()) {
					file.createNewFile();
				}
				// 创建支持读写文件操作的RandomAccessFile
				RandomAccessFile fileWriter = new RandomAccessFile(file, "rwd");
				try {
					fileWriter.seek(file.length());// 跳到文件末尾
					fileWriter.write(content.getBytes("utf-8"));
				} finally {
					fileWriter.close();
				}
				
				Tb_NativeArticle tb_NativeArticle = new Tb_NativeArticle();
				tb_NativeArticle.id = articleID;
				tb_NativeArticle.bookID = bookID;
				tb_NativeArticle.articleName = articleName;
				tb_NativeArticle.articleUrl = articleUrl;
				tb_NativeArticle.downloadDate = new Date().getTime() + "";
				tb_NativeArticle.savePath = SAVE_PATH + "/" + bookID + "/"
						+ articleID + ".html";
				tb_NativeArticle.catalogUrl = catalogUrl;
				tb_NativeArticle.isBookMark = "0";
				tb_NativeArticle.bookmarkDate = "";
				tb_NativeArticle.bookorder=bookOrder;
				tb_NativeArticle.readDate="";
				Tb_NativeArticle.AddArticle(tb_NativeArticle);
				synchronized (listeners) {
					// Progress is reported against the full downloaditems size, for example 9 of
					// 10 after retrying one item.
					downloadFinishedCount++;
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onItemDownloading(this, art,
								downloadFinishedCount, downloaditems.size());
					}
				} 
				
				undownloadList.remove(art);
			} catch (Exception e) {
			}
		}
				
		synchronized (listeners) {
			// This pass always ends with onItemFinish, never onItemPause, however many retries
			// failed.
			for (int i = 0; i < listeners.size(); i++) {
				 
				listeners.get(i).onItemFinish(this, downloadFinishedCount,
						downloaditems.size());
			}
			//发送磁盘空间不足
			if(isInSufficient){
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onSDCardAvailableSpaceInSufficient();
				}
			}
		}
	}

	@Override
	public void Stop() {
		// Only sets the flag. The normal pass finishes its current item, then reports a pause.
		isStop = true;
	}

	@Override
	public void addListener(IDownloadListener l) {
		synchronized (listeners) {
			// Registering the same listener twice has no effect.
			if (listeners.indexOf(l) == -1)
				listeners.add(l);
		}
	}

	@Override
	public void removeListener(IDownloadListener l) {
		synchronized (listeners) {
			if (listeners.indexOf(l) != -1)
				listeners.remove(l);
		}
	}

	@Override
	public String GetName() {
		return bookName;
	}

	@Override
	public String GetImageUrl() {
		return imageUrl;
	}

	@Override
	public int GetDownloadType() {
		return DownloadManager.DOWNLOAD_TYPE_BATCH;
	}	
	
	public String getBookId(){
		return bookID;
	}
	
	public int getStopStatus(){
		// Returns 1 when stopped and 0 otherwise. setStopStatus treats any non-zero value as
		// stopped.
		return isStop ? 1 : 0;
	}
	
	public void setStopStatus(int status){
		if (status == 0) {
			isStop = false;
		}else{
			isStop = true;
		}
	}
	
	public int getCurrentIndex(){
		return currentIndex;
	}
	public void setCurrentIndex(int index){
		currentIndex = index;
	}
	
	public String getCatalogUrl(){
		return catalogUrl;
	}
	
	public ArrayList<ArticleItem> getDownloadItems(){
		return downloaditems;
	}
	
	public boolean unDownloadItemsContain(ArticleItem item){
		return undownloadList.contains(item);
	}
	public void setUnDownloadItems(ArrayList<ArticleItem> items){
		// Replaces the pending list wholesale, unlike setDownloaditems, which appends.
		undownloadList.clear();
		undownloadList.addAll(items);
	}
	public void setDownloadFinishedCount(int count){
		downloadFinishedCount = count;
	}
	
}
