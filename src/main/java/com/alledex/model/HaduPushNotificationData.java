package com.alledex.model;

/**
 * What a chat notification shows: the sender's name and the message body. Read by Gson from a
 * push message, or built from a received socket message.
 */
public class HaduPushNotificationData
{
	private String name;

	private String body;

	public HaduPushNotificationData()
	{
		super();
	}

	/**
	 * The message must carry its sender's profile.
	 */
	public HaduPushNotificationData(HaduApplicationMessageData message)
	{
		super();
		this.name = message.getContent().getSender_profile().getName();
		this.body = message.getContent().getBody();
	}

	public String getName()
	{
		return name;
	}

	public String getBody()
	{
		return body;
	}

	@Override
	public String toString()
	{
		return "HaduPushNotificationData [name=" + name + ", body=" + body + "]";
	}

}
