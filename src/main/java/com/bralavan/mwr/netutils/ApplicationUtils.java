/*
 * Static helpers: text truncation for drawing, three loaders that read bundled raw resources into
 * strings cached in static fields for the life of the process, and date helpers built on one
 * timestamp pattern. The ad-block loaders supply the fallback rules used by AdblockManager, and
 * getDateAtMidnight gives its update cutoff.
 */
package com.bralavan.mwr.netutils;

import android.content.Context;
import android.graphics.Paint;

import com.bralavan.mingaWebReaderForAP.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ApplicationUtils {

	

	/**
	 * Drops one trailing character at a time until the measured width fits, then appends "..."
	 * only if something was removed. With 10-pixel characters and maxwidth 35, "abcdef" measures
	 * 60, 50, 40, then 30 at "abc", and the result is "abc...".
	 */
	public static String getTruncatedString(Paint paintObject, String inText, int maxwidth) {
		boolean modified = false;
		String outText = inText;

		while ((paintObject.measureText(outText) > maxwidth) && (outText.length() > 0)) {             
			modified = true;
			outText = outText.substring(0, outText.length() - 1);
		}                

		if (modified) outText = outText + "...";       

		return outText;
	}
	
	private static String mAdBlockString=null;
	private static String mAdBlockFilters = null;
	private static String mSelectLinksJs = null;
	public static String getAdBlockString(Context context)
    {
		// Blank lines and lines starting with "//" are skipped, and every kept line ends with a
		// newline. An I/O error keeps the lines read so far. An empty result is cached as "" so
		// the resource is not reopened.
		if(mAdBlockString==null)
		{
			StringBuilder sb = new StringBuilder();
			InputStream adblock_startis = context.getResources().openRawResource(R.raw.adblock);
			if (adblock_startis!=null) {
			    try {
			        BufferedReader reader = new BufferedReader(new InputStreamReader(adblock_startis, "UTF-8"));
	
			        String line = reader.readLine();
			        while (line != null) {
			        	if(line.length() > 0 && !line.startsWith("//"))
			        		sb.append(line).append("\n");
			             line = reader.readLine();
			        }
			    }
			    catch (IOException e){

			    }
			    finally {
			        try { adblock_startis.close(); } catch (IOException e) {}
			    }
			}
			if(sb.length()>0)
	        	mAdBlockString = sb.toString();
	        else
	        	mAdBlockString = "";
		}
        return mAdBlockString;
    }
	
	public static String getAdBlockFilters(Context context)
    {
		if(mAdBlockFilters==null)
		{
			StringBuilder sb = new StringBuilder();
			InputStream adblock_filtersis = context.getResources().openRawResource(R.raw.adblockfilters);
			if (adblock_filtersis!=null) {
			    try {
			        BufferedReader reader = new BufferedReader(new InputStreamReader(adblock_filtersis, "UTF-8"));
	
			        String line = reader.readLine();
			        while (line != null) {
			        	// Unlike getAdBlockString, only blank lines are dropped here.
			        	if(line.length() > 0)
			        		sb.append(line).append("\n");
			             line = reader.readLine();
			        }
			    }
			    catch (IOException e){

			    }
			    finally {
			        try { adblock_filtersis.close(); } catch (IOException e) {}
			    }
			}
			if(sb.length()>0)
	        	mAdBlockFilters = sb.toString();
	        else
	        	mAdBlockFilters = "";
		}
        return mAdBlockFilters;
    }
	public static String getSelectLinksJs(Context context)
    {
		// Same caching and line handling as getAdBlockFilters.
		if(mSelectLinksJs==null)
		{
			StringBuilder sb = new StringBuilder();
			InputStream selectlinksis = context.getResources().openRawResource(R.raw.selectlinks);
			if (selectlinksis!=null) {
			    try {
			        BufferedReader reader = new BufferedReader(new InputStreamReader(selectlinksis, "UTF-8"));
	
			        String line = reader.readLine();
			        while (line != null) {
			        	if(line.length() > 0)
			        		sb.append(line).append("\n");
			             line = reader.readLine();
			        }
			    }
			    catch (IOException e){

			    }
			    finally {
			        try { selectlinksis.close(); } catch (IOException e) {}
			    }
			}
			if(sb.length()>0)
	        	mSelectLinksJs = sb.toString();
	        else
	        	mSelectLinksJs = "";
		}
        return mSelectLinksJs;
    }
	
	/**
	 * The context is not used. The same pattern both writes and parses stored timestamps.
	 */
	private static String getDefaultFormat(Context ctx)
	{
		return "yyyy-MM-dd'T'HH:mm:ss.SSS";
	}
	
	
	public static String getNow(Context context)
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(getDefaultFormat(context));
		return sdf.format(c.getTime());
		 
	}
	public static Date convertFromDatabase(Context context, String date) {
		SimpleDateFormat sdf = new SimpleDateFormat(getDefaultFormat(context));
		Date date1;
		try {
			date1 = sdf.parse(date);
		} catch (ParseException e) {
			// Unparseable text falls back to the current time instead of failing.
			date1 = new Date();
		}
		return date1;
	}

	/**
	 * Gives today's local midnight shifted by roll days. A roll of -5 gives midnight five days
	 * back.
	 */
	public static Date getDateAtMidnight(int roll) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, roll);
		return c.getTime();
		
	}
}
