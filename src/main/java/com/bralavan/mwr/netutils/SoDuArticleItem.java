/*
 * An ArticleItem whose GetContent fetches nothing and always returns null.
 */
package com.bralavan.mwr.netutils;

public class SoDuArticleItem extends ArticleItem{

	public SoDuArticleItem(BookItem b) {
		super(b);
	}
	
	@Override
	public String GetContent() {
		
		return null;
	}
	
}
