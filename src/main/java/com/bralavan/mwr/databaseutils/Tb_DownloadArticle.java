/*
 * Holds one row of tb_downloadarticle in public fields, with static helpers to insert a row,
 * delete rows and look them up by their downloadItemId column. Inserts pass every column to
 * AddUtil as a string, deletes pass the matching column to DeleteUtil, and lookups run through
 * SqliteTemp.query. Any exception is swallowed without logging, so callers see only false or null.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

public class Tb_DownloadArticle {

	public final static String S__tableName__ = "tb_downloadarticle";
	public final static String S__keyFields__ = "id";
	public static final String DOWNLOADARTICLE_BOOKMARK = "bookMark";
	public static final String DOWNLOADARTICLE_BOOKMARKTIME = "bookMarkTime";
	public static final String DOWNLOADARTICLE_BOOKORDER = "bookOrder";
	public static final String DOWNLOADARTICLE_EDITDATE = "editDate";
	public static final String DOWNLOADARTICLE_ID = "id";
	public static final String DOWNLOADARTICLE_ISDOWNLOAD = "isDownload";
	public static final String DOWNLOADARTICLE_TYPE = "classtype";
	public static final String DOWNLOADARTICLE_ITEMID = "downloadItemId";
	public static final String DOWNLOADARTICLE_NAME = "name";
	public static final String DOWNLOADARTICLE_SRCWEBSITENAME = "srcWebSiteName";
	public static final String DOWNLOADARTICLE_SRCWEBSITEURL = "srcWebSiteUrl";
	public static final String DOWNLOADARTICLE_URLPATH = "urlPath";
	
	public static String SQL_SELECT = "select * from "+S__tableName__+" ";	
	public String downloadItemId;
	public String editDate;
	public int isDownload;
	public int classtype;
	public int bookOrder;
	public int bookMark;
	public String name;
	public String srcWebSiteName;
	public String srcWebSiteUrl;
	public String urlPath;
	public String id;
	public String bookMarkTime;

	public static boolean AddDownloadArticle(Tb_DownloadArticle saveArticle) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_DownloadArticle.class);
			add.addParam(DOWNLOADARTICLE_ID, saveArticle.id);
			add.addParam(DOWNLOADARTICLE_ITEMID, saveArticle.downloadItemId);
			add.addParam(DOWNLOADARTICLE_NAME, saveArticle.name);
			add.addParam(DOWNLOADARTICLE_URLPATH, saveArticle.urlPath);
			add.addParam(DOWNLOADARTICLE_EDITDATE, saveArticle.editDate);
			add.addParam(DOWNLOADARTICLE_SRCWEBSITENAME, saveArticle.srcWebSiteName);
			add.addParam(DOWNLOADARTICLE_SRCWEBSITEURL, saveArticle.srcWebSiteUrl);
			// Int fields are turned into strings with +"" so that every value reaches addParam as
			// text; a bookMark of 3 is passed as "3".
			add.addParam(DOWNLOADARTICLE_BOOKMARK, saveArticle.bookMark+"");
			add.addParam(DOWNLOADARTICLE_BOOKMARKTIME, saveArticle.bookMarkTime);
			add.addParam(DOWNLOADARTICLE_BOOKORDER, saveArticle.bookOrder+"");
			add.addParam(DOWNLOADARTICLE_ISDOWNLOAD, saveArticle.isDownload+"");
			add.addParam(DOWNLOADARTICLE_TYPE, saveArticle.classtype+"");
			isSuccess = add.exe();
		} catch (Exception e) {
			
		}
		return isSuccess;
	}

	public static boolean DeleteDownloadArticleByDownloadItemId(String downloadItemId) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_DownloadArticle.class);
			// Filters on the downloadItemId column rather than on the id key field named in
			// S__keyFields__.
			del.addParam(DOWNLOADARTICLE_ITEMID, downloadItemId);
			isSuccess = del.exe();
		} catch (Exception e) {
		}
		return isSuccess;
	}

	public static List<Tb_DownloadArticle> GetDownloadArticleByDownloadItemId(String downloadItemId) {
		List<Tb_DownloadArticle> articls = null;
		try {
			// Returns every row whose downloadItemId equals the argument. An empty list means no
			// match; null means the query threw.
			articls = SqliteTemp.query(Tb_DownloadArticle.class, new String[]{downloadItemId}, SQL_SELECT+" where "+DOWNLOADARTICLE_ITEMID+" = ?");
		} catch (Exception e) {
		}
		return articls;
	}
	
}
