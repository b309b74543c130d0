/*
 * Draws a five-dot pager strip for a list of pages and turns dot taps into page numbers. The dots
 * are five centred text views. refreshButtons hides surplus dots when there are fewer than five
 * pages, and it picks which dot is large and labelled with the current page. From page 3 of a list
 * longer than five pages, the strip keeps the current page on the middle dot until the last two
 * pages, which land on dots four and five. buttonClicked turns a tap into a page number and hands
 * it to the host activity, and this view stores it afterwards.
 */
package com.bralavan.mwr.reuse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.localbookstore.LocalBookStoreActivity;
import com.bralavan.mwr.webbooksearch.WebBookSearchActivity;

public class PagesSwitchDots extends LinearLayout {

	protected TextView mButton1 = null;
	protected TextView mButton2 = null;
	protected TextView mButton3 = null;
	protected TextView mButton4 = null;
	protected TextView mButton5 = null;
	/**
	 * Starts as page 1 of 20 until setTotalPageNum is called.
	 */
	protected int mCurrentPageNum = 1;
	protected int mTotalPageNum = 20;

	public PagesSwitchDots(final Context context,
			final AttributeSet attrs)
	{
		super(context, attrs);
		
		// In the layout editor no dots are built, so the five dot fields stay null.
		if (!isInEditMode()) {
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER);
	
			mButton1 = new TextView(context);
			mButton2 = new TextView(context);
			mButton3 = new TextView(context);
			mButton4 = new TextView(context);
			mButton5 = new TextView(context);
			
			mButton1.setTextColor(0xff000000);
			mButton2.setTextColor(0xff000000);
			mButton3.setTextColor(0xff000000);
			mButton4.setTextColor(0xff000000);
			mButton5.setTextColor(0xff000000);
	
			addView(mButton1);
			addView(mButton2);
			addView(mButton3);
			addView(mButton4);
			addView(mButton5);
			
			LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			mButton1.setLayoutParams(lps);
			mButton2.setLayoutParams(lps);
			mButton3.setLayoutParams(lps);
			mButton4.setLayoutParams(lps);
			mButton5.setLayoutParams(lps);
			
			mButton1.setGravity(Gravity.CENTER);
			mButton2.setGravity(Gravity.CENTER);
			mButton3.setGravity(Gravity.CENTER);
			mButton4.setGravity(Gravity.CENTER);
			mButton5.setGravity(Gravity.CENTER);
	
			// Each listener passes the dot's fixed slot, 1 to 5, and not a page number;
			// buttonClicked does the mapping.
			mButton1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(1);
				}
			});
			mButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(2);
				}
			});
			mButton3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(3);
				}
			});
			mButton4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(4);
				}
			});
			mButton5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(5);
				}
			});
			
			refreshButtons();
		}
	}
	
	public int getCurrentPageNum() {
		return mCurrentPageNum;
	}

	public int getTotalPageNum() {
		return mTotalPageNum;
	}

	/**
	 * Returns true only when the page changed; out-of-range values and the page already shown are
	 * ignored and the dots are left as they are.
	 */
	public boolean setCurrentPageNum(final int pageNum) {
		boolean ret = false;
		if (pageNum <= mTotalPageNum
				&& pageNum >= 1 && mCurrentPageNum != pageNum) {
			mCurrentPageNum = pageNum;
			refreshButtons();
			ret = true;
		}
		return ret;
	}

	/**
	 * Totals below 1 are raised to 1. If the current page no longer fits, it falls back to page 1
	 * and not to the new last page, so page 7 with a new total of 3 becomes page 1.
	 */
	public void setTotalPageNum(final int totalNum) {
		mTotalPageNum = (totalNum < 1) ? 1 : totalNum;
		if (mCurrentPageNum > mTotalPageNum) {
				mCurrentPageNum = 1;
		}
		refreshButtons();
	}
	
	/**
	 * With five or more pages, dots 2 to 5 are shown; otherwise only the first mTotalPageNum dots
	 * stay visible. Dot 1 is never hidden. The switch needs no case for 0 because setTotalPageNum
	 * keeps the total at 1 or more.
	 */
	protected void refreshButtons() {
		if (mTotalPageNum >= 5) {
			mButton5.setVisibility(VISIBLE);
			mButton4.setVisibility(VISIBLE);
			mButton3.setVisibility(VISIBLE);
			mButton2.setVisibility(VISIBLE);
		} else {
			switch(mTotalPageNum) {
				case 1:
					mButton2.setVisibility(GONE);
					mButton3.setVisibility(GONE);
					mButton4.setVisibility(GONE);
					break;
				case 2:
					mButton2.setVisibility(VISIBLE);
					mButton3.setVisibility(GONE);
					mButton4.setVisibility(GONE);
					break;
				case 3:
					mButton2.setVisibility(VISIBLE);
					mButton3.setVisibility(VISIBLE);
					mButton4.setVisibility(GONE);
					break;
				case 4:
					mButton2.setVisibility(VISIBLE);
					mButton3.setVisibility(VISIBLE);
					mButton4.setVisibility(VISIBLE);
					break;
			}
			mButton5.setVisibility(GONE);
		}
		
		// Fixed window for five pages or fewer, or for pages 1 and 2: dot N stands for page N, and
		// the dot matching the current page is large and shows its number.
		if (mTotalPageNum <= 5 || mCurrentPageNum < 3) {
			mButton1.setBackgroundResource((mCurrentPageNum == 1) ?
					R.drawable.dot_large : R.drawable.dot_small);
			mButton2.setBackgroundResource((mCurrentPageNum == 2) ?
					R.drawable.dot_large : R.drawable.dot_small);
			mButton3.setBackgroundResource((mCurrentPageNum == 3) ?
					R.drawable.dot_large : R.drawable.dot_small);
			mButton4.setBackgroundResource((mCurrentPageNum == 4) ?
					R.drawable.dot_large : R.drawable.dot_small);
			mButton5.setBackgroundResource((mCurrentPageNum == 5) ?
					R.drawable.dot_large : R.drawable.dot_small);
			
			mButton1.setText((mCurrentPageNum == 1) ?
					"" + mCurrentPageNum : "");
			mButton2.setText((mCurrentPageNum == 2) ?
					"" + mCurrentPageNum : "");
			mButton3.setText((mCurrentPageNum == 3) ?
					"" + mCurrentPageNum : "");
			mButton4.setText((mCurrentPageNum == 4) ?
					"" + mCurrentPageNum : "");
			mButton5.setText((mCurrentPageNum == 5) ?
					"" + mCurrentPageNum : "");
			
		} else {
			// Sliding window: the first two dots are plain small markers for earlier pages.
			mButton1.setBackgroundResource(R.drawable.dot_small);
			mButton2.setBackgroundResource(R.drawable.dot_small);
			mButton1.setText("");
			mButton2.setText("");
			
			// On the last two pages the window stops sliding; with 20 pages, page 19 lights dot 4
			// and page 20 lights dot 5.
			if (mCurrentPageNum + 1 >= mTotalPageNum) {
				mButton3.setBackgroundResource(R.drawable.dot_small);
				mButton4.setBackgroundResource((mCurrentPageNum + 1 == mTotalPageNum) ?
					R.drawable.dot_large : R.drawable.dot_small);
				mButton5.setBackgroundResource((mCurrentPageNum == mTotalPageNum) ?
					R.drawable.dot_large : R.drawable.dot_small);
				
				mButton3.setText("");
				mButton4.setText((mCurrentPageNum + 1 == mTotalPageNum) ?
					"" + mCurrentPageNum : "");
				mButton5.setText((mCurrentPageNum == mTotalPageNum) ?
					"" + mCurrentPageNum : "");
				
			} else {
				// Otherwise the current page sits on the middle dot, so page 10 of 20 shows 10 on
				// dot 3 with two dots on either side.
				mButton3.setBackgroundResource(R.drawable.dot_large);
				mButton4.setBackgroundResource(R.drawable.dot_small);
				mButton5.setBackgroundResource(R.drawable.dot_small);
				
				mButton3.setText("" + mCurrentPageNum);
				mButton4.setText("");
				mButton5.setText("");
			}
		}
	}
	
	/**
	 * Maps the tapped slot nSeq (1 to 5) to the page it stands for, using the same windows that
	 * refreshButtons draws.
	 */
	protected void buttonClicked(final int nSeq) {
		
		int nToPageNum = mCurrentPageNum;
		
		// Slot equals page here. Page 3 also belongs in this branch, because a window centred on 3
		// covers exactly pages 1 to 5.
		if (mTotalPageNum <= 5 || mCurrentPageNum <= 3) {
			nToPageNum = nSeq;
		} else {
			if (mCurrentPageNum + 1 >= mTotalPageNum) {
				// The last page sits on dot 5; with 20 pages, slot 3 goes to page 18.
				if (mCurrentPageNum == mTotalPageNum) {
					nToPageNum = mCurrentPageNum - (5 - nSeq);
				} else if (mCurrentPageNum + 1 == mTotalPageNum) {
					// The second-to-last page sits on dot 4; on page 19 of 20, slot 5 goes to 20
					// and slot 1 goes to 16.
					nToPageNum = mCurrentPageNum - (4 - nSeq);
				}
			} else {
				// Centred window: on page 10, slot 1 goes to 8 and slot 5 goes to 12.
				nToPageNum = mCurrentPageNum - (3 - nSeq);
			}
		}
		
		tellParentSomethingHappened(nToPageNum);
	}
	
	/**
	 * The host activity switches first and then the dots redraw. With any other host the tap does
	 * nothing, and the large dot does not move either.
	 */
	protected void tellParentSomethingHappened(final int nToPageNum) {
		if (getContext() instanceof LocalBookStoreActivity) {
			((LocalBookStoreActivity)getContext()).switchToPage(nToPageNum);
			setCurrentPageNum(nToPageNum);
		} else if (getContext() instanceof WebBookSearchActivity) {
			((WebBookSearchActivity)getContext()).switchToPage(nToPageNum);
			setCurrentPageNum(nToPageNum);
		}
	}
}
