/*
 * Robolectric tests of the statement builders and the Tb_* helpers on the app's database. They
 * cover a round trip of every field through insert and extract, updates and deletes limited to
 * matching rows, and a batch of operators in one transaction that rolls back as a whole on
 * failure. They also cover a paged query that returns one page and the full count. The exact row
 * counts assume each test starts on an empty table.
 */
package com.bralavan.mwr.databaseutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the Tb_* tables rest on, in the mwr.db that the app opens at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlLayerTest {

	/**
	 * Builds a channel whose name and address derive from its id, for rows the tests only tell
	 * apart by id and type.
	 */
	private static Tb_RSSChannel channel(String id, String type) {
		Tb_RSSChannel c = new Tb_RSSChannel();
		c.channelId = id;
		c.channelName = "name " + id;
		c.channelWebUrl = "http://site/" + id;
		c.channelTypeId = type;
		return c;
	}

	@Test
	public void insertExtractsEveryColumnIntoItsField() {
		Tb_DownloadItem item = new Tb_DownloadItem();
		item.id = "d1";
		item.status = 3;
		item.finishedCount = 7;
		item.totalCount = 9;
		item.bookName = "Book";
		// A null String must come back null, which needs setStatement to bind NULL rather than
		// text.
		item.imageUrl = null;
		assertTrue(Tb_DownloadItem.AddDownloadItem(item));

		List<Tb_DownloadItem> all = Tb_DownloadItem.GetAllDownloadItem();
		assertEquals(1, all.size());
		Tb_DownloadItem read = all.get(0);
		assertEquals("d1", read.id);
		assertEquals(3, read.status);
		assertEquals(7, read.finishedCount);
		assertEquals(9, read.totalCount);
		assertEquals("Book", read.bookName);
		assertNull(read.imageUrl);
		// a second row with the same key is refused
		assertFalse(Tb_DownloadItem.AddDownloadItem(item));
	}

	@Test
	public void updateAndDeleteTouchOnlyTheMatchingRows() {
		Tb_RSSType a = new Tb_RSSType();
		a.typeId = "a";
		a.typeName = "old";
		Tb_RSSType b = new Tb_RSSType();
		b.typeId = "b";
		b.typeName = "old";
		Tb_RSSType.AddType(a);
		Tb_RSSType.AddType(b);
		// Only row "a" changes; the loop below checks that "b" keeps "old".
		assertTrue(Tb_RSSType.UpdateType("a", "new", "http://img"));
		List<Tb_RSSType> types = Tb_RSSType.GetAllTypes();
		for (Tb_RSSType t : types)
			assertEquals(t.typeId.equals("a") ? "new" : "old", t.typeName);

		Tb_RSSChannel.AddChannel(channel("1", "x"));
		Tb_RSSChannel.AddChannel(channel("2", "x"));
		Tb_RSSChannel.AddChannel(channel("3", "y"));
		// One statement removes both "x" rows and leaves the "y" row.
		assertTrue(Tb_RSSChannel.DeleteChannelByType("x"));
		assertEquals(0, Tb_RSSChannel.GetChannelsByType("x").size());
		assertEquals(1, Tb_RSSChannel.GetChannelsByType("y").size());
	}

	@Test
	public void transactionRunsEachOperatorWithItsOwnValues() throws Exception {
		// The add writes only id and type, so the name column stays unwritten until the update in
		// the same batch sets it.
		AddUtil add = new AddUtil(Tb_RSSChannel.class);
		add.addParam(Tb_RSSChannel.RSS_CHANNEL_ID, "t1");
		add.addParam(Tb_RSSChannel.RSS_CHANNEL_TYPE_ID, "z");
		UpdateUtil update = new UpdateUtil(Tb_RSSChannel.class);
		update.addUpdateParam(Tb_RSSChannel.RSS_CHANNEL_NAME, "renamed");
		update.addWhereParam(Tb_RSSChannel.RSS_CHANNEL_ID, "t1");
		// "t2" is stored before the batch, so the delete inside it has a row to remove.
		Tb_RSSChannel.AddChannel(channel("t2", "z"));
		DeleteUtil delete = new DeleteUtil(Tb_RSSChannel.class);
		delete.addParam(Tb_RSSChannel.RSS_CHANNEL_ID, "t2");

		// The operators run in list order: insert t1, rename t1, delete t2. Afterwards only t1 is
		// left in type "z", renamed.
		assertTrue(SqliteTemp.transaction(new ArrayList<OperatorUtil>(Arrays.asList(add, update, delete))));
		List<Tb_RSSChannel> left = Tb_RSSChannel.GetChannelsByType("z");
		assertEquals(1, left.size());
		assertEquals("renamed", left.get(0).channelName);

		// a statement that fails undoes the whole batch and leaves no transaction open
		AddUtil fresh = new AddUtil(Tb_RSSChannel.class);
		fresh.addParam(Tb_RSSChannel.RSS_CHANNEL_ID, "t3");
		fresh.addParam(Tb_RSSChannel.RSS_CHANNEL_TYPE_ID, "z");
		AddUtil again = new AddUtil(Tb_RSSChannel.class);
		// "again" reuses the existing id "t1", so the second insert breaks the key and throws.
		again.addParam(Tb_RSSChannel.RSS_CHANNEL_ID, "t1");
		try {
			SqliteTemp.transaction(new ArrayList<OperatorUtil>(Arrays.asList(fresh, again)));
			fail();
		} catch (SQLiteConstraintException expected) {
		}
		// The failure must also end the transaction on the shared database handle, or later
		// statements would run inside it.
		assertFalse(WebReaderDatabase.myDatabase.inTransaction());
		// Only t1 remains, because t3 from "fresh" was undone along with the failed insert.
		assertEquals(1, Tb_RSSChannel.GetChannelsByType("z").size());
	}

	@Test
	public void pagedQueryGivesOnePageAndTheWholeCount() throws Exception {
		for (int i = 0; i < 5; i++)
			Tb_RSSChannel.AddChannel(channel("p" + i, "paged"));
		// The count query and the page query take the same type value. With five rows p0 to p4
		// ordered by id, the expected page holds p4 alone: offset 4, at most 2 rows.
		PageIterator page = SqliteTemp.splitPageQuery(Tb_RSSChannel.class, new String[] { "paged" }, 2, 2,
				"select count(*) from tb_rsschannel where channelTypeId = ?",
				Tb_RSSChannel.SQL_SELECT + " where channelTypeId = ? order by channelId limit ?, ?");
		assertEquals(5, page.getAllCount());
		assertEquals(1, page.getData().size());
		assertEquals("p4", ((Tb_RSSChannel) page.getData().get(0)).channelId);
	}
}
