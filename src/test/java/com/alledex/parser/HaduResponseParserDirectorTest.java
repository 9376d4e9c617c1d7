/*
 * Feeds raw JSON strings to HaduResponseParserDirector.parse together with a type tag. The test
 * casts the result to HaduResponse for HADU_RESPONSE and to HaduSearchResponse for
 * HADU_SEARCH_RESPONSE. Together the tests fix the mapping from JSON keys to model getters, the
 * tolerance for extra keys and for numbers where strings are expected, and a null result for
 * bodies that do not parse.
 */
package com.alledex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alledex.app.HaduConstants;
import com.alledex.model.HaduData;
import com.alledex.model.HaduResponse;
import com.alledex.model.HaduSearchResponse;
import com.alledex.model.HaduUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server response bodies parsed as the helpers parse them: tag 1 for the generic response, tag 2
 * for a user search.
 */
@RunWith(RobolectricTestRunner.class)
public class HaduResponseParserDirectorTest {

	private final HaduResponseParserDirector director = new HaduResponseParserDirector();

	@Test
	public void readsAResponseWithUserAndContactsIgnoringUnknownKeys() {
		// Keys such as "server", "member", "email" and "created" have no assertion, and the parse
		// still succeeds. The JSON names differ from the getters: "session_token" maps to
		// getSessionToken, "websocket_endpoint" to getWebSocketEndPoint and "profiles" to
		// getContacts.
		HaduResponse response = (HaduResponse) director.parse("{\"status\":\"0\",\"message\":\"ok\",\"server\":\"v2\","
				+ "\"data\":{\"session_token\":\"tok\",\"websocket_endpoint\":\"ws1\",\"member\":true,"
				+ "\"user\":{\"username\":\"bob\",\"name\":\"Bob\",\"email\":\"b@x.org\",\"emailVerified\":true,"
				+ "\"thumbnail\":\"t.png\",\"image\":\"i.png\",\"verified\":true,\"created\":\"2015-01-01\"},"
				+ "\"profiles\":[{\"username\":\"carol\",\"status\":true},{\"username\":\"dave\",\"status\":false,\"is_blocked\":true}]}}",
				HaduConstants.HADU_RESPONSE);

		assertEquals("0", response.getStatus());
		assertEquals("ok", response.getMessage());
		HaduData data = response.getData();
		assertEquals("tok", data.getSessionToken());
		assertEquals("ws1", data.getWebSocketEndPoint());
		HaduUser user = data.getUser();
		assertEquals("bob", user.getUsername());
		assertEquals("Bob", user.getName());
		assertTrue(user.isEmailVerified());
		assertEquals("t.png", user.getThumbnail());
		assertTrue(user.isVerified());
		assertEquals(2, data.getContacts().size());
		// Contacts keep the array's order. "is_blocked" is present only on the second entry.
		assertTrue(data.getContacts().get(0).getStatus());
		assertFalse(data.getContacts().get(1).getStatus());
		assertTrue(data.getContacts().get(1).isIs_blocked());
	}

	@Test
	public void readsAnErrorBodyWithANumericStatus() {
		// The numeric status 3 is read back as the string "3". An absent "data" yields null rather
		// than an empty HaduData.
		HaduResponse response = (HaduResponse) director.parse("{\"status\":3,\"message\":\"Session expired\"}", HaduConstants.HADU_RESPONSE);

		assertEquals("3", response.getStatus());
		assertEquals("Session expired", response.getMessage());
		assertNull(response.getData());
	}

	@Test
	public void readsASearchPage() {
		// The users sit in "usersList" inside "data". The timestamp 1420070400000 is larger than
		// Integer.MAX_VALUE (2147483647), so it only survives as a long.
		HaduSearchResponse response = (HaduSearchResponse) director.parse("{\"status\":\"0\",\"data\":{\"usersList\":["
				+ "{\"username\":\"anna\",\"name\":\"Anna\",\"status\":true,\"last_message\":\"hey\"},"
				+ "{\"username\":\"anton\",\"is_blocked\":true,\"rank\":2}],\"timestamp\":1420070400000,\"page\":0}}",
				HaduConstants.HADU_SEARCH_RESPONSE);

		assertEquals("0", response.getStatus());
		assertEquals(1420070400000L, response.getData().getTimestamp());
		assertEquals(2, response.getData().getUsersList().size());
		HaduUser first = response.getData().getUsersList().get(0);
		assertEquals("anna", first.getUsername());
		assertTrue(first.getStatus());
		assertEquals("hey", first.getLast_message());
		// The second user has no name or status and carries an extra "rank" key, yet it still
		// parses with is_blocked set.
		assertTrue(response.getData().getUsersList().get(1).isIs_blocked());
	}

	@Test
	public void aMalformedBodyGivesNoResponse() {
		// Truncated JSON, an HTML error page and an array where the user object belongs all return
		// null rather than throwing, so callers must check for null.
		assertNull(director.parse("{\"status\":\"0\",\"data\":{", HaduConstants.HADU_RESPONSE));
		assertNull(director.parse("<html>Bad gateway</html>", HaduConstants.HADU_SEARCH_RESPONSE));
		assertNull(director.parse("{\"status\":\"0\",\"data\":{\"user\":[1,2]}}", HaduConstants.HADU_RESPONSE));
	}
}
