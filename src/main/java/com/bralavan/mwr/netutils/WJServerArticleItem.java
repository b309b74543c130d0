/*
 * Downloads an article page and extracts its body with the content rule that Rule supplies for the
 * article's source site, keyed by that site url. The url is unescaped and, for one host, adjusted
 * first; the page is decoded with the rule's charset and the first whole regex match is returned.
 * Each failure step returns an empty string.
 */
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
		NetUtil netUtil = new NetUtil();
		
		// Removes every "amp;", turning HTML-escaped &amp; into &.
		String myUrlPath = getUrlPath().replaceAll("amp;", "");
		
		// For this host, 10000 is inserted right after each &ps=.
		if( myUrlPath.contains("book.easou.com") ){
			myUrlPath = myUrlPath.replaceAll("&ps=", "&ps=10000");
		}
		String srcWebSiteUrl = getSrcWebSiteUrl();
		
		RuleItem ruleItem = Rule.instance().getContentRule( srcWebSiteUrl ); 
		if ( ruleItem == null )
			return res; 
		String contentRegx = ruleItem.getRule();
		String encode      = ruleItem.getCode();

		if ( contentRegx == null  || "".equals( contentRegx )  || encode == null  || "".equals( encode )   )
			return res; 
		
		boolean ret = netUtil.downToStringBuffer( myUrlPath, sb,  encode );
		
		if ( !ret )
			return res; 
		
		
		Pattern pattern = Pattern.compile( contentRegx , Pattern.UNIX_LINES | Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(sb.toString());		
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
