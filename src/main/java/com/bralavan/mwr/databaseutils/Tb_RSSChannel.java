/*
 * Holds one row of tb_rsschannel, keyed by channelId, with static helpers to add channels, delete
 * them by id or by type, and list them by type or by web address. Writes go through AddUtil and
 * DeleteUtil built on this class, and reads go through SqliteTemp.query. Every helper catches and
 * discards exceptions, returning false or null instead.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

public class Tb_RSSChannel {

	public final static String S__tableName__ = "tb_rsschannel";
	public final static String S__keyFields__ = "channelId";
	public static final String RSS_CHANNEL_ID = "channelId";
	public static final String RSS_CHANNEL_NAME = "channelName";
	public static final String RSS_CHANNEL_WEB_URL = "channelWebUrl";
	public static final String RSS_CHANNEL_IMAGE_URL = "channelImageUrl";
	public static final String RSS_CHANNEL_TYPE_ID = "channelTypeId";
	
	public static String SQL_SELECT = "select * from "+S__tableName__+" ";
	public static String SQL_ORDERBY = " order by "+RSS_CHANNEL_ID+" desc ";
	
	public String channelId;
	public String channelName;
	public String channelWebUrl;
	public String channelImageUrl;
	public String channelTypeId;
	
	public static boolean AddChannel(Tb_RSSChannel channel) {
		boolean isSuccess = false;
		try {
			AddUtil add = new AddUtil(Tb_RSSChannel.class);
			add.addParam(RSS_CHANNEL_ID, channel.channelId);
			add.addParam(RSS_CHANNEL_NAME,channel.channelName);
			add.addParam(RSS_CHANNEL_WEB_URL,channel.channelWebUrl);
			add.addParam(RSS_CHANNEL_IMAGE_URL,channel.channelImageUrl);
			add.addParam(RSS_CHANNEL_TYPE_ID,channel.channelTypeId);
			isSuccess = add.exe();
		} catch (Exception e) {
		}
		
		return isSuccess;
	}

	public static boolean DeleteChannelById(String id) {
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_RSSChannel.class);
			del.addParam(RSS_CHANNEL_ID, id);
			isSuccess = del.exe();
		} catch (Exception e) {
		}
		
		return isSuccess;
	}
	
	public static boolean DeleteChannelByType(String typeId)
	{
		boolean isSuccess = false;
		try {
			DeleteUtil del = new DeleteUtil(Tb_RSSChannel.class);
			// Filtering on channelTypeId rather than the key lets one call target every channel of
			// that type at once.
			del.addParam(RSS_CHANNEL_TYPE_ID, typeId);
			isSuccess = del.exe();
		} catch (Exception e) {
		}
		
		return isSuccess;
	}

	public static List<Tb_RSSChannel> GetChannelsByType(String typeId)
	{
		List<Tb_RSSChannel> channels = null;
		try {
			// Matches channelTypeId exactly. A type with no channels gives an empty list, and a
			// failed query gives null.
			channels = SqliteTemp.query(Tb_RSSChannel.class, new String[]{typeId}, SQL_SELECT+" where "+RSS_CHANNEL_TYPE_ID+" = ? ");
		} catch (Exception e) {
		}
		
		return channels;
	}
	
	public static List<Tb_RSSChannel> GetChannelsByUrl(String url)
	{
		List<Tb_RSSChannel> channels = null;
		try {
			// The URL must equal the stored channelWebUrl exactly. Several rows can match, since
			// the key is channelId rather than the URL.
			channels = SqliteTemp.query(Tb_RSSChannel.class, new String[]{url}, SQL_SELECT+" where "+RSS_CHANNEL_WEB_URL+" = ? ");
		} catch (Exception e) {
		}
		
		return channels;
	}
}
