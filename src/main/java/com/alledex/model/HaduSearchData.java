package com.alledex.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Payload of a user search response: one page of users and the server time of the first page,
 * which later pages send back to keep paging over the same result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduSearchData
{
	@JsonProperty("usersList")
	private ArrayList<HaduUser> usersList;

	@JsonProperty("timestamp")
	private long timestamp;

	public ArrayList<HaduUser> getUsersList()
	{
		return usersList;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		return "HaduSearchData [usersList=" + usersList + ", timestamp=" + timestamp + "]";
	}

}
