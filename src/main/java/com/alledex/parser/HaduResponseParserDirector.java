package com.alledex.parser;

import com.alledex.model.HaduBaseResponse;

public class HaduResponseParserDirector {

	/**
	 * Tag 1 parses a HaduResponse and tag 2 a HaduSearchResponse. Any other tag returns null. Both
	 * types must be assignable to HaduBaseResponse.
	 */
	public Object parse(String jsonData, int tag) {
		HaduBaseResponse response = null;
		switch (tag) {

		case 1:
			HaduResponseParser responseParser = new HaduResponseParser();
			response = responseParser.parse(jsonData);
			break;
		case 2:
			HaduSearchResponseParser haduSearchResponseParser = new HaduSearchResponseParser();
			response = haduSearchResponseParser
					.parse(jsonData);
			break;
		default:
			break;
		}
		return response;
	}
}
