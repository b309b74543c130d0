/*
 * Fetches web content over HTTP: a connectivity check, a page download decoded into a caller's
 * buffer, a Last-Modified header lookup, and a probe that a url answers 200. The download and
 * header methods lock on the NetUtil instance, write the timeouts into one static parameter set
 * shared by all instances, then build a fresh client per call. Each of those requests is aborted
 * in finally so its connection is released whether or not it succeeded. Failures are logged and
 * reported by return value rather than thrown.
 */
package com.bralavan.mwr.netutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetUtil {
	
	/**
	 * Read timeout of 25 seconds and connect timeout of 9 seconds, in milliseconds; they apply to
	 * the two HttpClient requests, not to checkUrlAvailable.
	 */
	public static final int mTimeoutSocket = 25000;
	public static final int mTimeoutConnection = 9000;
	private static final  HttpParams mHttpParameters = new BasicHttpParams();
	
	/**
	 * Returns true as soon as any network reports CONNECTED; false when the service is missing,
	 * the list is null, or nothing is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}	
	
	/**
	 * The prefix test admits both http and https and returns false with no request for null or
	 * other schemes. Only on status 200 with a body is the page decoded with strEncode and
	 * appended, so text already in resultBuffer stays in front; any other status, a missing body
	 * or an exception gives false and adds nothing.
	 */
	public boolean downToStringBuffer(String urlPath, 
			StringBuffer resultBuffer, String strEncode) {
		boolean success = false;
		if (urlPath == null || !urlPath.startsWith("http"))
			return false;
		synchronized (this) {
			HttpGet httpGet = null;
			try {
				HttpConnectionParams.setConnectionTimeout(mHttpParameters, mTimeoutConnection);
				HttpConnectionParams.setSoTimeout(mHttpParameters, mTimeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(mHttpParameters);
				httpGet = new HttpGet(urlPath);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null
						&& response.getStatusLine().getStatusCode() == 200) {
					String pageSource = EntityUtils
							.toString(resEntity, strEncode);
					resultBuffer.append(pageSource);
					success = true;
				} else {
					success = false;
				}
			} catch (Exception e) {
				Log.i("==========NetUtil====downToStringBuffer", e.toString());
				success = false;
			} finally {
				if (httpGet != null) {
					httpGet.abort();
				}
			}
		}
		return success;
	}
	
	/**
	 * Reads the charset parameter of a Content-Type style header, e.g. text/html; charset=gbk
	 * gives gbk; null for a null header, a header with zero or several elements, or no charset
	 * parameter.
	 */
	public String getContentCharSet(final Header contentheader) {
		String charset = null;
		if (contentheader != null) {
			HeaderElement[] values = contentheader.getElements();
			if (values.length == 1) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

	/**
	 * Three outcomes: the header's value, the literal string "null" when the response has no
	 * Last-Modified header, or a real null when the request throws. The status code is not
	 * checked, so the header of any response is returned.
	 */
	public String getLastModifiedTime(String urlPath) {
		HttpGet httpGet = null;
		String lastmodifiedtime = null;
		synchronized (this) {
			try {
				HttpConnectionParams.setConnectionTimeout(mHttpParameters, mTimeoutConnection);
				HttpConnectionParams.setSoTimeout(mHttpParameters, mTimeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(mHttpParameters);
				httpGet = new HttpGet(urlPath);
				HttpResponse response = httpClient.execute(httpGet);
				Header labellastmodifiedtime = response
						.getLastHeader("Last-Modified");
				if (labellastmodifiedtime != null) {
					lastmodifiedtime = labellastmodifiedtime.getValue();
				} else {
					lastmodifiedtime = "null";
				}
			} catch (Exception e) {
				Log.i("==========NetUtil====getLastModifiedTime", e.toString());
				return null;
			} finally {
				if (httpGet != null) {
					httpGet.abort();
				}
			}
		}
		return lastmodifiedtime;
	}
	
	/**
	 * True only when the server answers HTTP 200; any other code, a malformed url or an I/O error
	 * gives false.
	 */
	public boolean checkUrlAvailable(String urlPath){
		
		
		URL url;
		HttpURLConnection conn;
		boolean exist = false;
		try {
			url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				exist=true;
			}else{
				exist = false;
			}
			conn.disconnect();
		} catch (Exception e) {
			exist = false;
		}
		return exist;
	}
	
}
