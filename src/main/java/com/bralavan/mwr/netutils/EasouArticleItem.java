/*
 * Fetches the chapter page as UTF-8 and returns the first matching content block, markup included,
 * or an empty string when nothing matches.
 */
package com.bralavan.mwr.netutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EasouArticleItem extends ArticleItem {

	public EasouArticleItem(BookItem book) {
		super(book);
	}

	/**
	 * The reluctant parts end the match at the first closing div after the title, so a nested div
	 * inside the content cuts it short. DOTALL lets the match cross line breaks.
	 */
	public final static String CONTENT_REGX = "<div\\s+class=\"content\"\\s*><div\\s+class=\"title\"\\s*>.*?</div>.*?</div>";

	@Override
	public String GetContent() {
		StringBuffer sb = new StringBuffer();
		NetUtil netUtil = new NetUtil();
		netUtil.downToStringBuffer(this.getUrlPath(), sb, "utf-8");

		String ret = "";

		Pattern classPattern = Pattern.compile(CONTENT_REGX, Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNIX_LINES);

		Matcher matcher = classPattern.matcher(sb.toString());

		if (matcher.find()) {
			ret = matcher.group();
		}

		return ret;
	}

}
