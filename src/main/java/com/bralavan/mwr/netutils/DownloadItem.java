/*
 * Plain mutable holder with no checks of its own: every field is stored as given. Keeping
 * finishedCount at or below totalCount is left to whoever sets them. Progress follows from the two
 * counts, e.g. 7 finished of 9 total. item holds the IDownload that does the work for this task.
 */
package com.bralavan.mwr.netutils;

/**
 * One task of DownloadManager: the running IDownload and the state kept in tb_downloaditem.
 */
public class DownloadItem {

	private String id;
	private String bookName;
	private String downloadDate;
	private int status;
	private int finishedCount;
	private int totalCount;
	private IDownload item;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(String downloadDate) {
		this.downloadDate = downloadDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFinishedCount() {
		return finishedCount;
	}

	public void setFinishedCount(int finishedCount) {
		this.finishedCount = finishedCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public IDownload getItem() {
		return item;
	}

	public void setItem(IDownload item) {
		this.item = item;
	}
}
