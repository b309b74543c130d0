package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner view (an ad service, not rebuilt here): a plain view that a
 * layout can hold; loadAd shows nothing.
 */
public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request is ignored; the real AdView fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
