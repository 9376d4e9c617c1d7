package com.alledex.webservice;

import java.io.File;
import java.util.HashMap;

/**
 * A multipart POST request for AbstractWebServiceBase: the absolute url, the session token sent as
 * header, the text parts and the file parts.
 */
public class HaduHttpRequest {

	private String url;
	/** Session token value, sent under WebServiceClient.SESSION_HEADER_KEY. **/
	private String header;
	private HashMap<String, String> stringMap;
	private HashMap<String, File> fileMap;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public HashMap<String, String> getStringMap() {
		return stringMap;
	}

	public void setStringMap(HashMap<String, String> stringMap) {
		this.stringMap = stringMap;
	}

	public HashMap<String, File> getFileMap() {
		return fileMap;
	}

	public void setFileMap(HashMap<String, File> fileMap) {
		this.fileMap = fileMap;
	}
}
