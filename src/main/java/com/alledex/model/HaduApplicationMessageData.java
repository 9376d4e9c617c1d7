/*
 * Holds one chat message as the app uses it: a nested content object carries body, id, timestamp
 * and sender, and the other fields hold local state such as display time, status, retries, unread
 * and blocked flags. Most state fields are marked ignored for JSON, so only what is annotated as a
 * property travels over the wire. One constructor copies a stored database row into this shape,
 * and compareTo orders messages by their content timestamp.
 */
package com.alledex.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown keys in incoming JSON are skipped instead of failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduApplicationMessageData implements Comparable<HaduApplicationMessageData>
{
	@JsonIgnore
	private int type;

	private HaduContent content;

	@JsonIgnore
	private long displayTime;

	@JsonIgnore
	private int status;

	@JsonIgnore
	private boolean isMyMessage;

	@JsonIgnore
	private int retryCount;

	@JsonIgnore
	private boolean unread = false;

	@JsonIgnore
	private long queueingTimstamp;

	@JsonIgnore
	private boolean blocked;

	/**
	 * Raw text under the "message" key, kept apart from the content body; the database constructor
	 * fills the body and leaves this null.
	 */
	@JsonProperty("message")
	private String message;

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}

	/**
	 * Builds a fresh content object, so nothing is shared with the stored row. The row's read flag
	 * is not copied, so unread stays false and retryCount stays 0. A stored timestamp of 0 is
	 * copied as is and means "unset" to compareTo.
	 */
	public HaduApplicationMessageData(HaduMessage dbMessage)
	{
		super();
		content = new HaduContent();
		content.setBody(dbMessage.getMessage());
		content.set_id(dbMessage.get_Id());
		displayTime = dbMessage.getDisplayTime();
		content.setTimestamp(dbMessage.getTimestamp());
		isMyMessage = dbMessage.isMyMessage();
		status = dbMessage.getStatus();
		content.setSender_profile(dbMessage.getHaduUser());
	}

	/**
	 * Leaves content null until setContent runs, so an instance built this way must get content
	 * before compareTo is called.
	 */
	public HaduApplicationMessageData()
	{
		super();
	}

	public int getRetryCount()
	{
		return retryCount;
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	@JsonProperty("type")
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@JsonProperty("content")
	public HaduContent getContent()
	{
		return content;
	}

	public void setContent(HaduContent content)
	{
		this.content = content;
	}

	@Override
	public String toString()
	{
		return "HaduApplicationMessageData{type=" + type + ", content=" + content + ", displayTime=" + displayTime + ", status=" + status + ", isMyMessage="
				+ isMyMessage + ", retryCount=" + retryCount + ", unread=" + unread + ", queueingTimstamp=" + queueingTimstamp + ", blocked=" + blocked
				+ ", message='" + message + "'}";
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isMyMessage()
	{
		return isMyMessage;
	}

	public void setMyMessage(boolean isMyMessage)
	{
		this.isMyMessage = isMyMessage;
	}

	public boolean isUnread()
	{
		return unread;
	}

	public void setUnread(boolean unread)
	{
		this.unread = unread;
	}

	public long getQueueingTimstamp()
	{
		return queueingTimstamp;
	}

	public void setQueueingTimstamp(long queueingTimstamp)
	{
		this.queueingTimstamp = queueingTimstamp;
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
	 * Both sides must have non-null content, or this throws.
	 */
	@Override
	public int compareTo(HaduApplicationMessageData another)
	{
		// Equal timestamps compare equal, so a sort keeps their order. A zero timestamp always
		// sorts after others, so 0 vs 3 is 1 and 3 vs 0 is -1.
		long timestamp = this.getContent().getTimestamp(), anotherTimestamp = another.getContent().getTimestamp();
		if (timestamp == 0 || anotherTimestamp == 0)
			return Boolean.compare(timestamp == 0, anotherTimestamp == 0);
		// Both timestamps are non-zero here, so the order is ascending: 5 vs 9 gives -1.
		return Long.compare(timestamp, anotherTimestamp);
	}

}
