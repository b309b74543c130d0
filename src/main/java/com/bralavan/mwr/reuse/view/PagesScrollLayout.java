/*
 * Lays its children out as equal-width columns in one row and pages between them by scrolling its
 * own content sideways. A Scroller animates snapToScreen and computeScroll steps it each frame,
 * while setToScreen jumps with no animation. A gesture is taken over once the finger moves past
 * the touch slop. On release, the direction of the drag picks the neighbouring page. mCurScreen
 * keeps the current page, and onLayout scrolls back to it after every layout.
 */
package com.bralavan.mwr.reuse.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.bralavan.mwr.localbookstore.LocalBookStoreActivity;
import com.bralavan.mwr.webbooksearch.WebBookSearchActivity;

/**
 * The pages of books side by side, each one screen (this view) wide; one page shows at a time. A
 * horizontal swipe moves one page, and the activity's setPageNum hears of every page change
 * (1-based), so the dots follow.
 */
public class PagesScrollLayout extends ViewGroup {

	private final Scroller mScroller;
	/**
	 * Distance in pixels a touch may move before it counts as a drag, scaled to the screen
	 * density.
	 */
	private final int mTouchSlop;
	private int mCurScreen = 0;
	private float mDownX;

	public PagesScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets this view's own measure specs, so every page is measured as large as
			// the parent allows.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i*width to (i+1)*width. With width 480, the third child sits at
			// 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Keeps the current page in view when the width changes, for example on rotation.
		scrollTo(mCurScreen * width, 0);
	}

	/**
	 * Scrolls smoothly to the page (0-based).
	 */
	public void snapToScreen(int whichScreen) {
		// Clamped to existing pages: 5 with three children becomes 2, and with no children the
		// outer max gives 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 480-pixel move takes
		// 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		// mCurScreen and the activity's page number change at once, before the animation ends.
		showScreen(whichScreen);
		invalidate();
	}

	/**
	 * Shows the page (0-based) at once.
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Stops any running animation first, so that computeScroll does not pull the view back
		// toward the old target.
		mScroller.forceFinished(true);
		scrollTo(whichScreen * getWidth(), 0);
		showScreen(whichScreen);
	}

	private void showScreen(int whichScreen) {
		mCurScreen = whichScreen;
		// Only these two activities hear of the page. In any other context, only mCurScreen
		// changes.
		if (getContext() instanceof LocalBookStoreActivity) {
			((LocalBookStoreActivity) getContext()).setPageNum(whichScreen + 1);
		} else if (getContext() instanceof WebBookSearchActivity) {
			((WebBookSearchActivity) getContext()).setPageNum(whichScreen + 1);
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset turns false once the animation is done, which ends the loop. Until
		// then, postInvalidate asks for another frame, which calls this again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once this returns true for a gesture, the rest of it comes to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = ev.getX();
		// Only a move that strays more than the slop from the down point steals the gesture. Taps
		// and small moves still reach the children.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			// Returning true on down makes the rest of the gesture come here when no child took
			// it.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = ev.getX() - mDownX;
			// A drag to the left (negative dx) shows the next page and a drag to the right the
			// previous one. A short drag snaps back, and snapToScreen's clamp keeps the first and
			// last pages in place.
			if (dx < -mTouchSlop) {
				snapToScreen(mCurScreen + 1);
			} else if (dx > mTouchSlop) {
				snapToScreen(mCurScreen - 1);
			} else {
				snapToScreen(mCurScreen);
			}
			return true;
		}
		// Moves are consumed but do not drag the pages: the content moves only when the finger is
		// released.
		return true;
	}
}
