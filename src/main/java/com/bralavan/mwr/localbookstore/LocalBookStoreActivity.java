/*
 * Shows the books stored on the device as pages of grids that can be swiped through, with a tool
 * bar that opens web search or the download manager, or switches the screen into find or delete
 * mode. Each mode change builds a new PagesBooksAdapter from NativeBookManager and passes it to
 * fillBooksGroupData, which removes and rebuilds one GridView per page inside mBooksGroup.
 * dynamicComputeEveryPageCount must run before any adapter is built, because it sets the page size
 * and cover layout params the adapter is given. mIsInSearchMode, mDeleteItems and mBooksAdapter
 * are shared by the click handlers, the text watcher and the delete thread's handler.
 */
package com.bralavan.mwr.localbookstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mingaWebReaderForAP.SplashShow;
import com.bralavan.mwr.localbookindex.LocalBookIndexActivity;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.DownloadItem;
import com.bralavan.mwr.netutils.DownloadManager;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.netutils.NetUtil;
import com.bralavan.mwr.reuse.view.PagesBooksAdapter;
import com.bralavan.mwr.reuse.view.PagesBooksAdapterState;
import com.bralavan.mwr.reuse.view.PagesScrollLayout;
import com.bralavan.mwr.reuse.view.PagesSwitchDots;
import com.bralavan.mwr.webbooksearch.WebBookSearchActivity;
import com.bralavan.mwr.webdownloadmanager.WebDownloadManagerActivity;

import java.util.ArrayList;

public class LocalBookStoreActivity extends Activity {
	LinearLayout mBtnWebBooks = null;
	LinearLayout mBtnToolFind = null;
	LinearLayout mBtnToolDelete = null;
	LinearLayout mBtnToolDownload = null;
	
	EditText mEditFind = null;
	LinearLayout mBtnFindCancel = null;
	LinearLayout mBtnDeleteConfirm = null;
	LinearLayout mBtnDeleteCancel = null;
	LinearLayout mBarTools = null;
	LinearLayout mBarFind = null;
	LinearLayout mBarDelete = null;
	ViewGroup mBooksGroup = null;
	LinearLayout mBarSwitchDots = null;
	/**
	 * Cover size handed to every adapter; it stays null until dynamicComputeEveryPageCount runs.
	 */
	LayoutParams mImageBookLayoutParams = null;
	/**
	 * Books per page handed to every adapter; it stays 0 until dynamicComputeEveryPageCount runs.
	 */
	private int  mBooksPageSize = 0;
	/**
	 * Set while the find bar is shown. onStart skips its rebuild while this is true, so a search
	 * result is still shown after returning from another activity.
	 */
	private boolean mIsInSearchMode = false;
	
	/**
	 * Adapter for the first page. The other pages copy it in fillBooksGroupData. Each rebuild
	 * replaces it with a new object rather than changing the old one.
	 */
	PagesBooksAdapter mBooksAdapter = null;
	
