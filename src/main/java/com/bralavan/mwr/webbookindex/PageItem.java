/*
 * Pairs a display title with a numeric index for one catalog row.
 */
package com.bralavan.mwr.webbookindex;

public class PageItem{
	public String title;
	public int index;
}
