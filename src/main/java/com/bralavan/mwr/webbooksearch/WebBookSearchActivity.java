/*
 * Shows a paged grid of books from a web service: a hot-book list when the screen starts and
 * search results on demand, with buttons that open the local store and the download manager. Each
 * fetch runs on a new background thread that stores its result in mHotBooks or mSearchBooksMap and
 * posts a code to mHandler, whose handleMessage dismisses the progress dialog and builds pages
 * through fillBooksGroupData. Page size and cover size come from tables keyed by exact screen
 * size, and dynamicComputeEveryPageCount must fill them before any page is built. Each page is a
 * GridView inside the PagesScrollLayout, with PagesSwitchDots showing the page count, and
 * setPageNum and switchToPage take 1-based page numbers. Clicking a book opens its index screen or
 * asks the book manager to add it.
 */
package com.bralavan.mwr.webbooksearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.localbookstore.LocalBookStoreActivity;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.CatalogItem;
import com.bralavan.mwr.netutils.NetUtil;
import com.bralavan.mwr.netutils.WebBookManager;
import com.bralavan.mwr.reuse.view.PagesBooksAdapterState;
import com.bralavan.mwr.reuse.view.PagesScrollLayout;
import com.bralavan.mwr.reuse.view.PagesServerBooksAdapter;
import com.bralavan.mwr.reuse.view.PagesSwitchDots;
import com.bralavan.mwr.webbookindex.WebBookIndexActivity;
import com.bralavan.mwr.webdownloadmanager.WebDownloadManagerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class WebBookSearchActivity extends Activity {
	
	/**
	 * Static, so its value carries over to later instances in the same process; onPause clears the
	 * hot list only while this is false, then sets it to true.
	 */
	private static boolean mNeedUpdate = false;
	/**
	 * Static and public, so every instance of this activity shares it. Null means not fetched, and
	 * refreshData then fetches. An empty list means the fetch returned nothing, and refreshData
	 * does not retry it.
	 */
	public static ArrayList<BookItem> mHotBooks = null; 
	
	LinearLayout mBtnLocalStore = null;
	LinearLayout mBtnToolSearch = null;
	LinearLayout mBtnToolRecommend = null;
	LinearLayout mBtnToolDownload = null;
	EditText     mEditSearch = null;
	LinearLayout mBtnSearchDoSearch = null;
	LinearLayout mBtnSearchCancel = null;
	LinearLayout mBarTools = null;
	LinearLayout mBarSearch = null;
	ViewGroup    mBooksGroup = null;
	LinearLayout mBarSwitchDots = null;	
	
	/**
	 * Cover size for each book cell, passed to every adapter built by fillBooksGroupData.
	 */
	RelativeLayout.LayoutParams mImageBookLayoutParams = null;
	/**
	 * Books per screen page, taken from the screen-size table. It also scales the size of the
	 * search request.
	 */
	private int mBooksPageSize = 0;
	
	/**
	 * Created in initUI on the main thread, so handleMessage runs there even though the fetch
	 * threads send the messages.
	 */
	Handler mHandler = null;
	/**
	 * Non-null only while a fetch is in flight; showProgressDialog reuses it and handleMessage
	 * dismisses it and sets it to null.
	 */
	ProgressDialog mProgressDialog = null;
	
	boolean mFromDisconnectState = false;
	
	/**
	 * Search results keyed by Integer. A non-empty map keeps the search bar shown (see onResume),
	 * and cancel clears it to null.
	 */
	Map<Integer,ArrayList<BookItem>> mSearchBooksMap = null;
	
	/**
	 * Adapter for the first page; later pages use copies of it. It stays null until the first fill
	 * and is not reset when the hot list is dropped.
	 */
	PagesServerBooksAdapter mBooksAdapter = null;
	
 	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webbooksearch);        
        // Must run before initUI and any fill, because fillBooksGroupData passes
        // mImageBookLayoutParams and mBooksPageSize to the adapter.
        dynamicComputeEveryPageCount();
        initUI();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	if(null != mProgressDialog){
        	mProgressDialog.cancel();
        	mProgressDialog = null;
    	}
    	
    	if(null != mHotBooks && mHotBooks.size() > 0){
        	mHotBooks.clear();
        	mHotBooks = null;
    	}
    	if(null != mBooksGroup && mBooksGroup.getChildCount() > 0){
    		mBooksGroup.removeAllViews();
    	}
    }
	@Override
    protected void onStart(){
    	super.onStart();
    	// Recomputed on every start, so any pages refreshData builds use the current display size.
    	dynamicComputeEveryPageCount();
    	refreshData();
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
    }
    
	@Override
	protected void onPause(){
		super.onPause();
		// When the flag is still false, a non-empty hot list and its pages are dropped and the
		// flag is set. mHotBooks is then null, so the next onStart's refreshData fetches again.
		if(!mNeedUpdate){
			if(null != mHotBooks && mHotBooks.size() > 0){
				mHotBooks.clear();
				mHotBooks = null;
    			if(null != mBooksGroup && mBooksGroup.getChildCount() > 0){
    				mBooksGroup.removeAllViews();
    			}
    			mNeedUpdate = true;
    		}    		
		}
	}
	
	@Override
    protected void onResume(){
		// Picks the visible bar from the search state: if results are still held, for example
		// after returning from a book's index, the search bar stays; otherwise the tool bar shows.
		if(null != mSearchBooksMap && mSearchBooksMap.size() > 0){
    		mBarTools.setVisibility(LinearLayout.GONE);
    		mBarSearch.setVisibility(LinearLayout.VISIBLE);
    	}
    	else{
        	mBarTools.setVisibility(LinearLayout.VISIBLE);
        	mBarSearch.setVisibility(LinearLayout.GONE);    		
    	}
    	super.onResume();
    }
    
    private void initUI(){
    	mBtnLocalStore = (LinearLayout)findViewById(R.id.webbooksearch_to_localbookstore);
    	mBtnToolSearch = (LinearLayout)findViewById(R.id.webbooksearch_searchbook);
    	mBtnToolRecommend = (LinearLayout)findViewById(R.id.webbooksearch_recommend);
    	mBtnToolDownload = (LinearLayout)findViewById(R.id.webbooksearch_downloadmanager);
    	
    	mEditSearch = (EditText)findViewById(R.id.webbooksearch_search_editbox);
    	mBtnSearchDoSearch = (LinearLayout)findViewById(R.id.webbooksearch_search_dosearch);
    	mBtnSearchCancel = (LinearLayout)findViewById(R.id.webbooksearch_search_cancel);
    	
    	mBarTools = (LinearLayout)findViewById(R.id.webbooksearch_toolbarlayout);
    	mBarSearch = (LinearLayout)findViewById(R.id.webbooksearch_searchlayout);
    	mBooksGroup = (ViewGroup)findViewById(R.id.webbooksearch_booksgroup);
    	
    	mBarSwitchDots = (LinearLayout)findViewById(R.id.webbooksearch_bottomlayout);
    	mBarSwitchDots.setVisibility(LinearLayout.VISIBLE);
    	mBarSearch.setVisibility(LinearLayout.GONE);
    	
    	((PagesSwitchDots)mBarSwitchDots).setTotalPageNum(1);
    	mBtnToolRecommend.setVisibility(LinearLayout.GONE);
    	initListeners();
    }
    
    private void initListeners(){
    	mBtnLocalStore.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(WebBookSearchActivity.this, LocalBookStoreActivity.class);
				WebBookSearchActivity.this.startActivity(in);
			}
		});
    	mBtnToolSearch.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				mBarTools.setVisibility(LinearLayout.GONE);
				mBarSearch.setVisibility(LinearLayout.VISIBLE);
				mEditSearch.setText("");
				// Search mode empties the grid and hides the dots until a search fills them;
				// mHotBooks itself is kept so cancel can rebuild it.
				mBooksGroup.removeAllViews();
				mBarSwitchDots.setVisibility(LinearLayout.INVISIBLE);
			}
		});
    	mBtnToolDownload.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				Intent in = new Intent(WebBookSearchActivity.this, WebDownloadManagerActivity.class);
				WebBookSearchActivity.this.startActivity(in);	
			}
		});
    	mBtnSearchDoSearch.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    // The text is trimmed, so input made only of spaces counts as empty and only shows
			    // a toast.
			    final String strSearch = mEditSearch.getText().toString().trim();
			    
			    if("".equals(strSearch)){
			    	Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.input_context), 
			    		Toast.LENGTH_SHORT).show();
			    }
			    else{
			    	showProgressDialog();
			    	new Thread() {  
			    		public void run() {  
			    			// Runs off the main thread and writes the field directly;
			    			// handleMessage reads it once the message arrives. The last argument
			    			// is mBooksPageSize times 20, for example 16 × 20 = 320 on a 480x800
			    			// screen.
			    			mSearchBooksMap = WebBookManager.GetInstance().SearchBooks(strSearch, 1, mBooksPageSize * 20);
			    			Message message = Message.obtain();
			    			// Code 3 is sent only for an empty map. A null map also gets code 4,
			    			// and that handler branch then shows the find-nothing toast.
			    			if(null != mSearchBooksMap && mSearchBooksMap.size() == 0){
			    				message.what = 3;
			    			}
			    			else
			    				message.what = 4;					
			    			mHandler.sendMessage(message);				
			    		}  
					}.start();						    	
			    }	
			}
		});
    	mBtnSearchCancel.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mBarSearch.setVisibility(LinearLayout.GONE);
				mBarTools.setVisibility(LinearLayout.VISIBLE);
				// Dropping the search map makes onResume show the tool bar again. The hot list is
				// rebuilt in the grid, but fillBooksGroupData ignores a null list, which leaves
				// the grid empty.
				if(null != mSearchBooksMap)
					mSearchBooksMap.clear();
				mSearchBooksMap = null;
				fillBooksGroupData(mHotBooks);
				mBarSwitchDots.setVisibility(LinearLayout.VISIBLE);
			}
		});
    	// Codes: 0 means an empty hot list, 1 a filled hot list and 2 a null hot list; 3 means an
    	// empty search map, 4 a finished search and 5 a disconnected search.
    	mHandler = new Handler(){
    		public void handleMessage(Message msg){
    			// enable stays true only when pages were built. On each failure path the dots bar
    			// keeps its current visibility, which is hidden if search mode hid it.
    			boolean enable = true;
    			switch(msg.what){
    			case 0:
    				mBooksGroup.removeAllViews();
    				enable = false;
    				Toast.makeText(WebBookSearchActivity.this, 
    					getResources().getString(R.string.find_nothing), Toast.LENGTH_LONG).show();  				
    				break;
    			case 1:   			    					
    				if(null != mHotBooks && mHotBooks.size() > 0){
    					fillBooksGroupData(mHotBooks);
    				} 
    				else{
    					Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.find_nothing), 
    						Toast.LENGTH_LONG).show();
    					enable = false;
    				}
    				break;
    			case 2:
    				Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.disconnectWebNet), 
						Toast.LENGTH_LONG).show();
    				// Only an empty list is reset to null; a null list stays null, so the next
    				// refreshData starts another fetch.
    				if(null != mHotBooks && 0 == mHotBooks.size()){
    					mHotBooks = null;
    				}
    				enable = false;
    				break;    		
    			case 3:
    				Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.find_nothing), 
							Toast.LENGTH_LONG).show();
    				enable = false;
    				break;
    			case 4:
    				if(null != mSearchBooksMap && mSearchBooksMap.size() > 0){
    					// only the first result page is shown
    					for(Iterator<Entry<Integer,ArrayList<BookItem>>> it = mSearchBooksMap.entrySet().iterator(); it.hasNext();){
    						Entry<Integer,ArrayList<BookItem>> entry = it.next();
    						ArrayList<BookItem> bi = entry.getValue();
    						// Pages are built before the size check, so an empty first entry still
    						// replaces the grid before the find-nothing toast.
    						fillBooksGroupData(entry.getValue());
    						if(bi.size() == 0){
    							Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.find_nothing), 
										Toast.LENGTH_LONG).show();
    							enable = false;
    						}
    						break;
    					}
    				}
    				else{
    					enable = false;
    					Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.find_nothing), 
								Toast.LENGTH_LONG).show();
    				}
    				break;
    			case 5:
    				Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.disconnectWebNet), 
								Toast.LENGTH_LONG).show();
    				enable = false;
    				// An empty map is reset to null so that onResume shows the tool bar rather
    				// than the search bar.
    				if(null != mSearchBooksMap && 0 == mSearchBooksMap.size()){
    					mSearchBooksMap = null;
    				}
    				break;
    			}
    			// Dismissed after every code, failures included, so that showProgressDialog
    			// creates a fresh dialog for the next request.
    			if(null != mProgressDialog){
    	        	mProgressDialog.dismiss();
    	        	mProgressDialog = null;
    			}
    			if(enable)
    				mBarSwitchDots.setVisibility(LinearLayout.VISIBLE);
    		}
    	};
    }
    
    /**
     * Chooses by connectivity and hot-list state. Offline, it drops any list and its pages with a
     * toast. Online with a filled list, it refreshes the existing adapter or builds pages if none
     * exists. Online with null, it starts a fetch. Online with an empty list, it does nothing.
     */
    private void refreshData(){
    	boolean isConnect = NetUtil.isNetworkAvailable(this);
    	if(!isConnect){
    		if(null != mHotBooks && mHotBooks.size() > 0){
        		mHotBooks.clear();
        		mHotBooks = null;
        		if(null != mBooksGroup){
        			mBooksGroup.removeAllViews();
        		}        		 			
        		Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.disconnectWebNet), 
					Toast.LENGTH_SHORT).show();
    		}
    	}
		else {
			if(null != mHotBooks && mHotBooks.size() > 0){
				if(null  != mBooksAdapter){
					mBooksAdapter.notifyDataSetChanged();
				}				
				else{
					fillBooksGroupData(mHotBooks);
				}
			}
			else {
				if(null == mHotBooks){
					startProgressToGetHotBooks();
				}
			}
		}
    }
    
    private void showProgressDialog(){
    	if(null == mProgressDialog){
        	// ProgressDialog.show with indeterminate and cancelable both true; the null check
        	// above keeps a single dialog when requests overlap.
        	mProgressDialog = ProgressDialog.show(WebBookSearchActivity.this, 
    				getResources().getString(R.string.waitString), 
    				getResources().getString(R.string.contentString), true, true);		    		
    	}
    }
    
    /**
     * Runs on the fetch thread and replaces the shared list with whatever GetHotBooks returns,
     * which may be null or empty.
     */
    private void getHotBooks(){
    	if(mHotBooks != null && 0 < mHotBooks.size()){
    		mHotBooks.clear();
    		mHotBooks = null;
    	}
    	mHotBooks = WebBookManager.GetInstance().GetHotBooks();
    }
    
    private void startProgressToGetHotBooks(){
    	showProgressDialog();
    	new Thread() {  
    		public void run() {  
    			getHotBooks();
    			Message message = Message.obtain();
    			// Maps the result to a code: an empty list gives 0, null gives 2 and anything else
    			// gives 1.
    			if(null != mHotBooks && mHotBooks.size() == 0){
    				message.what = 0;
    			}
    			else if(null == mHotBooks)
    				message.what = 2;
    			else
    				message.what = 1;					
    			mHandler.sendMessage(message);				
    		}  
		}.start();				
    }
    
    /**
     * Rebuilds the scroll layout with one RelativeLayout holding a GridView for each page, using
     * the adapter's page count, then returns to the first screen. A null list leaves the current
     * pages and adapter untouched.
     */
    public void fillBooksGroupData(ArrayList<BookItem> albums){        	
    	if(null != albums){
    		mBooksAdapter = new PagesServerBooksAdapter(this, PagesBooksAdapterState.STATE_BOOKS,
				albums, mBooksPageSize, mImageBookLayoutParams);
    		
			mBooksGroup.removeAllViews();
			int nTotalPageTimes = mBooksAdapter.getPageCount();
			((PagesSwitchDots)mBarSwitchDots).setTotalPageNum(nTotalPageTimes);
			for(int i=1; i <= nTotalPageTimes; ++i){
				GridView gv = new GridView(this);
				RelativeLayout rlayout = new RelativeLayout(this);
				mBooksGroup.addView(rlayout);
				rlayout.setBackgroundResource (R.drawable.webbook_pages_bg);
				// Sets the column layout for this screen size so each grid matches mBooksPageSize;
				// the size it reassigns equals the value the adapter above was built with.
				dynamicChangeGridViewHorSpace(gv);

				bindGridViewListener(gv);
				// Page 1 (i == 1) uses the main adapter. Page i uses a copy set to zero-based page
				// i-1, so the third grid gets setCurrentPageNo(2).
				if(1 == i){					
					gv.setAdapter(mBooksAdapter);
				}
				else{	
					PagesServerBooksAdapter psba = new PagesServerBooksAdapter(mBooksAdapter);
					psba.setCurrentPageNo(i-1);
					gv.setAdapter(psba);
				}
				rlayout.addView(gv);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				rlayout.setLayoutParams(lp);
				
				RelativeLayout.LayoutParams lpgv = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lpgv.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				gv.setLayoutParams(lpgv);
			}
			((PagesScrollLayout)mBooksGroup).setToScreen(0);  
    	}	
    }
    
	/**
	 * The grid is final so the listener can read the adapter of the grid that was clicked; long
	 * clicks are enabled, but only a click handler is set.
	 */
	private void bindGridViewListener(final GridView gv){
    	gv.setLongClickable(true);    	
		gv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
				
				// Reading the adapter from this grid makes position index into the clicked page's
				// adapter rather than the first page's.
				PagesServerBooksAdapter psba = (PagesServerBooksAdapter)gv.getAdapter();
				final BookItem bookItem = (BookItem)psba.getItem(position);
				if(null != bookItem){
					ArrayList<CatalogItem> catalogs = bookItem.GetCatalogItems();
					if(null != catalogs && catalogs.size() > 0){
						CatalogItem catalogItem = catalogs.get(0);
						// Only a first catalog whose source URL contains the fixed host string
						// opens the index screen, with the catalog passed as a serializable
						// "catalogItem" extra. Any other source, or a book with no catalogs, falls
						// back to AddNewBook by name with a please-wait toast.
						if(catalogItem.getSourceWebSiteUrl() != null && catalogItem.getSourceWebSiteUrl().contains("book.easou.com")){
							Bundle mybundle = new Bundle();
							mybundle.putSerializable("catalogItem", catalogItem);
							Intent in = new Intent();
							in.putExtras(mybundle);
							in.setClass(WebBookSearchActivity.this, WebBookIndexActivity.class);
							WebBookSearchActivity.this.startActivity(in);
						}
						else{
							Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.please_wait),
									Toast.LENGTH_LONG).show();
							WebBookManager.GetInstance().AddNewBook(bookItem.getName());
						}
		    		}else{
		    			Toast.makeText(WebBookSearchActivity.this, getResources().getString(R.string.please_wait),
		    					Toast.LENGTH_LONG).show();
		    			WebBookManager.GetInstance().AddNewBook(bookItem.getName());
		    		}
				}
			}
		});
	}
    
    /**
     * Takes a 1-based page and ignores it when there is no adapter or the page lies outside 1 to
     * the page count.
     */
    public void setPageNum(int page){
    	if(null != mBooksAdapter &&  page >= 1 && page <= mBooksAdapter.getPageCount()){
    		((PagesSwitchDots)mBarSwitchDots).setCurrentPageNum(page);
    	}
    }
    
    /**
     * Converts the 1-based page to a 0-based screen, so page 3 becomes snapToScreen(2);
     * out-of-range pages are ignored.
     */
    public void switchToPage(int nToPageNum){
		if(null != mBooksAdapter &&  nToPageNum >= 1 && nToPageNum <= mBooksAdapter.getPageCount()){
			((PagesScrollLayout)mBooksGroup).snapToScreen(nToPageNum - 1);
		}
    }
    
	/**
	 * Matches the exact display width and height against a fixed table, with each orientation as
	 * its own entry: 480x800 gives 16 books and 800x480 gives 14. Any unlisted size gets 16 books
	 * with 87x95 covers. A new cover LayoutParams is built on each call.
	 */
	private void dynamicComputeEveryPageCount(){
		int imgW = 0;
		int imgH = 0;
	    WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    int w = display.getWidth();
        int h = display.getHeight();
        if(w == 480 && h == 800){
        	mBooksPageSize = 16;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 800 && h == 480){
        	mBooksPageSize = 14;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 320 && h == 480){
        	mBooksPageSize = 8;
        	imgW = 65;
        	imgH = 83;
        }
        else if(w == 480 && h == 320){
        	mBooksPageSize = 4;
        	imgW = 65;
        	imgH = 83;
        }
        else if(w == 240 && h == 320){
        	mBooksPageSize = 8;
        	imgW = 51;
        	imgH = 64;
        }
        else if(w == 320 && h == 240){
        	mBooksPageSize = 4;
        	imgW = 73;
        	imgH = 92;
        }
        else if(w == 600 && h == 800){
        	mBooksPageSize = 20;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 800 && h == 600){
        	mBooksPageSize = 21;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 1280 && h == 800){
        	mBooksPageSize = 36;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 800 && h == 1280){
        	mBooksPageSize = 35;
        	imgW = 87;
        	imgH = 95;
        }
        else if(w == 600 && h == 1024){
        	mBooksPageSize = 30;
        	imgW = 92;
        	imgH = 102;
        }
        else if(w == 1024 && h == 600){
        	mBooksPageSize = 21;
        	imgW = 92;
        	imgH = 102;
        }
        else{
        	mBooksPageSize = 16;
        	imgW = 87;
        	imgH = 95;
        }
        mImageBookLayoutParams = new RelativeLayout.LayoutParams(imgW, imgH);     
	}
	
	/**
	 * Also rewrites mBooksPageSize with the same per-size values as
	 * dynamicComputeEveryPageCount. On 480x800 this gives 4 columns and 16 books, i.e. 4 rows
	 * per screen.
	 */
	private void dynamicChangeGridViewHorSpace(GridView gridView){
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
        int h = display.getHeight();
		if(w == 480 && h == 800){			
			if(null != gridView){
				gridView.setColumnWidth(87);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(25, 10, 25, 10);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 16;
		}
		else if(w == 800 && h == 480){			
			if(null != gridView){
				gridView.setColumnWidth(87);
				gridView.setHorizontalSpacing(17);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(20, 10, 20, 10);
				gridView.setGravity(Gravity.CENTER);
				// 7 columns with 14 books gives 2 rows on this screen.
				gridView.setNumColumns(7);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 14;
		}
        else if(w == 320 && h == 480){			
			if(null != gridView){
				gridView.setColumnWidth(68);
				gridView.setHorizontalSpacing(7);
				gridView.setVerticalSpacing(30);
				gridView.setPadding(5, 30, 5, 30);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 8;
		}
        else if(w == 480 && h == 320){
			if(null != gridView){
				gridView.setColumnWidth(68);
				gridView.setHorizontalSpacing(36);
				gridView.setVerticalSpacing(12);
				gridView.setPadding(20, 6, 20, 6);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 4;
		}        
        else if(w == 240 && h == 320){
			if(null != gridView){
				gridView.setColumnWidth(48);
				gridView.setHorizontalSpacing(7);
				gridView.setVerticalSpacing(15);
				gridView.setPadding(5, 1, 5, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 8;
		}
        else if(w == 320 && h == 240){
			if(null != gridView){
				gridView.setColumnWidth(85);
				gridView.setHorizontalSpacing(6);
				gridView.setVerticalSpacing(30);
				gridView.setPadding(5, 1, 5, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 4;
		}        
        else if(w == 600 && h == 800){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(25);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(5);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 20;
		}        
        else if(w == 800 && h == 600){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(7);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 21;
		}
        else if(w == 1280 && h == 800){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(15);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				// 9 columns with 36 books gives 4 rows.
				gridView.setNumColumns(9);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 36;
		}
        else if(w == 800 && h == 1280){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(17);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				// 5 columns with 35 books gives 7 rows.
				gridView.setNumColumns(5);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 35;
		} 
        else if(w == 600 && h == 1024){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(16);
				gridView.setPadding(15, 10, 15, 10);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(5);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 30;
		} 
        else if(w == 1024 && h == 600){			
			if(null != gridView){
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(30);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(25, 6, 25, 6);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(7);
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 21;
		} 
        else{
        	// Unlisted sizes get 4 columns of width 92, and 16 books gives 4 rows.
        	if(null != gridView){
        		gridView.setColumnWidth(92);
        		gridView.setHorizontalSpacing(15);
        		gridView.setVerticalSpacing(30);
        		gridView.setPadding(10, 1, 10, 1);
        		gridView.setGravity(Gravity.CENTER);
        		gridView.setNumColumns(4);
        		gridView.setStretchMode(GridView.NO_STRETCH);
        	}
        	mBooksPageSize = 16;
        }
	}

}
