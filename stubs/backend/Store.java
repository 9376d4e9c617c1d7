/*
 * Stand-in for the app's backend server, which cannot be had: part of a small working replacement
 * that keeps its data in memory (see HaduServer).
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;

/**
 * In-memory data of the stand-in Hadu backend (see {@link HaduServer}): users, PINs, sessions,
 * websocket tokens, messages, blocks, stored images and the socket events still waiting for a
 * user. Callers hold the Store's lock ({@code synchronized (store)}) around every use.
 */
class Store {

	/** A signed-up account. */
	static class User {
		String phone, username, name, image = "", thumbnail = "", deviceToken, deviceType;
		long created;
		/** Phone numbers from the user's last contact upload (normalised). */
		Set<String> contacts = new HashSet<>();
	}

	/** A chat message accepted by the server. */
	static class Message {
		String id, from, to, body;
		long timestamp;
		boolean delivered;
	}

	/** A PIN sent by SMS to a phone number. */
	static class Pin {
		String code;
		long expires;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-".toCharArray();

	final Map<String, Pin> pins = new HashMap<>();               // phone -> PIN
	final Map<String, String> sms = new HashMap<>();             // phone -> last SMS text
	final Map<String, String> sessions = new HashMap<>();        // session token -> verified phone
	final Map<String, String> wsTokens = new HashMap<>();        // websocket token -> session token
	final Map<String, User> users = new LinkedHashMap<>();       // lower-case username -> user
	final Set<String> blocks = new HashSet<>();                  // blocker + "\n" + blocked
	final Map<String, Message> messages = new LinkedHashMap<>(); // _id -> message
	final Map<String, Message> lastOfPair = new HashMap<>();     // pairKey -> last accepted message
	final Map<String, String[]> deleteCodes = new HashMap<>();   // session token -> {code, expiry ms}
	final Map<String, byte[]> images = new HashMap<>();          // image name -> bytes
	/** Events (types 4, 5, 7, 10) per username, by event id, kept until the client acks one. */
	final Map<String, Map<Long, JsonObject>> pending = new HashMap<>();
	private long nextEvent = 1;

	static String token(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(TOKEN_CHARS[RANDOM.nextInt(TOKEN_CHARS.length)]);
		}
		return sb.toString();
	}

	static String digits(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/** Keeps a leading '+' and the digits, so "+91 98765-43210" and "+919876543210" match. */
	static String phone(String raw) {
		if (raw == null) {
			return "";
		}
		String s = raw.trim();
		return (s.startsWith("+") ? "+" : "") + s.replaceAll("[^0-9]", "");
	}

	User user(String username) {
		return username == null ? null : users.get(username.toLowerCase());
	}

	User userByPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	/** The account of a session, or null when the session is unknown or not yet signed up. */
	User userOfSession(String session) {
		String phone = session == null ? null : sessions.get(session);
		return phone == null ? null : userByPhone(phone);
	}

	String wsTokenFor(String session) {
		for (Map.Entry<String, String> e : wsTokens.entrySet()) {
			if (e.getValue().equals(session)) {
				return e.getKey();
			}
		}
		String t = token(32);
		wsTokens.put(t, session);
		return t;
	}

	static String pairKey(String a, String b) {
		return a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
	}

	Message lastMessage(User a, User b) {
		return lastOfPair.get(pairKey(a.username, b.username));
	}

	/** The turn rule: a may send to b when they have no messages yet or b sent the last one. */
	boolean canSend(User a, User b) {
		Message last = lastMessage(a, b);
		return last == null || last.from.equals(b.username);
	}

	boolean hasBlocked(User blocker, User blocked) {
		return blocks.contains(blocker.username + "\n" + blocked.username);
	}

	/** Users who share a conversation or a contact link with u. */
	Set<User> related(User u) {
		Set<User> result = new HashSet<>();
		for (User other : users.values()) {
			if (other != u && (other.contacts.contains(u.phone) || u.contacts.contains(other.phone)
					|| lastMessage(u, other) != null)) {
				result.add(other);
			}
		}
		return result;
	}

	/** Queues an event for a user; it stays until {@link #done} is called for its id. */
	long addEvent(User u, JsonObject frame) {
		long id = nextEvent++;
		Map<Long, JsonObject> events = pending.get(u.username);
		if (events == null) {
			events = new LinkedHashMap<>();
			pending.put(u.username, events);
		}
		events.put(id, frame);
		return id;
	}

	void done(String username, long eventId) {
		Map<Long, JsonObject> events = pending.get(username);
		if (events != null) {
			events.remove(eventId);
		}
	}

	/** Undelivered messages addressed to a user, oldest first. */
	List<Message> undeliveredTo(User u) {
		List<Message> result = new ArrayList<>();
		for (Message m : messages.values()) {
			if (m.to.equals(u.username) && !m.delivered) {
				result.add(m);
			}
		}
		result.sort((x, y) -> Long.compare(x.timestamp, y.timestamp));
		return result;
	}

	/**
	 * The user object of the app (HaduUser keys). With a viewer it also carries the viewer's turn
	 * flag ({@code status}: the viewer may send to u now) and whether the viewer blocked u.
	 */
	JsonObject profile(User u, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("username", u.username);
		o.addProperty("name", u.name);
		o.addProperty("image", u.image);
		o.addProperty("thumbnail", u.thumbnail);
		o.addProperty("verified", false);
		o.addProperty("email", "");
		o.addProperty("emailVerified", false);
		if (viewer != null) {
			o.addProperty("status", canSend(viewer, u));
			o.addProperty("is_blocked", hasBlocked(viewer, u));
		}
		return o;
	}

	/** Removes an account with its sessions, tokens, blocks, messages and events. */
	void delete(User u) {
		users.remove(u.username.toLowerCase());
		for (Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (e.getValue().equals(u.phone)) {
				it.remove();
				wsTokens.values().remove(e.getKey());
				deleteCodes.remove(e.getKey());
			}
		}
		blocks.removeIf(b -> b.startsWith(u.username + "\n") || b.endsWith("\n" + u.username));
		messages.values().removeIf(m -> m.from.equals(u.username) || m.to.equals(u.username));
		lastOfPair.values().removeIf(m -> m.from.equals(u.username) || m.to.equals(u.username));
		pending.remove(u.username);
	}
}
