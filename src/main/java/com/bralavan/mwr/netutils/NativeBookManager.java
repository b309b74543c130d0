package com.bralavan.mwr.netutils;

import java.util.ArrayList;

/**
 * Lazily created singleton that passes every call unchanged to BindingCrawler.GetInstance(). It
 * holds no state of its own, so results, nulls and side effects are whatever BindingCrawler gives.
 */
public class NativeBookManager {

	private static NativeBookManager instance = null;

	private NativeBookManager() {   
	}

	/**
	 * Builds the instance on first call without locking and returns that same one afterwards.
	 */
	public static NativeBookManager GetInstance() {
		if (instance == null)
			instance = new NativeBookManager();
		return instance;
	}

	public ArrayList<BookItem> GetAllBooks()
	{
		ArrayList<BookItem> items;
		items = BindingCrawler.GetInstance().GetAllBooks();
		return items;
	}

	public ArrayList<ArticleItem> GetAllArticles()
	{
		ArrayList<ArticleItem> arts = BindingCrawler.GetInstance().GetAllArticles();
		return arts;
	}

	public BookItem GetBookByID(String bookid){
		BookItem res = BindingCrawler.GetInstance().GetBookByID(bookid);
		return res;
	}

	public void CreateNewBook(String bookName, String author, String imageUrl, ArrayList<BookItem> books, ArrayList<ArticleItem> artItems){
		BindingCrawler.GetInstance().CreateNewBook(bookName, author, imageUrl, books, artItems);
	}

	public void DeleteBooks(ArrayList<BookItem> books){
		BindingCrawler.GetInstance().DeleteBooks(books);
	}

	/**
	 * Single-book delete; DeleteBooks handles a list. Both go straight to BindingCrawler.
	 */
	public void deleteBook(BookItem book) {
		BindingCrawler.GetInstance().deleteBook(book);
	}

	public void DeleteArticle(ArticleItem article_item) {
		BindingCrawler.GetInstance().deleteArticle(article_item);
	}
	
	/**
	 * Arguments reach BindingCrawler.UpdateBook unchecked, including null or empty ones.
	 */
	public void UpdateBook(BookItem book, final String book_name, final String book_author, final String book_image) {
		BindingCrawler.GetInstance().UpdateBook(book, book_name, book_author, book_image);
	}
	
	public ArrayList<BookItem> SearchBooks(String bookName){
		ArrayList<BookItem> items;
		items = BindingCrawler.GetInstance().SearchBooks(bookName);
		return items;
	}

	public ArrayList<ArticleItem> SearchArticles(String articleName){
		ArrayList<ArticleItem> items;
		items = BindingCrawler.GetInstance().SearchArticles(articleName);
		return items;
	}
	
	public ArrayList<ArticleItem> SearchArticlesByBookName(String bookName) {
		ArrayList<ArticleItem> items = BindingCrawler.GetInstance().SearchArticlesByBookName(bookName);
		return items;
	}

	public ArrayList<ArticleItem> SearchTodayDownloadArticles(String articleName){
		ArrayList<ArticleItem> arts = BindingCrawler.GetInstance().SearchTodayDownloadArticles( articleName );
		return arts;
	}

	public ArrayList<ArticleItem> GetAllTodayDownloadArticles(){
		ArrayList<ArticleItem> arts = BindingCrawler.GetInstance().GetAllTodayDownloadArticles();
		return arts;
	}

	public ArrayList<BookItem> SearchTodayDownloadBooks(String bookName){
		ArrayList<BookItem> items;
		items = BindingCrawler.GetInstance().SearchTodayDownloadBooks(bookName);
		return items;
	}

	public ArrayList<BookItem> GetAllTodayDownloadBooks(){
		ArrayList<BookItem> books;
		books = BindingCrawler.GetInstance().GetAllTodayDownloadBooks();
		return books;
	}

	/**
	 * The books list is passed alongside the target book, and both reach the crawler as given.
	 */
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
		ArrayList<ArticleItem> bookMarks = BindingCrawler.GetInstance().GetBookMarks(book_item);
		return bookMarks;
	}
	
	public ArrayList<BookItem> GetMRUBooks() {
		ArrayList<BookItem> books = BindingCrawler.GetInstance().GetMRUBooks();
		return books;
	}
	
	public ArrayList<ArticleItem> GetMRUArticles() {
		ArrayList<ArticleItem> articles = BindingCrawler.GetInstance().GetMRUArticles();
		return articles;
	}
	
	/**
	 * MRD and MRU article lists are separate BindingCrawler queries, not one list filtered.
	 */
	public ArrayList<ArticleItem> GetMRDArticles() {
		ArrayList<ArticleItem> articles = BindingCrawler.GetInstance().GetMRDArticles();
		return articles;
	}
	
	/**
	 * Overloaded for articles and books; the static argument type decides which BindingCrawler
	 * overload runs.
	 */
	public void AddToMRUList(ArticleItem art_item) {
		BindingCrawler.GetInstance().AddToMRUList(art_item);
	}

	public void AddToMRUList(BookItem bk_item) {
		BindingCrawler.GetInstance().AddToMRUList(bk_item);
	}
	
}
