/*
 * Declares the single contract for turning a JSON string into a response object.
 */
package com.alledex.parser;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public interface HaduParser {

	public Object parse(String jsonData) throws JsonParseException, JsonMappingException, IOException;
	
}
