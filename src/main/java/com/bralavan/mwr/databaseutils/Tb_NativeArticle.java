/*
 * Describes one row of tb_nativearticle and provides static helpers to insert a row or delete one
 * by its id key column. Each helper builds a request with AddUtil or DeleteUtil for this class and
 * runs it with exe. On any exception it prints the stack trace and returns false.
 */
package com.bralavan.mwr.databaseutils;

public class Tb_NativeArticle {

	public final static String S__tableName__ = "tb_nativearticle";
	public final static String S__keyFields__ = "id";
	public static final String NATIVE_ARTICLE_ID = "id";
	public static final String NATIVE_ARTICLE_BOOKID = "bookID";
	public static final String NATIVE_ARTICLE_NAME = "articleName";
	public static final String NATIVE_ARTICLE_URL = "articleUrl";
	public static final String NATIVE_ARTICLE_DOWNLOAD_DATE = "downloadDate";
	public static final String NATIVE_ARTICLE_SAVEPATH="savePath";
	public static final String NATIVE_ARTICLE_CATALOG_URL="catalogUrl";
	public static final String NATIVE_ARTICLE_ISBOOKMARK = "isBookMark";
	public static final String NATIVE_ARTICLE_BOOKMARKDATE = "bookmarkDate";
	public static final String NATIVE_ARTICLE_ORDER = "bookorder";
	public static final String NATIVE_ARTICLE_READDATE = "readDate";

	public static String SQL_SELECT = "select * from "+S__tableName__+" ";
	public static String SQL_ORDERBY = " order by "+NATIVE_ARTICLE_DOWNLOAD_DATE+" desc ";
	
	public String id;
	public String bookID;
	public String articleName;
	public String articleUrl;
	public String downloadDate;
	public String savePath;
	public String catalogUrl;
	public String isBookMark;
	public String bookmarkDate;
	public int bookorder;
	public String readDate;
	
	/**
	 * Because the method is static synchronized, calls to AddArticle lock on the Tb_NativeArticle
	 * class, so two inserts never run at once. DeleteArticleById takes no such lock and can run
	 * alongside an insert.
	 */
	public static synchronized boolean AddArticle(Tb_NativeArticle article) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_NativeArticle.class);
			add.addParam(NATIVE_ARTICLE_ID, article.id);
			add.addParam(NATIVE_ARTICLE_BOOKID, article.bookID);
			add.addParam(NATIVE_ARTICLE_NAME, article.articleName);
			add.addParam(NATIVE_ARTICLE_URL,article.articleUrl);
			add.addParam(NATIVE_ARTICLE_DOWNLOAD_DATE, article.downloadDate);
			add.addParam(NATIVE_ARTICLE_SAVEPATH, article.savePath);
			add.addParam(NATIVE_ARTICLE_CATALOG_URL, article.catalogUrl);
			add.addParam(NATIVE_ARTICLE_ISBOOKMARK, article.isBookMark);
			add.addParam(NATIVE_ARTICLE_BOOKMARKDATE, article.bookmarkDate);
			// bookorder is the only int column and is passed as its decimal string, so 7 becomes
			// "7". isBookMark is already a String and is passed as it is.
			add.addParam(NATIVE_ARTICLE_ORDER, article.bookorder+"");
			add.addParam(NATIVE_ARTICLE_READDATE, article.readDate);
			isSuccess = add.exe();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public static boolean DeleteArticleById(String id) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_NativeArticle.class);
			del.addParam(NATIVE_ARTICLE_ID, id);
			isSuccess = del.exe();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
