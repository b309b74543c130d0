/*
 * Application object that, in onCreate, picks a base folder on external storage, opens the app
 * database with itself as context, and makes the web-page, book and cover folders beneath it. The
 * folder getters all read the static BASE_DIR at call time, so they return paths under the
 * built-in default until onCreate has rewritten it. The constructor stores itself in a static
 * field that Instance() hands out.
 */
package com.bralavan.mwr.publicutils;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.bralavan.mwr.databaseutils.WebReaderDatabase;

import dalvik.system.VMRuntime;

import java.io.File;

public class GlobalData extends Application {
	private static GlobalData instance = null;
	
	/**
	 * Not final because onCreate replaces this default once the storage root is known.
	 */
	private static String BASE_DIR = "/sdcard/mingaWebReader";
	
	private static final String WEB_PAGES = "webpages";
	private static final String BOOKS = "books";
	private static final String BOOK_COVER = "bookcover";
	
	public static final String RECEIVER_ACTION_SCREENCHANGED = "com.jieless.webreader.screenchanged";
	
	public static final String CONFIG_DATABASE = "xMedia_config.db";
	
	public static final String BralaVanHost = "http://service.reader.example/exaWebReader/";
	
	/**
	 * Polls every 200 ms, up to 10 times (about 2 s, as it runs on the main thread at launch), until
	 * storage is mounted. Returns null if it never mounts or the root is not writable.
	 */
	private static String getExternalStoragePath(){
		int circleCount = 10;
		
		// Wait up to 10 * 200 ms for the external storage to be mounted
		while((circleCount > 0) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Log.i("Robin=====", "state====" + Environment.getExternalStorageState());
			Log.i("Robin=====", "circleCount=======" + circleCount);
			try {
				Thread.sleep(200);
				// The counter only drops when a sleep completes, so an interrupted sleep adds one
				// more pass to the loop.
				--circleCount;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("Robin=====", "state1111====" + Environment.getExternalStorageState());
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)&& Environment.getExternalStorageDirectory().canWrite() ?
                Environment.getExternalStorageDirectory().getPath() : null;
	}
	
	public String getBaseDir(){
		return BASE_DIR;
	}

	public String getWebPagesDir(){
		// With a storage root of /mnt/sdcard this gives /mnt/sdcard/mingaWebReader/webpages.
		return getBaseDir() + "/" + WEB_PAGES;
	}
	
	public String getBooksDir(){
		return getBaseDir() + "/" + BOOKS;	
	}
	
	public String getBookCoverDir(){
		return getBaseDir() + "/" + BOOK_COVER;	
	}
	
	 private void createDir(String strDir){
		File file = new File(strDir);

		// mkdirs also creates missing parents, so the first call here makes the base folder too.
		if (!file.exists()) {
			 file.mkdirs();
		 }
	 }
 	
	public GlobalData(){
		instance = this;
	}
	
	/**
	 * Returns the framework-built object once its constructor has run; otherwise a new one that
	 * this method never runs onCreate on, so BASE_DIR keeps its current value.
	 */
	public static GlobalData Instance(){
		if (instance == null){
			instance = new GlobalData();
		}
		
		return instance;
	}
	
	@Override
	public void onCreate() {
		
		// 6 * 1024 * 1024 bytes is 6 MB.
		VMRuntime.getRuntime().setMinimumHeapSize(6 * 1024 * 1024);
		
		String str = getExternalStoragePath();
		// Falls back to /sdcard when storage never mounted or is not writable, giving the same
		// BASE_DIR as the default.
		if(str == null){
			str = "/sdcard";
		}
		BASE_DIR = str + "/mingaWebReader";
		
		// Runs with this Application as its context; the object itself is not kept.
		new WebReaderDatabase(this);
		
		// Folders are made only after BASE_DIR is final, so they land under the resolved root.
		createDir(getWebPagesDir());
		createDir(getBooksDir());
		createDir(getBookCoverDir());
	}
	
	public static int getSdkVersion() {
		// Build.VERSION.SDK holds the API level as text; any parse failure leaves 0.
		String strV = Build.VERSION.SDK;
		int nV =0;
		
		try{
			nV = Integer.parseInt(strV);
		}catch(Exception ex){		
		}
		
		return nV;
	}
	
	/**
	 * Starts true; nothing in this class changes it.
	 */
	public boolean isPort = true;
}
