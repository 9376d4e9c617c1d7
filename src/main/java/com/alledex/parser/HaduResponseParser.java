/*
 * Deserializes a JSON string into a HaduResponse with Jackson. Any parse, mapping or I/O failure
 * is logged under the class name with a localized message from the shared context, and null is
 * returned instead of throwing.
 */
package com.alledex.parser;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduResponse;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class HaduResponseParser implements HaduParser {

	@Override
	public HaduResponse parse(String jsonData) {
		ObjectMapper objectMapper = new ObjectMapper();
		HaduResponse response = null;
		try {
			// Jackson maps the whole string onto HaduResponse; when any caught failure occurs,
			// response keeps its initial null.
			response = objectMapper.readValue(jsonData, HaduResponse.class);

		} catch (JsonParseException e) {
			HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(
					R.string.json_parse_exception), e);
		} catch (JsonMappingException e) {
			HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(
					R.string.json_mapping_exception), e);
		} catch (IOException e) {
			HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(
					R.string.io_exception), e);
		}
		// Callers must handle a null result, since none of the three failures is rethrown.
		return response;
	}

	private String getClassName() {
		return this.getClass().getName();
	}
}
