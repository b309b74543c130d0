/*
 * Shows a locally stored book's chapter list, or only its bookmarked chapters, split into pages
 * sized to fit the screen, with prev/next buttons and a seek-bar dialog for moving between pages.
 * onStart binds the views, adapter, listeners and mHandler through initUI, and the onResume that
 * follows resolves the BookItem from the intent and calls initData. initData starts
 * showListViewCatalog or showListViewBookmark, each of which runs a worker thread that loads
 * chapters, computes mPageSize or mTotalPages, and posts message 1 or 2 to mHandler. On the UI
 * thread the handler dismisses the progress dialog and calls refreshToCurrentPageNo, which hands
 * the current page's slice to the adapter. Tapping a chapter opens LocalBookPageActivity when the
 * chapter has content, otherwise it goes to WebBookIndexActivity.
 */
package com.bralavan.mwr.localbookindex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.localbookpage.LocalBookPageActivity;
import com.bralavan.mwr.netutils.ArticleItem;
import com.bralavan.mwr.netutils.BindingBookTurnPageManager;
import com.bralavan.mwr.netutils.BookItem;
import com.bralavan.mwr.netutils.NativeBookManager;
import com.bralavan.mwr.netutils.NetUtil;
import com.bralavan.mwr.webbookindex.WebBookIndexActivity;

import java.util.ArrayList;

public class LocalBookIndexActivity extends Activity {

    private TextView mTitleText = null;
    private LinearLayout mBtnToWebIndex = null;
    private LinearLayout mBtnBack = null;
    private LinearLayout mBtnCatalog = null;
    private LinearLayout mBtnBookmarks = null;
    private ListView mListCatalog = null;
    private LocalBookCatalogAdapter mBookCatalogAdapter = null;
    /**
     * Every chapter of mBookItem, reloaded from the book by both show methods on their worker
     * threads and read on the UI thread after the handler message arrives.
     */
    private ArrayList<ArticleItem> mArticleItemsAll = null;
    /**
     * Subset of mArticleItemsAll whose isBookMark() is true, rebuilt as a new list on each
     * bookmark load.
     */
    private ArrayList<ArticleItem> mArticleItemsBookmark = null;
    /**
     * A single reused list holding the visible page's items; it is cleared and refilled on every
     * refresh and passed to the adapter each time.
     */
    private ArrayList<ArticleItem> mCurPageItems = null;
    private LinearLayout mBtnPrevPage = null;
    private LinearLayout mBtnNextPage = null;
    private LinearLayout mBtnPages = null;
    private TextView mTextPageNumbers = null;

    private BookItem mBookItem = null;
    /**
     * Selects which list refreshToCurrentPageNo pages through and which tab is highlighted; it
     * survives onResume, so the activity reopens on the same view.
     */
    private boolean mIsCatalog = true;
    /**
     * Rows per page, computed by initBookPageParam from the free screen height; the bookmark view
     * reuses the last computed value.
     */
    private int mPageSize = 1;
    private int mTotalPages = 1;
    /**
     * One-based page index; tab switches reset it to 1, but a reload from onResume keeps it.
     */
    private int mCurrentPageNo = 1;

    ProgressDialog mProgressDialog = null;
    Handler mHandler = null;

