/*
 * Plain holder for one page to fetch: its title and address, the book name and catalog page it
 * belongs to, and its bookOrder number. All are stored as given, with no checks.
 */
package com.bralavan.mwr.netutils;

/**
 * One web page of a links download: the page, its name, and the book and catalog it belongs to.
 */
public class WebBookBatchDownloadItem {

	private String articleName;
	private String articleUrl;
	private String bookName;
	private String catalogUrl;
	private int bookOrder;

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getCatalogUrl() {
		return catalogUrl;
	}

	public void setCatalogUrl(String catalogUrl) {
		this.catalogUrl = catalogUrl;
	}

	public int getBookOrder() {
		return bookOrder;
	}

	public void setBookOrder(int bookOrder) {
		this.bookOrder = bookOrder;
	}
}
