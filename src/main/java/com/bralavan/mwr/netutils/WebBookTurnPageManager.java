/*
 * Keeps a reading cursor over a catalog's paged article list so a reader can step to the next or
 * previous article across page boundaries. SetInfo must be called first to supply the current
 * page, catalog, index, page number, page size, total page count and order; until then both step
 * methods return null. When a step runs past the page edge, the neighbouring page is fetched
 * through catalog.GetArticles and the cursor moves to its first or last article.
 */
package com.bralavan.mwr.netutils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebBookTurnPageManager {
	
	private static WebBookTurnPageManager  instance = null;
	private int currentIndex = 0;
	private ArrayList<ArticleItem> currentPageArts = null;
	private int pageNumber = 0;
	private int totalPageSize=0;
	private int pageSize=0;
	private int order = 0;
	private CatalogItem catalog = null;
	
	private WebBookTurnPageManager(){
		
	}
	
	public static WebBookTurnPageManager GetInstance(){
		if(instance == null){
			instance = new WebBookTurnPageManager();
		}
		return instance;
	}
	
	
	public ArticleItem GetNextArticle(){
		if(currentPageArts==null || currentPageArts.size()<1 || catalog==null){
			return null;
		}
		
		ArticleItem art = null;
		
		// At the page's last article the next page is loaded and its first article returned with
		// currentIndex reset to 0; an empty fetched page yields null though pageNumber has already
		// advanced.
		if(currentIndex >= currentPageArts.size()-1){
			if(hasNextPage()){
				pageNumber++;
				currentIndex = 0;
				Map<Integer,ArrayList<ArticleItem>> map = catalog.GetArticles(pageNumber,pageSize,order);
				
				Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = map.entrySet().iterator();
	        	if(it.hasNext()){
	        		Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
	        		currentPageArts=entry.getValue();
	        	}
	        	
	        	if(currentPageArts!=null && currentPageArts.size()>=1){
					art = currentPageArts.get(0);
				}
			}else{
				return null;
			}
		}else{
			art = currentPageArts.get(currentIndex+1);
			currentIndex++;
		}
		
		return art;
	}
	
	public ArticleItem GetPreviousArticle(){
		if(currentPageArts==null || currentPageArts.size()<1 || catalog==null){
			return null;
		}
		
		ArticleItem art = null;
		// At the first article the previous page is loaded and the cursor placed on its last
		// article, e.g. a 20-article page gives currentIndex 19.
		if(currentIndex<=0){
			if(hasPrePage()){
				pageNumber--;
				Map<Integer,ArrayList<ArticleItem>> map = catalog.GetArticles(pageNumber,pageSize,order);
				
				Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = map.entrySet().iterator();
	        	if(it.hasNext()){
	        		Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
	        		currentPageArts=entry.getValue();
	        	}
	        	
				if(currentPageArts!=null && currentPageArts.size()>=1){
					currentIndex = currentPageArts.size()-1;
					art = currentPageArts.get(currentIndex);
				}
			}else{
				return null;
			}
		}else{
			art = currentPageArts.get(currentIndex-1);
			currentIndex--;
		}
		
		return art;
	}
	
	
	/**
	 * With totalPageSize 3, pageNumber 1 or 2 returns true, while at 3 the answer depends on
	 * whether the cursor sits on the page's last article; pageNumber is clamped down to
	 * totalPageSize as a side effect.
	 */
	public boolean hasNextPage(){
		if(pageNumber<totalPageSize){
			return true;
		}else{
			pageNumber = totalPageSize;
			if(currentIndex==currentPageArts.size()-1){
				return false;
			}else{
				return true;
			}
		}
	}
	
	/**
	 * Any page above 1 returns true; otherwise pageNumber is clamped to 1 and the result is true
	 * only if the cursor is not on the first article.
	 */
	public boolean hasPrePage(){
		if(pageNumber>1){
			return true;
		}else{
			pageNumber = 1;
			if(currentIndex==0){
				return false;
			}else{
				return true;
			}
		}
	}
	
	/**
	 * Replaces the whole cursor state; the given list reference is stored as is.
	 */
	public void SetInfo(ArrayList<ArticleItem> currentPageArticles,CatalogItem catalog,int currentindex,int pageNo,int pageSize,int totalPageSize,int order){
		this.currentPageArts = currentPageArticles;
		this.catalog = catalog;
		this.currentIndex = currentindex;
		this.pageNumber = pageNo;
		this.pageSize = pageSize;
		this.totalPageSize = totalPageSize;
		this.order = order;
	}
}
