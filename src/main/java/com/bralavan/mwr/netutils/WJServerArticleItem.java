package com.bralavan.mwr.netutils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WJServerArticleItem extends ArticleItem{

	public WJServerArticleItem(BookItem b) {
		super(b);
	}
	
	@Override
	public String GetContent() {
		
		String res = "";
		
		StringBuffer sb = new StringBuffer();
		NetUtil mNetUtil = null;
		mNetUtil = new NetUtil();
		
		// Removes every "amp;", turning HTML-escaped &amp; into &.
		String myUrlPath = getUrlPath().replaceAll("amp;", "");
		
		if( myUrlPath.contains("book.easou.com") ){
			// Inserts 10000 right after each "&ps=", ahead of any value already there.
			myUrlPath = myUrlPath.replaceAll("&ps=", "&ps=10000");
		}
		String mSrcWebSiteUrl = getSrcWebSiteUrl();
		
		// The source site url is the domain key for the rule cache.
		RuleItem r_item = Rule.instance().getContentRule( mSrcWebSiteUrl ); 
		if ( r_item == null )
			return res; 
		String contentRegx = r_item.getRule();
		String encode      = r_item.getCode();

		// A missing rule, pattern or charset returns "" before any download.
		if ( contentRegx == null  || "".equals( contentRegx )  || encode == null  || "".equals( encode )   )
			return res; 
		
		boolean ret = mNetUtil.downToStringBuffer( myUrlPath, sb,  encode );
		
		if ( !ret )
			return res; 
		
		
		Pattern pattern; 
		Matcher matcher;
		pattern = Pattern.compile( contentRegx , Pattern.UNIX_LINES | Pattern.DOTALL | Pattern.MULTILINE);
		matcher = pattern.matcher(sb.toString());		
		if(matcher.find())
		{
			res = matcher.group();
		}
		else
		{
			res = "";
		}
		return res;
	}
	

}
