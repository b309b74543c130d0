package com.bralavan.mwr.netutils;

/**
 * Rule record that cannot change after construction. Action is the url, misGet chooses GET over
 * POST, and Code is the charset for request and response.
 */
public class RuleItem {

	private String mName;
	private String mDomain;
	private String mBusinessType;
	private boolean misGet;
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
	
	public boolean getisGet() {
		return misGet;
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

	public RuleItem( String Name, String Domain, String BusinessType, boolean isGet, String Action, String Params, String Rule, String Code ) {
		mName = Name;
		mDomain = Domain;
		mBusinessType = BusinessType;
		misGet = isGet;
		mAction = Action;
		mParams = Params;
		mRule = Rule;
		mCode = Code;
	}
	
}
