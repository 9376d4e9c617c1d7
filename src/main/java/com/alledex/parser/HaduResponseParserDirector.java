/*
 * Chooses a parser by an integer tag and returns its parsed response, or null when the tag matches
 * neither known constant or parsing fails.
 */
package com.alledex.parser;

import com.alledex.app.HaduConstants;
import com.alledex.model.HaduBaseResponse;

public class HaduResponseParserDirector {

	public Object parse(String jsonData, int tag) {
		HaduBaseResponse response = null;
		switch (tag) {

		case HaduConstants.HADU_RESPONSE:
			HaduResponseParser responseParser = new HaduResponseParser();
			response = responseParser.parse(jsonData);
			break;
		case HaduConstants.HADU_SEARCH_RESPONSE:
			HaduSearchResponseParser haduSearchResponseParser = new HaduSearchResponseParser();
			response = haduSearchResponseParser
					.parse(jsonData);
			break;
		// Unknown tags leave response null.
		default:
			break;
		}
		return response;
	}
}
