/*
 * Downloads web pages over HTTP into one local book, rewriting each page's stylesheet links to
 * point at local copies fetched beside it. doDownload first finds the book by name or creates its
 * folder and database row. It then fetches each WebBookBatchDownloadItem from currentIndex onward,
 * saves the page as an .html file with a _files folder for its CSS, and records an article row. It
 * runs on a thread started by Start; Stop is checked only between items, and listeners hear
 * progress per page and then either finish or pause.
 */
package com.bralavan.mwr.netutils;

import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 批量下载网页文章及其css到本地
 * 
 */
public class BatchWebPageSearching implements IDownload, Runnable {

	private final static String SAVE_PATH = GlobalData.Instance().getBooksDir();
	protected Thread thread;
	protected volatile boolean isStop = false;
	protected ArrayList<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
	/**
	 * Pages to fetch, in order. currentIndex points at the next one.
	 */
	private ArrayList<WebBookBatchDownloadItem> downloaditems; // 下载任务项
	private String bookName;// 图书名称
	private String imageUrl;
	private int currentIndex = 0; // 当前位置
	private int downloadFinishedCount = 0; // 已下载完成文档的个数
	/**
	 * Stays null until doDownload resolves it. After that it is kept, so a later Start reuses the
	 * same book.
	 */
	private String bookID = null; // 图书ID

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setDownloaditems(
			ArrayList<WebBookBatchDownloadItem> downloaditems) {
		this.downloaditems = downloaditems;
	}

	@Override
	public void Start() {
		isStop = false;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		doDownload();
	}

