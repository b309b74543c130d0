/*
 * Singleton cursor for turning pages through an article list. setInfo, or the two setters, install
 * the list and position. GetNextArticle and GetPreviousArticle then step the index by one and
 * return the article there. At either end they return null without moving, and hasNextPage and
 * hasPrePage test the same bounds.
 */
package com.bralavan.mwr.netutils;

import java.util.ArrayList;

public class BindingBookTurnPageManager {

	private static BindingBookTurnPageManager instance = null;
	private ArrayList<ArticleItem> currentPageArts;
	private int currentIndex;

	private BindingBookTurnPageManager() {

	}

	public static BindingBookTurnPageManager GetInstance() {
		if (instance == null)
			instance = new BindingBookTurnPageManager();
		return instance;
	}

	/**
	 * Example: with 3 articles and index 1, it returns the article at 2 and sets index 2; the next
	 * call returns null and the index stays at 2.
	 */
	public ArticleItem GetNextArticle() {
		ArticleItem art = null;
		if (currentPageArts == null || currentPageArts.size() < 1)
			return art;
		if (currentIndex >= (currentPageArts.size() - 1))
			art = null;
		else {
			art = currentPageArts.get(currentIndex + 1);
			currentIndex++;
		}
		return art;
	}

	public ArticleItem GetPreviousArticle() {
		ArticleItem art = null;
		if (currentPageArts == null || currentPageArts.size() < 1)
			return art;
		if (currentIndex <= 0)
			art = null;
		else {
			art = currentPageArts.get(currentIndex - 1);
			currentIndex--;
		}
		return art;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public boolean hasNextPage() {
		// Reads currentPageArts directly, so a list must be set before calling this.
		return currentIndex < currentPageArts.size() - 1;
	}
	
	public boolean hasPrePage() {
		return currentIndex > 0;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void setCurrentPageArts(ArrayList<ArticleItem> currentPageArts) {
		this.currentPageArts = currentPageArts;
	}
	
	/**
	 * The index is stored unchecked; stepping assumes it lies in 0..size-1.
	 */
	public void setInfo(ArrayList<ArticleItem> currentPageArts, int currentIndex) {
		this.currentPageArts = currentPageArts;
		this.currentIndex = currentIndex;
	}
}
