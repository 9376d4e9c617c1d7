package com.alledex.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The part every server response shares: a status ("0" is success) and a message the user may be
 * shown. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class HaduBaseResponse
{
	/**
	 * Compared as a string; a numeric JSON status is read as its text.
	 */
	@JsonProperty("status")
	protected String status;

	@JsonProperty("message")
	protected String message;

	public String getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

}
