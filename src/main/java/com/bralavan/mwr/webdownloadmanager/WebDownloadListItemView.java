/*
 * A list row that looks up each child view by id on every call, so its setters and getters only
 * work once the row layout has been inflated into it; the adapter fills the text and colors
 * through the setters and wires up the progress bar and the two buttons it gets back.
 */
package com.bralavan.mwr.webdownloadmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;

public class WebDownloadListItemView extends LinearLayout {
	public WebDownloadListItemView(Context context)
    {
        super(context);
    }

    public WebDownloadListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setBookName(String name)
    {
    	TextView bookNameView = (TextView)findViewById(R.id.book_name_textview);
    	bookNameView.setText(name);
    }
    
    /**
     * The adapter passes white for page and batch labels and red for the failure tip, so the color
     * has to be set again on each bind when rows are reused.
     */
    public void setDownloadType(String type, int color)
    {
    	TextView downloadTypeView = (TextView)findViewById(R.id.download_type_textview);
    	downloadTypeView.setText(type);
    	downloadTypeView.setTextColor(color);
    }
    
    /**
     * Takes the percent already formatted, such as "30%"; no number is parsed or checked here.
     */
    public void setProgressPercent(String percent) {
    	TextView downloadpercentView = (TextView) findViewById(R.id.download_percent);
    	downloadpercentView.setText(percent);
    }
    
    public void setDownloadDate(String date)
    {
    	TextView downloadDateView = (TextView)findViewById(R.id.download_date);
    	downloadDateView.setText(date);
    }
    
    /**
     * Returns the bar as laid out; the caller sets its max and progress.
     */
    public ProgressBar getProgressBar() {
    	ProgressBar progressBar = (ProgressBar)findViewById(R.id.download_progressbar);
    	    	
    	return progressBar;
    }

    public Button getDownloadStatusButton() {
    	Button btn = (Button)findViewById(R.id.download_state_btn);
    	
    	return btn;
    }
    
    public Button getCancelDownloadButton() {
    	Button btn = (Button)findViewById(R.id.download_cancel_btn);
    	
    	return btn;
    }
}
