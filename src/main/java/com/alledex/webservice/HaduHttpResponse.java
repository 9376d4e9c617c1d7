package com.alledex.webservice;

/**
 * Outcome of a request made by AbstractWebServiceBase: the raw body for any HTTP status, or no
 * body and an error type (HaduConstants.NETWORK_ERROR or REQUEST_ERROR) when none was read.
 */
public class HaduHttpResponse {

	private String response;
	private String errorType;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String errorType) {
		this.errorType = errorType;
	}
}
