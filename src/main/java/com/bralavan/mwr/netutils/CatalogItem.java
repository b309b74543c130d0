/*
 * Abstract base for one source site's catalog of a book. It holds the owning BookItem given at
 * construction, plus the site name, site URL and catalog page URL. GetArticles is left to
 * subclasses.
 */
package com.bralavan.mwr.netutils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 目录项的基本定义
 * 
 */
public abstract class CatalogItem implements Serializable {
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private BookItem bookItem;
	
	public CatalogItem(BookItem book){
		
		this.bookItem = book;
	}
	
	public BookItem GetBookItem(){
		return bookItem;
	}
	
	private String sourceWebSiteName;
	private String catalogUrl;
	private String sourceWebSiteUrl;
	
	public String getSourceWebSiteName() {
		return sourceWebSiteName;
	}

	public void setSourceWebSiteName(String sourceWebSiteName) {
		this.sourceWebSiteName = sourceWebSiteName;
	}
	
	/**
	 * Page URL that subclasses can fetch articles from; BindingBookItem fills it from the
	 * "bookUrl" field.
	 */
	public String getCatalogUrl() {
		return catalogUrl;
	}

	public void setCatalogUrl(String catalogUrl) {
		this.catalogUrl = catalogUrl;
	}
	
	public String getSourceWebSiteUrl() {
		return sourceWebSiteUrl;
	}

	public void setSourceWebSiteUrl(String sourceWebSiteUrl) {
		this.sourceWebSiteUrl = sourceWebSiteUrl;
	}
	
	// 获取文章项
	public abstract Map<Integer, ArrayList<ArticleItem>> GetArticles(int pageNo, int pageSize, int order);
	
	
}
