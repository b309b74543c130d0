/*
 * Shows one article in a reader screen whose web view is filled from a local file or from the
 * article's own content, chosen by the "fromFlag" intent extra. onCreate binds the views and
 * listeners and picks a default zoom. onStart then reads the current intent, loads the page,
 * updates the bookmark button, restyles the setting bars when the flag is not 1 and may request an
 * ad. The previous and next buttons ask a turn-page singleton, picked by the same flag, for the
 * neighbouring article, write it back into the intent and reload. Zoom changes are saved in shared
 * preferences and applied as the initial scale on every load.
 */
package com.bralavan.mwr.localbookpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.BindingArticleItem;
import com.bralavan.mwr.netutils.BindingBookTurnPageManager;
import com.bralavan.mwr.netutils.FileUtil;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.netutils.WebBookManager;
import com.bralavan.mwr.netutils.WebBookTurnPageManager;

public class LocalBookPageActivity extends Activity{
	
	/**
	 * Last address passed to loadHtml by loadWebContent or a page turn; the refresh button reloads
	 * it.
	 */
	private String mHtmlUrl;	//加载网页内容路径	
	private RelativeLayout  mSettingTopBar = null;	//顶部设置菜单
	private RelativeLayout  mSettingBtmBar = null;	//底部设置菜单
	private TextView mPageTitleText = null;
	private ImageButton mSettingBookmarkBtn = null; //书签
	private ImageButton mSettingRefreshBtn = null; //刷新
	private ImageButton mSettingBackBtn = null;	//退出
	private ImageButton mSettingPreviousBtn = null; //上一页
	private ImageButton mSettingZoominBtn = null;		//放大
	private ImageButton mSettingZoomoutBtn = null;	//缩小
	private ImageButton mSettingNextBtn = null;	//下一页
	private final static String WEBVIEW_SCALE_VALUE_KEY = "webViewScaleValue";
	/**
	 * Article currently shown; page turns replace it, and it is null when the activity is launched
	 * with only "urlString", which makes the zoom buttons do nothing.
	 */
	private ArticleItem mArticleItem = null;
	private LocalBookWebView mWebView = null;
	/**
	 * Taken from the "fromFlag" extra. It selects the loading branch in loadHtml (1 and 4 read the
	 * url as a file, 2 and 3 use the article content), the turn-page manager (1 binding, 2 web,
	 * any other value keeps the same article) and the bar style in checkDataSrc.
	 */
	private int mFromFlag = 0;
	/**
	 * Zoom in percent, used when no scale has been saved yet; initDefaultScale raises it to 150 on
	 * 480-wide portrait screens.
	 */
	private int mDefaultScale = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookpagelayout);
		initUI();	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen returns to the foreground, so the page is reloaded
		// from the current intent; page turns store their article in the intent so that this
		// reload shows the last article turned to.
		loadWebContent();
		checkBookmark();
		checkDataSrc();
		addAdsBar();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the intent; the new extras are read by loadWebContent on the next onStart.
		setIntent(intent);
	}
	
	private void addAdsBar(){
		ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo  wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Ads are requested only while Wi-Fi is connected; a device without Wi-Fi has no info.
		if(wifi != null && wifi.isConnected())
		{
			AdView ad = (AdView)findViewById(R.id.ad_main_banner);
			AdRequest adRequest = new AdRequest();
			ad.loadAd(adRequest);
		}
	}
	
	/**
	 * what 1 refreshes the bookmark button and title for the current article, what 2 shows the
	 * empty-content dialog.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:				
				checkBookmark();
				mPageTitleText.setText(mArticleItem.getName());
				break;
			case 2:
				dialog();
				break;
			default:
				break;
			}									
		}
	};
	
	/**
	 * Without extras nothing is loaded and the fields keep their earlier values. An article takes
	 * precedence over "urlString", and a missing url becomes an empty string so loadHtml is never
	 * given null from here.
	 */
	private void loadWebContent(){
		String htmlUrl = null;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle !=null){
			mArticleItem = (ArticleItem)bundle.get("articleItem");
			if(mArticleItem!=null){
				htmlUrl = mArticleItem.getUrlPath();	//获取网页本地路径				
				mPageTitleText.setText(mArticleItem.getName());
			}else{
				htmlUrl = bundle.getString("urlString");
			}
			// getInt gives 0 when the key is absent, which matches no case in loadHtml, so no
			// content is loaded.
			mFromFlag = bundle.getInt("fromFlag");
			if(htmlUrl==null){
				htmlUrl = "";
			}
			mHtmlUrl = htmlUrl;
			loadHtml(htmlUrl);		//加载网页
		}
	}
	
	private void initUI(){
		mWebView	 = (LocalBookWebView) findViewById(R.id.webView);		
		mSettingTopBar = (RelativeLayout) findViewById(R.id.reader_setting_top_bar);
		mSettingBtmBar = (RelativeLayout) findViewById(R.id.reader_setting_bottom_bar);		
		mSettingBookmarkBtn = (ImageButton) findViewById(R.id.reader_setting_bookmark_btn);
		mSettingRefreshBtn = (ImageButton) findViewById(R.id.reader_setting_refresh_btn);
		mSettingBackBtn = (ImageButton) findViewById(R.id.reader_setting_back_btn);
		mSettingPreviousBtn = (ImageButton) findViewById(R.id.reader_setting_pre_btn);
		mSettingZoominBtn = (ImageButton) findViewById(R.id.reader_setting_zoomin_btn);
		mSettingZoomoutBtn = (ImageButton) findViewById(R.id.reader_setting_zoomout_btn);
		mSettingNextBtn = (ImageButton) findViewById(R.id.reader_setting_next_btn);	
		mPageTitleText = (TextView) findViewById(R.id.reader_title_text);
		initListeners();
		initDefaultScale();
	}
	
	private void initDefaultScale(){
		Display currentDisplay = ((WindowManager) LocalBookPageActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();//获取手机分辨率
		int w = currentDisplay.getWidth();
		int h = currentDisplay.getHeight();
		// Example: a 480x800 portrait screen gets 150; 800x480 landscape fails w == 480 and
		// 480x480 fails w < h, so both keep 100.
		if(480 == w && w < h){
			mDefaultScale = 150;
		}
	}
	
	private void initListeners(){
		mWebView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showOrHidePopupMenus();
			}
		});
		mSettingBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBookmark();
			}
		});
		mSettingRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mHtmlUrl stays null until loadWebContent has run with extras; in that case the
				// button toggles the bars instead.
				if(mHtmlUrl!=null){
					loadHtml(mHtmlUrl);
				}else{
					showOrHidePopupMenus();
				}
			}
		});
		mSettingBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
				showOrHidePopupMenus();
				LocalBookPageActivity.this.finish();
			}
		});
		mSettingPreviousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnToPrePage();
			}
		});
		mSettingZoominBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zoom is stored only when zoomIn reports a change; getScale is a factor, so 1.5
				// is saved as 150, the percent unit setInitialScale reads back in loadHtml.
				if(mArticleItem != null){
					if(mWebView.zoomIn()){
						saveScalePreferenceSetting(LocalBookPageActivity.this, WEBVIEW_SCALE_VALUE_KEY, (int)(mWebView.getScale()*100));	
					}				
				}				
			}
		});
		mSettingZoomoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as zoom in: nothing is saved when zoomOut reports no change.
				if(mArticleItem != null){
					if(mWebView.zoomOut()){
						saveScalePreferenceSetting(LocalBookPageActivity.this, WEBVIEW_SCALE_VALUE_KEY, (int)(mWebView.getScale()*100));	
					}					
				}									
			}
		});
		mSettingNextBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				turnToNextPage();				
			}
		});
	}
	
	/**
	 * Only BindingArticleItem instances are toggled between added and deleted; the button is then
	 * redrawn from the article's isBookMark.
	 */
	private void handleBookmark(){
		if(mArticleItem != null){
			if(mArticleItem instanceof BindingArticleItem){
				//添加或删除书签
				if(mArticleItem.isBookMark()){
					NativeBookManager.GetInstance().DeleteBookMark(mArticleItem);
				}
				else{
					NativeBookManager.GetInstance().AddBookMark(mArticleItem);
				}        			
				checkBookmark();
			}
		}
	}
	
	/**
	 * Does nothing without an article, leaving the button's background as it is.
	 */
	private void checkBookmark(){
		//刷新书签按钮
		if(mArticleItem != null){
			if(mArticleItem.isBookMark()){
				mSettingBookmarkBtn.setBackgroundResource(R.drawable.reader_setting_bookmarked);
			}
			else{
				mSettingBookmarkBtn.setBackgroundResource(R.drawable.reader_setting_bookmark);
			}
		}
	}
			
	/**
	 * Flag 1 uses the binding manager and flag 2 the web manager; if no next page exists a toast
	 * is shown and the current article stays. Any other flag skips the switch and reloads the same
	 * article.
	 */
	private void turnToNextPage(){
		switch (mFromFlag) {
		case 1:		
			if(BindingBookTurnPageManager.GetInstance().hasNextPage()){
				mArticleItem = BindingBookTurnPageManager.GetInstance().GetNextArticle();
			}else{
				Toast.makeText(this, getResources().getString(R.string.noNextPage), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 2:
			if(WebBookTurnPageManager.GetInstance().hasNextPage()){
				mArticleItem = WebBookTurnPageManager.GetInstance().GetNextArticle();
			}else{
				Toast.makeText(this, getResources().getString(R.string.noNextPage), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			break;
		}
		if(mArticleItem != null){
			mWebView.pageUp(true);	
			// Writing the article back into the intent makes the reload in onStart show this
			// article rather than the one the screen was opened with.
			getIntent().putExtra("articleItem", mArticleItem);
			mHtmlUrl = mArticleItem.getUrlPath();
			loadHtml(mHtmlUrl);			
		}
	}
	
	/**
	 * Mirrors turnToNextPage, moving backwards with the same flag rules and the same
	 * toast-and-return when no previous page exists.
	 */
	private void turnToPrePage(){
		switch (mFromFlag) {
		case 1:
			if(BindingBookTurnPageManager.GetInstance().hasPrePage())
				mArticleItem = BindingBookTurnPageManager.GetInstance().GetPreviousArticle();
			else{
				Toast.makeText(this, getResources().getString(R.string.noPrePage), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 2:			
			if(WebBookTurnPageManager.GetInstance().hasPrePage())
				mArticleItem = WebBookTurnPageManager.GetInstance().GetPreviousArticle();
			else{
				Toast.makeText(this, getResources().getString(R.string.noPrePage), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			break;
		}
		if(mArticleItem != null){
			mWebView.pageUp(true);	
			getIntent().putExtra("articleItem", mArticleItem);
			mHtmlUrl = mArticleItem.getUrlPath();
			loadHtml(mHtmlUrl);			
		}
	}

	/**
	 * Template with #bgcolor, #size, #color and #content markers; getContent replaces only
	 * #content.
	 */
	private final static String HTML="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"/></head><body bgcolor=#bgcolor><font size=#size color=#color>#content</font><br><br><br></body></html>";

	/**
	 * Body text getContent uses when its data is null or empty.
	 */
	private final static String HTMLNOTFOUND = "\u9350\u546d\ue190\u6d93\u8679\u2516";		
	public void loadHtml(String url) {
		if (url == null) {
			finish();
		}
		// The saved zoom, or mDefaultScale, is applied before each load so a new page opens at the
		// scale the reader last chose.
		mWebView.setInitialScale(getScalePreferenceSetting(this, WEBVIEW_SCALE_VALUE_KEY));
		switch (mFromFlag) {
		case 1:
			// The url is read as a file path and its text wrapped in a utf-8 HTML body with no
			// base URL.
			String contentStr = FileUtil.getFileContentString(url);
			String ruleStr = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"/></head><body>" + contentStr + "</body></html>";
			mWebView.loadDataWithBaseURL(null, ruleStr, "text/html","utf-8", null);
			break;
		case 2:
		case 3:
			// Flags 2 and 3 ignore the url and use the article's content; empty or null content
			// shows the dialog and returns early, skipping the bookmark and title refresh below.
			String articleContent = mArticleItem.GetContent();
			if (articleContent != null && !"".equals(articleContent)) {
				String content = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"/></head><body>" + articleContent + "</body></html>";
				mWebView.loadDataWithBaseURL(null, content, "text/html","utf-8", null);
			} else {
				dialog();
				return;
			}
			break;
		case 4:
			String contentStr_single = FileUtil.getFileContentString(url);
			String ruleStr_single = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"/></head><body>" + contentStr_single + "</body></html>";
			mWebView.loadDataWithBaseURL(null, ruleStr_single, "text/html","utf-8", null);
			break;
		default:
			break;
		}

		checkBookmark();	
		// Flags 1 and 4 may come with only a url and no article, which leaves the title as it is.
		if(mArticleItem != null){
			mPageTitleText.setText(mArticleItem.getName());
		}
	}	
	
	/**
	 * Example: "abc" yields the template with "<font size=#size color=#color>abc</font>"; the
	 * other markers stay as literal text.
	 */
	public String getContent(String data) {
		if(data==null||data.equals("")){
			data=HTMLNOTFOUND;
		}
		return HTML.replace("#content", data);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public void onBackPressed() {
		// With either bar showing, back hides both at once without animation; only a second back
		// leaves the screen.
		if((mSettingTopBar.getVisibility() == View.VISIBLE) || (mSettingBtmBar.getVisibility() == View.VISIBLE)){
			mSettingTopBar.setVisibility(View.GONE);
			mSettingBtmBar.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key toggles the setting bars; the superclass result is still returned.
		showOrHidePopupMenus();
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void showOrHidePopupMenus(){
		// If either bar is visible both slide out, otherwise both slide in, so the two bars always
		// end up in the same state.
		if((mSettingTopBar.getVisibility() == View.VISIBLE) || (mSettingBtmBar.getVisibility() == View.VISIBLE)){
			Animation outTopAnimation = AnimationUtils.loadAnimation(LocalBookPageActivity.this,R.anim.push_top_out);
        	mSettingTopBar.setAnimation(outTopAnimation);        	
        	mSettingTopBar.setVisibility(View.GONE);
        	
        	Animation outBottomAnimation = AnimationUtils.loadAnimation(LocalBookPageActivity.this,R.anim.push_bottom_out);
        	mSettingBtmBar.setAnimation(outBottomAnimation);
        	mSettingBtmBar.setVisibility(View.GONE);
		}else{
			mSettingTopBar.setVisibility(View.VISIBLE);
        	Animation inTopAnimation = AnimationUtils.loadAnimation(LocalBookPageActivity.this,R.anim.push_top_in);
        	mSettingTopBar.setAnimation(inTopAnimation);        	
        	
        	Animation inBottomAnimation = AnimationUtils.loadAnimation(LocalBookPageActivity.this,R.anim.push_bottom_in);
        	mSettingBtmBar.setAnimation(inBottomAnimation);
        	mSettingBtmBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void checkDataSrc(){
		// Any source except flag 1 gets the network background and an invisible bookmark button,
		// so bookmarking is offered only for flag 1.
		if(1 != mFromFlag){
			mSettingTopBar.setBackgroundResource(R.drawable.reader_setting_net_bg);
			mSettingBtmBar.setBackgroundResource(R.drawable.reader_setting_net_bg);
			mSettingBookmarkBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	private void saveScalePreferenceSetting(Context context, String sKey,
			int iValue) {
		// commit writes synchronously, so the new scale is stored before
		// the next loadHtml reads it.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"CONFIG", Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(sKey, iValue).commit();
	}

	/**
	 * Reads the same "CONFIG" file the save method writes; mDefaultScale is already set by
	 * onCreate, before any load calls this.
	 */
	private int getScalePreferenceSetting(Context context, String sKey) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"CONFIG", Context.MODE_PRIVATE);
		return sharedPreferences.getInt(sKey, mDefaultScale);
	}
	
	/**
	 * The abort button only closes the dialog; the send button passes the current article to
	 * WebBookManager.HandleNullContent first.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(
				R.string.webReaderContentNullHint));
		builder.setTitle(getResources().getString(
				R.string.webReaderContentNullTitle));	
		
		builder.setPositiveButton(getResources().getString(
				R.string.webReaderContentNullAbort),			
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(getResources().getString(
				R.string.webReaderContentNullSend),				
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebBookManager.GetInstance().HandleNullContent(mArticleItem);
						dialog.dismiss();
					}
				});
		// A RuntimeException from show is swallowed, so the dialog is just not shown and the
		// caller carries on.
		try{
			builder.create().show();
		}catch(RuntimeException e){
		}		
	}
}
