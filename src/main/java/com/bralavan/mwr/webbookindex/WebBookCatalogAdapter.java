/*
 * Feeds a list view with catalog pages, one row each with a check box, a title and a downloaded
 * label. Check states live in the owning activity's mCheckStates array, indexed by row position,
 * and every toggle calls refreshCheckedList on that activity. Rows are recycled through a holder
 * kept in the view's tag.
 */
package com.bralavan.mwr.webbookindex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;

import java.util.ArrayList;

/*****************************************************************************/
/* WebBookCatalogAdapter */
public class WebBookCatalogAdapter extends BaseAdapter {
	// view
	WebBookIndexActivity mWBIActivity;
	// data
	ArrayList<PageItem> mDatas = new ArrayList<PageItem>();
	/* constructor */
	public WebBookCatalogAdapter(WebBookIndexActivity wBIActivity) {
		mWBIActivity = wBIActivity;
	}
	/* set and get datas */
	public ArrayList<PageItem> getDatas() {
		return mDatas;
	}
	public void setDatas(ArrayList<PageItem> datas) {
		// Keeps the given list reference itself and does not notify the list view.
		mDatas = datas;
	}
	/* BaseAdapter implementations */
	@Override
	public int getCount() {
		// A null list and an empty list both give 0 rows.
		return (mDatas != null && mDatas.size() > 0) ? mDatas.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		// Gives null for a null list or a position past the end.
		return (mDatas != null && mDatas.size() > 0 && position < mDatas.size()) ? 
			mDatas.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CatalogItemHolder catalogItemHolder = null;
		// On first use of a row view, inflate it and cache its children in a holder so recycled
		// rows skip the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mWBIActivity)
				.inflate(R.layout.webbookindex_listitem, null);

			catalogItemHolder = new CatalogItemHolder();
			catalogItemHolder.checkBox = (CheckBox)convertView.findViewById(R.id.webbookindex_listitem_checkbox);
			catalogItemHolder.textViewTitle = (TextView)convertView.findViewById(R.id.webbookindex_listitem_text);
			catalogItemHolder.imageViewExtend = (ImageView)convertView.findViewById(R.id.webbookindex_listitem_extend);
			catalogItemHolder.textViewDownloaded = (TextView)convertView.findViewById(R.id.webbookindex_listitem_downloaded);

			convertView.setTag(catalogItemHolder);
		} else {
			catalogItemHolder = (CatalogItemHolder)convertView.getTag();
		}

		PageItem pageItem = mDatas.get(position);

		// check box event
		catalogItemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					mWBIActivity.mCheckStates[position] = isChecked;
					mWBIActivity.refreshCheckedList();
				}
			});

		// box checked or not
		catalogItemHolder.checkBox.setChecked(mWBIActivity.mCheckStates[position]);
		// title
		catalogItemHolder.textViewTitle.setText(pageItem.title);
		// The downloaded state is looked up by the item's own index, not by its row position or
		// its title.
		int curIndex = pageItem.index;
		// downloaded ?
		if (mWBIActivity.existInLocalIndex(curIndex)) {
			catalogItemHolder.textViewDownloaded.setVisibility(View.VISIBLE);
		} else {
			catalogItemHolder.textViewDownloaded.setVisibility(View.GONE);
		}
		return convertView;
	}
	/* view holder */
	public class CatalogItemHolder {
		CheckBox checkBox;
		TextView textViewTitle;
		TextView textViewDownloaded;
		ImageView imageViewExtend;
	}
}
