/*
 * An ArticleItem whose urlPath is read as a local file path, with an id and a checked flag kept
 * alongside.
 */
package com.bralavan.mwr.netutils;

/**
 * 内容从本地文件读取的文章项
 */
public class BindingArticleItem extends ArticleItem{

	private String mId;
	private boolean mCheck;

	public BindingArticleItem(BookItem bookItem) {
		super(bookItem);
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}

	public boolean isCheck() {
		return mCheck;
	}

	public void setCheck(boolean check) {
		mCheck = check;
	}

	@Override
	public String GetContent() {
		String contentStr = "";
		// A null or empty urlPath yields "" instead of a file read.
		if (getUrlPath() != null && !"".equals(getUrlPath())) {
			contentStr = FileUtil.getFileContentString(getUrlPath());
		}
		return contentStr;
	}
	
}