	/**
	 * Books checked in delete mode, added and removed one tap at a time. The delete worker thread
	 * also iterates it. It is cleared in the handler after that thread reports back, or on cancel.
	 */
	ArrayList<BookItem> mDeleteItems = new ArrayList<BookItem>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localbookstore);
		
		// Views and listeners are bound here, but no list is built; the first list comes from
		// onStart, which always follows onCreate.
		initUI();
		dynamicComputeEveryPageCount();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the page views that fillBooksGroupData added.
		if (mBooksGroup != null && mBooksGroup.getChildCount() > 0) {
			mBooksGroup.removeAllViews();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Recomputes the page size and cover size from the current display before the adapter is
		// rebuilt below.
		dynamicComputeEveryPageCount();
		if (!mIsInSearchMode) {
			initData(PagesBooksAdapterState.STATE_BOOKS);
			// initData has already replaced mBooksAdapter and rebuilt the pages, so this notifies
			// the new adapter.
			mBooksAdapter.notifyDataSetChanged();
		}
	}

	private void initUI() {
		mBtnWebBooks = (LinearLayout) findViewById(R.id.localbookstore_to_webbooksearch);
		mBtnToolFind = (LinearLayout) findViewById(R.id.localbookstore_findbook);
		mBtnToolDelete = (LinearLayout) findViewById(R.id.localbookstore_deletebook);
		mBtnToolDownload = (LinearLayout) findViewById(R.id.localbookstore_downloadmanager);
		
		mEditFind = (EditText) findViewById(R.id.localbookstore_find_editbox);
		mBtnFindCancel = (LinearLayout) findViewById(R.id.localbookstore_find_cancel);
		mBtnDeleteConfirm = (LinearLayout) findViewById(R.id.localbookstore_delete_confirm);
		mBtnDeleteCancel = (LinearLayout) findViewById(R.id.localbookstore_delete_cancel);
		mBarTools = (LinearLayout) findViewById(R.id.localbookstore_toolbarlayout);
		mBarFind = (LinearLayout) findViewById(R.id.localbookstore_findlayout);
		mBarDelete = (LinearLayout) findViewById(R.id.localbookstore_deletebarlayout);
		mBooksGroup = (ViewGroup) findViewById(R.id.localbookstore_booksgroup);
		mBarSwitchDots = (LinearLayout) findViewById(R.id.localbookstore_bottomlayout);

		// Only the find bar or the tool bar is visible, chosen by mIsInSearchMode; the delete bar
		// always starts hidden.
		if (mIsInSearchMode) {
			mBarFind.setVisibility(View.VISIBLE);
			mBarTools.setVisibility(View.GONE);
		} else {
			mBarFind.setVisibility(View.GONE);
			mBarTools.setVisibility(View.VISIBLE);
		}
		mBarDelete.setVisibility(View.GONE);

		initListeners();
	}

	private void initListeners() {
		mBtnWebBooks.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Web search is opened only when a network is available; otherwise the user gets
				// the CannotConnect message and stays on this screen.
				boolean isConnect = NetUtil.isNetworkAvailable(v.getContext());
				if (isConnect) {
					Intent intent = new Intent(LocalBookStoreActivity.this,
							WebBookSearchActivity.class);
					startActivity(intent);
				} else {
					Toast
							.makeText(
									LocalBookStoreActivity.this,
									getResources().getString(
											R.string.CannotConnect),
									Toast.LENGTH_SHORT).show();
				}
			}
		});

		mBtnToolFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarTools.setVisibility(View.GONE);
				mBarFind.setVisibility(View.VISIBLE);
				// Only the bars change here; the list is rebuilt later, by doFindBooks, when the
				// text in the find box changes.
				mIsInSearchMode = true;
			}
		});

		mBtnToolDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarTools.setVisibility(View.GONE);
				mBarDelete.setVisibility(View.VISIBLE);
				// The list is rebuilt in delete state, so taps toggle a selection instead of
				// opening a book (see bindGridViewListener).
				initData(PagesBooksAdapterState.STATE_DELETE);
			}
		});
		
		mBtnToolDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocalBookStoreActivity.this,
						WebDownloadManagerActivity.class);
				startActivity(intent);
			}
		});

		// Every edit, including a setText from code, rebuilds the whole list through doFindBooks.
		mEditFind.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				doFindBooks();
			}
		});

		mBtnFindCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				((InputMethodManager) LocalBookStoreActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(v.getWindowToken(), 0);
				mBarFind.setVisibility(View.GONE);
				mBarTools.setVisibility(View.VISIBLE);
				// Clearing the text fires afterTextChanged, which rebuilds the list in search
				// state; the initData call below must come after it so the normal list replaces
				// that one.
				mEditFind.setText("");
				mIsInSearchMode = false;

				initData(PagesBooksAdapterState.STATE_BOOKS);
			}
		});

		mBtnDeleteConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检查是否没有勾选需要删除的项
				if (mDeleteItems.size() == 0) {
					Toast.makeText(v.getContext(),
							R.string.book_house_book_delete_uncheck_tip,
							Toast.LENGTH_SHORT).show();
				} else { // 执行选中删除
					// The progress dialog has an empty title, spins without a set length, and can
					// be cancelled by the user.
					final ProgressDialog progressDialog = ProgressDialog.show(
							v.getContext(),
							"",
							v.getContext().getString(
									R.string.book_house_deleteing_tip), true,
							true);
					// The Handler is created on the main thread, so handleMessage runs there and
					// can rebuild views after the worker thread finishes.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// The list is rebuilt in delete state, so the delete bar stays up and
							// the user can keep deleting, starting with none checked.
							mDeleteItems.clear();
							initData(PagesBooksAdapterState.STATE_DELETE);
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					};
					// Stopping downloads and deleting files run off the main thread; the UI is
					// updated only through the handler.
					new Thread() {
						@Override
						public void run() {
							//先停止这些书正在进行的下载
							final ArrayList<DownloadItem> datas = DownloadManager
							.GetInstance().getAllItems();
							// Every pair of selected book and download item is compared by book
							// name. Each match is stopped both by name and by item, so a book with
							// two download items is stopped twice by name.
							for(BookItem item : mDeleteItems){
								for(DownloadItem downloadItem : datas){
									if(item.getName().equals(downloadItem.getBookName())){	
										DownloadManager.GetInstance().stopDownloadingTask(item.getName());
										DownloadManager.GetInstance().Stop(downloadItem);										
									}
								}
							}
							// Books are deleted only after their downloads have been stopped in
							// the loop above.
							NativeBookManager.GetInstance().DeleteBooks(mDeleteItems);
							// The message has no content; it only signals that the delete is done.
							handler.sendMessage(Message.obtain());
						}
					}.start();
				}
			}
		});

		mBtnDeleteCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarDelete.setVisibility(View.GONE);
				mBarTools.setVisibility(View.VISIBLE);
				// The selection is dropped before the normal list is rebuilt, so a later delete
				// starts with nothing checked.
				mDeleteItems.clear();
				initData(PagesBooksAdapterState.STATE_BOOKS);
			}
		});
	}
	
	/**
	 * Reloads every book from NativeBookManager on each call and builds a new adapter in the given
	 * state, then rebuilds the pages. mBooksPageSize and mImageBookLayoutParams must already be
	 * set.
	 */
	private void initData(PagesBooksAdapterState state) {
		ArrayList<BookItem> bookList = NativeBookManager.GetInstance().GetAllBooks();
		mBooksAdapter = new PagesBooksAdapter(this, state, bookList, mBooksPageSize, mImageBookLayoutParams);
		fillBooksGroupData();
	}
	
	private void doFindBooks() {
		String strFind = mEditFind.getText().toString().trim();
		// Text that is empty after trimming, such as "  ", shows all books in search state. Any
		// other text shows only the matches in books state, so a tap on a result opens that book.
		if (strFind.equals("")) {
			initData(PagesBooksAdapterState.STATE_SEARCH);
		} else {
			ArrayList<BookItem> bookList = NativeBookManager.GetInstance().SearchBooks(strFind);
			mBooksAdapter = new PagesBooksAdapter(this, PagesBooksAdapterState.STATE_BOOKS, bookList, mBooksPageSize, mImageBookLayoutParams);
			fillBooksGroupData();
		}
	}

	/**
	 * Removes all page views, then adds one RelativeLayout holding a GridView for each page the
	 * adapter reports, and finally snaps back to the first page. If the adapter reports 0 pages,
	 * the group is left empty.
	 */
	private void fillBooksGroupData() {
		mBooksGroup.removeAllViews();

		// The page dots are told the total before the pages are built, so they match the new list.
		int pageNum = mBooksAdapter.getPageCount();
		((PagesSwitchDots)mBarSwitchDots).setTotalPageNum(pageNum);
		
		for (int i=1; i<=pageNum; i++) {
			GridView gv = new GridView(this);
			RelativeLayout rlayout = new RelativeLayout(this);
			// The page is added to the group first; its layout params are set further down, after
			// the grid is inside it.
			mBooksGroup.addView(rlayout);
			rlayout.setBackgroundResource(R.drawable.book_pages_bg);
			
			// Grid geometry comes from the display size. This call also writes mBooksPageSize, but
			// mBooksAdapter was already built with the earlier value.
			dynamicChangeGridViewHorSpace(gv);
			
			bindGridViewListener(gv);

			// Page 1 uses mBooksAdapter itself. Each later page gets a copy set to a 0-based page
			// index; for example, i = 3 gives setCurrentPageNo(2).
			if (1 == i) {
				gv.setAdapter(mBooksAdapter);
			} else {
				PagesBooksAdapter pageAdapter = new PagesBooksAdapter(mBooksAdapter);
				pageAdapter.setCurrentPageNo(i-1);
				gv.setAdapter(pageAdapter);
			}
			rlayout.addView(gv);
			
			// Each page fills the scroll group, and its grid is centred across the page.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			rlayout.setLayoutParams(lp);
			
			RelativeLayout.LayoutParams lpgv =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpgv.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			gv.setLayoutParams(lpgv);
		}
		((PagesScrollLayout)mBooksGroup).snapToScreen(0);
	}
	
	/**
	 * gv is final so the listener can read the adapter of this page's own grid.
	 */
	private void bindGridViewListener(final GridView gv) {
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 隐藏软键盘
				((InputMethodManager) LocalBookStoreActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

				// Each page has its own adapter, so position counts from the start of this page
				// and getItem returns the book shown at that cell.
				PagesBooksAdapter pageAdapter = (PagesBooksAdapter) gv.getAdapter();
				// 获取当前Adapter状态
				PagesBooksAdapterState state = pageAdapter.getState();
				// In delete state a tap flips the checkbox and the selected overlay and adds the
				// book to mDeleteItems or removes it. In every other state, including search, a
				// tap opens the book.
				if (state == PagesBooksAdapterState.STATE_DELETE) { // 删除状态
					PagesBooksAdapter.BookItemHolder bookItemHolder = (PagesBooksAdapter.BookItemHolder) view
							.getTag();
					// A cell view with no holder tag is ignored.
					if (bookItemHolder != null) {
						if (bookItemHolder.checkBox.isChecked()) {
							bookItemHolder.checkBox.setChecked(false);
							bookItemHolder.imgBookSelect
									.setVisibility(View.INVISIBLE);
							// 移除要删除的数据
							mDeleteItems
									.remove((BookItem) pageAdapter
											.getItem(position));
						} else {
							bookItemHolder.checkBox.setChecked(true);
							bookItemHolder.imgBookSelect
									.setVisibility(View.VISIBLE);
							// 增加删除数据
							mDeleteItems.add((BookItem) pageAdapter
									.getItem(position));
						}
					}
				} else {
					// The book goes to LocalBookIndexActivity as a Serializable under the key
					// "bookItem"; a null item opens nothing.
					BookItem bookItem = (BookItem) pageAdapter.getItem(position);
					if (bookItem != null) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("bookItem", bookItem);
						intent.putExtras(bundle);
						intent.setClass(LocalBookStoreActivity.this,
								LocalBookIndexActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * Takes a 1-based page number and only moves the dots; numbers outside 1 to the adapter's page
	 * count are ignored.
	 */
	public void setPageNum(int pageNum) {
		if (pageNum>=1 && pageNum<=mBooksAdapter.getPageCount()) {
			((PagesSwitchDots)mBarSwitchDots).setCurrentPageNum(pageNum);
		}
	}
	
	/**
	 * Takes a 1-based page number and converts it to the 0-based screen index, so 2 snaps to
	 * screen 1; numbers out of range are ignored.
	 */
	public void switchToPage(int nToPageNum) {
		if (nToPageNum>=1 && nToPageNum<=mBooksAdapter.getPageCount()) {
			((PagesScrollLayout)mBooksGroup).snapToScreen(nToPageNum - 1);
		}
	}

	/**
	 * Picks books per page and cover size by exact pixel size. Any size not listed falls to the
	 * default of 16 per page with 87x95 covers. For example, 480x800 gives 16 books in the 4
	 * columns set by dynamicChangeGridViewHorSpace, which is 4 rows; 800x480 gives 14 books in 7
	 * columns, which is 2 rows.
	 */
	private void dynamicComputeEveryPageCount() {
		// Sizes are matched exactly, as reported by the default display, so swapped width and
		// height take the other branch.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int w = display.getWidth();
		int h = display.getHeight();
		int imgW, imgH;
		if (w == 480 && h == 800) {
			mBooksPageSize = 16;
			imgW = 87; imgH = 95;
		} else if (w == 800 && h == 480) {
			mBooksPageSize = 14;
			imgW = 87; imgH = 95;
		} else if (w == 320 && h == 480) {
			mBooksPageSize = 8;
			imgW = 68; imgH = 87;
        } else if (w == 480 && h == 320) {
			mBooksPageSize = 4;
			imgW = 68; imgH = 87;
		} else if (w == 240 && h == 320) {
			mBooksPageSize = 8;
			imgW = 51; imgH = 64;
		} else if (w == 320 && h == 240) {
			mBooksPageSize = 4;
			imgW = 73; imgH = 92;
		} else if (w == 600 && h == 800) {
			mBooksPageSize = 20;
			imgW = 87; imgH = 95;
		} else if (w == 800 && h == 600) {
			mBooksPageSize = 21;
			imgW = 87; imgH = 95;
		} else if (w == 1280 && h == 800) {
			mBooksPageSize = 36;
			imgW = 87; imgH = 95;
		} else if (w == 800 && h == 1280) {
			mBooksPageSize = 35;
			imgW = 87; imgH = 95;
		} else if (w == 600 && h == 1024) {
			mBooksPageSize = 30;
			imgW = 92; imgH = 103;
		} else if (w == 1024 && h == 600) {
			mBooksPageSize = 21;
			imgW = 92; imgH = 103;
		} else { // default
			mBooksPageSize = 16;
			imgW = 87; imgH = 95;
		}
		// These params are only used when an adapter is built, so a change here shows after the
		// next initData or doFindBooks.
		mImageBookLayoutParams = new LayoutParams(imgW, imgH);
	}
	

	/**
	 * Sets column width, spacing, padding and column count for the exact display size, using the
	 * same size list as dynamicComputeEveryPageCount. For example, 800x1280 puts 35 books in 5
	 * columns, which is 7 rows; 1280x800 puts 36 books in 9 columns, which is 4 rows; 480x320 puts
	 * 4 books in 4 columns, which is 1 row.
	 */
	private void dynamicChangeGridViewHorSpace(GridView gridView) {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int w = display.getWidth();
		int h = display.getHeight();
		if (w == 480 && h == 800) {
			// A null grid skips only the view settings; the page size below is still assigned.
			if (gridView != null) {
				gridView.setColumnWidth(87);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(25, 10, 25, 10);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			// Every branch here sets the same page size as dynamicComputeEveryPageCount, and the
			// two tables must stay in step. The adapter in use was already built with the earlier
			// value, so this assignment does not resize it.
			mBooksPageSize = 16;
		} else if (w == 800 && h == 480) {
			if (gridView != null) {
				gridView.setColumnWidth(87);
				gridView.setHorizontalSpacing(17);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(20, 10, 20, 10);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(7); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 14;
		} else if (w == 320 && h == 480) {
			if (gridView != null) {
				gridView.setColumnWidth(68);
				gridView.setHorizontalSpacing(6);
				gridView.setVerticalSpacing(30);
				gridView.setPadding(5, 30, 5, 30);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 8;	
		} else if (w == 480 && h == 320) {
			if (gridView != null) {
				gridView.setColumnWidth(68);
				gridView.setHorizontalSpacing(36);
				gridView.setVerticalSpacing(12);
				gridView.setPadding(20, 6, 20, 6);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 4;
		} else if (w == 240 && h == 320) {
			if (gridView != null) {
				gridView.setColumnWidth(48);
				gridView.setHorizontalSpacing(7);
				gridView.setVerticalSpacing(15);
				gridView.setPadding(5, 1, 5, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 8;
		} else if (w == 320 && h == 240) {
			if (gridView != null) {
				gridView.setColumnWidth(85);
				gridView.setHorizontalSpacing(6);
				gridView.setVerticalSpacing(30);
				gridView.setPadding(5, 1, 5, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(4); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 4;
		} else if (w == 600 && h == 800) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(25);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(5); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 20;
		} else if (w == 800 && h == 600) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(7); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 21;
		} else if (w == 1280 && h == 800) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(15);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(9); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 36;
		} else if (w == 800 && h == 1280) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(17);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(10, 1, 10, 1);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(5); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 35;
		} else if (w == 600 && h == 1024) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(20);
				gridView.setVerticalSpacing(16);
				gridView.setPadding(15, 10, 15, 10);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(5); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 30;
		} else if (w == 1024 && h == 600) {
			if (gridView != null) {
				gridView.setColumnWidth(92);
				gridView.setHorizontalSpacing(30);
				gridView.setVerticalSpacing(10);
				gridView.setPadding(25, 6, 25, 6);
				gridView.setGravity(Gravity.CENTER);
				gridView.setNumColumns(7); 
				gridView.setStretchMode(GridView.NO_STRETCH);
			}
			mBooksPageSize = 21;
		} else {
			if (gridView != null) {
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items come from the shared webreader_menu resource.
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.webreader_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_exit:
			// Exit ends the whole process at once, without finishing any activity.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		case R.id.menu_about:
		{
			// The about screen is SplashShow, opened with the extra "about" set to "1".
			Intent intent = new Intent(this, SplashShow.class);
			intent.putExtra("about", "1");
			startActivity(intent);
		}
		break;
		default:

		break;
		}
		// Every item, including ones not handled above, is reported as consumed.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back while the find bar is showing leaves search mode the way the cancel button does,
        // but does not hide the keyboard, and consumes the key. Any other key, or Back in any
        // other mode, gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mBarFind.getVisibility() == View.VISIBLE)) {
        	mBarFind.setVisibility(View.GONE);
			mBarTools.setVisibility(View.VISIBLE);
			// As in the cancel button, clearing the text first triggers a rebuild in search state,
			// which the initData call below then replaces.
			mEditFind.setText("");
			mIsInSearchMode = false;

			initData(PagesBooksAdapterState.STATE_BOOKS);
			
			bRet = true;
        } else {
        	bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
}
