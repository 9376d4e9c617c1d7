/*
 * Search variant of the server reply, with a search payload under "data". toString reads status
 * and message directly from the base class.
 */
package com.alledex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduSearchResponse extends HaduBaseResponse
{
	private HaduSearchData data;

	@JsonProperty("data")
	public HaduSearchData getData()
	{
		return data;
	}

	public void setData(HaduSearchData data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "HaduSearchResponse [status=" + status + ", message=" + message + ", data=" + data + "]";
	}

}
