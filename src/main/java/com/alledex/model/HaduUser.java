package com.alledex.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A Hadu user: a row of the "User" table, the profile sent by the server (read by Jackson from
 * REST responses and by Gson from socket messages) and the logged-in user kept in preferences.
 * Field names are the JSON keys. The last message, its time, the unread and send flags and the
 * cleared and deleted flags are local state of the conversation with this user.
 */
@DatabaseTable(tableName = "User")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduUser implements Serializable, Comparable<HaduUser>
{
	private static final long serialVersionUID = 4417286305339154981L;

	/**
	 * Row key that the messages' "user" foreign key points to. It has no accessor, so JSON never
	 * reads or writes it.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@JsonProperty("username")
	@DatabaseField(columnName = "user_name", unique = true)
	private String username;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "email")
	private String email;

	@DatabaseField(columnName = "email_verified")
	private boolean emailVerified;

	@DatabaseField(columnName = "thumbnail_url")
	private String thumbnail;

	@DatabaseField(columnName = "image_url")
	private String image;

	@DatabaseField(columnName = "verified")
	private boolean verified;

	/**
	 * True when the logged-in user has blocked this user.
	 */
	@DatabaseField(columnName = "is_blocked")
	private boolean is_blocked;

	/**
	 * Server turn flag of a contact or search hit: true when the logged-in user may send to this
	 * user now. It is not stored.
	 */
	@JsonProperty("status")
	private boolean status;

	/**
	 * Local turn flag of the conversation: false after the logged-in user sent, until a reply
	 * arrives.
	 */
	@DatabaseField(columnName = "can_send_message")
	private boolean canSendMessage;

	@DatabaseField(columnName = "last_message")
	private String last_message;

	/**
	 * Time of the last message, in ms. 0 means not yet stamped by the server, 1 a contact added
	 * with no message yet.
	 */
	@DatabaseField(columnName = "last_message_time")
	private long lastMessageTimestamp;

	@DatabaseField(columnName = "lastChatTime")
	private long lastChatTime;

	@DatabaseField(columnName = "has_unread_messages")
	private boolean hasUnReadMessages;

	@DatabaseField(columnName = "conversation_cleared")
	private boolean conversationCleared;

	@DatabaseField(columnName = "user_deleted")
	private boolean deleted;

	/**
	 * ORMLite, Jackson and Gson build users through this constructor.
	 */
	public HaduUser()
	{
		super();
	}

	public String getUsername()
	{
		return username;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isEmailVerified()
	{
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified)
	{
		this.emailVerified = emailVerified;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	public boolean isIs_blocked()
	{
		return is_blocked;
	}

	public void setIs_blocked(boolean is_blocked)
	{
		this.is_blocked = is_blocked;
	}

	public boolean getStatus()
	{
		return status;
	}

	public boolean canSendMessage()
	{
		return canSendMessage;
	}

	public void setCanSendMessage(boolean canSendMessage)
	{
		this.canSendMessage = canSendMessage;
	}

	public String getLast_message()
	{
		return last_message;
	}

	public void setLast_message(String last_message)
	{
		this.last_message = last_message;
	}

	public long getLastMessageTimestamp()
	{
		return lastMessageTimestamp;
	}

	public void setLastMessageTimestamp(long lastMessageTimestamp)
	{
		this.lastMessageTimestamp = lastMessageTimestamp;
	}

	public long getLastChatTime()
	{
		return lastChatTime;
	}

	public void setLastChatTime(long lastChatTime)
	{
		this.lastChatTime = lastChatTime;
	}

	public boolean isHasUnReadMessages()
	{
		return hasUnReadMessages;
	}

	public void setHasUnReadMessages(boolean hasUnReadMessages)
	{
		this.hasUnReadMessages = hasUnReadMessages;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	/**
	 * Orders the recent conversations as HaduUserTableHelper.getUserWithSearchText pages them: a
	 * last message time of 0 (sent, not yet stamped) first, then newest first.
	 */
	@Override
	public int compareTo(HaduUser another)
	{
		return Long.compare(sortTime(another), sortTime(this));
	}

	private static long sortTime(HaduUser user)
	{
		return user.lastMessageTimestamp == 0 ? Long.MAX_VALUE : user.lastMessageTimestamp;
	}

	@Override
	public String toString()
	{
		return "HaduUser [id=" + id + ", username=" + username + ", name=" + name + ", email=" + email + ", emailVerified=" + emailVerified + ", thumbnail="
				+ thumbnail + ", image=" + image + ", verified=" + verified + ", is_blocked=" + is_blocked + ", status=" + status + ", canSendMessage="
				+ canSendMessage + ", last_message=" + last_message + ", lastMessageTimestamp=" + lastMessageTimestamp + ", lastChatTime=" + lastChatTime
				+ ", hasUnReadMessages=" + hasUnReadMessages + ", conversationCleared=" + conversationCleared + ", deleted=" + deleted + "]";
	}

}
