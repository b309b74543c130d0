/*
 * Serves one page of a book list at a time to an Android list or grid: the nested pager splits the
 * list into fixed-size pages, getCount and getItem map view positions onto the current page, and
 * getView fills a recycled item layout with each book's cover and name. Callers switch pages with
 * setCurrentPageNo, which ignores out-of-range numbers and sends no change notification, so the
 * view shows the new page only once refreshed. The copy constructor shares the list, pager and
 * drawables with the source adapter by reference. Entries must be BindingBookItem, since getView
 * casts to that type.
 */
package com.bralavan.mwr.reuse.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.netutils.BindingBookItem;
import com.bralavan.mwr.netutils.BookItem;

import java.util.ArrayList;

public class PagesBooksAdapter extends BaseAdapter {
	/**
	 * Stored as a book's image URL when it has none; getView then keeps the default cover.
	 */
	public static String DEFAULT_BOOK_COVER_URL = "default_url";
	
	/**
	 * mPageMax is the last valid zero-based page index and mPageCount the number of pages; both
	 * are fixed at construction, so later changes to the list are not seen.
	 */
	public class AdapterDataPager{
		private int mPageSize;
		private int mPageMax = 0;
		private int mPageCount = 0;
		private int mDataCount = 0;
		/**
		 * nPageSize must be above zero, as it divides the list size; a null list leaves every
		 * count at 0, and page 0 is still accepted as valid with size 0.
		 */
		public AdapterDataPager(ArrayList<BookItem> aList, int nPageSize) {
			mPageSize = nPageSize;
			
			if(aList != null){
				mDataCount = aList.size();
				// Example: 23 items with page size 10 give mPageMax 2 and mPageCount 3; 20 items
				// give mPageMax 1 and mPageCount 2, as the last page is full.
				mPageMax = mDataCount/mPageSize;
				if((mDataCount % mPageSize) == 0){
					mPageCount = mPageMax;
					// Keeps mPageMax at 0 for an empty list so page 0 stays valid.
					if(mPageMax > 0){
						mPageMax--;
					}
				}else{
					mPageCount = mPageMax + 1;
				}
				
			}	
		}
		
		public int getDataCount(){
			return mDataCount;
		}
		
		public int getPageMax(){
			return mPageMax;
		}
		
		public int getPageCount(){
			return mPageCount;
		}
		
		public int getPageSize(){
			return mPageSize;
		}
		
		/**
		 * Returns 0 outside 0..mPageMax; with 23 items and size 10, page 2 gives 23 - 10 * 2 = 3.
		 */
		public int getPageSize(int nPage){
			int nSize = 0;
			
			do {
				if(nPage < 0){
					break;
				}
				
				if(nPage > mPageMax){
					break;
				}
				
				// The page at mPageMax only holds the items left after the full pages
				if(nPage == mPageMax){
					nSize = mDataCount - mPageSize * mPageMax;
					break;
				}
				
				nSize = mPageSize;
				
			} while (false);
			
			return nSize;
		}
		
		/**
		 * Same range as getPageSize: 0 through mPageMax inclusive.
		 */
		public boolean isValidPageNo(int nPageNo){
			boolean bRet = false;
			do {
				if(nPageNo < 0){
					break;
				}
				
				if(nPageNo > mPageMax){
					break;
				}
				
				bRet = true;
				
			} while (false);
			
			return bRet;
		}
		
		/**
		 * Page 2, offset 1 with size 10 gives list index 21; callers keep the offset below the
		 * page's size.
		 */
		public int getPageItemPosition(int nPage, int nPageOffset){
			return ((mPageSize * nPage) + nPageOffset);
		}
	}
	
	/**
	 * Caches one inflated item's child views; stored as the view's tag so recycled views skip
	 * findViewById.
	 */
	public class BookItemHolder {
		public LinearLayout layoutBookItem;
		public ImageView imgBook;
		public ImageView imgBookSelect;
		public CheckBox  checkBox;
		public TextView textBookName;
	}
	
	public PagesBooksAdapter(PagesBooksAdapter pagesBooksAdapter) {
		mContext = pagesBooksAdapter.mContext;
		mState = pagesBooksAdapter.mState;
		mBookList = pagesBooksAdapter.mBookList;
		mDataPager = pagesBooksAdapter.mDataPager;
		mPageSize = pagesBooksAdapter.mPageSize;
		mCurrentPageNo = pagesBooksAdapter.mCurrentPageNo;
		
		mImageBookLayoutParams = pagesBooksAdapter.mImageBookLayoutParams;
		
		mBookDefaultDrawable = pagesBooksAdapter.mBookDefaultDrawable;
	}

	public PagesBooksAdapter(Context context, PagesBooksAdapterState pState, ArrayList<BookItem> aList, int nPageSize, RelativeLayout.LayoutParams gvlp){
		mContext = context;
		mState = pState;
		mBookList = aList;
		
		mPageSize = nPageSize;
		mCurrentPageNo = 0;
		mDataPager = new AdapterDataPager(aList, mPageSize);
		mImageBookLayoutParams = gvlp;

		// Loaded once and reused as the placeholder cover for every item.
		mBookDefaultDrawable = mContext.getResources().getDrawable(
				R.drawable.bookitem_book);
	}
	
