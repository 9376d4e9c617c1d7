/*
 * Adds the "data" payload to the base reply fields. Unknown keys are ignored, and toString shows
 * only the payload.
 */
package com.alledex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduResponse extends HaduBaseResponse
{

	private HaduData data;

	@JsonProperty("data")
	public HaduData getData()
	{
		return data;
	}

	public void setData(HaduData data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "HaduResponse [data=" + data + "]";
	}

}
