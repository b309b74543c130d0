/*
 * Holds a web site's name, address and image address, set one by one through its setters.
 */
package com.bralavan.mwr.netutils;

/**
 * A web site that the book service recommends.
 */
public class BookWebSiteItem {

	private String webSiteName;
	private String webSiteUrl;
	private String imageUrl;

	public void setWebSiteName(String webSiteName) {
		this.webSiteName = webSiteName;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