	public PagesBooksAdapterState getState(){
		return mState;
	}
	
	public int getPageMax(){
		return mDataPager.getPageMax();
	}
	
	public int getPageCount(){
		return mDataPager.getPageCount();
	}
	
	public int getCurrentPageNo(){
		return mCurrentPageNo;
	}
	
	/**
	 * Unchanged or out-of-range page numbers are dropped without notice.
	 */
	public void setCurrentPageNo(int nPageNo){
		if(mCurrentPageNo != nPageNo){
			if(mDataPager.isValidPageNo(nPageNo)){
				mCurrentPageNo = nPageNo;
			}
		}
	}
	
	@Override
	public int getCount() {
		// Only the current page's size, so view positions run from 0 to that size minus one.
		return mDataPager.getPageSize(mCurrentPageNo);
	}

	@Override
	public Object getItem(int nPosition) {
		// Turns a page-relative position into an index into the full list.
		return mBookList.get(mDataPager.getPageItemPosition(mCurrentPageNo, nPosition));
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Screen size is read on every call but used only when a new item view is inflated.
		WindowManager wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		 Display display = wManager.getDefaultDisplay();
		 int w = display.getWidth(); //screen' width
		 int h = display.getHeight(); //screen' height
		
		BookItemHolder holder;
        if(convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.localbookpagebookitem, null);

            // Creates a holder and stores references to the child views
            holder = new BookItemHolder();  
            holder.layoutBookItem = (LinearLayout) convertView;
                        
            holder.imgBook = (ImageView)convertView.findViewById(R.id.localbookpagebookitem_bookimg);

            holder.imgBookSelect = (ImageView)convertView.findViewById(R.id.localbookpagebookitem_bookselect);
            
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.localbookpagebookitem_bookcheck);
          

            holder.textBookName = (TextView)convertView.findViewById(R.id.localbookpagebookitem_bookname);

            // Eight exact screen sizes in either orientation get 15 and any other 11; set only at
            // inflation, so a recycled view keeps the size it got then.
            if(w == 600 && h == 1024){
            	holder.textBookName.setTextSize(15);
            }else if(w == 1024 && h == 600){
            	holder.textBookName.setTextSize(15);
            }else if(w == 600 && h == 800){
            	holder.textBookName.setTextSize(15);
            }else if(w == 800 && h == 600){
            	holder.textBookName.setTextSize(15);
            }else if(w == 800 && h == 1280){
            	holder.textBookName.setTextSize(15);
            }else if(w == 1280 && h == 800){
            	holder.textBookName.setTextSize(15);
            }else if(w == 320 && h == 480){
            	holder.textBookName.setTextSize(15);
            }else if(w == 480 && h == 320){
            	holder.textBookName.setTextSize(15);
            }else{
            	holder.textBookName.setTextSize(11);
            }
            
            convertView.setTag(holder);
        }else {
            holder = (BookItemHolder) convertView.getTag();
        }
 
        // All three states and default share one branch, so the state makes no difference to the
        // drawn item.
        switch(mState){
        case STATE_BOOKS:
        case STATE_SEARCH:
        case STATE_DELETE:
        default:
        {
        	holder.imgBook.setLayoutParams(mImageBookLayoutParams);
        
        	// Any list entry that is not a BindingBookItem raises ClassCastException here.
        	BindingBookItem bbi = (BindingBookItem)getItem(position);
        
        	// The sentinel is written back into the book object itself, not just used for this
        	// draw.
        	if(bbi.getImageUrl() == null)
        		bbi.setImageUrl(DEFAULT_BOOK_COVER_URL);
        	if(bbi.getImageUrl() == "")
        		bbi.setImageUrl(DEFAULT_BOOK_COVER_URL);
        
        	// Set first so a recycled view never keeps a previous item's cover when decoding is
        	// skipped or fails.
        	holder.imgBook.setImageDrawable(mBookDefaultDrawable);
        	
        	//画第一页图片
        	if(!bbi.getImageUrl().equals(PagesBooksAdapter.DEFAULT_BOOK_COVER_URL)){            
        		Drawable imgBookDrawable = null;
        		try{
        			// Decodes the file at that path; an out-of-memory error is swallowed and, like
        			// a null result, leaves the default cover.
        			imgBookDrawable = Drawable.createFromPath(bbi.getImageUrl());
        		}catch(OutOfMemoryError error){
				
        		}
        	
        		if(imgBookDrawable != null){
        			holder.imgBook.setImageDrawable(imgBookDrawable);
        		}else{
        			holder.imgBook.setImageDrawable(mBookDefaultDrawable);
        		}
        	}
        	
        	holder.textBookName.setText(bbi.getName());
        }
        	break;
        }
	
        return convertView;
	}

	/**
	 * Held by reference, shared with the caller and any copied adapter.
	 */
	private ArrayList<BookItem>  mBookList;
	
	private PagesBooksAdapterState mState;
	
	private AdapterDataPager mDataPager;
	
	private int mPageSize;
	
	/**
	 * Zero-based; starts at 0 and only ever takes values the pager accepts as valid.
	 */
	private int mCurrentPageNo;
	
	private RelativeLayout.LayoutParams mImageBookLayoutParams = null;
	
	private Drawable mBookDefaultDrawable = null;
	
	private Context    mContext;
}
