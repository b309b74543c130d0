/*
 * Opens or creates the SQLite file mwr.db under the base directory from GlobalData and brings its
 * schema to version 1 by creating seven tables. The constructor publishes itself as the shared
 * instance and stores the open handle in the static myDatabase, which migrate, createTables and
 * executeAsATransaction all use, so a WebReaderDatabase must be constructed before any of them
 * runs. Schema work is tracked with SQLite's user version, which stays 0 until every table exists,
 * so a failed attempt is retried on the next open.
 */
package com.bralavan.mwr.databaseutils;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.bralavan.mwr.publicutils.GlobalData;

import java.io.File;

/**
 * 小说阅读器的数据表
 */
public class WebReaderDatabase {
	/**
	 * Set by the constructor; Instance returns null until one has been built.
	 */
	private static WebReaderDatabase ourInstance = null;
	
	public static WebReaderDatabase Instance() {
		return ourInstance;
	}

	public static SQLiteDatabase myDatabase = null;

	private ContextWrapper mContext = null;

	@SuppressWarnings("deprecation")
	public WebReaderDatabase(ContextWrapper context) {
		mContext = context;
		// The instance is published even when the folder cannot be made, in which case myDatabase
		// stays null.
		ourInstance = this;
		String strFolder = GlobalData.Instance().getBaseDir();
		File fFolder = new File(strFolder);
		// The folder must exist before openOrCreateDatabase, which creates the file but not
		// missing parent directories.
		if (fFolder.exists() || fFolder.mkdirs()) {
			myDatabase = SQLiteDatabase.openOrCreateDatabase(GlobalData
					.Instance().getBaseDir()
					+ "/mwr.db", null);
			WebReaderDatabase.migrate();
		}
	}

	/**
	 * Commits only if actions returns normally; if it throws, setTransactionSuccessful is skipped,
	 * endTransaction in finally rolls back, and the exception still reaches the caller.
	 */
	protected void executeAsATransaction(Runnable actions) {
		myDatabase.beginTransaction();
		try {
			actions.run();
			myDatabase.setTransactionSuccessful();
		} finally {
			myDatabase.endTransaction();
		}
	}

	private static void migrate() {
		// A fresh file reports version 0, so the tables are created on first open; once the
		// version is 1 this block is skipped.
		int version = myDatabase.getVersion();
		if (version < 1) {
			myDatabase.beginTransaction();
			// createTables catches its own exceptions and says whether every table was made; if
			// not, the transaction rolls back and the version stays 0.
			if (!WebReaderDatabase.createTables()) {
				myDatabase.endTransaction();
				return;
			}
			myDatabase.setTransactionSuccessful();
			myDatabase.endTransaction();
			// VACUUM cannot run inside a transaction in SQLite, so it comes after endTransaction.
			myDatabase.execSQL("VACUUM");
			
			// The version is raised last, so an exception before this point leaves it at 0 and the
			// next construction tries again.
			myDatabase.setVersion(1);
		}
	}

