/*
 * A WebView that runs an adblock script on each page and can fetch http pages itself on a
 * background thread before showing them. The WebViewClient's page-start and page-finish callbacks
 * reset a shared injection counter and queue the script through a Handler on the view's thread.
 * loadUrl2 sends http URLs to a DownloadRunnable, which reads the whole body into memory, decodes
 * it with the charset from Content-Type or gb2312, and posts the text back to its own Handler for
 * loadDataWithBaseURL. stopLoading and a newer loadUrl2 abort the running download through
 * mRunnable. Touches are passed to the WebView, and a press that stays within 20 pixels is
 * reported to the stored click listener.
 */
package com.bralavan.mwr.localbookpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavan.mwr.netutils.AdblockManager;
import com.bralavan.mwr.netutils.ApplicationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LocalBookWebView extends WebView {

    /**
     * Both constructors run initializeOptions, so a view inflated from layout XML gets the same
     * settings as one built in code.
     */
    public LocalBookWebView(Context context) {
        super(context);
        initializeOptions();
    }

    public LocalBookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeOptions();
    }

    public void initializeOptions() {
        WebSettings settings = this.getSettings();

        settings.setJavaScriptEnabled(true);
        // Images are not fetched automatically, so pages show without them unless this setting is
        // changed later.
        settings.setLoadsImagesAutomatically(false);

        // Don't save any form data
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        settings.setPluginsEnabled(false);
        
        // CookieManager is a process-wide singleton, so this turns on cookies for every WebView in
        // the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(true);

        settings.setSupportZoom(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        this.setLongClickable(true);
        
        settings.setUserAgent(1);

        // Used for pages that declare no charset; it matches the gb2312 default that getUrlContent
        // uses for pages it fetches itself.
        settings.setDefaultTextEncodingName("GB2312");

        // Scripts running in the page can reach the adblock filter object under the name adblock.
        addJavascriptInterface(AdblockManager.Instance(getContext()).getAdblockFilter(), "adblock");
        // These two callbacks are what drive the adblock timing; they feed notifyPageStarted and
        // notifyPageFinished.
        setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                notifyPageStarted();
            }

            public void onPageFinished(WebView view, String url) {
                notifyPageFinished();
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    // 跳过webview直接取网络数据
    public void loadUrl2(String url) {
        // The prefix test also matches https. Those URLs are fetched by DownloadRunnable and shown
        // from a string, while other schemes such as file or javascript go to the WebView as
        // usual.
        if (url.startsWith("http")) {
            loadUrlContentBySelf(url);
        } else {
            loadUrl(url);
        }
    }

    @Override
    public void stopLoading() {
        // The download thread only checks the abort flag between reads, so a connect or read
        // already blocking runs to its end first. The thread then posts MSG_STOPPED, which clears
        // mRunnable.
        if (mRunnable != null) {
            mRunnable.abort();
        }
        super.stopLoading();
    }

    /**
     * Caps how many times applyAdBlock injects the script between two resets of mAdCount.
     */
    static final int MAX_ADCOUNT = 1;
    private boolean mLoading = false;
    private int mAdCount = 0;

    /**
     * MSG_READBLOCK is the code that mHandler turns into an applyAdBlock call.
     */
    static final int MSG_READBLOCK = 1;
    static final int MSG_FINISH = 2;
    static final int MSG_STOPPED = 3;
    static final int MSG_ERROR = 4;
    static final int MSG_PROGRESS = 5;    
    static final int MSG_TOTALSIZE = 6;    
    static final int MSG_START = 7;
    
    private DownloadRunnable mRunnable = null;

    /**
     * Created with the view, so it is bound to the thread that built the view and delayed
     * injections run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_READBLOCK:
                applyAdBlock();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Trace: a page starts (count 0, script queued for 3000 ms) and finishes after 1 s, so the
     * script is injected at once and the count becomes 1. When the queued message fires at 3 s,
     * the count is at the cap and nothing happens. If the page instead finishes after 5 s, the
     * script runs at 3 s and again at finish, because notifyPageFinished resets the count first.
     */
    public synchronized void applyAdBlock() {
        if (mAdCount < MAX_ADCOUNT) {
            super.loadUrl(ApplicationUtils.getAdBlockString(getContext()));
            mAdCount++;
        }
        
        // A higher MAX_ADCOUNT would repeat the script every 2500 ms while the page loads. At 1,
        // the step above always lifts the count to the cap, so nothing is queued here.
        if (mLoading && mAdCount < MAX_ADCOUNT) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_READBLOCK), 2500);
        }
    }

    /**
     * Loads the select-links script into the page that is showing now, through super.loadUrl.
     */
    public void applySelectLinks() {
        super.loadUrl(ApplicationUtils.getSelectLinksJs(getContext()));
    }

    public void applyUnSelectLinks() {

    }

    /**
     * The listener is kept here instead of being passed on to View, so View's own click handling
     * never calls it; onTouchEvent does so on a tap.
     */
    OnClickListener mOnClickListener = null;
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * Screen coordinates of the last ACTION_DOWN. bClick stays true until the finger strays more
     * than 20 pixels from that point on either axis.
     */
    float rawX = 0;
    float rawY = 0;
    boolean bClick = false;

    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Masking drops the pointer index, so multi-touch events match the base action codes.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) { // 得到Action码
        case MotionEvent.ACTION_DOWN:
            ret = super.onTouchEvent(ev);
            
            rawX = ev.getRawX();
            rawY = ev.getRawY();
            
            bClick = true;
            break;
        case MotionEvent.ACTION_MOVE:
            ret = super.onTouchEvent(ev);
            
            // Example: a down at (100,200) and a move to (115,222) give a y difference of -22, so
            // bClick becomes false. Distance is always measured from the down point, and bClick
            // stays false even if the finger comes back.
            if (rawX - ev.getRawX() > 20 || rawX - ev.getRawX() < -20  || rawY - ev.getRawY() > 20 || rawY - ev.getRawY() < -20) {
                bClick = false;
            }
            break;
        case MotionEvent.ACTION_UP:
            // The listener runs before the WebView sees the up event, and it still runs if the
            // WebView also treats the tap as a link click.
            if (bClick && mOnClickListener != null) {
                mOnClickListener.onClick(this);
            }
            
            ret = super.onTouchEvent(ev);
            break;
        case MotionEvent.ACTION_OUTSIDE:
        default:
            // Pointer and cancel events go to the WebView too, so pinch zoom and scrolling work.
            ret = super.onTouchEvent(ev);
            break;
        }

        return ret;
    }

    /**
     * Each start queues a further delayed injection without removing those already queued, and
     * resets the count so that injection can happen.
     */
    public synchronized void notifyPageStarted() {
        mLoading = true;
        mAdCount = 0;
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_READBLOCK), 3000);
    }

    /**
     * Resetting the count here lets the script run once more on the finished page, even if it
     * already ran during loading.
     */
    public synchronized void notifyPageFinished() {
        mLoading = false;
        mAdCount = 0;
        applyAdBlock();
    }

    private void loadUrlContentBySelf(String url) {
        // The old download only gets its abort flag set. Once mRunnable points to the new one,
        // replies from the old thread fail the check in its Handler and are dropped.
        if (mRunnable != null) {
            mRunnable.abort();
        }
        mRunnable = new DownloadRunnable(this, url);
        new Thread(mRunnable).start();
    }

    /**
     * An inner class, so its Handler can read and clear the outer mRunnable. Its message codes are
     * only used with its own Handler.
     */
    public class DownloadRunnable implements Runnable {
        private String mUrl;
        private int downloaded = 0;
        static final int MSG_FINISH = 0;
        static final int MSG_STOPPED = 1;
        static final int MSG_ERROR = 2;
        static final int MSG_PROGRESS = 3;
        static final int MSG_TOTALSIZE = 4;
        static final int MSG_START = 5;
        private LocalBookWebView mWebView;
        /**
         * This Handler binds to the looper of the thread that creates the runnable, so loadUrl2
         * must be called on a looper thread. Every reply clears mRunnable, so a later stopLoading
         * does not abort a finished download. A reply from a download that a later loadUrl2 has
         * replaced is dropped.
         */
        private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mRunnable != DownloadRunnable.this) {
                    return;
                }
                switch (msg.what) {
                case DownloadRunnable.MSG_PROGRESS:
                    mRunnable = null;
                    break;
                case DownloadRunnable.MSG_STOPPED:
                    mRunnable = null;
                    break;
                case DownloadRunnable.MSG_FINISH:
                    String content = (String)msg.obj;
                    Log.v("url content", content);
                    if (mWebView != null) {
                        // The page was already decoded into a String, so it is handed on as
                        // "utf-8" whatever charset the server sent. Its own URL is the base for
                        // relative links and images.
                        mWebView.loadDataWithBaseURL(mUrl, content, "text/html", "utf-8", null);
                    }
                    
                    mRunnable = null;
                    
                    break;
                case DownloadRunnable.MSG_ERROR:
                    mRunnable = null;
                    break;
                case DownloadRunnable.MSG_TOTALSIZE:
                    mRunnable = null;
                    break;
                case DownloadRunnable.MSG_START:
                    mRunnable = null;
                    break;
                default:
                    break;
                }
            }
        };

        /**
         * Volatile, so a flag set on the UI thread by abort is seen by the download thread's read
         * loop without further locking.
         */
        private volatile boolean mAborted;

        public DownloadRunnable(LocalBookWebView webview, String url) {
            mAborted = false;
            mUrl = url;
            mWebView = webview;
        }

        public void run() {
            getUrlContent();
        }

        private void getUrlContent() {
            URL url = null;
            HttpURLConnection httpConnection = null;

            URLConnection conn = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            String ret = null;

            try {
                String encode = "gb2312";
                int size;
                int response = -1;
                int retryCounter = 0;
                // getResponseCode gives -1 when the reply is not valid HTTP, and only that case is
                // retried, for at most three attempts. Any real status, 404 included, ends the
                // loop at once; for error codes getInputStream then throws and the download ends
                // with MSG_ERROR.
                while (retryCounter < 3 && response == -1) {
                    url = new URL(mUrl);
                    conn = url.openConnection();
                    if (conn instanceof HttpURLConnection) {
                        httpConnection = (HttpURLConnection) conn;
                        conn.connect();
                        response = httpConnection.getResponseCode();
                        retryCounter++;
                    } else {
                        break;
                    }
                }

                is = conn.getInputStream();
                // Without a Content-Length header this is -1, and the loop below reads 1024-byte
                // chunks until end of stream.
                size = conn.getContentLength();

                String contentType = conn.getContentType();
                if (contentType != null && contentType.length() > 0) {
                    // Example: for "text/html; charset=utf-8", lastIndexOf gives 11 and the
                    // substring from 19 is "utf-8". Without a charset parameter, gb2312 stays.
                    int idx = contentType.lastIndexOf("charset=");
                    if (idx > 0) {
                        encode = contentType.substring(idx + 8);
                    }
                }

                bis = new BufferedInputStream(is);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bos = new BufferedOutputStream(os, 1024);

                byte[] data = null;
                byte[] buffer = null;
                boolean downLoading = true;
                int len = 0;
                int lastStatusProcessInt = 0;

                while (downLoading && !mAborted) {
                    // Example with size 2500: reads of 1024 and 1024, then a 452-byte buffer. Once
                    // downloaded equals size, the buffer has length 0, read returns 0 and the loop
                    // ends.
                    if (size < 0 || size - downloaded > 1024) {
                        buffer = new byte[1024];
                    } else {
                        buffer = new byte[size - downloaded];
                    }
                    len = bis.read(buffer);

                    if (len > 0) {
                        bos.write(buffer, 0, len);
                        downloaded += len;
                        lastStatusProcessInt++;
                    } else {
                        downLoading = false;
                    }

                    if (lastStatusProcessInt >= 100) {
                        lastStatusProcessInt = 0;

                    }
                }
                // Without this flush, up to 1024 bytes would stay in bos's buffer and be missing
                // from toByteArray.
                bos.flush();

                data = os.toByteArray();
                Log.v("url " + mUrl, " encode =" + encode);
                // An unknown charset name throws UnsupportedEncodingException, an IOException, so
                // the download ends with MSG_ERROR.
                ret = new String(data, encode);
            } catch (MalformedURLException e) {
                // Each failure posts MSG_ERROR with the exception message. The Handler only clears
                // mRunnable, so the view keeps what it showed before; the finally block still runs
                // after the return.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, e.getMessage()));
                return;
            } catch (IOException e) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, e.getMessage()));
                return;
            } catch (Exception e) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, e.getMessage()));
                return;
            } finally {
                try {
                    // If a close fails, another MSG_ERROR is posted. After an earlier error the
                    // Handler drops it, because mRunnable is already cleared.
                    if (is != null) {
                        is.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, e.getMessage()));
                    return;
                } finally {
                    // Disconnect sits in the inner finally, so it runs even when closing a stream
                    // throws.
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }

            // An abort during reading ends the loop early and reports MSG_STOPPED, so a partial
            // page is never shown.
            if (mAborted) {
                mHandler.sendEmptyMessage(MSG_STOPPED);
                return;
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH, ret));
        }

        /**
         * Only sets the flag. The thread notices it at the next check of the read loop or at the
         * check after it.
         */
        public void abort() {
            synchronized (this) {
                mAborted = true;
            }
        }

        /**
         * Has the same effect as abort: the read loop stops and the thread reports MSG_STOPPED.
         */
        public void pause() {
            synchronized (this) {
                mAborted = true;
            }
        }
    }

}
