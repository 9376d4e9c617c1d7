package com.alledex.model;

/**
 * Request body of a block or unblock call: {"user": username of the other user}. The URL decides which.
 */
public class HaduBlockUnblockData
{
	private String user;

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	@Override
	public String toString()
	{
		return "HaduBlockUnblockData [user=" + user + "]";
	}

}
