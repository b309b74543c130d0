/*
 * Maps the RSS type table to a plain object with static add, delete-by-id, update and list
 * operations. Each operation builds its statement through the AddUtil, DeleteUtil, UpdateUtil or
 * SqliteTemp helpers, using the column-name constants below, and turns any exception into false or
 * null.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

/**
 * RSS小说种类表对应的ORM类
 */
public class Tb_RSSType {
	/**
	 * The table and column constants are compile-time constants, so these forward references read
	 * their values rather than null.
	 */
	public static String SQL_SELECT = "select * from " + Tb_RSSType.S__tableName__ + " ";
	public static String SQL_ORDERBY = " order by " + Tb_RSSType.RSS_TYPE_ID + " desc ";
	
	public String typeId;
	public String typeName;
	public String typeImageUrl;
	
	public static boolean AddType(Tb_RSSType type) {
		try {
			AddUtil add = new AddUtil(Tb_RSSType.class);
			add.addParam(RSS_TYPE_ID, type.typeId);
			add.addParam(RSS_TYPE_NAME, type.typeName);
			add.addParam(RSS_TYPE_IMAGE_URL, type.typeImageUrl);
			return add.exe();
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean DeleteTypeById(String id) {
		try {
			DeleteUtil del = new DeleteUtil(Tb_RSSType.class);
			del.addParam(RSS_TYPE_ID, id);
			return del.exe();
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean UpdateType(String id, String name, String imageUrl) {
		try {
			UpdateUtil update = new UpdateUtil(Tb_RSSType.class);
			update.addUpdateParam(RSS_TYPE_NAME, name);
			update.addUpdateParam(RSS_TYPE_IMAGE_URL, imageUrl);
			update.addWhereParam(RSS_TYPE_ID, id);
			// The result of exe is not read, so true here means only that no exception was thrown.
			update.exe();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static List<Tb_RSSType> GetAllTypes() {
		try {
			return SqliteTemp.query(Tb_RSSType.class, null, SQL_SELECT);
		} catch (Exception e) {
			// Failure yields null rather than an empty list, so callers must check for null.
			return null;
		}
	}
	
	public static final String S__tableName__ = "tb_rsstype";
	public static final String S__keyFields__ = Tb_RSSType.RSS_TYPE_ID;
	public static final String RSS_TYPE_ID = "typeId";
	public static final String RSS_TYPE_NAME = "typeName";
	public static final String RSS_TYPE_IMAGE_URL = "typeImageUrl";
}
