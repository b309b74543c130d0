package com.bralavan.mwr.netutils;

import android.util.Log;

public class PathUtil {

	public static String translatePath(String srcWebSiteUrl, String urlPath)
	{
		String ret = "";
		try {
			if(srcWebSiteUrl == null || srcWebSiteUrl.length() == 0 || urlPath == null || urlPath.length() == 0){
				return ret;
			}			
			if(!srcWebSiteUrl.startsWith("http://") && !srcWebSiteUrl.startsWith("https://")){
				return ret;
			}		
			if (urlPath.startsWith("http://") || urlPath.startsWith("https://")){
				ret = urlPath;
			}		
			else if (urlPath.substring(0, 1).equals("/"))
			{
				// root-relative path: keep only the scheme and host of the current url
				String scheme = srcWebSiteUrl.substring(0, srcWebSiteUrl.indexOf("://") + 3);
				String tmp = srcWebSiteUrl.substring(scheme.length());	
				int length = tmp.indexOf('/');			
				// A base with no slash after the host is all host.
				String main = length == -1 ? tmp : tmp.substring(0, length);		
				ret = scheme + main + urlPath;
			}
			else
			{
				ret = srcWebSiteUrl.substring(0, srcWebSiteUrl.lastIndexOf('/') + 1)
						+ urlPath;
			}
		} catch (Exception e) {
			Log.i( "==========PathUtil====translatePath", e.toString() );
			ret = "";
			return ret;
		}		
		return ret;
	}
	
		public static String getUrlFileExtension(String urlPath){
			String fileExtension = "";
			try {
				if(urlPath == null || urlPath.length() == 0){
					return fileExtension;
				}
				// only the last path segment, without a query, can hold the extension
				String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1).split("\\?")[0];
				int index = fileName.lastIndexOf(".");
				if(index == -1){
					fileExtension = "";
				}else{
					fileExtension = fileName.substring(index);
				}
			} catch (Exception e) {
				Log.i( "==========PathUtil====getUrlFileExtension", e.toString() );
				fileExtension = "";
			}
			return fileExtension;
		}
}
