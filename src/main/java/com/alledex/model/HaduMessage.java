/*
 * Maps one row of the "Message" table through ORMLite, with the column names exposed as constants
 * for building queries. A constructor turns the app's message data into a row, and the user is
 * stored as a foreign reference.
 */
package com.alledex.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Message")
public class HaduMessage
{
	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_MESSAGE = "message";
	public static final String COLUMN_NAME_MY_MESSAGE = "my_message";
	public static final String COLUMN_NAME_READ = "read";
	public static final String COLUMN_NAME_DISPLAY_TIME = "display_time";
	public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
	public static final String COLUMN_NAME_USER = "user";

	/**
	 * Unique at the database level, so inserting a second row with the same id breaks the column
	 * constraint.
	 */
	@DatabaseField(columnName = COLUMN_NAME_ID, unique = true)
	private String _id;

	@DatabaseField(columnName = COLUMN_NAME_STATUS)
	private int status;

	@DatabaseField(columnName = COLUMN_NAME_MESSAGE)
	private String message;

	@DatabaseField(columnName = COLUMN_NAME_MY_MESSAGE)
	private boolean myMessage;

	@DatabaseField(columnName = COLUMN_NAME_READ)
	private boolean read;

	@DatabaseField(columnName = COLUMN_NAME_TIMESTAMP)
	private long timestamp;

	@DatabaseField(columnName = COLUMN_NAME_DISPLAY_TIME)
	private long displayTime;

	/**
	 * Only the user's key is kept in this column. Auto refresh loads the full user whenever a
	 * message is queried, which costs an extra lookup per row.
	 */
	@DatabaseField(columnName = COLUMN_NAME_USER, foreign = true, foreignAutoRefresh = true)
	private HaduUser haduUser;

	public HaduUser getHaduUser()
	{
		return haduUser;
	}

	public void setHaduUser(HaduUser haduUser)
	{
		this.haduUser = haduUser;
	}

	public String get_Id()
	{
		return _id;
	}

	public void set_Id(String cmId)
	{
		_id = cmId;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isMyMessage()
	{
		return myMessage;
	}

	public void setMyMessage(boolean myMessage)
	{
		this.myMessage = myMessage;
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getDisplayTime()
	{
		return displayTime;
	}

	public void setDisplayTime(long displayTime)
	{
		this.displayTime = displayTime;
	}

	/**
	 * Copies the content fields, so messageData must have non-null content. The read flag is not
	 * set here and stays false.
	 */
	public HaduMessage(HaduApplicationMessageData messageData, HaduUser user)
	{
		super();
		this._id = messageData.getContent().get_id();
		this.message = messageData.getContent().getBody();
		this.status = messageData.getStatus();
		this.myMessage = messageData.isMyMessage();
		this.displayTime = messageData.getDisplayTime();
		// A zero or negative timestamp is not copied, and the field keeps its default of 0. For
		// example, -5 is stored as 0, which compareTo in the data class treats as unset.
		if (messageData.getContent().getTimestamp() > 0)
			this.timestamp = messageData.getContent().getTimestamp();
		this.haduUser = user;
	}

	/**
	 * ORMLite needs this no-arg constructor to build rows when it reads query results.
	 */
	public HaduMessage()
	{
		super();
	}

	@Override
	public String toString()
	{
		return "HaduMessage [_id=" + _id + ", status=" + status + ", message=" + message + ", myMessage=" + myMessage + ", read=" + read + ", timestamp="
				+ timestamp + ", displayTime=" + displayTime + ", haduUser=" + haduUser + "]";
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

}
