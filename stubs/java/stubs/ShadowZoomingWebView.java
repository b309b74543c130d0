package stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web renderer's zoom (a renderer, not rebuilt here): Robolectric's WebView has
 * no engine, so zoomIn and zoomOut change nothing. This one keeps a scale: each step is 25 %,
 * setInitialScale sets it in percent (0 is the default, 100 %).
 */
@Implements(WebView.class)
public class ShadowZoomingWebView extends ShadowWebView {

	private float scale = 1f;

	@Implementation
	protected boolean zoomIn() {
		// Unbounded and always true; Android's WebView returns false when zoom cannot change.
		scale *= 1.25f;
		return true;
	}

	@Implementation
	protected boolean zoomOut() {
		scale /= 1.25f;
		return true;
	}

	@Implementation
	protected float getScale() {
		return scale;
	}

	@Implementation
	protected void setInitialScale(int scaleInPercent) {
		scale = scaleInPercent == 0 ? 1f : scaleInPercent / 100f;
	}
}
