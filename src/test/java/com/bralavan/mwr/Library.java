/*
 * Test helpers that store a book and its chapters through Tb_NativeBook.AddBook and
 * Tb_NativeArticle.AddArticle, write text files as UTF-8, and poll for a condition. Books and
 * chapters get random UUID ids, so two calls with one name make two separate books.
 */
package com.bralavan.mwr;

import com.bralavan.mwr.databaseutils.Tb_NativeArticle;
import com.bralavan.mwr.databaseutils.Tb_NativeBook;
import com.bralavan.mwr.publicutils.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Test data stored the way the download engine stores it: a row in tb_nativebook, a folder under
 * the books folder, and one "<id>.html" file plus a tb_nativearticle row per chapter.
 */
public class Library {

	/** Adds a book whose chapters hold the given texts; a null text leaves that chapter's file out. */
	public static Tb_NativeBook addBook(String name, long createDate, String... chapters) throws IOException {
		Tb_NativeBook book = new Tb_NativeBook();
		book.id = UUID.randomUUID().toString();
		book.bookName = name;
		// The book folder is named by the book's id under GlobalData's books folder, and each
		// chapter file by its article's id.
		book.bookPath = GlobalData.Instance().getBooksDir() + "/" + book.id;
		// Dates are stored as the text of the given number.
		book.createDate = "" + createDate;
		new File(book.bookPath).mkdirs();
		Tb_NativeBook.AddBook(book);
		for (int i = 0; i < chapters.length; i++) {
			Tb_NativeArticle art = new Tb_NativeArticle();
			art.id = UUID.randomUUID().toString();
			art.bookID = book.id;
			// Chapter names and bookorder count from 1 in the order the texts are given: three
			// texts give "<name> chapter 1" to "<name> chapter 3" with bookorder 1 to 3.
			art.articleName = name + " chapter " + (i + 1);
			art.savePath = book.bookPath + "/" + art.id + ".html";
			art.isBookMark = "0";
			art.bookorder = i + 1;
			art.downloadDate = "" + createDate;
			// The article row is added even when the file is skipped, so the catalog lists a
			// chapter with no file. An empty string still writes an empty file.
			if (chapters[i] != null)
				write(art.savePath, chapters[i]);
			Tb_NativeArticle.AddArticle(art);
		}
		return book;
	}

	public static void write(String path, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		// UTF-8 is what FileUtil.getFileContentString decodes.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Polls until the condition holds, for at most 20 s. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// 400 tries 50 ms apart give the 20 s bound. It returns without an error when time runs
		// out, so a caller that needs the condition has to check it again.
		for (int i = 0; i < 400 && !condition.call(); i++)
			Thread.sleep(50);
	}
}
