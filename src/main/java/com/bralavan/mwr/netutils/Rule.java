/*
 * Fetches per-domain scraping rules from a rule service as JSON, caches them by domain, and hands
 * out the first rule of type "content". getContentRule is the entry point: it points mRules at the
 * domain's cached list or, on a miss, stores a new empty list and has loadRules fill that same
 * list in place. The lookup, search and fetch helpers all read mRules, so they see whichever
 * domain getContentRule last set. A rule describes a request (url, GET or POST, body, charset)
 * plus a regex whose whole matches form the result.
 */
package com.bralavan.mwr.netutils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rule {

	/**
	 * The *** marker is replaced by the current domain in getRuleInfoString.
	 */
	private static final String WJURL    = "http://service.example/exaWebReader/device/ruletables/getRules.json?website=***&deviceId=1";
	private static final String DOMAIN   = "www.qushibo.com";
	
	/**
	 * Domain used to build the rule request; loadRules overwrites it before each fetch.
	 */
	private String mDomain = DOMAIN;
	
	/**
	 * mRules is the list for the domain last passed to getContentRule and stays null until the
	 * first call; mList maps each domain to its list.
	 */
	private ArrayList<RuleItem> mRules = null;
	private HashMap<String, ArrayList<RuleItem>> mList = null;

	private static Rule _instance = null;
	
	private static final  HttpParams mHttpParameters = new BasicHttpParams();

	 
	/**
	 * Both timeouts are 30 seconds, written into the shared parameters on every rule fetch.
	 */
	private static final int mTimeoutConnection = 30000;
	private static final int mTimeoutSocket = 30000;

	private static final String tag = "HttpRequestUtil";

	private Rule() {
		mList = new HashMap<String, ArrayList<RuleItem>>();
	}

	/**
	 * Returns the service's body decoded as UTF-8, or an empty string on any exception; the status
	 * code is not checked. The client's connection manager is shut down in finally either way.
	 */
	private String getRuleInfoString() {
		HttpConnectionParams.setConnectionTimeout(mHttpParameters, mTimeoutConnection);
		HttpConnectionParams.setSoTimeout(mHttpParameters, mTimeoutSocket);
		String sResult = "";
		DefaultHttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient(mHttpParameters);
			String url = WJURL.replace("***", mDomain);

			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			sResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (ClientProtocolException e) {
			Log.i("Rule", e.toString());
			sResult = "";
		} catch (IOException e) {
			Log.i("Rule", e.toString());
			sResult = "";
		} catch (Exception e) {
			Log.i("Rule", e.toString());
			sResult = "";
		} finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return sResult;
	}

	 /**
	  * Sends the rule's request and returns the body decoded with the rule's charset; for POST,
	  * params are encoded with that charset and written as the body. Only a 200 response is read;
	  * other codes, a malformed url or an I/O error leave the empty string.
	  */
	 private String getData( RuleItem item )
	 {
		 String sData = "";
		 if ( item == null )
			 return sData; 

		 String resUrl = item.getAction();  
		 
		 
		 try {
			 URL url = new URL(resUrl );  
			 HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
			 // isGet picks GET; otherwise params are sent as a POST body.
			 if ( item.isGet() ){  
				 conn.connect();    
			 }else{  
				 
				 conn.setDoOutput(true);    
				 conn.setRequestMethod("POST");    
				 String params  =  item.getParams();
				 
				 conn.getOutputStream().write(params.getBytes( item.getCode() ) );    
				 conn.getOutputStream().flush();    
				 conn.getOutputStream().close();    
			 }
			 if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ){  
				 
				
			    DataInputStream in = new DataInputStream(conn.getInputStream());    
			    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();     
			    byte[] dataBuffer  = new byte[1024 * 100];  
			    
			    // Reads in chunks of up to 100 KB until read returns -1 at end of stream; a
			    // zero-length read writes nothing and reads again.
			    for ( ;true; ) {  
					int ilen = in.read( dataBuffer );

					if ( ilen == -1 ){
				    	break;
					}     
				    if ( ilen != 0 )    {  
				    	outputStream.write( dataBuffer, 0, ilen );  
				    }  
			    }
			    sData = outputStream.toString( item.getCode() );
			 }
		 } catch ( MalformedURLException e) {  

		 }catch (IOException e) {       
		 }
		 
         
         return sData;
	 } 
	
	 

	 
	private ArrayList<RuleItem> getRules()
	{
		return mRules;
	}

	/**
	 * Scans in list order and stops at the first rule whose type equals the argument, giving an
	 * empty string if none match. Needs mRules set by getContentRule first.
	 */
	private String getRuleByType(String type) {

		String res = "";
		for ( RuleItem item : mRules  ) {
			String t = item.getBusinessType();
			if ( t.equals(type) ) {
				res = item.getRule();
				break;
			}
		}
		return res;
	}


	/**
	 * Same scan as getRuleByType but returns the rule itself, or null when no type matches or the
	 * list is empty.
	 */
	private RuleItem getRuleItemByType(String type) {
		RuleItem res = null;
		for ( RuleItem item : mRules  ) {
			String t = item.getBusinessType();
			if ( t.equals(type) ) {
				res = item;
				break;
			}
		}
		return res;
	}


	/**
	 * Collects every rule of the type in list order; an empty list when none match.
	 */
	private ArrayList<RuleItem> getRulesByType(String type) {
		ArrayList<RuleItem> res = new ArrayList<RuleItem>();
		for ( RuleItem item : mRules  ) {
			String t = item.getBusinessType();
			if ( t.equals(type) ) {
				res.add( item );
			}
		} 
		return res;
	}



	/**
	 * Builds a request from the rule of the given type with the keyword substituted, then returns
	 * each full regex match in the fetched page in order; an empty list if no rule of that type
	 * exists or the page is empty.
	 */
	private ArrayList<String> getSearchResult(String keyword, String searchtype) 
	{
		ArrayList<String> res = new ArrayList<String>();
		RuleItem rule = Rule.instance().getRuleItemByType( searchtype );
		if ( rule != null )
		{
			// "?" in the action and params is the keyword placeholder
			RuleItem datarule = new RuleItem( rule.getName(), rule.getBusinessType(), rule.getDomain(), rule.isGet(),
					rule.getAction().replace("?", keyword ), rule.getParams().replace("?", keyword ), rule.getRule(), rule.getCode() );
			String sData = getData( datarule );
			Pattern classPattern = Pattern.compile( rule.getRule(), Pattern.UNIX_LINES|Pattern.DOTALL|Pattern.MULTILINE); 
			Matcher matcher = classPattern.matcher( sData );
			while ( matcher.find() )
			{
				res.add( matcher.group(0) );
			}
		}

		return res;
	}
	
	
	/**
	 * Like getSearchResult, but the request goes to the given url instead of the rule's action,
	 * with the rule's params unchanged.
	 */
	private ArrayList<String> getResult(String Url, String type) 
	{
		 ArrayList<String> res = new ArrayList<String>();
		 RuleItem rule = Rule.instance().getRuleItemByType( type );
		 if ( rule != null )
		 {
			 RuleItem datarule = new RuleItem( rule.getName(), rule.getBusinessType(), rule.getDomain(), rule.isGet(), 
					 Url, rule.getParams(), rule.getRule(), rule.getCode() );
			 
			 String sData = getData( datarule );
			 Pattern classPattern = Pattern.compile( rule.getRule(), Pattern.UNIX_LINES|Pattern.DOTALL|Pattern.MULTILINE); 
			 Matcher matcher = classPattern.matcher( sData );
			 while ( matcher.find() )
			 {
				 res.add( matcher.group(0) );
			 }
		 }
		
		return res;
	}
	
	 

	
	/**
	 * Clears the current list rather than replacing it, since that list object is the one already
	 * stored in mList; each parsed row is appended as a rule carrying its type, method, action,
	 * params, filter regex and charset.
	 */
	private void loadRules(final String domain) {
		mDomain = domain;
		mRules.clear();

		String s = getRuleInfoString();
		// success=false leaves the domain's cached list empty, and getContentRule will not fetch
		// it again. A failed fetch (an empty response or bad JSON) leaves no cache entry, so the
		// next call fetches again.
		if (s != null && !"".equals(s)) {
			try {
				JSONObject json = new JSONObject(s);
				boolean success = json.getBoolean("success");

				if (success) {
					JSONArray rows = json.getJSONArray("rules");

					int count = rows.length();
					for (int i = 0; i < count; i++) {
						JSONObject row = rows.getJSONObject(i);
						// A row missing any of these fields throws JSONException and stops the
						// parse at that row.
						String type = row.getString("type");
						// method 0 means GET, anything else POST
						boolean isGet = row.getInt( "method" ) == 0;
						String action = row.getString("action");
						String params = row.getString("params");
						String filterRule = row.getString("filterRule");
						
						String code = row.getString("charset");

						RuleItem ri = new RuleItem("", "", type , isGet, action ,params, filterRule, code);
						mRules.add(ri);
					}
				}
			} catch (JSONException e) {
				// Rules parsed before a JSON error stay in the list for this call only.
				Log.i("Rule", e.toString());
				mList.remove(domain);
			}
		} else {
			mList.remove(domain);
		}
	}

	/**
	 * Creates the single Rule on first use; it holds the cache for every domain.
	 */
	public static Rule instance() {
		if (_instance == null) {
			_instance = new Rule();
		}
		return _instance;
	}

	/**
	 * Synchronized, so a cache miss, its fetch and the content lookup run as one step per caller;
	 * returns null when the domain has no content rule.
	 */
	public synchronized RuleItem getContentRule(final String domain) {
		mRules = mList.get(domain);
		if (mRules == null) {
			Log.i("Rule", "Get Rule from " + domain);
			mRules = new ArrayList<RuleItem>();
			mList.put(domain, mRules);

			loadRules(domain);
		}

		return getRuleItemByType( "content" );
	}

}
