package com.bralavan.mwr.netutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Article whose text is fetched as gb2312 and cut out of the page's content div.
 */
public class QuShiBoArticleItem extends ArticleItem{

	public QuShiBoArticleItem(BookItem b) {
		super(b);
	}

	public static final String CONTENT_REGX = "<div id=\"content\">(.*?)</div>";
	public static final String CONTENT_REGX_2 = "<div id=\"content\">(.*?)</div><br>";
	
	
	@Override
	public String GetContent() {
		
		String res = "";
		
		StringBuffer sb = new StringBuffer();
		NetUtil netUtil = new NetUtil();
		
		// The result is not checked. On failure sb stays empty, no pattern matches, and "" is
		// returned.
		netUtil.downToStringBuffer(
				getUrlPath(), sb, "gb2312");
		
		Pattern pattern = Pattern.compile(CONTENT_REGX_2,Pattern.UNIX_LINES | Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(sb.toString());		
		if(matcher.find())
		{
			// group() is the whole match with the div tags included. The div that a <br> follows
			// is tried first, so a nested div does not end the content; else the first </div>.
			res = matcher.group();
		}
		else
		{
			pattern = Pattern.compile(CONTENT_REGX,Pattern.UNIX_LINES | Pattern.DOTALL | Pattern.MULTILINE);
			matcher = pattern.matcher(sb.toString());		
			if(matcher.find())
			{
				res = matcher.group();
			}
			else
			{
				res = "";
			}
		}
		return res;
	}
	
	
}
