package com.alledex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Socket frames "type:seq:message" are split at their first two colons only.
 */
@RunWith(RobolectricTestRunner.class)
public class HaduUtilsTest {

	@Test
	public void messageKeepsItsOwnColons() {
		String json = "{\"type\":2,\"content\":{\"body\":\"see you at 10:30\"}}";
		assertArrayEquals(new String[] { "0", "12", json }, HaduUtils.splitSocketPayload("0:12:" + json));
	}

	@Test
	public void emptyPartsOfHeartbeatAndAckAreKept() {
		assertArrayEquals(new String[] { "3", "", "" }, HaduUtils.splitSocketPayload("3::"));
		assertArrayEquals(new String[] { "1", "12", "" }, HaduUtils.splitSocketPayload("1:12:"));
	}

	@Test
	public void shortPayloadIsPaddedToThreeParts() {
		assertArrayEquals(new String[] { "3", "", "" }, HaduUtils.splitSocketPayload("3"));
		assertArrayEquals(new String[] { "0", "5", "" }, HaduUtils.splitSocketPayload("0:5"));
	}
}
