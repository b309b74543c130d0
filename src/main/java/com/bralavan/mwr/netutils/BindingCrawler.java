/*
 * Reads book and article rows from the local SQLite tables and turns them into BindingBookItem and
 * BindingArticleItem objects, and groups, merges, deletes, bookmarks and time-stamps them. A book
 * is a directory named by a random UUID under BOOKSEARCHPATH. An article is an .html file plus a
 * sibling "<name>_files" resource directory, and the two are always moved or deleted together. An
 * article whose bookID is null is a loose article; setting bookID and savePath through UpdateUtil
 * puts it into a book. The read methods catch every exception, log it and return the list built so
 * far, while the delete methods let exceptions reach the caller.
 */
package com.bralavan.mwr.netutils;

import android.util.Log;

import com.bralavan.mwr.databaseutils.SqliteTemp;
import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.databaseutils.UpdateUtil;
import com.bralavan.mwr.publicutils.GlobalData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BindingCrawler 
{
	// Instance
	private static BindingCrawler instance = null;
	
	/**
	 * Read once, when the class is initialized, so a later change to the books directory in
	 * GlobalData is not seen here. Every book directory built by this class is this path plus "/"
	 * plus the book id.
	 */
	private static String BOOKSEARCHPATH = GlobalData.Instance().getBooksDir();
	
	/**
	 * Private, so the only instance is the one GetInstance hands out.
	 */
	private BindingCrawler()
	{
		
	}
	
	/**
	 * Lazily creates the shared instance on first use; the object holds no per-instance state, so
	 * every caller works on the same tables and directories.
	 */
	public static BindingCrawler GetInstance()
	{
		if(instance == null)
			instance = new BindingCrawler();
		
		return instance;
	}

	// Read all books
	public ArrayList<BookItem> GetAllBooks() 
	{
		// Data
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		
		// Get all books
		try
		{
			// Reads every book row with no bound arguments; the row order comes from SQL_ORDERBY,
			// and the returned list keeps that order.
			List<Tb_NativeBook> nativeBooks = SqliteTemp.query(Tb_NativeBook.class,
																				    null,
																		   			Tb_NativeBook.SQL_SELECT 
																					+ Tb_NativeBook.SQL_ORDERBY);
			// Convert native book to binding book
			for (Tb_NativeBook nativeBook : nativeBooks) 
			{
				BindingBookItem book = new BindingBookItem();
				book.setId(nativeBook.id);
				book.setName(nativeBook.bookName);
				book.setAuthor(nativeBook.author);
				
		        // Only this reader falls back to a generated cover. A null or empty imagePath is
		        // replaced by a path that BookCoverManager looks up by book name; the other book
		        // readers copy imagePath as it is.
		        if (nativeBook.imagePath == null || "".equals(nativeBook.imagePath)) {
		        		String bookCover = BookCoverManager.GetInstance().GetCoverPath(nativeBook.bookName);
		        		book.setImageUrl(bookCover);
		        	} else {
		        		book.setImageUrl(nativeBook.imagePath);
		        }
				book.setBookUrl(nativeBook.bookPath);
				book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
				book.setSize(nativeBook.size);
				book.setType(nativeBook.type);
				
				// Add book
				books.add(book);
			}
		}
		catch(Exception ex)
		{
			// Any failure, in the query or partway through the loop, is logged and swallowed. The
			// caller then gets the books converted up to that point, which may be an empty list.
			Log.i("==========BindingCrawler====GetAllBooks", ex.toString());
		}
		
		return books;
	}

	// Read one book
	public BookItem GetBookByID(String id) 
	{
		// Data
		BindingBookItem book;
		
		// If querySingle gives back null for an unknown id, dereferencing nativeBook throws inside
		// this try. The catch then turns that into a null return, so callers must check for null.
		try
		{
			// Get book
			Tb_NativeBook nativeBook = 
					(Tb_NativeBook)SqliteTemp.querySingle(Tb_NativeBook.class,
										         new String[]{id},
										         Tb_NativeBook.SQL_SELECT + " where id = ?");
			
			// Convert native book to binding book
			book = new BindingBookItem();
			// Unlike GetAllBooks, no cover fallback is applied here; an empty imagePath is passed
			// through unchanged.
			book.setId(nativeBook.id);
			book.setName(nativeBook.bookName);
			book.setAuthor(nativeBook.author);
			book.setImageUrl(nativeBook.imagePath);
			book.setBookUrl(nativeBook.bookPath);
			book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
			book.setSize(nativeBook.size);
			book.setType(nativeBook.type);
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====GetBookByID", ex.toString());

			book = null;
		}
		
		return book;
	}

	// Read all articles
	public ArrayList<ArticleItem> GetAllArticles() 
	{
		// Data
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		
		// Get all articles
		try
		{
			// The "bookID is null" filter returns only loose articles. Articles already moved into
			// a book are left out.
			List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
																		   					 null,
																		   					 Tb_NativeArticle.SQL_SELECT 
																		   					 + " where bookID is null  "
																							 + Tb_NativeArticle.SQL_ORDERBY);
			
			// Convert native article to binding article
			for (Tb_NativeArticle nativeArticle : nativeArticles) 
			{
				// The flag is stored as a string. Only "1" (case-insensitive) counts as
				// bookmarked; "0", any other text or a null column gives false.
				BindingArticleItem art = new BindingArticleItem(null);
				art.setId(nativeArticle.id);
				art.setName(nativeArticle.articleName);
				if("1".equalsIgnoreCase(nativeArticle.isBookMark))
					art.setBookMark(true);
				else
					art.setBookMark(false);
				art.setBookMarkTime(nativeArticle.bookmarkDate);
				art.setEditDate(nativeArticle.readDate);
				art.setUrlPath(nativeArticle.savePath);

				// Add article
				arts.add(art);
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====GetAllArticles", ex.toString());
		}

		return arts;
	}

	// Create a new book
	private void createNewBook(String bookName,
                				String author,
                				String imageUrl,
                				ArrayList<ArticleItem> arts) {
		
		          // A null or empty article list creates nothing: no directory, no book row.
		          if(null == arts || arts.size() < 1) {
		        	  return;
		          }

                    // A fresh UUID serves as both the row id and the directory name, so two books
                    // with the same title get separate folders.
                    String bookID = UUID.randomUUID().toString();
				FileUtil.createDirectory(BOOKSEARCHPATH + "/" + bookID);

				Tb_NativeBook book = new Tb_NativeBook();
				book.id = bookID;
				book.bookName = bookName;
				book.author = author;
				book.imagePath = imageUrl;
				book.bookPath = BOOKSEARCHPATH + "/" + bookID;
				book.type = "";
				book.size = "";
				book.readDate = "";
				// Creation time in milliseconds since the epoch, stored as text. The
				// today-download book queries compare this column against DateUtil's start and end
				// of today.
				book.createDate = "" + (new Date()).getTime();

				// The book row is written before any article is moved, so the book exists even if
				// every move below fails.
				Tb_NativeBook.AddBook(book);
				
		           for (ArticleItem art : arts) 
		              {
			      BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
					String filePath = bindingArticleItem.getUrlPath();
					// Both destinations come from the original path. For example,
					// "/sd/x/news.html" moves "/sd/x/news_files" to BOOKSEARCHPATH/<id>/news_files
					// and the html to BOOKSEARCHPATH/<id>/news.html. A path without ".html" makes
					// getResourceDir throw here, outside the try.
					FileUtil.moveFile(this.getResourceDir(filePath) 
							, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getResourceDirName(filePath));
					FileUtil.moveFile(filePath
							, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getFileName(filePath));
					      
					      try
					      {
				                UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
				                updateUtil.addUpdateParam("bookID", bookID);
				                // savePath is rewritten to the new location so that later reads,
				                // moves and deletes find the file. A failed update is logged and
				                // the loop goes on with the next article.
				                updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/" + bookID + "/" + this.getFileName(filePath));
				                updateUtil.addWhereParam("id", bindingArticleItem.getId());
				                updateUtil.exe();
					      }
					      catch(Exception ex)
					      {
					    	  Log.i("==========BindingCrawler====createNewBook", ex.toString());
					      }
		              }
	}
	
	// Create a new book
	public void CreateNewBook(String bookName,
		                      String author,
		                      String imageUrl,
		                      ArrayList<BookItem> books,
		                      ArrayList<ArticleItem> arts) 
	{
		// Without books, only the articles make up the new book
		if(null == books || books.size() < 1) {
			// With no books to merge, this is simply the articles-only path; an empty article list
			// then creates no book.
			createNewBook(bookName, author, imageUrl, arts);
			return;
		}
			
	    // The steps up to AddBook are the same as in createNewBook, but here the book is created
	    // even when arts is null or empty, because books has at least one entry.
	    String bookID = UUID.randomUUID().toString();
		FileUtil.createDirectory(BOOKSEARCHPATH + "/" + bookID);

		Tb_NativeBook book = new Tb_NativeBook();
		book.id = bookID;
		book.bookName = bookName;
		book.author = author;
		book.imagePath = imageUrl;
		book.bookPath = BOOKSEARCHPATH + "/" + bookID;
		book.type = "";
		book.size = "";
		book.readDate = "";
		book.createDate = "" + (new Date()).getTime();
		
		Tb_NativeBook.AddBook(book);
		
		// Move resource files
		if(arts != null && arts.size() > 0)
		{
			// Loose articles selected by the caller are moved first, in the same way as in
			// createNewBook.
			for (ArticleItem art : arts) 
			{
				BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
				String filePath = bindingArticleItem.getUrlPath();
				FileUtil.moveFile(this.getResourceDir(filePath) 
						        , BOOKSEARCHPATH + "/" + bookID  + "/" + this.getResourceDirName(filePath));
				FileUtil.moveFile(filePath
						        , BOOKSEARCHPATH + "/" + bookID  + "/" + this.getFileName(filePath));
				
				try
				{
					UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
					updateUtil.addUpdateParam("bookID", bookID);
					updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/" + bookID + "/" + this.getFileName(filePath));
					updateUtil.addWhereParam("id", bindingArticleItem.getId());
					updateUtil.exe();
				}
				catch(Exception ex)
				{
					Log.i("==========BindingCrawler====createNewBook", ex.toString());
				}
			}
		}
		
		// Each old book is merged into the new one: its articles are moved into the new directory
		// and re-pointed, and only then are the old directory and row removed.
		for (BookItem oldBook : books) 
		{
			// Move articles
			ArrayList<ArticleItem> artsOfBook = oldBook.GetArticleItems();
			// Walks whatever article list the old book object carries. Articles not present in
			// that list stay in the old directory and are removed along with it below.
			for (ArticleItem art : artsOfBook) 
			{
				BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
				String filePath = bindingArticleItem.getUrlPath();
				FileUtil.moveFile(this.getResourceDir(filePath) 
								, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getResourceDirName(filePath));
				FileUtil.moveFile(filePath
								, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getFileName(filePath));
				
				try
				{
					UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
					updateUtil.addUpdateParam("bookID", bookID);
					updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/" + bookID + "/" + this.getFileName(filePath));
					updateUtil.addWhereParam("id", bindingArticleItem.getId());
					updateUtil.exe();
				}
				catch(Exception ex)
				{
					Log.i("==========BindingCrawler====createNewBook", ex.toString());
				}
			}
			BindingBookItem bindingBookItem = (BindingBookItem)oldBook;
			String bID = bindingBookItem.getId();
			String bookPath = bindingBookItem.getBookUrl();
			// The old directory is deleted only after its articles have been moved out. Deleting
			// it first would destroy the html and resource files still inside.
			FileUtil.deleteDirectory(bookPath);
			Tb_NativeBook.DeleteBookById(bID);
		}
	}

	// Delete books
	public void DeleteBooks(ArrayList<BookItem> books)
	{
		// For each book the directory goes first, then each article row from the book's own
		// article list, then the book row. Exceptions are not caught, so a failure stops the loop
		// partway.
		for (BookItem book : books) 
		{
			// Binding book
			BindingBookItem bindingBookItem = (BindingBookItem)book;
			
			String bookID = bindingBookItem.getId();
			String bookPath = bindingBookItem.getBookUrl();
			FileUtil.deleteDirectory(bookPath);
			
			// Delete articles
			ArrayList<ArticleItem> arts = bindingBookItem.GetArticleItems(); 
			for (ArticleItem art : arts) 
			{
				// Binding article
				BindingArticleItem articleItem = (BindingArticleItem)art;
				
				String artID = articleItem.getId();
				Tb_NativeArticle.DeleteArticleById(artID);
			}
			
			// Delete book
			Tb_NativeBook.DeleteBookById(bookID);
		}
		
		// Empties the caller's list, so after a successful call the passed-in list holds no books.
		books.clear();
	}

	// Delete book
	public void deleteBook(BookItem book)
	{
		// Same steps as one pass of DeleteBooks, but the caller's objects are left untouched.
		BindingBookItem bindingBookItem = (BindingBookItem)book;

		String bookID = bindingBookItem.getId();
		String bookPath = bindingBookItem.getBookUrl();
		FileUtil.deleteDirectory(bookPath);
		ArrayList<ArticleItem> arts = bindingBookItem.GetArticleItems(); 
		for (ArticleItem art : arts) 
		{
			BindingArticleItem articleItem = (BindingArticleItem)art;
			String artID = articleItem.getId();
			Tb_NativeArticle.DeleteArticleById(artID);
		}
		
		Tb_NativeBook.DeleteBookById(bookID);
	}
	
	// Update book
	public void UpdateBook(BookItem book,
                     		String bookName,
                     		String author,
                     		String imageUrl)
	{
		// Binding book
		BindingBookItem bindingBookItem = (BindingBookItem)book;
		
		// Only the row is updated; the BindingBookItem passed in keeps its old name, author and
		// image.
		String bookID = bindingBookItem.getId();
		
		try
		{
			UpdateUtil updateUtil = new UpdateUtil(Tb_NativeBook.class);
			updateUtil.addUpdateParam("bookName", bookName);
			updateUtil.addUpdateParam("author", author);
			updateUtil.addUpdateParam("imagePath", imageUrl);
			// createDate is overwritten with the current time, so an edited book also shows up in
			// the today-download book queries.
			updateUtil.addUpdateParam("createDate", "" + (new Date()).getTime());
			
			updateUtil.addWhereParam("id", bookID);
			
			updateUtil.exe();
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====UpdateBook", ex.toString());
		}
	}
	
	// Search book
	public ArrayList<BookItem> SearchBooks(String bookName) 
	{
		// Data
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		
		try
		{
			// The name is wrapped in % for a substring match. Any % or _ typed by the user also
			// acts as a wildcard, and a null name becomes the pattern "%null%".
			List<Tb_NativeBook> nativeBooks = SqliteTemp.query(Tb_NativeBook.class,
					 										   					    new String[]{"%" + bookName + "%"},
					 										   						Tb_NativeBook.SQL_SELECT
					 										   						+ " where bookName like ? "
					 										   						+ Tb_NativeBook.SQL_ORDERBY);
			
			// Convert native book to binding book
			for (Tb_NativeBook nativeBook : nativeBooks) 
			{
				BindingBookItem book = new BindingBookItem();
				book.setId(nativeBook.id);
				book.setName(nativeBook.bookName);
				book.setAuthor(nativeBook.author);
				book.setImageUrl(nativeBook.imagePath);
				book.setBookUrl(nativeBook.bookPath);
				book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
				book.setSize(nativeBook.size);
				book.setType(nativeBook.type);
				
				// Add book
				books.add(book);
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====SearchBooks", ex.toString());
		}
		
		return books;
	}
	
	// Search article
	public ArrayList<ArticleItem> SearchArticles(String articleName)
	{
		// Data
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		
		try
		{
			// Same substring matching as SearchBooks, limited to loose articles.
			List<Tb_NativeArticle> nativeArts = SqliteTemp.query(Tb_NativeArticle.class,
		                                                                                 new String[]{"%" + articleName + "%"},
		                                                                                 Tb_NativeArticle.SQL_SELECT
		                                                                                 + " where  bookID is null and articleName like ? "
		                                                                                 + Tb_NativeArticle.SQL_ORDERBY);
			
			// Convert native article to binding article
			for (Tb_NativeArticle nativeArticle : nativeArts) 
			{
				BindingArticleItem art = new BindingArticleItem(null);
				art.setId(nativeArticle.id);
				art.setName(nativeArticle.articleName);
				if("1".equalsIgnoreCase(nativeArticle.isBookMark))
					art.setBookMark(true);
				else
					art.setBookMark(false);
				art.setBookMarkTime(nativeArticle.bookmarkDate);
				art.setEditDate(nativeArticle.readDate);
				art.setUrlPath(nativeArticle.savePath);

				// Add article
				arts.add(art);
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====SearchArticles", ex.toString());
		}

		return arts;
	}
	
	// Search article
	public ArrayList<ArticleItem> SearchArticlesByBookName(String bookName) 
	{
		// Data
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
    
		try
		{
	    	// Looks up the book by exact name. If none is found, the empty list is returned
	    	// without querying articles.
	    	Tb_NativeBook book = (Tb_NativeBook)SqliteTemp.querySingle(Tb_NativeBook.class,
	    	                                                           new String[]{bookName},
	    	                                                           Tb_NativeBook.SQL_SELECT
	    	                                                           + " where  bookName = ? ");
			if(book !=null)
			{
				// Articles are matched by the found book's id, not by name, so renaming a book
				// does not break this link.
				List<Tb_NativeArticle> nativeArts = SqliteTemp.query(Tb_NativeArticle.class,
                                                                  new String[]{book.id},
                                                                  Tb_NativeArticle.SQL_SELECT
                                                                  + " where  bookID = ? "
                                                                  + Tb_NativeArticle.SQL_ORDERBY);  	
				
				// Convert native article to binding article
				for (Tb_NativeArticle nativeArticle : nativeArts) 
				{
					BindingArticleItem art = new BindingArticleItem(null);
					art.setId(nativeArticle.id);
					art.setName(nativeArticle.articleName);
					if("1".equalsIgnoreCase(nativeArticle.isBookMark))
						art.setBookMark(true);
					else
						art.setBookMark(false);
					art.setBookMarkTime(nativeArticle.bookmarkDate);
					art.setEditDate(nativeArticle.readDate);
					art.setUrlPath(nativeArticle.savePath);
					// This is the only reader that copies the article's position within its book.
					art.setBookOrder(nativeArticle.bookorder);

					// Add article
					arts.add(art);
				}
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====SearchArticlesByBookName", ex.toString());
		}

		return arts;
	}

	// Search today articles
	public ArrayList<ArticleItem> SearchTodayDownloadArticles(String articleName) {
	    ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
	    try {
	        // Both bounds are inclusive and come from DateUtil as millisecond values turned into
	        // strings. Only loose articles downloaded today whose name contains the text are
	        // returned.
	        List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
	                new String[]{DateUtil.getTodayBeginMsec() + "", DateUtil.getTodayEndMsec() + "", "%" + articleName + "%"},
	                Tb_NativeArticle.SQL_SELECT + " where bookID is null and downloadDate >= ? and downloadDate <= ? and articleName like ? " + Tb_NativeArticle.SQL_ORDERBY);
	        // Convert native article to binding article
	        for (Tb_NativeArticle nativeArticle : nativeArticles) {
	            BindingArticleItem art = new BindingArticleItem(null);
	            art.setId(nativeArticle.id);
	            art.setName(nativeArticle.articleName);
	            if ("1".equalsIgnoreCase(nativeArticle.isBookMark)) {
	                art.setBookMark(true);
	            } else {
	                art.setBookMark(false);
	            }
	            art.setBookMarkTime(nativeArticle.bookmarkDate);
	            art.setEditDate(nativeArticle.readDate);
	            art.setUrlPath(nativeArticle.savePath);

	            // Add article
	            arts.add(art);
	        }
	    } catch (Exception ex) {
	        Log.i("==========BindingCrawler====SearchTodayDownloadArticles", ex.toString());
	    }
	    return arts;
	}
	
	/**
	 * Same window and filter as SearchTodayDownloadArticles, without the name condition.
	 */
	public ArrayList<ArticleItem> GetAllTodayDownloadArticles() {
	    ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
	    try {
	        List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
	                new String[]{DateUtil.getTodayBeginMsec() + "", DateUtil.getTodayEndMsec() + ""},
	                Tb_NativeArticle.SQL_SELECT + " where bookID is null and downloadDate >= ? and downloadDate <= ? " + Tb_NativeArticle.SQL_ORDERBY);
	        // Convert native article to binding article
	        for (Tb_NativeArticle nativeArticle : nativeArticles) {
	            BindingArticleItem art = new BindingArticleItem(null);
	            art.setId(nativeArticle.id);
	            art.setName(nativeArticle.articleName);
	            if ("1".equalsIgnoreCase(nativeArticle.isBookMark)) {
	                art.setBookMark(true);
	            } else {
	                art.setBookMark(false);
	            }
	            art.setBookMarkTime(nativeArticle.bookmarkDate);
	            art.setEditDate(nativeArticle.readDate);
	            art.setUrlPath(nativeArticle.savePath);

	            // Add article
	            arts.add(art);
	        }
	    } catch (Exception ex) {
	        Log.i("==========BindingCrawler====GetAllTodayDownloadArticles", ex.toString());
	    }
	    return arts;
	}

	/**
	 * Matches on createDate, so a book counts as today's if it was created, or edited through
	 * UpdateBook, within today's range.
	 */
	public ArrayList<BookItem> SearchTodayDownloadBooks(String bookName) {
	    ArrayList<BookItem> books = new ArrayList<BookItem>();
	    try {
	        List<Tb_NativeBook> nativeBooks = SqliteTemp.query(Tb_NativeBook.class,
	                new String[]{DateUtil.getTodayBeginMsec() + "", DateUtil.getTodayEndMsec() + "", "%" + bookName + "%"},
	                Tb_NativeBook.SQL_SELECT + " where createDate >= ? and createDate <= ? and bookName like ? " + Tb_NativeBook.SQL_ORDERBY);
	        // Convert native book to binding book
	        for (Tb_NativeBook nativeBook : nativeBooks) {
	            BindingBookItem book = new BindingBookItem();
	            book.setId(nativeBook.id);
	            book.setName(nativeBook.bookName);
	            book.setAuthor(nativeBook.author);
	            book.setImageUrl(nativeBook.imagePath);
	            book.setBookUrl(nativeBook.bookPath);
	            book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
	            book.setSize(nativeBook.size);
	            book.setType(nativeBook.type);

	            // Add book
	            books.add(book);
	        }
	    } catch (Exception ex) {
	        Log.i("==========BindingCrawler====SearchTodayDownloadBooks", ex.toString());
	    }
	    return books;
	}

	/**
	 * Same as SearchTodayDownloadBooks, without the name filter.
	 */
	public ArrayList<BookItem> GetAllTodayDownloadBooks() {
	    ArrayList<BookItem> books = new ArrayList<BookItem>();
	    try {
	        List<Tb_NativeBook> nativeBooks = SqliteTemp.query(Tb_NativeBook.class,
	                new String[]{DateUtil.getTodayBeginMsec() + "", DateUtil.getTodayEndMsec() + ""},
	                Tb_NativeBook.SQL_SELECT + " where createDate >= ? and createDate <= ? " + Tb_NativeBook.SQL_ORDERBY);
	        // Convert native book to binding book
	        for (Tb_NativeBook nativeBook : nativeBooks) {
	            BindingBookItem book = new BindingBookItem();
	            book.setId(nativeBook.id);
	            book.setName(nativeBook.bookName);
	            book.setAuthor(nativeBook.author);
	            book.setImageUrl(nativeBook.imagePath);
	            book.setBookUrl(nativeBook.bookPath);
	            book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
	            book.setSize(nativeBook.size);
	            book.setType(nativeBook.type);

	            // Add book
	            books.add(book);
	        }
	    } catch (Exception ex) {
	        Log.i("==========BindingCrawler====GetAllTodayDownloadBooks", ex.toString());
	    }
	    return books;
	}
	
	// Add articles to book
	public void addArticlesToBook(ArrayList<ArticleItem> articles, BookItem book) {

		// The destination is built from BOOKSEARCHPATH and the book id, not from the book's stored
		// bookUrl; the two agree for books made by CreateNewBook. A null articles list throws on
		// the loop below.
		BindingBookItem bookItem = (BindingBookItem) book;
		String bookID = bookItem.getId();
		for (ArticleItem art : articles) {
			BindingArticleItem bindingArticleItem = (BindingArticleItem) art;
			// Each article's files and row are handled the same way as in createNewBook; a failed
			// row update is logged and skipped.
			String filePath = bindingArticleItem.getUrlPath();
			FileUtil.moveFile(this.getResourceDir(filePath),
					BOOKSEARCHPATH + "/" + bookID + "/"
							+ this.getResourceDirName(filePath));
			FileUtil.moveFile(filePath, BOOKSEARCHPATH + "/" + bookID + "/"
					+ this.getFileName(filePath));

			try {
				UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
				updateUtil.addUpdateParam("bookID", bookID);
				updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/"
						+ bookID + "/" + this.getFileName(filePath));
				updateUtil.addWhereParam("id", bindingArticleItem.getId());
				updateUtil.exe();
			} catch (Exception ex) {
				Log.i("==========BindingCrawler====addArticlesToBook",
						ex.toString());
			}
		}
	}

	// Add articles to book
	public void AddArticlesToBook(ArrayList<BookItem> books, ArrayList<ArticleItem> articles, BookItem targetBook)
	{
		// With no books to merge, only the given articles are moved into the existing target book.
		if(books == null || books.size() < 1) {
			addArticlesToBook(articles, targetBook);
			return;
		}
		
		// Get book
		BindingBookItem bookItem = (BindingBookItem)targetBook;
		// Everything below goes into the target book's id-named directory; no new book or row is
		// created here.
		String bookID = bookItem.getId();

		// Move files
		if(articles != null && articles.size() > 0)
		{
			for (ArticleItem art : articles) 
			{
				BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
				String filePath = bindingArticleItem.getUrlPath();
				FileUtil.moveFile(this.getResourceDir(filePath) 
						        , BOOKSEARCHPATH + "/" + bookID  + "/" + this.getResourceDirName(filePath));
				FileUtil.moveFile(filePath
						        , BOOKSEARCHPATH + "/" + bookID  + "/" + this.getFileName(filePath));
				
				try
				{
					UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
					updateUtil.addUpdateParam("bookID", bookID);
					updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/" + bookID + "/" + this.getFileName(filePath));
					updateUtil.addWhereParam("id", bindingArticleItem.getId());
					updateUtil.exe();
				}
				catch(Exception ex)
				{
					Log.i("==========BindingCrawler====AddArticlesToBook", ex.toString());
				}
			}
		}
		
		// Each merged book's articles are moved into the target directory, and then the merged
		// book's directory and row are deleted, in that order for the same reason as in
		// CreateNewBook.
		for (BookItem oldBook : books) 
		{
			// Move articles
			ArrayList<ArticleItem> artsOfBook = oldBook.GetArticleItems();
			for (ArticleItem art : artsOfBook) 
			{
				// Binding article
				BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
				
				String filePath = bindingArticleItem.getUrlPath();
				FileUtil.moveFile(this.getResourceDir(filePath) 
								, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getResourceDirName(filePath));
				FileUtil.moveFile(filePath
								, BOOKSEARCHPATH + "/" + bookID  + "/" + this.getFileName(filePath));
				
				try
				{
					UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
					updateUtil.addUpdateParam("bookID", bookID);
					updateUtil.addUpdateParam("savePath", BOOKSEARCHPATH + "/" + bookID + "/" + this.getFileName(filePath));
					updateUtil.addWhereParam("id", bindingArticleItem.getId());
					updateUtil.exe();
				}
				catch(Exception ex)
				{
					Log.i("==========BindingCrawler====AddArticlesToBook", ex.toString());
				}
			}
			BindingBookItem oldBookItem = (BindingBookItem)oldBook;
			String bID = oldBookItem.getId();
			String bookPath = oldBookItem.getBookUrl();
			FileUtil.deleteDirectory(bookPath);
			Tb_NativeBook.DeleteBookById(bID);
		}		
	}
	
	// Delete articles
	public void DeleteArticles(ArrayList<ArticleItem> arts)
	{
		// For each article the html file, then its resource directory, then the row are deleted.
		// Exceptions are not caught, so one bad path stops the rest.
		for (ArticleItem art : arts) 
		{
			// Cast to binding article
			BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
			
			String artID = bindingArticleItem.getId();
			String htmlFilePath = bindingArticleItem.getUrlPath();
			// Derived from the html path, e.g. "/sd/x/news.html" gives "/sd/x/news_files". It is
			// computed before the file is deleted, though only the string is needed.
			String resourceFilesPath = getResourceDir(htmlFilePath);
			
			// Delete html file
			FileUtil.deleteFile(htmlFilePath);
			
			// Delete the resource dir
			FileUtil.deleteDirectory(resourceFilesPath);
			
			// Delete article
			Tb_NativeArticle.DeleteArticleById(artID);
		}
	}
	
	// Delete an article
	public void deleteArticle(ArticleItem acticleItem)
	{
		// Single-article version of DeleteArticles, with the same order of steps.
		BindingArticleItem bindingArticleItem = (BindingArticleItem)acticleItem;
		
		String artID = bindingArticleItem.getId();
		String htmlFilePath = bindingArticleItem.getUrlPath();
		String resourceFilesPath = getResourceDir(htmlFilePath);
		
		// Delete html file
		FileUtil.deleteFile(htmlFilePath);
		// Delete the resource dir
		FileUtil.deleteDirectory(resourceFilesPath);

		Tb_NativeArticle.DeleteArticleById(artID);
	}
	
	// Add to book mark
	public void AddBookMark(ArticleItem art)
	{
		// Binding article
		BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
		
		// Process
		bindingArticleItem.setBookMark(true);
		// The in-memory item is updated too, so a caller's view reflects the change without a
		// re-query. The stored bookmarkDate comes from a second Date, so it can differ from this
		// one by a few milliseconds.
		bindingArticleItem.setBookMarkTime("" + (new Date()).getTime());
		
		String artID = bindingArticleItem.getId();
		
		try
		{
			// Update item
			UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
			// "1" is the value every reader here checks for when deciding that an article is
			// bookmarked.
			updateUtil.addUpdateParam("isBookMark", "1");
			updateUtil.addUpdateParam("bookmarkDate", "" + (new Date()).getTime());
			updateUtil.addWhereParam("id", artID);
			updateUtil.exe();
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====AddBookMark", ex.toString());
		}
	}
	
	// Delete book mark
	public void DeleteBookMark(ArticleItem art)
	{
		// Binding article
		BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
		
		// Process
		bindingArticleItem.setBookMark(false);
		// Clears the flag and time both in memory and in the row, mirroring AddBookMark with "0"
		// and an empty date.
		bindingArticleItem.setBookMarkTime("");
		
		String artID = bindingArticleItem.getId();
		try
		{
			// Update item
			UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
			updateUtil.addUpdateParam("isBookMark", "0");
			updateUtil.addUpdateParam("bookmarkDate", "");
			updateUtil.addWhereParam("id", artID);
			updateUtil.exe();
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====DeleteBookMark", ex.toString());
		}
	}
	
	// Book mark list
	public ArrayList<ArticleItem> GetBookMarks(BookItem book)
	{
		// Data
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		
		// Binding book
		BindingBookItem bindingBookItem = (BindingBookItem)book;
		
		String bookID = bindingBookItem.getId();
		
		try
		{
			// Returns the book's bookmarked articles, newest bookmark first. The bookmark flag is
			// set to true directly below because the query already filters on isBookMark = "1".
			List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class, 
			                                                                                 new String[]{bookID, "1"},
			                                                                                 Tb_NativeArticle.SQL_SELECT
			                                                                                 + " where bookID = ? and isBookMark = ? order by bookmarkDate desc ");
		
			// Convert native article to binding article
			for (Tb_NativeArticle nativeArticle : nativeArticles) 
			{
				BindingArticleItem art = new BindingArticleItem(null);
				art.setId(nativeArticle.id);
				art.setName(nativeArticle.articleName);
				art.setBookMark(true);
				art.setBookMarkTime(nativeArticle.bookmarkDate);
				art.setEditDate(nativeArticle.readDate);
				art.setUrlPath(nativeArticle.savePath);

				// Add article
				arts.add(art);
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====GetBookMarks", ex.toString());
		}
		
		return arts;
	}
	
	// Add to MRU list
	public void AddToMRUList(BookItem book)
	{
		// Binding book
		BindingBookItem bindingBookItem = (BindingBookItem)book;
		
		String bookID = bindingBookItem.getId();
		
		try
		{
			// Update item
			UpdateUtil updateUtil = new UpdateUtil(Tb_NativeBook.class);
			// Stamps the current time as readDate; GetMRUBooks sorts on this column.
			updateUtil.addUpdateParam("readDate", "" + (new Date()).getTime());
			updateUtil.addWhereParam("id", bookID);
			updateUtil.exe();
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====AddToMRUList", ex.toString());
		}
	}
	
	// Add to MRU list
	public void AddToMRUList(ArticleItem art)
	{
		// Binding article
		BindingArticleItem bindingArticleItem = (BindingArticleItem)art;
		
		String artID = bindingArticleItem.getId();
		
		try
		{
			// Update item
			UpdateUtil updateUtil = new UpdateUtil(Tb_NativeArticle.class);
			// Same stamping for an article; GetMRUArticles sorts on it.
			updateUtil.addUpdateParam("readDate", "" + (new Date()).getTime());
			updateUtil.addWhereParam("id", artID);
			updateUtil.exe();
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====AddToMRUList", ex.toString());
		}
	}
	
	// Book MRU list
	public ArrayList<BookItem> GetMRUBooks()
	{
		// Data
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		
		try
		{
			// At most 18 books, most recently read first; this ordering replaces SQL_ORDERBY.
			List<Tb_NativeBook> nativeBooks = SqliteTemp.query(Tb_NativeBook.class,
			                                                                        null,
			                                                                        Tb_NativeBook.SQL_SELECT
			                                                                        + " order by readDate desc limit 18");
			
			// Convert native book to binding book
			for (Tb_NativeBook nativeBook : nativeBooks) 
			{
				// Convert
				BindingBookItem book = new BindingBookItem();
				book.setId(nativeBook.id);
				book.setName(nativeBook.bookName);
				book.setAuthor(nativeBook.author);
				book.setImageUrl(nativeBook.imagePath);
				book.setBookUrl(nativeBook.bookPath);
				book.setSrcWebSiteUrl(nativeBook.srcWebSiteUrl);
				book.setSize(nativeBook.size);
				book.setType(nativeBook.type);
				// Add book
				books.add(book);
			}
		}
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====GetMRUBooks", ex.toString());
		}
		
		return books;
	}
	
	// Article MRU list
	public ArrayList<ArticleItem> GetMRUArticles()
	{
		// Data
		ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
		
		try
		{
			// At most 5 articles, most recently read first. Unlike most article readers here, this
			// includes articles that belong to a book.
			List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
			                                                                                 null,
			                                                                                 Tb_NativeArticle.SQL_SELECT
			                                                                                 + " order by readDate desc limit 5");
		
			// Convert native article to binding article
			for (Tb_NativeArticle nativeArticle : nativeArticles) 
			{
				BindingArticleItem art = new BindingArticleItem(null);
				art.setId(nativeArticle.id);
				art.setName(nativeArticle.articleName);
				if("1".equalsIgnoreCase(nativeArticle.isBookMark)) 
					art.setBookMark(true);
				else 
					art.setBookMark(false);
				art.setBookMarkTime(nativeArticle.bookmarkDate);
				art.setEditDate(nativeArticle.readDate);
				art.setUrlPath(nativeArticle.savePath);

				// Add article
				arts.add(art);
			}
	    }
		catch(Exception ex)
		{
			Log.i("==========BindingCrawler====GetMRUArticles", ex.toString());
		}
		
		return arts;
	}
	
	public ArrayList<ArticleItem> GetMRDArticles() {
	    // Data
	    ArrayList<ArticleItem> arts = new ArrayList<ArticleItem>();
	    try
	    {
	        // At most 10 loose articles, newest download first.
	        List<Tb_NativeArticle> nativeArticles = SqliteTemp.query(Tb_NativeArticle.class,
	                                                                                         null,
	                                                                                         Tb_NativeArticle.SQL_SELECT
	                                                                                         + "where bookID is null order by downloadDate desc limit 10"); //最近下载

	        // Convert native article to binding article
	        for (Tb_NativeArticle nativeArticle : nativeArticles)
	        {
	            BindingArticleItem art = new BindingArticleItem(null);
	            art.setId(nativeArticle.id);
	            art.setName(nativeArticle.articleName);
	            if("1".equalsIgnoreCase(nativeArticle.isBookMark))
	                art.setBookMark(true);
	            else
	                art.setBookMark(false);
	            art.setBookMarkTime(nativeArticle.bookmarkDate);
	            art.setEditDate(nativeArticle.readDate);
	            art.setUrlPath(nativeArticle.savePath);

	            // Add article
	            arts.add(art);
	        }
	    }
	    catch(Exception ex)
	    {
	        Log.i("==========BindingCrawler====GetMRDArticles", ex.toString());
	    }

	    return arts;
	}
	
	// Get dir path like XX_files
	private String getResourceDir(String fileName)
	{
		// For example, "/a/b/news.html" gives "/a/b/news_files". A path with no ".html" makes
		// index -1, and substring then throws StringIndexOutOfBoundsException.
		int index = fileName.lastIndexOf(".html");
        String s = fileName.substring(0, index);
		
		return s + "_files";
	}
	
	// Get dir name like XX_files
	private String getResourceDirName(String fileName)
	{
		// For "/a/b/news.html", start is 4 and end is 9, giving "news" and then "news_files". With
		// no slash, start is -1 and the whole stem is used.
		int start = fileName.lastIndexOf("/");
		int end = fileName.lastIndexOf(".html");
        String s = fileName.substring(start + 1, end);
		
		return s + "_files";
	}

	// Get file name from path
	private String getFileName(String filePath)
	{
		// "/a/b/news.html" gives "news.html"; a path with no slash is returned whole because index
		// is -1.
		int index = filePath.lastIndexOf("/");

		return filePath.substring(index + 1);
	}
}