    /**
     * Replacing the stored intent makes the onResume that follows read the new intent's extras
     * rather than those of the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Views are looked up later in initUI from onStart, not here.
        setContentView(R.layout.localbookindex);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The serialized BookItem is preferred; without it the book is looked up by name among
        // NativeBookManager's books.
        mBookItem = (BookItem) getIntent().getExtras().get("bookItem");
        if (null == mBookItem) {
            String bookName = getIntent().getStringExtra("BOOK_NAME");
            mBookItem = findItemByBookName(bookName);
        }

        // With no book, the title is blanked and the tab and paging controls are hidden, but the
        // list keeps whatever the adapter already holds.
        if (null == mBookItem) {
            Toast.makeText(this, getResources().getString(R.string.find_nothing), Toast.LENGTH_LONG).show();
            // These views are already bound, because onStart, which calls initUI, runs before
            // onResume.
            mTitleText.setText("");
            mBtnCatalog.setVisibility(View.INVISIBLE);
            mBtnBookmarks.setVisibility(View.INVISIBLE);
            mBtnPrevPage.setVisibility(View.INVISIBLE);
            mBtnNextPage.setVisibility(View.INVISIBLE);
            mBtnPages.setVisibility(View.INVISIBLE);
        }
        else {
            // Runs on every resume, so the list is rebuilt from the book each time the activity
            // returns to the foreground.
            initData();
        }
            
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // init ui
        initUI();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field as well lets showProgressDialog create a new dialog next time, and
        // keeps the handler from dismissing a stale one.
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on a worker thread. It computes how many rows fit between the toolbar's bottom edge
     * and the bottom bar's top edge, and blocks until the layout gives usable positions.
     */
    private void initBookPageParam() {
        View toolbarView = findViewById(R.id.localbookindex_toolbarlayout);
        View bottomView = findViewById(R.id.localbookindex_bottomlayout);
        int nTop = toolbarView.getTop() + toolbarView.getHeight();
        boolean bLoop = true;
        // A positive toolbar bottom with the bottom bar starting below it is taken as proof that
        // layout has finished; before layout, views report zero positions.
        if (nTop > 0 && bottomView.getTop() > nTop) {
            bLoop = false;
        }
        // wait until the layout has been measured and the bottom bar lies below the toolbar
        while (bLoop) {
            synchronized (this) {
                try {
                    // wait needs the monitor held; nothing calls notify, so this acts as a 50 ms
                    // sleep between polls.
                    this.wait(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nTop = toolbarView.getTop() + toolbarView.getHeight();
                if (nTop > 0 && bottomView.getTop() > nTop) {
                    bLoop = false;
                } else {
                    bLoop = true;
                }
            }
        }
        int nBottom = bottomView.getTop();
        int nPageArea = nBottom - nTop;
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int nFontDpi = metric.densityDpi;
        // Row height in pixels scales with density. For example, at 480 dpi it is 480*58/240 =
        // 116, and a 1200 px area gives 1200/116 = 10 rows, with integer division dropping the
        // remainder.
        int nFontPx = nFontDpi * 58 / 240;
        mPageSize = nPageArea / nFontPx;
    }

    private void initUI() {
        mTitleText = (TextView)findViewById(R.id.localbookindex_title_text);
        mBtnToWebIndex = (LinearLayout)findViewById(R.id.localbookindex_to_webbookindex);
        mBtnBack = (LinearLayout)findViewById(R.id.localbookindex_back);
        mBtnCatalog = (LinearLayout)findViewById(R.id.localbookindex_catalog);
        mBtnCatalog.setVisibility(View.VISIBLE);
        mBtnBookmarks = (LinearLayout)findViewById(R.id.localbookindex_bookmark);
        mBtnBookmarks.setVisibility(View.VISIBLE);
        mListCatalog = (ListView)findViewById(R.id.localbookindex_cataloglist);
        mBtnPrevPage = (LinearLayout)findViewById(R.id.localbookindex_prevpage);
        mBtnPrevPage.setVisibility(View.VISIBLE);
        mBtnNextPage = (LinearLayout)findViewById(R.id.localbookindex_nextpage);
        mBtnNextPage.setVisibility(View.VISIBLE);
        mBtnPages = (LinearLayout)findViewById(R.id.localbookindex_pagenumberslayout);
        mBtnPages.setVisibility(View.VISIBLE);
        mTextPageNumbers = (TextView)findViewById(R.id.localbookindex_pagenumbers);
        
        initListeners();
    }

    /**
     * Linear scan that returns the first book whose name equals the argument, or null when none
     * does. A null name matches nothing, because equals(null) is false.
     */
    private BookItem findItemByBookName(String name) {
        BookItem bookItem = null;
        ArrayList<BookItem> books = NativeBookManager.GetInstance().GetAllBooks();
        for (BookItem item : books) {
            if (item.getName().equals(name)) {
                bookItem = item;
                break;
            }
        }
        return bookItem;
    }

    private void initListeners() {

        mBtnToWebIndex.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web index is opened only when a network connection is available and a book
                // was resolved; otherwise the user sees a toast.
                if (!NetUtil.isNetworkAvailable(v.getContext())) {
                    Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.CannotConnect), Toast.LENGTH_SHORT).show();
                }
                else if (null != mBookItem) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bookItem", mBookItem);
                    intent.putExtras(bundle);
                    intent.setClass(LocalBookIndexActivity.this, WebBookIndexActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.InformWebsiteError), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBtnCatalog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching only happens from the other view. The page resets to 1 because the two
                // lists have different page counts.
                if (!mIsCatalog) {
                    mCurrentPageNo = 1;
                    showListViewCatalog();
                }
            }
        });

        mBtnBookmarks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsCatalog) {
                    mCurrentPageNo = 1;
                    showListViewBookmark();
                }
            }
        });

        // A new adapter is attached on each initUI call, and the item-click listener below reads
        // from it.
        mBookCatalogAdapter = new LocalBookCatalogAdapter(LocalBookIndexActivity.this);
        mListCatalog.setAdapter(mBookCatalogAdapter);
        mListCatalog.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArticleItem chapterItem = (ArticleItem)mBookCatalogAdapter.getItem(position);
                // hand the chapter list and the selected chapter's index to the page-turn manager
                BindingBookTurnPageManager.GetInstance().setInfo(mArticleItemsAll, mArticleItemsAll.indexOf(chapterItem));
                String strChapContent = chapterItem.GetContent();
                // Empty content means the chapter text is not stored locally. Only then does the
                // code check the network and fall back to the web index. Null content does not
                // equal "" and takes the first branch.
                if (!"".equals(strChapContent)) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("articleItem", chapterItem);
                    bundle.putInt("fromFlag", 1);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LocalBookIndexActivity.this, LocalBookPageActivity.class);
                    startActivity(intent);
                }
                else if (!NetUtil.isNetworkAvailable(LocalBookIndexActivity.this)) {
                    Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.SkipWebsiteFail),
                            Toast.LENGTH_SHORT).show();
                }       
                else if (null != mBookItem) {
                    Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.PleaseDownloadAgain),
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bookItem", mBookItem);
                    intent.putExtras(bundle);
                    intent.setClass(LocalBookIndexActivity.this, WebBookIndexActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.InformWebsiteError),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtnPrevPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page moves stay within 1..mTotalPages, so refreshToCurrentPageNo never starts a
                // slice outside the list.
                if (mCurrentPageNo > 1) {
                    mCurrentPageNo--;
                    refreshToCurrentPageNo();
                }
            }
        });

        mBtnNextPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentPageNo < mTotalPages) {
                    mCurrentPageNo++;
                    refreshToCurrentPageNo();
                }
            }
        });

        mBtnPages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final SeekBar pageNumberSeekBar = new SeekBar(LocalBookIndexActivity.this);
                final Dialog pagesDialog;
                // The seek bar is zero-based, so the chosen page is progress + 1; Cancel leaves
                // mCurrentPageNo unchanged.
                pagesDialog = new AlertDialog.Builder(LocalBookIndexActivity.this).setTitle(getString(R.string.pagenumber)).setView(pageNumberSeekBar).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pageNo = pageNumberSeekBar.getProgress() + 1;
                        if (mCurrentPageNo != pageNo) {
                            mCurrentPageNo = pageNo;
                            refreshToCurrentPageNo();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();

                // The range 0..mTotalPages-1 maps onto pages 1..mTotalPages. For example, 5 pages
                // give a progress of 0..4, and progress 4 selects page 5.
                pageNumberSeekBar.setMax(mTotalPages - 1);
                pageNumberSeekBar.setProgress(mCurrentPageNo - 1);
                // The title shows the current page before any drag; onProgressChanged below keeps
                // it in step with the thumb.
                pagesDialog.setTitle(getString(R.string.pagenumber) + mCurrentPageNo);
                pageNumberSeekBar.setPadding(20, 20, 20, 20);
                pageNumberSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (null != pagesDialog) {
                            pagesDialog.setTitle(getString(R.string.pagenumber) + (progress + 1));
                        }
                    }
                });
                pagesDialog.show();
            }
        });

        // The handler is created on the UI thread, so handleMessage runs there even though the
        // show methods' worker threads send the messages. Message 1 reports a loaded catalog and
        // message 2 reports loaded bookmarks.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loading dialog closes whatever the outcome, including an empty result.
                if (null != mProgressDialog) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                switch (msg.what) {
                case 1:
                    // An empty or missing catalog only shows a toast and leaves the list's earlier
                    // contents on screen.
                    if (null == mArticleItemsAll || 0 == mArticleItemsAll.size()) {
                        Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.noResult), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        refreshToCurrentPageNo();
                    }
                    break;
                case 2:
                    if (null == mArticleItemsBookmark || 0 == mArticleItemsBookmark.size()) {
                        Toast.makeText(LocalBookIndexActivity.this, getResources().getString(R.string.noResult), Toast.LENGTH_SHORT).show();
                    }
                    // Unlike the catalog case, this refreshes even when empty, so an empty
                    // bookmark page replaces the previous contents. No list leaves it as it was.
                    if (null != mArticleItemsBookmark) {
                        refreshToCurrentPageNo();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    private void initData() {
        // mBookItem is non-null here because onResume calls this only after resolving a book.
        mTitleText.setText(mBookItem.getName());
        if (mIsCatalog) {
            showListViewCatalog();
        }
        else {
            showListViewBookmark();
        }
    }

    private void showProgressDialog() {
        // Only one loading dialog exists at a time. It is indeterminate and cancelable, so Back
        // can dismiss it.
        if (null == mProgressDialog) {
            mProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.waitString), getResources().getString(R.string.contentString), true, true);
        }
    }

    private void showListViewCatalog() {
        // The flag is set before the thread starts, so the tab styling and the later refresh agree
        // on which list is shown.
        mIsCatalog = true;
        showProgressDialog();
        mBtnCatalog.setBackgroundResource(R.drawable.bg_tool_btn_b);
        mBtnBookmarks.setBackgroundResource(R.drawable.bg_tool_btn);
        new Thread() {
            public void run() {
                // Measuring runs on the worker thread because it blocks while polling the layout.
                initBookPageParam();
                // init book catalog
                mArticleItemsAll = mBookItem.GetArticleItems();
                if (null != mArticleItemsAll) {
                    int allSize = mArticleItemsAll.size();
                    // Rounds up, and an empty book still counts as one page. For example, 23
                    // chapters at 10 per page give 2 + 1 = 3 pages, and 0 chapters give 1.
                    mTotalPages = allSize / mPageSize;
                    if (0 != allSize % mPageSize || 0 == allSize) {
                        mTotalPages += 1;
                    }
                }
                // return the result to uithread
                Message msg = Message.obtain();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    private void showListViewBookmark() {
        // The bookmark view uses mPageSize from an earlier catalog load rather than measuring
        // again.
        mIsCatalog = false;
        showProgressDialog();
        mBtnCatalog.setBackgroundResource(R.drawable.bg_tool_btn);
        mBtnBookmarks.setBackgroundResource(R.drawable.bg_tool_btn_b);
        new Thread() {
            public void run() {
                // collect the bookmarked chapters
                mArticleItemsAll = mBookItem.GetArticleItems();
                if (null != mArticleItemsAll) {
                    int allSize = mArticleItemsAll.size();
                    // A fresh list is built on each load, so bookmarks added or removed since the
                    // last load are picked up.
                    mArticleItemsBookmark = new ArrayList<ArticleItem>();
                    if (0 != allSize) {
                        for (int i = 0; i < allSize; i++) {
                            if (mArticleItemsAll.get(i).isBookMark()) {
                                mArticleItemsBookmark.add(mArticleItemsAll.get(i));
                            }
                        }
                    }
                    int bookmarkSize = mArticleItemsBookmark.size();
                    // With no bookmarks there is one empty page, so the refresh clears the list
                    // and the label reads page 1 of 1.
                    if (0 == bookmarkSize) {
                        mTotalPages = 1;
                        mCurrentPageNo = 1;
                    }
                    else {
                        // Rounds up. For example, 7 bookmarks at 5 per page give 1 + 1 = 2 pages.
                        mTotalPages = bookmarkSize / mPageSize;
                        if (0 != bookmarkSize % mPageSize) {
                            mTotalPages += 1;
                        }
                    }
                }
                // return the result to uithread
                Message msg = Message.obtain();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Copies items from index (mCurrentPageNo-1)*mPageSize of the active list into mCurPageItems.
     * A full page has mPageSize items and the last page may be shorter.
     */
    private void refreshToCurrentPageNo() {
        int nShowItems = mPageSize;
        if (mIsCatalog) {
            // Shortens only the last page. For example, with 23 items, 10 per page and page 3, 23
            // < 30, so nShowItems = 23 - 20 = 3, covering indices 20..22.
            if (mArticleItemsAll.size() < mCurrentPageNo * mPageSize) {
                nShowItems = mArticleItemsAll.size() - (mCurrentPageNo - 1) * mPageSize;
            }
        }
        else {
            if (mArticleItemsBookmark.size() < mCurrentPageNo * mPageSize) {
                nShowItems = mArticleItemsBookmark.size() - (mCurrentPageNo - 1) * mPageSize;
            }
        }
        // The same list object is cleared and refilled, so the adapter always holds the instance
        // passed here.
        if (null == mCurPageItems) {
            mCurPageItems = new ArrayList<ArticleItem>();
        }
        else {
            mCurPageItems.clear();
        }
        for (int i = 0; i < nShowItems; i++) {
            if (mIsCatalog) {
                mCurPageItems.add(mArticleItemsAll.get((mCurrentPageNo - 1) * mPageSize + i));
            }
            else {
                mCurPageItems.add(mArticleItemsBookmark.get((mCurrentPageNo - 1) * mPageSize + i));
            }
            
        }
        mBookCatalogAdapter.setDatas(mCurPageItems);
        // notifyDataSetChanged makes the ListView redraw from the refilled list.
        mBookCatalogAdapter.notifyDataSetChanged();
        // The label shows the current page and the total page count after the pagenumber string.
        mTextPageNumbers.setText(getString(R.string.pagenumber) + mCurrentPageNo + " / " + mTotalPages);
        refreshPrevNextButton();
    }

    /**
     * The prev button is hidden on the first page and the next button on the last. The zero checks
     * also hide them when the page number or total is 0.
     */
    private void refreshPrevNextButton() {
        if (1 == mCurrentPageNo || 0 == mCurrentPageNo) {
            mBtnPrevPage.setVisibility(View.INVISIBLE);
        }
        else {
            mBtnPrevPage.setVisibility(View.VISIBLE);
        }
        if (mTotalPages == mCurrentPageNo || 0 == mTotalPages) {
            mBtnNextPage.setVisibility(View.INVISIBLE);
        }
        else {
            mBtnNextPage.setVisibility(View.VISIBLE);
        }
    }
}
