/*
 * List adapter that shows article items as rows with a name and a bookmark icon, reusing row views
 * through a holder stored in the view tag.
 */
package com.bralavan.mwr.localbookindex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralavan.mingaWebReaderForAP.R;
import com.bralavan.mwr.netutils.ArticleItem;

import java.util.ArrayList;

public class LocalBookCatalogAdapter extends BaseAdapter {

	Context mContext = null;
	/**
	 * Replaced wholesale by setDatas; a null list would make getCount and getView throw.
	 */
	ArrayList<ArticleItem> mDatas = new ArrayList<ArticleItem>();
	boolean mIsBookmark = false;

	public LocalBookCatalogAdapter(Context con) {
		mContext = con;
		mIsBookmark = false;
	}

	public boolean isBookmark() {
		return mIsBookmark;
	}

	public void setBookmark(boolean bBookmark) {
		this.mIsBookmark = bBookmark;
	}

	public ArrayList<ArticleItem> getDatas() {
		return mDatas;
	}

	public void setDatas(ArrayList<ArticleItem> datas) {
		this.mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogItemHolder holder = null;
		// Only a new row is inflated and has its views looked up; recycled rows carry their holder
		// in the view tag, which saves findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.localbookindex_listitem, null);
			holder = new CatalogItemHolder();
			holder.textView = (TextView) convertView
					.findViewById(R.id.localbookindex_listitem_text);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.localbookindex_listitem_bookmark);
			convertView.setTag(holder);
		} else {
			holder = (CatalogItemHolder) convertView.getTag();
		}
		ArticleItem item = mDatas.get(position);
		holder.textView.setText(item.getName());
		// The icon is set both ways because a recycled row keeps the visibility left by its
		// previous item; it follows each item's isBookMark, not the adapter's bookmark flag.
		if (item.isBookMark()) {
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class CatalogItemHolder {
		TextView textView;
		ImageView imageView;
	}
}
