/*
 * Represents one row of tb_nativebook with a public String field for each column, and offers
 * static helpers to add a book, delete it by its id key and fetch it by exact name. Add and delete
 * build their requests with AddUtil and DeleteUtil, while the lookup runs through
 * SqliteTemp.query. Exceptions are swallowed without logging, so failure shows only as false or
 * null.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

public class Tb_NativeBook {

	public final static String S__tableName__ = "tb_nativebook";
	public final static String S__keyFields__ = "id";
	public static final String NATIVE_BOOK_NAME = "bookName";
	public static final String NATIVE_BOOK_ID = "id";
	public static final String NATIVE_BOOK_AUTHOR = "author";
	public static final String NATIVE_BOOK_IMAGE_PATH = "imagePath";
	public static final String NATIVE_BOOK_BOOK_PATH = "bookPath";
	public static final String NATIVE_BOOK_SRC_WEBSITE = "srcWebSiteUrl";
	public static final String NATIVE_BOOK_TYPE = "type";
	public static final String NATIVE_BOOK_SIZE = "size";
	public static final String NATIVE_BOOK_READDATE = "readDate";
	public static final String NATIVE_BOOK_CREATEDATE = "createDate";
	public static String SQL_SELECT = "select * from "+S__tableName__+" ";
	
	/**
	 * SQL_ORDERBY sorts by createDate descending when appended after SQL_SELECT and any where
	 * clause.
	 */
	public static String SQL_ORDERBY = " order by "+NATIVE_BOOK_CREATEDATE+" desc ";
	
	public String id;
	public String bookName;
	public String author;//作者名字
	public String imagePath;
	public String bookPath;
	public String srcWebSiteUrl;//来源网站地址
	public String type;
	public String size;
	public String readDate;
	public String createDate;//书籍添加到列表中的时间
	
	public static boolean AddBook(Tb_NativeBook book) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_NativeBook.class);
			add.addParam(NATIVE_BOOK_ID, book.id);
			add.addParam(NATIVE_BOOK_NAME, book.bookName);
			add.addParam(NATIVE_BOOK_AUTHOR, book.author);
			add.addParam(NATIVE_BOOK_IMAGE_PATH, book.imagePath);
			add.addParam(NATIVE_BOOK_BOOK_PATH, book.bookPath);
			add.addParam(NATIVE_BOOK_SRC_WEBSITE, book.srcWebSiteUrl);
			add.addParam(NATIVE_BOOK_TYPE, book.type);
			add.addParam(NATIVE_BOOK_SIZE, book.size);
			add.addParam(NATIVE_BOOK_READDATE, book.readDate);
			add.addParam(NATIVE_BOOK_CREATEDATE, book.createDate);
			isSuccess = add.exe();
		} catch (Exception e) {
		}
		return isSuccess;
	}

	public static boolean DeleteBookById(String id) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_NativeBook.class);
			del.addParam(NATIVE_BOOK_ID, id);
			isSuccess = del.exe();
		} catch (Exception e) {
		}
		return isSuccess;
	}

	
	/**
	 * 根据书籍名获取对应书籍
	 */
	public static List<Tb_NativeBook> GetBookByName(String bookname)
	{
		List<Tb_NativeBook> bookList = null;
		try {
			// The exact match plus limit 1 returns at most one book, even when several share a
			// name. No match gives an empty list, and a failed query gives null.
			bookList = SqliteTemp.query(Tb_NativeBook.class, new String[]{bookname}, SQL_SELECT+" where "+NATIVE_BOOK_NAME+" = ? limit 1");
		} catch (Exception e) {
		}
		return bookList;
	}
}
