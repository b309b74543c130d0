package com.bralavan.mwr.netutils;

/**
 * Rule record that cannot change after construction. Action is the url, isGet chooses GET over
 * POST, and Code is the charset for request and response.
 */
public class RuleItem {

	private String mName;
	private String mDomain;
	private String mBusinessType;
	private boolean mIsGet;
	private String mAction;
	private String mParams;
	private String mRule;
	private String mCode;

	public String getName() {
		return mName;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getBusinessType() {
		return mBusinessType;
	}
	
	public boolean isGet() {
		return mIsGet;
	}

	public String getAction() {
		return mAction;
	}
	
	public String getParams() {
		return mParams;
	}

	public String getRule() {
		return mRule;
	}

	public String getCode() {
		return mCode;
	}

	public RuleItem( String name, String domain, String businessType, boolean isGet, String action, String params, String rule, String code ) {
		mName = name;
		mDomain = domain;
		mBusinessType = businessType;
		mIsGet = isGet;
		mAction = action;
		mParams = params;
		mRule = rule;
		mCode = code;
	}
	
}
