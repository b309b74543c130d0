/*
 * Feeds a list view with articles, one row each with a check box, the article name and a
 * downloaded label. Check states live in the owning activity's mArtCheckStates array, indexed by
 * row position, and every toggle calls refreshCheckedList2 on that activity. Rows are recycled
 * through a holder kept in the view's tag.
 */
package com.bralavan.mwr.webbookindex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.netutils.ArticleItem;

import java.util.ArrayList;

/*****************************************************************************/
/* WebBookCatalog2Adapter */
public class WebBookCatalog2Adapter extends BaseAdapter {
	// view
	WebBookIndexActivity mWBIActivity;
	// data
	ArrayList<ArticleItem> mDatas = new ArrayList<ArticleItem>();
	/* constructor */
	public WebBookCatalog2Adapter(WebBookIndexActivity wBIActivity) {
		mWBIActivity = wBIActivity;
	}
	/* set and get datas */
	public ArrayList<ArticleItem> getDatas() {
		return mDatas;
	}
	public void setDatas(ArrayList<ArticleItem> datas) {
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
		Catalog2ItemHolder catalogItemHolder = null;
		// On first use of a row view, inflate it and cache its children in a holder so recycled
		// rows skip the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mWBIActivity)
				.inflate(R.layout.webbookindex_listitem2, null);

			catalogItemHolder = new Catalog2ItemHolder();
			catalogItemHolder.checkBox = (CheckBox)convertView.findViewById(R.id.webbookindex_listitem2_checkbox);
			catalogItemHolder.textViewTitle = (TextView)convertView.findViewById(R.id.webbookindex_listitem2_text);
			catalogItemHolder.textViewDownloaded = (TextView)convertView.findViewById(R.id.webbookindex_listitem2_downloaded);

			convertView.setTag(catalogItemHolder);
		} else {
			catalogItemHolder = (Catalog2ItemHolder)convertView.getTag();
		}

		ArticleItem articleItem = mDatas.get(position);

		// check box event
		catalogItemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					mWBIActivity.mArtCheckStates[position] = isChecked;
					mWBIActivity.refreshCheckedList2();
				}
			});

		// box checked or not
		catalogItemHolder.checkBox.setChecked(mWBIActivity.mArtCheckStates[position]);
		// title
		catalogItemHolder.textViewTitle.setText(articleItem.getName());
		// downloaded ?
		if (mWBIActivity.existInLocalIndex2(articleItem.getName())) {
			catalogItemHolder.textViewDownloaded.setVisibility(View.VISIBLE);
		} else {
			catalogItemHolder.textViewDownloaded.setVisibility(View.GONE);
		}
		return convertView;
	}
	/* view holder */
	public class Catalog2ItemHolder {
		CheckBox checkBox;
		TextView textViewTitle;
		TextView textViewDownloaded;
	}
}
