/*
 * Holds the rows of one page together with the count for the whole query, as filled by
 * SqliteTemp.splitPageQuery.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

/**
 * One page of a paged query, with the row count of the whole query.
 */
public class PageIterator {

	private int allCount;
	private List data;

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}
}
