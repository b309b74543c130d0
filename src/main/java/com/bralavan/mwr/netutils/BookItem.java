/*
 * Abstract book shared by the book sources. It carries plain text properties for name, author,
 * cover image address, book address, size and type. Subclasses supply the three abstract readers:
 * the article list, its next page, and the catalog list. Being Serializable, a whole instance can
 * be written out or passed in an Intent extra.
 */
package com.bralavan.mwr.netutils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 书籍项的基本定义: a book's name, author, cover, where it lives, and how its articles and
 * catalogs are read.
 */
public abstract class BookItem implements Serializable {

	private String name;
	private String author;
	private String imageUrl;
	private String bookUrl;
	private String size;
	private String type;

	public abstract ArrayList<ArticleItem> GetArticleItems();

	public abstract ArrayList<ArticleItem> GetArticleItemsNextPage();

	public abstract ArrayList<CatalogItem> GetCatalogItems();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
