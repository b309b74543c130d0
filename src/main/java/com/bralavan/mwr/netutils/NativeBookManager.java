/*
 * Gives the rest of the app one entry point for the local library of books and articles, and
 * forwards every call unchanged to BindingCrawler.GetInstance(), returning its result as is. It
 * keeps no state beyond its own single instance, so lists, searches, bookmarks and recently used
 * entries all come from the crawler. The methods fall into groups: listing and lookup, creating,
 * updating and deleting books or articles, searches (some limited to today's downloads),
 * bookmarks, and recently used lists.
 */
package com.bralavan.mwr.netutils;

import java.util.ArrayList;

public class NativeBookManager {

	private static NativeBookManager instance = null;

	private NativeBookManager() {   
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards; the instance
	 * holds no data, so which object a caller gets does not change any result.
	 */
	public static NativeBookManager GetInstance() {
		if (instance == null)
			instance = new NativeBookManager();
		return instance;
	}

	public ArrayList<BookItem> GetAllBooks()
	{
		return BindingCrawler.GetInstance().GetAllBooks();
	}

	public ArrayList<ArticleItem> GetAllArticles()
	{
		return BindingCrawler.GetInstance().GetAllArticles();
	}

	public BookItem GetBookByID(String bookid){
		return BindingCrawler.GetInstance().GetBookByID(bookid);
	}

	/**
	 * Arguments pass to the crawler in the same order; what it does with books and artItems is
	 * decided there.
	 */
	public void CreateNewBook(String bookName, String author, String imageUrl, ArrayList<BookItem> books, ArrayList<ArticleItem> artItems){
		BindingCrawler.GetInstance().CreateNewBook(bookName, author, imageUrl, books, artItems);
	}

	public void DeleteBooks(ArrayList<BookItem> books){
		BindingCrawler.GetInstance().DeleteBooks(books);
	}

	/**
	 * Lower-case deleteBook removes a single book and DeleteBooks a list; each reaches the
	 * crawler's method of the same name.
	 */
	public void deleteBook(BookItem book) {
		BindingCrawler.GetInstance().deleteBook(book);
	}

	/**
	 * Forwards to the crawler's lower-case deleteArticle, the one method here whose target name
	 * differs in case.
	 */
	public void DeleteArticle(ArticleItem article_item) {
		BindingCrawler.GetInstance().deleteArticle(article_item);
	}
	
	public void UpdateBook(BookItem book, final String book_name, final String book_author, final String book_image) {
		BindingCrawler.GetInstance().UpdateBook(book, book_name, book_author, book_image);
	}
	
	public ArrayList<BookItem> SearchBooks(String bookName){
		return BindingCrawler.GetInstance().SearchBooks(bookName);
	}

	public ArrayList<ArticleItem> SearchArticles(String articleName){
		return BindingCrawler.GetInstance().SearchArticles(articleName);
	}
	
	public ArrayList<ArticleItem> SearchArticlesByBookName(String bookName) {
		return BindingCrawler.GetInstance().SearchArticlesByBookName(bookName);
	}

	public ArrayList<ArticleItem> SearchTodayDownloadArticles(String articleName){
		return BindingCrawler.GetInstance().SearchTodayDownloadArticles( articleName );
	}

	public ArrayList<ArticleItem> GetAllTodayDownloadArticles(){
		return BindingCrawler.GetInstance().GetAllTodayDownloadArticles();
	}

	public ArrayList<BookItem> SearchTodayDownloadBooks(String bookName){
		return BindingCrawler.GetInstance().SearchTodayDownloadBooks(bookName);
	}

	public ArrayList<BookItem> GetAllTodayDownloadBooks(){
		return BindingCrawler.GetInstance().GetAllTodayDownloadBooks();
	}

	public void AddArticlesToBook(ArrayList<BookItem> books ,ArrayList<ArticleItem> articles, BookItem book) {
		BindingCrawler.GetInstance().AddArticlesToBook(books, articles, book);
	}
	
	public void DeleteArticles(ArrayList<ArticleItem> arts) {
		BindingCrawler.GetInstance().DeleteArticles(arts);
	}

	public void AddBookMark(ArticleItem art_item) {
		BindingCrawler.GetInstance().AddBookMark(art_item);
	}

	public void DeleteBookMark(ArticleItem art_item) {
		BindingCrawler.GetInstance().DeleteBookMark(art_item);
	}

	public ArrayList<ArticleItem> GetBookMarks(BookItem book_item) {
		return BindingCrawler.GetInstance().GetBookMarks(book_item);
	}
	
	public ArrayList<BookItem> GetMRUBooks() {
		return BindingCrawler.GetInstance().GetMRUBooks();
	}
	
	public ArrayList<ArticleItem> GetMRUArticles() {
		return BindingCrawler.GetInstance().GetMRUArticles();
	}
	
	public ArrayList<ArticleItem> GetMRDArticles() {
		return BindingCrawler.GetInstance().GetMRDArticles();
	}
	
	/**
	 * Two overloads record either an article or a book as recently used; GetMRUArticles and
	 * GetMRUBooks read them back.
	 */
	public void AddToMRUList(ArticleItem art_item) {
		BindingCrawler.GetInstance().AddToMRUList(art_item);
	}

	public void AddToMRUList(BookItem bk_item) {
		BindingCrawler.GetInstance().AddToMRUList(bk_item);
	}
	
}
