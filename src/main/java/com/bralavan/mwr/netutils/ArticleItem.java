/*
 * Serializable base for one article or chapter of a book: its name, source URL, owning BookItem,
 * bookmark state, source site and position within the book. Subclasses decide how the text is
 * produced through GetContent. ArticleContentSearching writes that text to disk along with the
 * name, URL and book order.
 */
package com.bralavan.mwr.netutils;

import java.io.Serializable;

public abstract class ArticleItem implements Serializable{
	private String name;
	private BookItem bookItem;
	private String urlPath;
	
	private boolean bookMark;
	private String bookMarkTime;		//书签时间
	private String editDate;
	private String srcWebSiteName;
	private String srcWebSiteUrl;
	private int bookOrder;  //章节序号
		
	/**
	 * Kept apart from bookItem and set separately. ArticleContentSearching does not copy it into
	 * the stored record.
	 */
	private String bookID;
	
	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public ArticleItem(BookItem book){
		bookItem = book;
	}
	
	public BookItem GetBookItem(){
		return bookItem;
	}
	/**
	 * May return null or empty, and ArticleContentSearching treats either as a failed save.
	 */
	public abstract String GetContent();
	
	public boolean isBookMark() {
		return bookMark;
	}

	public void setBookMark(boolean bookMark) {
		this.bookMark = bookMark;
	}

	public String getBookMarkTime() {
		return bookMarkTime;
	}

	public void setBookMarkTime(String bookMarkTime) {
		this.bookMarkTime = bookMarkTime;
	}

	public String getEditDate() {
		return editDate;
	}

	public void setEditDate(String editDate) {
		this.editDate = editDate;
	}

	public String getSrcWebSiteName() {
		return srcWebSiteName;
	}

	public void setSrcWebSiteName(String srcWebSiteName) {
		this.srcWebSiteName = srcWebSiteName;
	}

	public String getSrcWebSiteUrl() {
		return srcWebSiteUrl;
	}

	public void setSrcWebSiteUrl(String srcWebSiteUrl) {
		this.srcWebSiteUrl = srcWebSiteUrl;
	}

	public int getBookOrder() {
		return bookOrder;
	}

	public void setBookOrder(int bookOrder) {
		this.bookOrder = bookOrder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	
}
