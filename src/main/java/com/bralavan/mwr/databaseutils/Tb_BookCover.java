/*
 * Maps rows of the tb_bookcover table to objects with one public field per column, and offers
 * static insert, delete and select helpers. Writes pass column and value pairs to AddUtil, or the
 * key column to DeleteUtil. Reads build SQL from SQL_SELECT and go through SqliteTemp.query. Each
 * helper catches any exception, prints its stack trace and returns false or null.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

public class Tb_BookCover {

	public final static String S__tableName__ = "tb_bookcover";
	public final static String S__keyFields__ = "imageID";
	public static final String IMAGE_ID = "imageID";
	public static final String BOOK_NAME = "bookName";
	public static final String BOOK_URL = "bookUrl";
	public static final String IMAGE_PATH = "imagePath";
	
	public String imageID;
	public String bookName;
	public String bookUrl;
	public String imagePath;
	
	public static String SQL_SELECT = "select * from "+S__tableName__+" ";
	public static String SQL_ORDERBY = " order by "+IMAGE_ID+" desc ";
	

	public static boolean AddCover(Tb_BookCover cover) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_BookCover.class);
			add.addParam(IMAGE_ID,cover.imageID);
			add.addParam(BOOK_NAME,cover.bookName);
			add.addParam(BOOK_URL,cover.bookUrl);
			add.addParam(IMAGE_PATH,cover.imagePath);
			
			isSuccess = add.exe();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public static boolean DeleteCoverById(String imageId) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_BookCover.class);
			del.addParam(IMAGE_ID, imageId);
			
			isSuccess = del.exe();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	/***
	 * 根据书籍的名字，获取封面对象
	 * 获取的条件为：一个书籍可能有多个封面，此时只返回一个封面
	 */
	public static List<Tb_BookCover> GetCoversByBookName(String bookName)
	{
		List<Tb_BookCover> retList = null;
		try {
			
			// A book with no cover gives an empty list, while a database failure gives null.
			retList = SqliteTemp.query(Tb_BookCover.class, new String[]{bookName}, SQL_SELECT+" where "+BOOK_NAME+" = ? limit 1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retList;
	}
	
	public static  List<Tb_BookCover> GetAllBookCovers()
	{
		List<Tb_BookCover> retList = null;
		try {
			
			// The SQL has no placeholders, so the argument array is null. SQL_ORDERBY is not
			// appended, so rows come back in no fixed order.
			retList = SqliteTemp.query(Tb_BookCover.class, null, SQL_SELECT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retList;
	}
	
	public static  List<Tb_BookCover> SearchBookCoversByName(String bookName)
	{
		List<Tb_BookCover> retList = null;
		try {
			
			// Wrapping the name in % makes this a substring match, so "ring" finds "The Ring". A %
			// or _ inside bookName also acts as a wildcard.
			retList = SqliteTemp.query(Tb_BookCover.class, new String[]{"%"+bookName+"%"}, SQL_SELECT+" where "+BOOK_NAME+" like ? ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retList;
	}
}