	private static boolean createTables() {
		// Each statement uses create table if not exists, so a retry after a partial run only adds
		// the missing tables.
		try {
			String sqlNativeArticle = "";
			sqlNativeArticle += " create table if not exists tb_nativearticle ( ";
			sqlNativeArticle += "id TEXT primary key" + ", ";
			sqlNativeArticle += "bookID TEXT" + ", ";
			sqlNativeArticle += "articleName TEXT" + ", ";
			sqlNativeArticle += "articleUrl TEXT" + ", ";
			sqlNativeArticle += "downloadDate TEXT" + ", ";
			sqlNativeArticle += "savePath TEXT" + ", ";
			sqlNativeArticle += "catalogUrl TEXT" + ", ";
			sqlNativeArticle += "isBookMark TEXT" + ", ";
			sqlNativeArticle += "bookmarkDate TEXT" + ", ";
			sqlNativeArticle += "bookorder INTEGER" + ", ";
			sqlNativeArticle += "readDate TEXT" + " )";
			myDatabase.execSQL(sqlNativeArticle);
			
			String sqlNativeBook = "";
			sqlNativeBook += " create table if not exists tb_nativebook ( ";
			sqlNativeBook += "id TEXT primary key" + ", ";
			sqlNativeBook += "bookName TEXT" + ", ";
			sqlNativeBook += "author TEXT" + ", ";
			sqlNativeBook += "imagePath TEXT" + ", ";
			sqlNativeBook += "bookPath TEXT" + ", ";
			sqlNativeBook += "srcWebSiteUrl TEXT" + ", ";
			sqlNativeBook += "type TEXT" + ", ";
			sqlNativeBook += "size TEXT" + ", ";
			sqlNativeBook += "readDate TEXT" + ", ";
			sqlNativeBook += "createDate TEXT" + " )";
			myDatabase.execSQL(sqlNativeBook);
			
			String sqlBookCover = "";
			sqlBookCover += " create table if not exists tb_bookcover ( ";
			sqlBookCover += "imageID TEXT primary key" + ", ";
			sqlBookCover += "bookName TEXT" + ", ";
			sqlBookCover += "bookUrl TEXT" + ", ";
			sqlBookCover += "imagePath TEXT" + " )";
			myDatabase.execSQL(sqlBookCover);
			
			String sqlRssType = "";
			// Built from Tb_RSSType's constants so the column names match what that class reads
			// and writes.
			sqlRssType += " create table if not exists " + Tb_RSSType.S__tableName__ + " ( ";
			sqlRssType += Tb_RSSType.RSS_TYPE_ID + " TEXT primary key" + ", ";
			sqlRssType += Tb_RSSType.RSS_TYPE_NAME + " TEXT" + ", ";
			sqlRssType += Tb_RSSType.RSS_TYPE_IMAGE_URL + " TEXT" + " )";
			myDatabase.execSQL(sqlRssType);
			
			String sqlRssChannel = "";
			sqlRssChannel += " create table if not exists tb_rsschannel ( ";
			sqlRssChannel += "channelId TEXT primary key" + ", ";
			sqlRssChannel += "channelName TEXT" + ", ";
			sqlRssChannel += "channelWebUrl TEXT" + ", ";
			sqlRssChannel += "channelImageUrl TEXT" + ", ";
			sqlRssChannel += "channelTypeId TEXT" + " )";
			myDatabase.execSQL(sqlRssChannel);
			
			String sqlDownloadItem = "";
			sqlDownloadItem += " create table if not exists tb_downloaditem ( ";
			sqlDownloadItem += "id TEXT primary key" + ", ";
			sqlDownloadItem += "status INTEGER" + ", ";
			sqlDownloadItem += "finishedCount INTEGER" + ", ";
			sqlDownloadItem += "totalCount INTEGER" + ", ";
			sqlDownloadItem += "downloadDate TEXT" + ", ";
			sqlDownloadItem += "bookId TEXT" + ", ";
			sqlDownloadItem += "bookName TEXT" + ", ";
			sqlDownloadItem += "imageUrl TEXT" + ", ";
			sqlDownloadItem += "catalogUrl TEXT" + ", ";
			sqlDownloadItem += "isStop INTEGER" + ", ";
			sqlDownloadItem += "currentIndex INTEGER" + ", ";
			sqlDownloadItem += "downloadType INTEGER" + " )";
			myDatabase.execSQL(sqlDownloadItem);
			
			String sqlDownloadArticle = "";
			sqlDownloadArticle += " create table if not exists tb_downloadarticle ( ";
			sqlDownloadArticle += "id TEXT primary key" + ", ";
			sqlDownloadArticle += "downloadItemId TEXT" + ", ";
			sqlDownloadArticle += "name TEXT" + ", ";
			sqlDownloadArticle += "urlPath TEXT" + ", ";
			sqlDownloadArticle += "editDate TEXT" + ", ";
			sqlDownloadArticle += "srcWebSiteName TEXT" + ", ";
			sqlDownloadArticle += "srcWebSiteUrl TEXT" + ", ";
			sqlDownloadArticle += "bookMark INTEGER" + ", ";
			sqlDownloadArticle += "bookMarkTime TEXT" + ", ";
			sqlDownloadArticle += "bookOrder INTEGER" + ", ";
			sqlDownloadArticle += "isDownload INTEGER" + ", ";
			sqlDownloadArticle += "classtype INTEGER" + " )";
			myDatabase.execSQL(sqlDownloadArticle);
		} catch(Exception e) {
			// Work stops at the first failing statement; the caller's transaction then discards
			// the tables made before it.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
