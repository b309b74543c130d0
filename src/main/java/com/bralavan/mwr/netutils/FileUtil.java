/*
 * Small file-system helpers built on java.io.File. They read a whole file as text, create, move
 * and delete files and folders, and report free space on external storage. Each one reports
 * failure through its return value instead of throwing.
 */
package com.bralavan.mwr.netutils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * The file's text as UTF-8, the way the downloads write it; "" when it can't be read.
	 */
	public static String getFileContentString(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			try {
				// The buffer is sized from the file length. The loop repeats because one read may
				// return fewer bytes than asked, and it stops early at end of stream. Only the
				// bytes actually read are decoded.
				byte[] data = new byte[(int) new File(path).length()];
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
				return new String(data, 0, read, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// An existing folder counts as success, and mkdirs also creates any missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Moves a file or a folder; a missing source is left alone.
	 */
	public static boolean moveFile(String src, String dest) {
		File from = new File(src);
		return from.exists() && from.renameTo(new File(dest));
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static boolean deleteDirectory(String path) {
		if (path == null)
			return false;
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			// Children go first because File.delete removes only an empty folder. listFiles is
			// null for a path that is not a readable folder, and then only the final delete is
			// tried.
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectory(child.getPath());
				else
					child.delete();
			}
		}
		// The result is that of the top folder alone, so a child left behind makes it false.
		return dir.delete();
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long getSDCardAvailableSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
