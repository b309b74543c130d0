/*
 * Shows an online book's catalog at two levels and lets the user queue selected parts for local
 * download. The first list shows groups of mPageSize articles, paged mPageSize groups at a time.
 * Tapping a group switches to the second list, which shows that group's articles and opens one in
 * the reader. Loading runs on background threads that fill shared fields and adapters, then post a
 * message to mHandler (what 1 for groups, 2 for articles), which refreshes check states, paging
 * buttons and page text on the UI thread. Which list is visible decides what every toolbar button
 * acts on.
 */
package com.bralavan.mwr.webbookindex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.localbookindex.LocalBookIndexActivity;
import com.bralavan.mwr.localbookpage.LocalBookPageActivity;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.CatalogItem;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.netutils.WebBookManager;
import com.bralavan.mwr.netutils.WebBookTurnPageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebBookIndexActivity extends Activity {

	/**
	 * Set when an article is opened from the second list, so the next onStart reloads that article
	 * page instead of rebuilding the group list.
	 */
	boolean mJustOpenPage = false;
	
	TextView mTitleText = null;

	LinearLayout mBtnToLocalIndex = null;
	
	LinearLayout mBtnBack = null;

	CheckBox mCheckBoxAll = null;

	LinearLayout mBtnCheckAll = null;

	LinearLayout mBtnDoDownload = null;

	ListView mListCatalog = null;
	ListView mListCatalog2 = null;

	LinearLayout mBtnPrevPage = null;

	LinearLayout mBtnNextPage = null;

	LinearLayout mBtnPages = null;

	TextView mTextPageNumbers = null;
	
	BookItem mBookItem = null;
	
	/**
	 * Falls back to the book's first catalog when no catalog came with the intent; once set it
	 * stays for later loads.
	 */
	CatalogItem mCatalogItem = null;
	
	/**
	 * Every group of the book, one PageItem per mPageSize articles, with a 1-based index.
	 */
	ArrayList<PageItem> mAllPageItems = null;

	/**
	 * Slice of mAllPageItems shown on the current first-level page; the same list object is
	 * cleared and refilled on each page change.
	 */
	ArrayList<PageItem> mCurPageItems = null;
	
	ArrayList<ArticleItem> mCurArticleItems = null;

	/**
	 * Check flags parallel to the positions of mCurPageItems; replaced by an all-false array each
	 * time a what 1 message is handled.
	 */
	boolean[] mCheckStates = null;

	int mCurrentPageNo = 1;

	/**
	 * Serves both as articles per group and as rows per page; the default is replaced by
	 * initBookPageParam from the free screen height.
	 */
	int mPageSize = 13;

	int mCurPages = 0;

	int mTotalPages = 0;
	
	int mTotalItems = 0;

	/**
	 * Number of article groups, the ceiling of mTotalItems / mPageSize.
	 */
	int mItemGroups = 0;
	
	/**
	 * 1-based group indices treated as downloaded: groups found fully stored at load time, plus
	 * groups queued for download.
	 */
	ArrayList<Integer> mDownloadedIndex = new ArrayList<Integer>();

	WebBookCatalogAdapter mBookCatalogAdapter = null;

	WebBookCatalog2Adapter mBookCatalog2Adapter = null;

	ProgressDialog mProgressDialog = null;

	/**
	 * Created in initListeners on the UI thread, so handleMessage runs there even when worker
	 * threads send.
	 */
	Handler mHandler = null;
	
	/**
	 * Check flags parallel to the positions of mArtCurPageItems.
	 */
	boolean[] mArtCheckStates = null;
	ArrayList<ArticleItem> mArtCurPageItems = null;
	ArrayList<ArticleItem> mArtLocalItems = null;
	/**
	 * Names of articles already stored locally or queued, used to mark rows and to skip them on
	 * later downloads.
	 */
	ArrayList<String> mArticleNames = new ArrayList<String>();
	/**
	 * 1-based article page; openCatalog2 seeds it with a group index because article pages hold as
	 * many articles as a group.
	 */
	int mArtCurrentPageNo = 1;
	int mArtTotalItems = 0;
	int mArtTotalPages = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbookindex);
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
	protected void onStart() {
		super.onStart();

		// initUI runs on every start and creates new adapters, so both branches below load data
		// into them again.
		initUI();

		// 此情况是：从本地页面直接返回，不用再搜索下载
		if (mJustOpenPage || mListCatalog2.getVisibility() == View.VISIBLE) {
			mJustOpenPage =false;
			switchToCatalog(2);
			refreshToCurrentPageNo2();
		} else {
			initData();
		}
		
	}

	@Override
	protected void onStop() {
		// Dismisses the dialog so its window does not outlive the visible activity; the handler
		// checks for null before dismissing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so the next onStart, through initUI, reads the new book extras.
		this.setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// From the article list, back returns to the group list at mCurrentPageNo instead of
		// leaving the activity.
		if (mListCatalog2.getVisibility() == View.VISIBLE) {
			switchToCatalog(1);
			refreshToCurrentPageNo();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Computes mPageSize as the number of list rows that fit between the toolbar and the bottom
	 * bar. It is called on the loader thread in getDataAndShow, so its polling does not block the
	 * UI thread.
	 */
	private void initBookPageParam() {
		View toolbarLayout = findViewById(R.id.webbookindex_toolbarlayout);
		View bottomLayout = findViewById(R.id.webbookindex_bottomlayout);

		int top = toolbarLayout.getTop() + toolbarLayout.getHeight();
		boolean flag = !(top > 0 && bottomLayout.getTop() > top);
		// Before the first layout pass the toolbar reports 0 for top and height, and the layout
		// pass places the toolbar before the bottom bar, so this polls every 50 ms until the
		// bottom bar lies below the toolbar. wait() needs the monitor, hence the synchronized
		// block, and it releases the monitor while waiting.
		while (flag) {
			synchronized (this) {
				try {
					wait(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				top = toolbarLayout.getTop() + toolbarLayout.getHeight();
				flag = !(top > 0 && bottomLayout.getTop() > top);
			}
		}

		int bottom = bottomLayout.getTop();
		int height = bottom - top;
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int densityDpi = metric.densityDpi;

		// A 58 px row at 240 dpi, scaled to the actual density; e.g. densityDpi 240 with 754 px
		// free gives 58 px rows and mPageSize 754 / 58 = 13. Integer division drops a partial row.
		int listItemHeight = densityDpi * 58 / 240;
		mPageSize = height / listItemHeight;
	}

	/**
	 * Binds views and resolves the book from the intent. A catalogItem extra supplies both catalog
	 * and book; otherwise the bookItem extra is read, and the activity finishes when neither
	 * yields a book.
	 */
	private void initUI() {
		mTitleText = (TextView) findViewById(R.id.webbookindex_title_text);
		
		mBtnToLocalIndex = (LinearLayout) findViewById(R.id.webbookindex_to_localbookindex);
		
		mBtnBack = (LinearLayout) findViewById(R.id.webbookindex_back);

		mCheckBoxAll = (CheckBox) findViewById(R.id.webbookindex_checkall);
		mBtnCheckAll = (LinearLayout) findViewById(R.id.webbookindex_checkalllayout);
		mBtnDoDownload = (LinearLayout) findViewById(R.id.webbookindex_dodownload);

		mListCatalog = (ListView) findViewById(R.id.webbookindex_cataloglist);
		mListCatalog2 = (ListView) findViewById(R.id.webbookindex_cataloglist2);

		mBtnPrevPage = (LinearLayout) findViewById(R.id.webbookindex_prevpage);
		mBtnNextPage = (LinearLayout) findViewById(R.id.webbookindex_nextpage);
		mBtnPages = (LinearLayout) findViewById(R.id.webbookindex_pagenumberslayout);
		mTextPageNumbers = (TextView) findViewById(R.id.webbookindex_pagenumbers);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mCatalogItem = (CatalogItem) bundle.get("catalogItem");
			if(mCatalogItem == null) {
				mBookItem = (BookItem) bundle.get("bookItem");
			} else {
				mBookItem = mCatalogItem.GetBookItem();
			}
		}

		if (mBookItem == null) {
			this.finish();
		} else {
			mTitleText.setText(mBookItem.getName());
			// 监听器
			initListeners();
		}
	}

	/**
	 * Wires the buttons, both lists and mHandler. Each list-aware handler checks which list is
	 * visible to act on the group state (mCheckStates, mCurrentPageNo) or the article state
	 * (mArtCheckStates, mArtCurrentPageNo).
	 */
	private void initListeners() {

		mBtnToLocalIndex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBookItem == null) {
					Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.InformDownloadMsg), Toast.LENGTH_LONG).show();
				} else {
					// Opens LocalBookIndexActivity only when the local store holds at least one
					// article of this book; an empty result shows a toast and a null result does
					// nothing.
					mArtLocalItems = NativeBookManager.GetInstance().SearchArticlesByBookName(mBookItem.getName());
					if(mArtLocalItems != null && mArtLocalItems.size() > 0) {
						Intent intent = new Intent();
						intent.putExtra("BOOK_NAME", mBookItem.getName());
						intent.setClass(WebBookIndexActivity.this, LocalBookIndexActivity.class);
						startActivity(intent);
					} else if (mArtLocalItems != null && mArtLocalItems.size() == 0) {
						Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.InformDownloadMsg), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mBtnCheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero pages means nothing is loaded, so select-all is ignored on both lists.
				if (mTotalPages != 0) {
					// bCheckAll is the state before the toggle: if it was checked every row is
					// cleared, otherwise every row is checked.
					boolean bCheckAll = mCheckBoxAll.isChecked();
					mCheckBoxAll.setChecked(!bCheckAll);
					if (mListCatalog.getVisibility() == View.VISIBLE) {
						if (bCheckAll) {
							for (int i = 0; i < mCheckStates.length; i++) {
								mCheckStates[i] = false;
							}
						} else {
							for (int i = 0; i < mCheckStates.length; i++) {
								mCheckStates[i] = true;
							}
						}
						mBookCatalogAdapter.notifyDataSetChanged();
					} else if (mListCatalog2.getVisibility() == View.VISIBLE) {
						if (bCheckAll) {
							for (int i = 0; i < mArtCheckStates.length; i++) {
								mArtCheckStates[i] = false;
							}
						} else {
							for (int i = 0; i < mArtCheckStates.length; i++) {
								mArtCheckStates[i] = true;
							}
						}
						mBookCatalog2Adapter.notifyDataSetChanged();
					}
				}
			}
		});

		mBtnDoDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTotalPages != 0) {
					Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.DownloadCheck), Toast.LENGTH_LONG).show();
					if (mListCatalog.getVisibility() == View.VISIBLE) {
						if (mCurPageItems == null) {
							return;
						}
						// Counted apart from tempList so the toasts can tell nothing checked from
						// every checked group already downloaded or queued.
						int nCheckCount = 0;
						ArrayList<Integer> tempList = new ArrayList<Integer>();
						for (int i = 0; i < mCheckStates.length; i++) {
							if (mCheckStates[i]) {
								nCheckCount++;
								// Turns a row position into the 1-based group index used by
								// GetArticles and mDownloadedIndex.
								int iIndex = mCurPageItems.get(i).index;
								if(!mDownloadedIndex.contains(iIndex))
									tempList.add(iIndex);
							}
						}
						if (nCheckCount == 0) {
							Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.pleaseCheck), Toast.LENGTH_SHORT).show();
						} else if (tempList.size() == 0) {
							Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.fileHaveDownload), Toast.LENGTH_SHORT).show();
						} else {
							boolean canDownLoad = true;
							// Fetches the first group to download and refuses the download when its
							// first article comes back with empty content.
							Map<Integer, ArrayList<ArticleItem>> mapResult = mCatalogItem.GetArticles(tempList.get(0), mPageSize, 0);
							if (mapResult != null) {
								for (Map.Entry<Integer, ArrayList<ArticleItem>> entry: mapResult.entrySet()) {
									ArrayList<ArticleItem> itemList = entry.getValue();
									if(itemList != null && itemList.get(0) != null && "".equals(itemList.get(0).GetContent())) {
										canDownLoad = false;
										break;
									}
								}
							} 
							if(canDownLoad) {
								Toast toastMsg = Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.downloading), Toast.LENGTH_SHORT);
								toastMsg.setGravity(Gravity.RIGHT, -200, -320);
								toastMsg.show();
								// Groups go into mDownloadedIndex as soon as they are queued, so
								// they show as downloaded and are skipped on later taps before the
								// download finishes.
								WebBookManager.GetInstance().DownloadWebPages(mBookItem.getName(), mCatalogItem, null, mPageSize, tempList);
								for (int i = 0; i < tempList.size(); i++) {
									mDownloadedIndex.add(tempList.get(i));
								}
							} else {
								Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.InformWebsiteContentsNull), Toast.LENGTH_LONG).show();
							}
							// Redraws so the rows reflect the updated mDownloadedIndex.
							mBookCatalogAdapter.notifyDataSetChanged();
						}
					} else if (mListCatalog2.getVisibility() == View.VISIBLE) {
						
						if (mArtCurPageItems == null) {
							return;
						}
						int nCheckCount = 0;
						ArrayList<ArticleItem> tempList = new ArrayList<ArticleItem>();
						for (int i = 0; i < mArtCheckStates.length; i++) {
							if (mArtCheckStates[i]) {
								nCheckCount++;
								ArticleItem articleItem = mArtCurPageItems.get(i);
								if(!mArticleNames.contains(articleItem.getName()))
									tempList.add(articleItem);
							}
						}
						if (nCheckCount == 0) {
							Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.pleaseCheck), Toast.LENGTH_SHORT).show();
						} else if (tempList.size() == 0) {
							Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.fileHaveDownload), Toast.LENGTH_SHORT).show();
						} else {
							// The content check looks at the first article of the visible page,
							// not at the checked ones.
							if(mArtCurPageItems.get(0) != null && !"".equals(mArtCurPageItems.get(0).GetContent())) {
								Toast toastMsg = Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.downloading), Toast.LENGTH_SHORT);
								toastMsg.setGravity(Gravity.RIGHT, -200, -320);
								toastMsg.show();
								// Article-level download passes the catalog URL and the chosen
								// articles rather than group indices.
								WebBookManager.GetInstance().DownloadWebPages(mBookItem.getName(), mCatalogItem.getCatalogUrl(), null, tempList);
								for (int i = 0; i < tempList.size(); i++) {
									// Recorded by name so existInLocalIndex2 marks these rows and
									// later taps skip them.
									mArticleNames.add(tempList.get(i).getName());
								}
							} else {
								Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.InformWebsiteContentsNull), Toast.LENGTH_LONG).show();
							}
							mBookCatalog2Adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});

		mBookCatalogAdapter = new WebBookCatalogAdapter(this);
		mListCatalog.setAdapter(mBookCatalogAdapter);
		mListCatalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PageItem pageItem = (PageItem) mBookCatalogAdapter.getItem(position);
				// The article list becomes visible before its data arrives; openCatalog2 loads it
				// in the background and mHandler fills in the paging controls.
				switchToCatalog(2);
				openCatalog2(pageItem.index);
			}
		});

		mBookCatalog2Adapter = new WebBookCatalog2Adapter(this);
		mListCatalog2.setAdapter(mBookCatalog2Adapter);
		mListCatalog2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArticleItem articleItem = (ArticleItem)mBookCatalog2Adapter.getItem(position);
				// Hands the turn-page manager the current article page, tapped position, page
				// number, page size and page count so the reader can move between articles and
				// pages.
				WebBookTurnPageManager.GetInstance().SetInfo(mArtCurPageItems, mCatalogItem, position, mArtCurrentPageNo, mPageSize, mArtTotalPages, 0);
				// Read by onStart on return, which then only reloads the current article page.
				mJustOpenPage = true;
				Bundle bundle = new Bundle();
				bundle.putSerializable("articleItem", articleItem);
				bundle.putInt("fromFlag", 2);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(WebBookIndexActivity.this, LocalBookPageActivity.class);
				startActivity(intent);
			}
		});

		mBtnPrevPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListCatalog.getVisibility() == View.VISIBLE) {
					// The bounds keep page numbers within 1..total; taps at either end do nothing.
					if (mCurrentPageNo > 1) {
						mCurrentPageNo--;
						refreshToCurrentPageNo();
					}
				} else if (mListCatalog2.getVisibility() == View.VISIBLE){
					if (mArtCurrentPageNo > 1) {
						mArtCurrentPageNo--;
						refreshToCurrentPageNo2();
					}
				}
			}
		});

		mBtnNextPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListCatalog.getVisibility() == View.VISIBLE) {
					if (mCurrentPageNo < mTotalPages) {
						mCurrentPageNo++;
						refreshToCurrentPageNo();
					}
				} else if (mListCatalog2.getVisibility() == View.VISIBLE){
					if (mArtCurrentPageNo < mArtTotalPages) {
						mArtCurrentPageNo++;
						refreshToCurrentPageNo2();
					}
				}
			}
		});

		mBtnPages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Progress is zero-based, so range 0..total-1 maps to pages 1..total; e.g. 3 pages
				// gives max 2, and page 3 sits at progress 2.
				final SeekBar pageNumberSeekBar = new SeekBar(WebBookIndexActivity.this);

				final Dialog pagesDialog = new AlertDialog.Builder(WebBookIndexActivity.this)
						.setTitle(WebBookIndexActivity.this.getString(R.string.pagenumber))
						.setView(pageNumberSeekBar)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							int pageNo;
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pageNo = pageNumberSeekBar.getProgress() + 1;
								if (mListCatalog.getVisibility() == View.VISIBLE) {
									// Reloads only when a different page was picked.
									if (mCurrentPageNo != pageNo) {
										mCurrentPageNo = pageNo;
										refreshToCurrentPageNo();
									}
								} else if (mListCatalog2.getVisibility() == View.VISIBLE) {
									if (mArtCurrentPageNo != pageNo) {
										mArtCurrentPageNo = pageNo;
										refreshToCurrentPageNo2();
									}
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create();

				// Range and start position are set after create but before show, from whichever
				// list is visible.
				if (mListCatalog.getVisibility() == View.VISIBLE) {
					pageNumberSeekBar.setMax(mTotalPages - 1);
					pageNumberSeekBar.setProgress(mCurrentPageNo - 1);
					pagesDialog.setTitle(WebBookIndexActivity.this.getString(R.string.pagenumber) + mCurrentPageNo);
				} else if (mListCatalog2.getVisibility() == View.VISIBLE) {
					pageNumberSeekBar.setMax(mArtTotalPages - 1);
					pageNumberSeekBar.setProgress(mArtCurrentPageNo - 1);
					pagesDialog.setTitle(WebBookIndexActivity.this.getString(R.string.pagenumber) + mArtCurrentPageNo);
				}
				pageNumberSeekBar.setPadding(20, 20, 20, 20);

				pageNumberSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (pagesDialog != null) {
							// The title follows the drag so the target page shows before OK is
							// pressed.
							pagesDialog.setTitle(WebBookIndexActivity.this.getString(R.string.pagenumber) + (progress + 1));
						}
					}
				});
				pagesDialog.show();
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Dismissed first so the dialog closes on every outcome, including failure
				// messages.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				switch (msg.what) {
				case 1:
					if(mTotalPages != 0) {
						// A fresh array leaves every row unchecked after each page change and
						// matches the new page's row count.
						mCheckStates = new boolean[mCurPageItems.size()];
						mBookCatalogAdapter.notifyDataSetChanged();
						showPrevNextButton();
						mTextPageNumbers.setText(getResources().getString(R.string.pagenumber) + " " + mCurrentPageNo + " / " + mTotalPages);
						// Unchecked to match the all-false flags just created.
						mCheckBoxAll.setChecked(false);
					}else {
						// Loaders also send what 1 on failure (no catalogs, null result), which
						// lands here when no pages were computed.
						Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.noResult), Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if(mArtTotalPages != 0) {
						mArtCheckStates = new boolean[mArtCurPageItems.size()];
						mBookCatalog2Adapter.notifyDataSetChanged();
						showPrevNextButton2();
						mTextPageNumbers.setText(getResources().getString(R.string.pagenumber) + " " + mArtCurrentPageNo + " / " + mArtTotalPages);
						mCheckBoxAll.setChecked(false);
					}else {
						Toast.makeText(WebBookIndexActivity.this, getResources().getString(R.string.noResult), Toast.LENGTH_SHORT).show();
					}
					break;
				case 0:
				default:
					break;
				}
			}
		};
	}

	private void initData() {
		getDataAndShow();
	}

	

	/**
	 * Full first-level load on a worker thread: sizes the page, resolves a catalog, fetches a page
	 * only to learn the total article count, builds every group item, marks fully stored groups
	 * and fills the slice for mCurrentPageNo. Each path that finishes sends what 1 so the handler
	 * closes the dialog.
	 */
	private void getDataAndShow() {
		showProgressDialog();
		new Thread() {

			@Override
			public void run() {

				// Must run before any division by mPageSize below.
				initBookPageParam();

				Message msg = Message.obtain();
				msg.what = 1;

				if (mBookItem == null) {
					mHandler.sendMessage(msg);
				} else {

					if(mCatalogItem == null) {
						ArrayList<CatalogItem> catalogItemList = mBookItem.GetCatalogItems();
						if(catalogItemList == null || catalogItemList.size() == 0) {
							mHandler.sendMessage(msg);
							return;
						} else {
							mCatalogItem = catalogItemList.get(0);
						}
					}
					
					// Only the map key, the total article count, is used here; the article list is
					// not.
					Map<Integer, ArrayList<ArticleItem>> mapResult = mCatalogItem.GetArticles(mCurrentPageNo, mPageSize, 0);
					if (mapResult == null) {
						mHandler.sendMessage(msg);
					} else {
						// 只取第一项：键为总条数
						Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = mapResult.entrySet().iterator();
						if (it.hasNext()) {
							Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
							mTotalItems = entry.getKey();
							// Two ceilings: e.g. 400 articles with mPageSize 13 give 31 groups (30
							// full plus one of 10), then 31 / 13 rounds up to 3 pages.
							mItemGroups = mTotalItems / mPageSize;
							if(mTotalItems % mPageSize != 0) {
								mItemGroups ++;
							}
							mTotalPages = mItemGroups / mPageSize;
							if(mItemGroups % mPageSize != 0) {
								mTotalPages ++;
							}
							mAllPageItems = new ArrayList<PageItem>();
							for(int i = 0;i < mItemGroups;i ++) {
								PageItem pageItem = new PageItem();
								pageItem.index = i + 1;
								// The title range is i*mPageSize+1 to (i+1)*mPageSize, e.g. 1 to
								// 13 for i = 0; the last group's title keeps the full range.
								pageItem.title = getString(R.string.webbookindex_chapters, i * mPageSize + 1, (i+1) * mPageSize);
								mAllPageItems.add(pageItem);
							}
							// Shows the first page for now; the slice for mCurrentPageNo replaces
							// it once download states are known.
							int nShowItems = mPageSize;
							if(mAllPageItems.size() < mPageSize) {
								nShowItems = mAllPageItems.size();
							}
							mCurPageItems = new ArrayList<PageItem>();
							for (int i = 0; i < nShowItems; i++) {
								mCurPageItems.add(mAllPageItems.get(i));
							}
							mBookCatalogAdapter.setDatas(mCurPageItems);
						}
						
						// Stored articles with content add their book order; those with empty
						// content are deleted, so their group will not count as downloaded.
						ArrayList<ArticleItem> articleItemsDownloaded = NativeBookManager.GetInstance().SearchArticlesByBookName(mBookItem.getName());
						ArrayList<Integer> localItems = new ArrayList<Integer>();
						if(articleItemsDownloaded != null && articleItemsDownloaded.size() > 0) {
							int downloadSize = articleItemsDownloaded.size();
							for(int i = 0; i < downloadSize; i++) {
								if(!"".equals(articleItemsDownloaded.get(i).GetContent())) {
									int nOrder = articleItemsDownloaded.get(i).getBookOrder();
									localItems.add(nOrder);
								} else {
									NativeBookManager.GetInstance().DeleteArticle(articleItemsDownloaded.get(i));
								}
							}
						}
						// A group counts as downloaded only when every order from i*mPageSize
						// through its last article is stored; orders start at 0. The last group
						// holds mTotalItems - i*mPageSize, e.g. 400 - 30*13 = 10.
						for (int i = 0;i < mItemGroups;i ++) {
							boolean bInLocal = true;
							int pageItemsCount = mPageSize;
							if(i == mItemGroups - 1) {
								pageItemsCount = mTotalItems - i * mPageSize;
							}
							for(int j = 0;j < pageItemsCount; j++) {
								if (!localItems.contains(i * mPageSize + j)) {
									bInLocal = false;
									break;
								}
							}
							// The extra check keeps groups unmarked when the book has no stored
							// articles.
							if (bInLocal && articleItemsDownloaded != null && articleItemsDownloaded.size() > 0) {
								// Stored as i+1 to match the 1-based PageItem.index.
								mDownloadedIndex.add(i+1);
							}
						}
						// Shortens the last page: e.g. 31 groups on page 3 gives 31 < 39, so 31 -
						// 26 = 5 rows starting at index 26.
						int nShowItems = mPageSize;
						if(mAllPageItems.size() < mCurrentPageNo * mPageSize) {
							nShowItems = mAllPageItems.size() - (mCurrentPageNo - 1) * mPageSize;
						}
						mCurPageItems.clear();
						for (int i=0;i<nShowItems;i++) {
							mCurPageItems.add(mAllPageItems.get((mCurrentPageNo-1)*mPageSize + i));
						}
						mBookCatalogAdapter.setDatas(mCurPageItems);
						
						mHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Shows an indeterminate, cancelable dialog; calls made while one is open do nothing.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.waitString), getResources().getString(R.string.contentString), true, true);
		}
	}

	/**
	 * Clears the master checkbox as soon as any row on the group page is unchecked; it never
	 * checks it.
	 */
	public void refreshCheckedList() {
		for (int i = 0; i < mCheckStates.length; i++) {
			if (!mCheckStates[i]) {
				mCheckBoxAll.setChecked(false);
				break;
			}
		}
	}

	/**
	 * Takes a 1-based group index.
	 */
	public boolean existInLocalIndex(int index) {
		return mDownloadedIndex.contains(index);
	}

	/**
	 * Hides prev on page 1 and next on the last page. Every time the last page is shown it also
	 * toasts and calls UpdateCatalog with the book name, site URL and catalog URL.
	 */
	private void showPrevNextButton() {
		if (1 == mCurrentPageNo) {
			mBtnPrevPage.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrevPage.setVisibility(View.VISIBLE);
		}
		if (mTotalPages == mCurrentPageNo) {
			mBtnNextPage.setVisibility(View.INVISIBLE);
			// 重新获得目录项.
			Toast.makeText(this, getResources().getString(R.string.autoUpdateCatalog), Toast.LENGTH_SHORT).show();
			WebBookManager.GetInstance().UpdateCatalog(mCatalogItem.GetBookItem().getName(), mCatalogItem.getSourceWebSiteUrl(), mCatalogItem.getCatalogUrl());
		} else {
			mBtnNextPage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-slices mAllPageItems for mCurrentPageNo on a worker thread without fetching anything; it
	 * needs getDataAndShow to have filled mAllPageItems and mCurPageItems first.
	 */
	protected void refreshToCurrentPageNo() {
		showProgressDialog();
		new Thread() {
			@Override
			public void run() {
				int nShowItems = mPageSize;
				if(mAllPageItems.size() < mCurrentPageNo * mPageSize) {
					nShowItems = mAllPageItems.size() - (mCurrentPageNo - 1) * mPageSize;
				}
				mCurPageItems.clear();
				for (int i = 0; i < nShowItems; i++) {
					mCurPageItems.add(mAllPageItems.get((mCurrentPageNo - 1) * mPageSize + i));
				}
				mBookCatalogAdapter.setDatas(mCurPageItems);

				Message msg = Message.obtain();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 1 shows groups and 2 shows articles; other values change nothing. Visibility is the only
	 * record of which level is active.
	 */
	protected void switchToCatalog(int nWhich) {
		if (1 == nWhich) {
			mListCatalog.setVisibility(View.VISIBLE);
			mListCatalog2.setVisibility(View.GONE);
		} else if (2 == nWhich) {
			mListCatalog2.setVisibility(View.VISIBLE);
			mListCatalog.setVisibility(View.GONE);
		}
	}

	/**
	 * The group index doubles as the article page number because both hold mPageSize articles.
	 */
	protected void openCatalog2(int nPageNo) {
		mArtCurrentPageNo = nPageNo;
		getDataAndShow2();
	}
	
	/**
	 * Inner LinearLayout subclass that only forwards its constructors and onFinishInflate to
	 * LinearLayout.
	 */
	public class WebBookIndexLinearLayout extends LinearLayout {

		public WebBookIndexLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public WebBookIndexLinearLayout(Context context) {
			super(context);
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
		}

	}
	
	/**
	 * Second-level load on a worker thread: fetches article page mArtCurrentPageNo and sets
	 * mArtTotalPages to the ceiling of total / mPageSize, e.g. 400 / 13 gives 31, the same as the
	 * group count, so paging moves from one group's articles to the next. It also collects names
	 * of stored articles, deletes empty stored copies, and sends what 2 on each path that
	 * finishes.
	 */
	private void getDataAndShow2() {
		showProgressDialog();
		new Thread() {

			@Override
			public void run() {

				Message msg = Message.obtain();
				msg.what = 2;
				if (mBookItem == null) {
					mHandler.sendMessage(msg);
				} else {
					if(mCatalogItem == null) {
						ArrayList<CatalogItem> catalogItemList = mBookItem.GetCatalogItems();
						if(catalogItemList == null || catalogItemList.size() == 0) {
							mHandler.sendMessage(msg);
							return;
						} else {
							mCatalogItem = catalogItemList.get(0);
						}
					}
					Map<Integer, ArrayList<ArticleItem>> mapResult = mCatalogItem.GetArticles(mArtCurrentPageNo, mPageSize, 0);
					if (mapResult == null) {
						mHandler.sendMessage(msg);
					} else {
						Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = mapResult.entrySet().iterator();
						if (it.hasNext()) {
							Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
							mArtTotalItems = entry.getKey();
							mArtTotalPages = mArtTotalItems / mPageSize;
							if(mArtTotalItems % mPageSize != 0) {
								mArtTotalPages ++;
							}
							// The list from the map becomes both the current page items and the
							// adapter data.
							mArtCurPageItems = entry.getValue();
						}
						
						mArtLocalItems = NativeBookManager.GetInstance().SearchArticlesByBookName(mBookItem.getName());
						if(mArtLocalItems != null) {
							for(int i = 0; i < mArtLocalItems.size(); i++) {
								if(mArtLocalItems.get(i) != null) {
									if(!mArtLocalItems.get(i).GetContent().equals("")) {
										// Appended without clearing, so names queued earlier in
										// this activity stay marked.
										mArticleNames.add(mArtLocalItems.get(i).getName());
									} else {
										NativeBookManager.GetInstance().DeleteArticle(mArtLocalItems.get(i));
									}
								}
							}
						}
						mBookCatalog2Adapter.setDatas(mArtCurPageItems);
						mHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}
	
	/**
	 * Same rule as refreshCheckedList, applied to the article rows.
	 */
	public void refreshCheckedList2() {
		for (int i = 0; i < mArtCheckStates.length; i++) {
			if (!mArtCheckStates[i]) {
				mCheckBoxAll.setChecked(false);
				break;
			}
		}
	}

	/**
	 * Articles are matched by name.
	 */
	public boolean existInLocalIndex2(String strName) {
		return mArticleNames.contains(strName);
	}

	/**
	 * Reloads only the article list for mArtCurrentPageNo; page count and stored names keep the
	 * values from the last getDataAndShow2. It is used for paging and when returning from the
	 * reader.
	 */
	protected void refreshToCurrentPageNo2() {
		showProgressDialog();
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 2;

				if(mCatalogItem == null) {
					ArrayList<CatalogItem> catalogItemList = mBookItem.GetCatalogItems();
					if(catalogItemList != null && catalogItemList.size() != 0) {
						mCatalogItem = catalogItemList.get(0);
					}
				}
				Map<Integer, ArrayList<ArticleItem>> mapResult = mCatalogItem.GetArticles(mArtCurrentPageNo, mPageSize, 0);
				if (mapResult == null) {
					mHandler.sendMessage(msg);
				} else {
					Iterator<Map.Entry<Integer, ArrayList<ArticleItem>>> it = mapResult.entrySet().iterator();
					if (it.hasNext()) {
						Map.Entry<Integer, ArrayList<ArticleItem>> entry = it.next();
						mArtCurPageItems = entry.getValue();
						mBookCatalog2Adapter.setDatas(mArtCurPageItems);
					}
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Article-level counterpart of showPrevNextButton; reaching the last article page also calls
	 * UpdateCatalog.
	 */
	private void showPrevNextButton2() {
		if (1 == mArtCurrentPageNo) {
			mBtnPrevPage.setVisibility(View.INVISIBLE);
		} else {
			mBtnPrevPage.setVisibility(View.VISIBLE);
		}
		if (mArtTotalPages == mArtCurrentPageNo) {
			mBtnNextPage.setVisibility(View.INVISIBLE);
			Toast.makeText(this, getResources().getString(R.string.autoUpdateCatalog), Toast.LENGTH_SHORT).show();
			WebBookManager.GetInstance().UpdateCatalog(mCatalogItem.GetBookItem().getName(), mCatalogItem.getSourceWebSiteUrl(), mCatalogItem.getCatalogUrl());
		} else {
			mBtnNextPage.setVisibility(View.VISIBLE);
		}
	}
}
