/*
 * Holds the database name, table names and create statements for the chat store. Interface fields
 * are implicitly public static final, and ChatClientService.getSqls collects the five create
 * statements.
 */
package com.pelbevio.common.service;

/**
 * <p>
 * 数据库常量实体类
 * <p>
 */
public interface DataBaseTableSql {

	static final String CHATDATABASE_NAME = "chat_db.db3"; // 数据库名称
	static final String CHATMESSAGE_TABLE = "chatmessage_tb"; // 聊天消息表
	static final String CIRCLEMEMBER_TABLE = "circlemember_tb"; // 圈子成员表
	static final String CIRCLEINFO_TABLE = "circleInfo_tb"; // 圈子信息表
	static final String READNOTICELOG_TABLE = "readnoticelog_tb";// 已读回执表
	static final String MESSAGE_RECEIVE_LOG_TABLE = "messageReceiveLog_tb";// 接收消息表

	/**
	 * The chat message table and the message receive log share this column list, so both always
	 * have the same schema; ID is assigned by SQLite.
	 */
	static final String MESSAGETABLE = " (ID integer primary key autoincrement,MSG_ID varchar(255),SUPER_ID varchar(255) DEFAULT '',MSG_FROM integer,TO_ID integer DEFAULT 0,CIRCLE_ID integer,MSG_TYPE varchar(50),MSG_BODY_TYPE varchar(50),MSG_CONTENT varchar(255),VOICE_DURATION integer  DEFAULT 0,IS_HEARD integer,IS_READ integer,STATUS integer,MSG_TIME varchar(50))";

	static final String createChatMsgTable ="create table if not exists "
			+ CHATMESSAGE_TABLE + MESSAGETABLE;

	static final String createMessageReceiveLogTable ="create table if not exists "
			+ MESSAGE_RECEIVE_LOG_TABLE + MESSAGETABLE;
	
	/**
	 * This table and circleInfo_tb have no primary key, so inserting the same member or circle
	 * twice gives duplicate rows.
	 */
	static final String createCircleMemeberTable ="create table if not exists "
			+ CIRCLEMEMBER_TABLE + " (ID integer,CIRCLEID integer,NICKNAME varchar(255),HEADIMG varchar(255))";

	static final String createCircleInfoTable ="create table if not exists "
			+ CIRCLEINFO_TABLE + " (ID integer,NAME varchar(255),HEADIMG varchar(255))";
	
	static final String createReadNoticeLogTable ="create table if not exists "
			+ READNOTICELOG_TABLE + " (MESSAGEID varchar(255),CIRCLEID integer,MEMBERID integer,READDATE varchar(50))";

}
