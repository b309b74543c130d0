/*
 * Rules stored in the config database before the AdblockManager is first used become the filter
 * text. The manager adds no further rows, and no rules of type 1 appear.
 */
package com.bralavan.mwr.netutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.bralavan.mwr.databaseutils.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ad-block on a later start: rules already in the config database are the ones used, and the
 * bundled list is not stored again.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockStoredRulesTest {

	@Test
	public void storedRulesAreReadFromTheConfigDatabase() {
		Context context = RuntimeEnvironment.getApplication();
		// Stored before AdblockManager.Instance is first called, so the manager finds rules
		// already present when it loads them.
		DbAdapter.Instance(context).addAdBlockRules("##.stored-rule\n", 0);
		AdblockManager.AdblockFilters filters = AdblockManager.Instance(context).getAdblockFilter();
		assertEquals("##.stored-rule\n", filters.getAdblockFilters());
		assertEquals("##.stored-rule\n", DbAdapter.Instance(context).getRules());
		assertFalse(DbAdapter.Instance(context).hasRulesofType(1));
	}
}
