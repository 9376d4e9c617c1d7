/*
 * Deserializes a JSON string into a HaduSearchResponse with Jackson, discarding every failure
 * without logging, so callers get null.
 */
package com.alledex.parser;

import com.alledex.model.HaduSearchResponse;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class HaduSearchResponseParser implements HaduParser {

	@Override
	public HaduSearchResponse parse(String jsonData) {
		ObjectMapper objectMapper = new ObjectMapper();
		HaduSearchResponse response = null;
		try {
			response = objectMapper.readValue(jsonData,
					HaduSearchResponse.class);

		} catch (JsonParseException e) {
			// Unparsable data yields a null response.
		} catch (JsonMappingException e) {
		} catch (IOException e) {
		}
		return response;
	}
}
