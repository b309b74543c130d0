/*
 * Keeps lists of ad-block rules in a table of the config database, opened through one process-wide
 * instance. Every access method is synchronized on that instance, so reads and writes from
 * different threads never interleave. Each list is stored with a type and the time it was added.
 * getRules joins all the lists, while the other methods add, clear, count or date the rows of one
 * type.
 */
package com.bralavan.mwr.databaseutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralavan.mwr.netutils.ApplicationUtils;
import com.bralavan.mwr.publicutils.GlobalData;

import java.util.Date;

/**
 * The ad-block rules in the config database, each list stored with its type (0 the bundled list,
 * 1 the downloaded one) and the date it was added, in ApplicationUtils' format.
 */
public class DbAdapter {

	/**
	 * The single instance: Instance builds it on its first call, and later calls ignore the
	 * context they pass.
	 */
	private static DbAdapter instance = null;

	private final Context mContext;
	private final SQLiteDatabase mDb;

	private DbAdapter(Context context) {
		mContext = context;
		mDb = context.openOrCreateDatabase(GlobalData.CONFIG_DATABASE, Context.MODE_PRIVATE, null);
		// The table is created here when missing, so every method below can assume it exists.
		mDb.execSQL("create table if not exists adblock_rules (type INTEGER, rules TEXT, date TEXT)");
	}

	public static synchronized DbAdapter Instance(Context context) {
		if (instance == null)
			instance = new DbAdapter(context);
		return instance;
	}

	/**
	 * Every stored list, joined in the order they were added; "" when there is none.
	 */
	public synchronized String getRules() {
		StringBuilder sb = new StringBuilder();
		// Ordering by rowid keeps the lists in insertion order. The texts are joined with nothing
		// between them.
		Cursor cur = mDb.rawQuery("select rules from adblock_rules order by rowid", null);
		while (cur.moveToNext())
			sb.append(cur.getString(0));
		cur.close();
		return sb.toString();
	}

	public synchronized void addAdBlockRules(String rules, int type) {
		mDb.execSQL("insert into adblock_rules (type, rules, date) values (?, ?, ?)",
				new Object[] { type, rules, ApplicationUtils.getNow(mContext) });
	}

	public synchronized void clearRules(int type) {
		mDb.execSQL("delete from adblock_rules where type = ?", new Object[] { type });
	}

	public synchronized boolean hasRulesofType(int type) {
		Cursor cur = mDb.rawQuery("select count(*) from adblock_rules where type = ?",
				new String[] { type + "" });
		// count(*) always yields exactly one row, so moveToFirst succeeds even when no row of that
		// type exists.
		cur.moveToFirst();
		boolean has = cur.getInt(0) > 0;
		cur.close();
		return has;
	}

	/**
	 * When the newest list of this type was added; null when there is none.
	 */
	public synchronized Date getRulesLastUpdateDate(int type) {
		// max(date) compares the stored text. With no matching row it still yields one row,
		// holding NULL, so date becomes null.
		Cursor cur = mDb.rawQuery("select max(date) from adblock_rules where type = ?",
				new String[] { type + "" });
		String date = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		return date == null ? null : ApplicationUtils.convertFromDatabase(mContext, date);
	}
}
