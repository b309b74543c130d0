/*
 * Shows the download queue as a list whose rows are filled from DownloadManager's item lists and
 * kept current by status messages the manager posts to a Handler. mDownloadType, picked in a
 * single-choice dialog, chooses which list is shown (0 all, 1 downloaded, 2 downloading) and what
 * the two bottom buttons do. A new choice is posted to downloadTypeHandler, which builds a fresh
 * MyAdapter over the matching list. Every MyAdapter constructor passes its own notify Handler to
 * the manager through setHandler. Row buttons stop, restart or delete one item, while the bottom
 * buttons act on all downloading items or clear the finished ones.
 */
package com.bralavan.mwr.webdownloadmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.netutils.DownloadItem;
import com.bralavan.mwr.netutils.DownloadManager;
import com.bralavan.mwr.netutils.IDownload;

import java.util.ArrayList;

public class WebDownloadManagerActivity extends Activity {
	private LinearLayout mLayoutDownloadTypeItem = null;
	private LinearLayout mBtnBack = null;
	private ListView mDownloadList = null;
	private Button mBtnStartAndClearAll = null;
	private Button mBtnStopAll = null;
	/**
	 * Index into R.array.download_type_list, mapped in downloadTypeHandler as 0 all, 1 downloaded,
	 * 2 downloading; it also preselects the dialog's choice.
	 */
	private int mDownloadType = 0;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadmanagerlayout);

		// initUI must run first, because initListeners attaches to the views it looks up and would
		// otherwise hit null fields.
		initUI();
		initListeners();
	}

	private void initUI() {
		mLayoutDownloadTypeItem = (LinearLayout) findViewById(R.id.download_typelist_layout);
		mBtnBack = (LinearLayout) findViewById(R.id.download_back_button_layout);
		mBtnStartAndClearAll = (Button) findViewById(R.id.download_startandclear_all_button);
		mBtnStopAll = (Button) findViewById(R.id.download_stop_all_button);
		mDownloadList = (ListView) findViewById(R.id.download_listview);
		// The first list is all items, which matches mDownloadType starting at 0.
		ArrayList<DownloadItem> datas = DownloadManager.GetInstance().getAllItems();
		mAdapter = new MyAdapter(this,datas);
		mDownloadList.setAdapter(mAdapter);
	}

	private void initListeners() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebDownloadManagerActivity.this.finish();
			}
		});

		mLayoutDownloadTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDownloadTypeDialog();
			}
		});
		
		mBtnStartAndClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the downloaded view this button means clear all and asks for confirmation; in
				// the all and downloading views it starts every item that getDownloadingItems
				// returns.
				if (mDownloadType == 1) {
					new AlertDialog.Builder(WebDownloadManagerActivity.this)
							.setTitle(R.string.download_clear_all)
							.setMessage(R.string.download_clear_all_message)
							.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											clearAllDownloadedItems();
											dialog.dismiss();
										}
									})
							.setNegativeButton(R.string.button_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).create().show();
				} else {
					ArrayList<DownloadItem> list = DownloadManager.GetInstance()
							.getDownloadingItems();
					for (DownloadItem item : list) {
						DownloadManager.GetInstance().Start(item);
					}
				}
			}
		});
		
		// Stops every item from getDownloadingItems, whatever view is showing; the downloaded view
		// hides this button.
		mBtnStopAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<DownloadItem> list = DownloadManager.GetInstance()
						.getDownloadingItems();
				for (DownloadItem item : list) {
					DownloadManager.GetInstance().Stop(item);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * msg.what carries the chosen type index. Each case picks the list and relabels the bottom
	 * buttons, and the new adapter registers its notify Handler with the manager again.
	 */
	private Handler downloadTypeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ArrayList<DownloadItem> datas = null;
			switch (msg.what) {
			case 0:
				datas = DownloadManager.GetInstance().getAllItems();
				mBtnStopAll.setVisibility(View.VISIBLE);
				mBtnStartAndClearAll.setText(getResources().getString(
						R.string.download_activity_start_all));
				break;
			case 1:
				datas = DownloadManager.GetInstance().getDownloadedItems();
				// INVISIBLE, not GONE, so the button keeps its space in the layout.
				mBtnStopAll.setVisibility(View.INVISIBLE);
				mBtnStartAndClearAll.setText(getResources().getString(
						R.string.download_clear_all));
				break;
			case 2:
				datas = DownloadManager.GetInstance().getDownloadingItems();
				mBtnStopAll.setVisibility(View.VISIBLE);
				mBtnStartAndClearAll.setText(getResources().getString(
						R.string.download_activity_start_all));
				break;
			}
			MyAdapter adapter = new MyAdapter(WebDownloadManagerActivity.this,datas);
			mDownloadList.setAdapter(adapter);
		}
	};

	/**
	 * The dialog preselects the current mDownloadType. A pick updates the label from the same
	 * string array at the chosen index, stores the index, closes the dialog and then posts the
	 * index to downloadTypeHandler.
	 */
	private void showDownloadTypeDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getText(R.string.download_type_title))
				.setSingleChoiceItems(R.array.download_type_list,
						mDownloadType,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String downloadType = getResources()
										.getStringArray(
												R.array.download_type_list)[which];
								mDownloadType = which;

								TextView tv = (TextView) findViewById(R.id.download_typelist_textview);
								tv.setText(downloadType);

								dialog.dismiss();

								// obtainMessage(what) sets msg.what to the index, and sendToTarget
								// queues it on that handler rather than handling it at once.
								Message msg = downloadTypeHandler
										.obtainMessage(mDownloadType);
								msg.sendToTarget();
							}
						}).create().show();
	}

	/**
	 * Clears finished items in the manager, then reloads the downloaded list into a new adapter,
	 * which also registers its notify Handler again.
	 */
	public void clearAllDownloadedItems() {
		DownloadManager.GetInstance().clearDownloadedItems();
		ArrayList<DownloadItem> datas = DownloadManager.GetInstance()
				.getDownloadedItems();
		MyAdapter adapter = new MyAdapter(this, datas);
		mDownloadList.setAdapter(adapter);
	}

	/**
	 * 显示下载项列表
	 * */
	class MyAdapter extends BaseAdapter {
		/**
		 * Created from the activity context once and used for every row that is inflated.
		 */
		private LayoutInflater layoutInflater;
		/**
		 * Keeps the passed list itself, without copying, so removals and additions made here act
		 * on that same list object.
		 */
		private ArrayList<DownloadItem> all;
		/**
		 * Progress messages from DownloadManager. what is the new status (READY to FINISH); for
		 * DOWNLOADING and FINISH, arg1 is the finished count and arg2 the total. The row is found
		 * by comparing obj with getItem() by identity, not equals().
		 */
		private Handler notify = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case DownloadManager.STATUS_READY: {
					IDownload item = (IDownload) msg.obj;
					// Linear search by identity; a message for an item not in this list changes no
					// row but still refreshes the list.
					for (int i = 0; i < all.size(); i++) {
						if (all.get(i).getItem() == item) {
							all.get(i).setStatus(DownloadManager.STATUS_READY);
							break;
						}
					}
					break;
				}
				case DownloadManager.STATUS_DOWNLOADING: {
					IDownload item = (IDownload) msg.obj;
					int finishedCount = msg.arg1;
					int totalCount = msg.arg2;
					for (int i = 0; i < all.size(); i++) {
						if (all.get(i).getItem() == item) {
							all.get(i).setFinishedCount(finishedCount);
							all.get(i).setTotalCount(totalCount);
							all.get(i).setStatus(DownloadManager.STATUS_DOWNLOADING);
							break;
						}
					}
					break;
				}
				case DownloadManager.STATUS_PAUSE: {
					IDownload item = (IDownload) msg.obj;
					for (int i = 0; i < all.size(); i++) {
						if (all.get(i).getItem() == item) {
							all.get(i).setStatus(DownloadManager.STATUS_PAUSE);
							break;
						}
					}
					break;
				}
				case DownloadManager.STATUS_FINISH: {
					IDownload item = (IDownload) msg.obj;
					int finishedCount = msg.arg1;
					int totalCount = msg.arg2;
					for (int i = 0; i < all.size(); i++) {
						DownloadItem di = all.get(i);
						if (di.getItem() == item) {
							all.get(i).setFinishedCount(finishedCount);
							all.get(i).setTotalCount(totalCount);
							all.get(i).setStatus(DownloadManager.STATUS_FINISH);
							// 如果是下载中的项目去除已下载的项目
							if (2 == mDownloadType) {
								if (all.contains(di)) {
									all.remove(di);
								}
							} else if (1 == mDownloadType) {
								// 如果是已下载项目，加入下载项中
								if (!all.contains(di)) {
									all.add(di);
								}
					        }
							// The break straight after a possible removal stops the index loop
							// before it walks over the shifted list.
							break;
						}
					}
					break;
				}
				}

				// Runs after every message, including unmatched ones, so the rows are redrawn from
				// the updated models.
				notifyDataSetChanged();
			}
		};

		/**
		 * Besides storing the list, hands notify to the manager, so each new adapter built on a
		 * view switch sets up a fresh route for updates.
		 */
		public MyAdapter(Context context, ArrayList<DownloadItem> items) {
			layoutInflater = LayoutInflater.from(context);
			all = items;
			DownloadManager.GetInstance().setHandler(notify);
		}

		public int getCount() {
			return all.size();
		}

		public Object getItem(int position) {
			return all.get(position);
		}

		/**
		 * The position doubles as the id, so ids are not stable across removals.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final DownloadItem item = all.get(position);
			final IDownload search = item.getItem();
			final WebDownloadListItemView itemView;
			// Reuses a recycled row when one is given; otherwise it inflates the row layout with
			// no parent.
			if (convertView == null) {
				itemView = (WebDownloadListItemView) layoutInflater.inflate(
						R.layout.downloadlistitemview, null);
			}

			else {
				itemView = (WebDownloadListItemView) convertView;
			}

			itemView.setBookName(search.GetName());
			
			int finishCount = item.getFinishedCount();
            int totalCount = item.getTotalCount();

            // Clamps the count to the total, so 12 of 10 shows as 10/10 and 100%.
            if (finishCount > totalCount) {
                finishCount = totalCount;
            }

            // The label reads as the page or batch string plus the counts, for example "<page>
            // 3/10"; any other type leaves the label as it was.
            if (search.GetDownloadType() == DownloadManager.DOWNLOAD_TYPE_SINGLE) {
            	itemView.setDownloadType(getResources().getString(R.string.download_page)  + " "+ finishCount + "/" + totalCount, Color.WHITE);
			} else if (search.GetDownloadType() == DownloadManager.DOWNLOAD_TYPE_BATCH) {
				itemView.setDownloadType(getResources().getString(R.string.download_batch)  + " " + finishCount + "/" + totalCount, Color.WHITE);
			}
			
			ProgressBar progressBar = itemView.getProgressBar();
			progressBar.setMax(100);
			
			// Integer math truncates: 3 of 10 gives 30, and 2 of 3 gives 66.
			int percent = finishCount * 100 / totalCount;
			progressBar.setProgress(percent);
			itemView.setProgressPercent(percent+"%");
			
			itemView.setDownloadDate(item.getDownloadDate());
			
			final Button statusBtn = itemView.getDownloadStatusButton();
			int downloadStatus = item.getStatus();
			
			// READY and DOWNLOADING show the pausing drawable; PAUSE and FAILURE show the download
			// drawable.
			switch(downloadStatus) {
			case DownloadManager.STATUS_READY:			
				statusBtn.setBackgroundResource(R.drawable.download_pausing_btn);
				break;
			case DownloadManager.STATUS_DOWNLOADING:	
				statusBtn.setBackgroundResource(R.drawable.download_pausing_btn);
				break;
			case DownloadManager.STATUS_PAUSE:		
				statusBtn.setBackgroundResource(R.drawable.download_btn);
				break;
			case DownloadManager.STATUS_FINISH:
				// FINISH with fewer parts done than the total counts as a failure. The model is
				// rewritten to FAILURE while drawing, so the status button can restart it.
				if (finishCount >= totalCount) {
					statusBtn.setBackgroundResource(R.drawable.downloaded_btn);
				} 
				else {	
					statusBtn.setBackgroundResource(R.drawable.download_btn);
					item.setStatus(DownloadManager.STATUS_FAILURE);
					itemView.setDownloadType(getResources().getString(R.string.download_fail_tip), Color.RED);
				}					
				break;
			case DownloadManager.STATUS_FAILURE:
				statusBtn.setBackgroundResource(R.drawable.download_btn);	
				itemView.setDownloadType(getResources().getString(R.string.download_fail_tip), Color.RED);
				break;
			}

			// Views are recycled, so the listener is set again on every bind and captures this
			// position's item. DOWNLOADING stops the download; PAUSE or FAILURE restarts it;
			// READY and FINISH do nothing.
			statusBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the status at click time, so changes made by notify since the bind are
					// taken into account.
					int flag = item.getStatus();
					if (flag == DownloadManager.STATUS_DOWNLOADING) {
						DownloadManager.GetInstance().Stop(item);
						// The drawable is swapped at once, before any status message comes back
						// from the manager.
						statusBtn.setBackgroundResource(R.drawable.download_btn);
					} else if (flag == DownloadManager.STATUS_PAUSE || flag == DownloadManager.STATUS_FAILURE) { 
						DownloadManager.GetInstance().Start(item);
						statusBtn.setBackgroundResource(R.drawable.download_pausing_btn);
					}
				}
			});

			// Cancel asks for confirmation first; only the positive button deletes the item.
			Button cancelBtn = itemView.getCancelDownloadButton();
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WebDownloadManagerActivity.this);
					builder.setMessage(getResources().getString(
							R.string.download_cancel_dialog_message));
					builder.setTitle(getResources().getString(
							R.string.download_cancel_dialog_tip));
					builder.setPositiveButton(
							getResources().getString(R.string.dialog_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									deleteItem(item);
								}
							});
					builder.setNegativeButton(
							getResources().getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}

				// Removes the item from the manager by its IDownload, then drops the row from this
				// adapter's list; contains and remove compare with equals, unlike the identity
				// test in notify.
				private void deleteItem(final DownloadItem item) {

					DownloadManager.GetInstance().DeleteItem(item.getItem());


					if (all.contains(item)) {
						all.remove(item);
					}
					notifyDataSetChanged();
				}
			});

			return itemView;
		}
	}

	/**
	 * On a delete-book broadcast it redraws the rows of the adapter held in mAdapter.
	 */
	public class DeleteBookReceiver extends BroadcastReceiver {
		/**
		 * Action string used to match the delete-book broadcast.
		 */
		public static final String DELETE_BOOK_ACTION = "com.bralavan.intent.action.DELETE.BOOK.MESSAGE";
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}

	}
}
