/*
 * Modes a book-page adapter is created in, kept and returned by getState.
 */
package com.bralavan.mwr.reuse.view;

public enum PagesBooksAdapterState {
		STATE_BOOKS,
		STATE_DELETE,
		STATE_SEARCH,
 }