	/**
	 * 正常下载
	 */
	private void doDownload() {
		boolean isFail = false; // 下载过程中是否发生过失败，暂停时通知监听者
		if (bookID == null) {
			// The first existing book with the same name is reused. Otherwise a new id, cover
			// path, folder and book row are created before any page is fetched.
			List<Tb_NativeBook> books = Tb_NativeBook.GetBookByName(bookName);
			if (books != null && books.size() > 0) {
				bookID = books.get(0).id;
			} else {
				bookID = UUID.randomUUID().toString();
				// 下载图书封面
				String bookCoverPath = BookCoverManager.GetInstance()
						.GetCoverPath(bookName);
				// 创建图书目录
				FileUtil.createDirectory(SAVE_PATH + "/" + bookID);
				// 添加图书至数据库
				Tb_NativeBook book = new Tb_NativeBook();
				book.id = bookID;
				book.bookName = bookName;
				book.author = "";
				book.imagePath = bookCoverPath;
				book.bookPath = SAVE_PATH + "/" + bookID;
				book.type = "";
				book.size = "";
				book.readDate = "";
				// Creation time is stored as milliseconds since the epoch, as a decimal string.
				book.createDate = new Date().getTime() + "";
				Tb_NativeBook.AddBook(book);
			}
		}

		int urlCount = downloaditems.size();
		// Stop takes effect only here, between pages, so a page already being fetched completes.
		while (currentIndex < urlCount && !isStop) {
			WebBookBatchDownloadItem item = downloaditems.get(currentIndex);

			String catalogUrl = item.getCatalogUrl();
			String articleName = item.getArticleName();
			String articleUrl = item.getArticleUrl();

			// A new UUID per page names both its .html file and its _files folder.
			String articleID = UUID.randomUUID().toString();
			StringBuffer buffer = new StringBuffer();
			try {
				// 访问网页，并下载网页中css
				URL url = new URL(articleUrl);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// 7 seconds to connect and 15 seconds per read before the attempt fails and the
				// page is skipped.
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(15000);
				DataInputStream in = new DataInputStream(
						connection.getInputStream());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				String encode = "GBK";
				String conttype = connection.getContentType();
				// Defaults to GBK when Content-Type is missing or has no charset. pos + 8 skips
				// "charset=", so "text/html; charset=utf-8" gives "utf-8".
				int pos = conttype == null ? -1 : conttype.indexOf("charset");
				if (pos == -1)
					encode = "GBK";
				else {
					encode = conttype.substring(pos + 8);
				}

				int ilen = 0;
				byte[] buf = new byte[16384];
				// The whole body is buffered in memory before decoding. Zero-length reads add
				// nothing.
				while ((ilen = in.read(buf)) != -1) {
					if (ilen != 0) {
						outputStream.write(buf, 0, ilen);
					}
				}
				// Decoded with the header charset, or GBK, so the regex runs on text. The same
				// charset re-encodes the page on write, so the saved bytes keep the page's
				// encoding.
				buffer.append(outputStream.toString(encode));
				outputStream.close();
				in.close();
				connection.disconnect();

				// 创建文件目录
				String savePath = SAVE_PATH + "/" + bookID + "/" + articleID
						+ "_files/";
				File resourceDir = new File(savePath);
				if (!resourceDir.exists()) {
					resourceDir.mkdirs();
				}
				// downloadCss writes into the _files folder, which is why the folder is created
				// first.
				StringBuffer deleteCssBuffer = downloadCss(buffer, articleID,
						articleUrl);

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
					fileWriter.write(deleteCssBuffer.toString().getBytes(encode));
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
				tb_NativeArticle.bookorder = item.getBookOrder();
				tb_NativeArticle.readDate = "";
				Tb_NativeArticle.AddArticle(tb_NativeArticle);
				synchronized (listeners) {
					downloadFinishedCount++;
					for (int j = 0; j < listeners.size(); j++) {
						// Passes null as the item because this class holds no ArticleItem.
						listeners.get(j).onItemDownloading(this, null,
								downloadFinishedCount, urlCount);
					}
				}
			} catch (Exception e) {
				// A failed page gets no file row and is not retried. isFail reaches listeners only
				// through onItemPause, if the loop later stops early.
				isFail = true;
			}

			// Advances on both success and failure, so each page is attempted once per run.
			currentIndex++;
		}
		boolean isFinish = false;// 发送完成消息
		// Equality means the loop ran out of pages. Otherwise Stop ended it, and listeners get
		// onItemPause with isFail.
		if (currentIndex == urlCount) {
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
					listeners.get(i).onItemPause(this, isFail);
				}
			}
		}
	}

	/**
	 * Finds tags shaped like <link href="…" … type="text/css">, with href before type. Each href
	 * is rewritten to the article's _files folder plus the part after the last slash, and the
	 * original href is kept for download. For example, href="/style/main.css" on article abc
	 * becomes href="abc_files/main.css". That path is relative to the .html file saved beside the
	 * folder. The stylesheets are then fetched and the rewritten source returned. A failed
	 * download still leaves the rewritten link in the page.
	 */
	private StringBuffer downloadCss(StringBuffer srcCode, String articleID,
			String pageUrl) {
		ArrayList<String> cssList = new ArrayList<String>();
		StringBuffer replaceBuffer = new StringBuffer();
		Pattern classPattern = Pattern
				.compile("(<link href=\")(.*?)(\"[^>]*?type=\"text/css\")>",
						Pattern.DOTALL | Pattern.MULTILINE
								| Pattern.UNIX_LINES);
		Matcher matcher = classPattern.matcher(srcCode);
		while (matcher.find()) {
			if (matcher.groupCount() > 1) {
				String path = matcher.group(2).trim();
				cssList.add(path);
				int pos = path.lastIndexOf("/");
				String fileName = path.substring(pos + 1);
				String replacement = articleID + "_files/";
				// quoteReplacement keeps any $ or \ in a URL from being read as group references.
				matcher.appendReplacement(replaceBuffer, Matcher.quoteReplacement(matcher.group(1)
						+ replacement + fileName + matcher.group(3) + ">"));
			}
		}
		// Copies the text after the last match, without which the rest of the page would be lost.
		matcher.appendTail(replaceBuffer);

		String savePath = SAVE_PATH + "/" + bookID + "/" + articleID
				+ "_files/";
		downloadResourceFiles(cssList, pageUrl, savePath);
		return replaceBuffer;
	}

	/**
	 * Each href is resolved against the page URL with PathUtil.translatePath. It is saved under
	 * the name after its last slash, so two links ending in the same file name share one local
	 * file, and the later download replaces the earlier.
	 */
	private void downloadResourceFiles(ArrayList<String> resourceUrls,
			String pageUrl, String savePath) {
		for (String urlPath : resourceUrls) {
			String fileName = getFileNameFromUrl(urlPath);
			String fileUrl = PathUtil.translatePath(pageUrl, urlPath);
			try {
				URL url = new URL(fileUrl);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				con.setConnectTimeout(7000);
				con.setReadTimeout(15000);
				DataInputStream in = new DataInputStream(con.getInputStream());

				File resourceFile = new File(savePath, fileName);
				if (!resourceFile.exists()) {
					resourceFile.createNewFile();
				}
				// FileOutputStream truncates the file, so an existing file of that name is
				// overwritten.
				DataOutputStream out = new DataOutputStream(
						new FileOutputStream(resourceFile));
				byte[] bf = new byte[4096];
				int count;
				while ((count = in.read(bf)) > 0) {
					out.write(bf, 0, count);
				}
				out.close();
				in.close();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * 替换超链接中的URL
	 * 
	 * @param strCode
	 *            页面源码
	 * @param pageUrl
	 *            当前页URL，主要用于对相对路径的处理
	 * @return 替换后的页面源码
	 */
	private static StringBuffer replaceHref(StringBuffer strCode, String pageUrl) {
		// Each href value in <a …href="…"> is replaced with the URL resolved by
		// PathUtil.translatePath against pageUrl, and the rest of the source is copied unchanged.
		StringBuffer replaceBuffer = new StringBuffer();
		Pattern classPattern = Pattern.compile(
				"(<a.*?href=\")(.*?)(\")",
				Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNIX_LINES);
		Matcher matcher = classPattern.matcher(strCode);
		while (matcher.find()) {
			if (matcher.groupCount() > 1) {
				String path = matcher.group(2).trim();
				String replacement = PathUtil.translatePath(pageUrl, path);
				matcher.appendReplacement(replaceBuffer, Matcher.quoteReplacement(matcher.group(1)
						+ replacement + matcher.group(3)));
			}
		}
		matcher.appendTail(replaceBuffer);
		return replaceBuffer;
	}

	/**
	 * 读取文件名称
	 * 
	 * @param url
	 *            文件地址
	 * @return 地址中最后一个"/"之后的部分
	 */
	private String getFileNameFromUrl(String url) {
		// With no slash, lastIndexOf gives -1, so substring(0) returns the whole string.
		int pos = url.lastIndexOf("/");
		String fileName = url.substring(pos + 1);
		return fileName;
	}

	@Override
	public void Stop() {
		isStop = true;
	}

	@Override
	public void addListener(IDownloadListener l) {
		synchronized (listeners) {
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
		// Reports the same batch type as BatchArticleContentSearching.
		return DownloadManager.DOWNLOAD_TYPE_BATCH;
	}
}
