/*
 * Represents one row of tb_downloaditem, holding a download's counters and flags as ints.
 * AddDownloadItem sends every field to AddUtil, DeleteDownloadItemById removes rows by the id key
 * column through DeleteUtil, and GetAllDownloadItem reads the whole table through
 * SqliteTemp.query. Exceptions are caught and dropped silently, leaving the result at false or
 * null.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

public class Tb_DownloadItem {

	public final static String S__tableName__ = "tb_downloaditem";
	public final static String S__keyFields__ = "id";
	public static final String DOWNLOADITEM_BOOKID = "bookId";
	public static final String DOWNLOADITEM_BOOKNAME = "bookName";
	public static final String DOWNLOADITEM_CATALOGURL = "catalogUrl";
	public static final String DOWNLOADITEM_CURRENTINDEX = "currentIndex";
	public static final String DOWNLOADITEM_DOWNLOADDATE = "downloadDate";
	public static final String DOWNLOADITEM_DOWNLOADTYPE = "downloadType";
	public static final String DOWNLOADITEM_FINISHEDCOUNT = "finishedCount";
	public static final String DOWNLOADITEM_ID = "id";
	public static final String DOWNLOADITEM_IMAGEURL = "imageUrl";
	public static final String DOWNLOADITEM_ISSTOP = "isStop";
	public static final String DOWNLOADITEM_STATUS = "status";
	public static final String DOWNLOADITEM_TOTALCOUNT = "totalCount";
	
	public static String SQL_SELECT = "select * from "+S__tableName__+" ";
	public String id;
	public int status;
	public int finishedCount;
	public int totalCount;
	public String downloadDate;
	public String bookId;
	public String bookName;
	public String imageUrl;
	public String catalogUrl;
	public int isStop;
	public int currentIndex;
	public int downloadType;
	
	public static boolean AddDownloadItem(Tb_DownloadItem item) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_DownloadItem.class);
			add.addParam(DOWNLOADITEM_ID, item.id);
			// Int fields are appended to "" so each value goes to addParam as text; a
			// finishedCount of 12 becomes "12".
			add.addParam(DOWNLOADITEM_STATUS, item.status+"");
			add.addParam(DOWNLOADITEM_FINISHEDCOUNT, item.finishedCount+"");
			add.addParam(DOWNLOADITEM_TOTALCOUNT, item.totalCount+"");
			add.addParam(DOWNLOADITEM_DOWNLOADDATE, item.downloadDate);
			add.addParam(DOWNLOADITEM_BOOKID, item.bookId);
			add.addParam(DOWNLOADITEM_BOOKNAME, item.bookName);
			add.addParam(DOWNLOADITEM_IMAGEURL, item.imageUrl);
			add.addParam(DOWNLOADITEM_CATALOGURL, item.catalogUrl);
			add.addParam(DOWNLOADITEM_ISSTOP, item.isStop+"");
			add.addParam(DOWNLOADITEM_CURRENTINDEX, item.currentIndex+"");
			add.addParam(DOWNLOADITEM_DOWNLOADTYPE, item.downloadType+"");
			// exe decides the return value; it stays false if any addParam call throws before exe
			// runs.
			isSuccess = add.exe();
		} catch (Exception e) {
		}
		
		return isSuccess;
	}
	
	public static boolean DeleteDownloadItemById(String id) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_DownloadItem.class);
			del.addParam(DOWNLOADITEM_ID,id);
			isSuccess = del.exe();
		} catch (Exception e) {
		}
		return isSuccess;
	}

	public static List<Tb_DownloadItem> GetAllDownloadItem() {
		List<Tb_DownloadItem> downloadItems = null;
		try {
			// An empty argument array suits the placeholder-free SELECT. No rows give an empty
			// list, and a null database handle gives null because the thrown exception is
			// swallowed.
			downloadItems = SqliteTemp.query(Tb_DownloadItem.class, new String[]{}, SQL_SELECT);
		} catch (Exception e) {
		}
		return downloadItems;
	}
}
