package com.bralavan.mwr.netutils;

import android.util.Log;

public class PathUtil {

	public static String translatePath(String srcWebSiteUrl, String UrlPath)
	{
		String ret = "";
		try {
			if(srcWebSiteUrl == null || srcWebSiteUrl.length() == 0 || UrlPath == null || UrlPath.length() == 0){
				return ret;
			}			
			if(!srcWebSiteUrl.startsWith("http://")){
				return ret;
			}		
			if (UrlPath.startsWith("http://")){
				ret = UrlPath;
			}		
			else if (UrlPath.substring(0, 1).equals("/"))
			{
				// root-relative path: keep only the host of the current url
				String tmp = srcWebSiteUrl.substring(7);	
				int length = -1;
				length = tmp.indexOf('/');			
				// A base with no slash after the host makes length -1, and the resulting exception
				// returns "".
				String main = tmp.substring(0, length);		
				ret = "http://" + main + UrlPath;
			}
			else
			{
				ret = srcWebSiteUrl.substring(0, srcWebSiteUrl.lastIndexOf('/') + 1)
						+ UrlPath;
			}
		} catch (Exception e) {
			Log.i( "==========PathUtil====translatePath", e.toString() );
			ret = "";
			return ret;
		}		
		return ret;
	}
	
		public static String getUrlFileExtention(String urlPath){
			String fileExtention = "";
			try {
				if(urlPath == null || urlPath.length() == 0){
					return fileExtention;
				}
				int index = -1;
				index = urlPath.lastIndexOf(".");
				if(index == -1){
					fileExtention = "";
				}else{
					fileExtention = urlPath.substring(index);
				}
			} catch (Exception e) {
				Log.i( "==========PathUtil====getUrlFileExtention", e.toString() );
				fileExtention = "";
			}
			return fileExtention;
		}
}
