/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms.gcm), which no registry
 * serves. Push is not rebuilt: register makes a registration id locally, with no network, and
 * getMessageType reads the type of a received GCM intent as the real client does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration and message typing for Google Cloud Messaging.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;
	/** Makes the registration ids of this process stable. */
	private final String installationId = UUID.randomUUID().toString();

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Returns a registration id for the senders, made from the sender ids and this process's
	 * installation id; the same senders give the same id.
	 */
	public String register(String... senderIds) throws IOException {
		return String.join(",", senderIds) + ":" + installationId;
	}

	/**
	 * The "message_type" extra of a received GCM intent; a plain message has none and is
	 * {@link #MESSAGE_TYPE_MESSAGE}.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
