/*
 * Carries the data part of a server reply: session token, user, uid, websocket endpoint, member
 * and blocked flags, two kinds of code and a list of contacts. Each JSON key is bound through an
 * annotated getter or setter, and unknown keys are ignored. Fields absent from the reply stay null
 * or false.
 */
package com.alledex.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HaduData
{
	/**
	 * Read from the "session_token" key.
	 */
	private String sessionToken;

	private HaduUser user;

	private String uid;

	/**
	 * Read from the "websocket_endpoint" key, not from a camel-case name.
	 */
	private String webSocketEndPoint;

	private boolean member;

	private boolean blocked;

	/**
	 * Bound to "verification_code", a different key from "code" below; both can be present at
	 * once.
	 */
	private String verification_code;

	private String code;

	/**
	 * Stays null when the reply has no "profiles" key, so callers must check before iterating.
	 */
	private ArrayList<HaduUser> contacts;

	@JsonProperty("code")
	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	@JsonProperty("verification_code")
	public String getVerification_code()
	{
		return verification_code;
	}

	public void setVerification_code(String verification_code)
	{
		this.verification_code = verification_code;
	}

	@JsonProperty("websocket_endpoint")
	public String getWebSocketEndPoint()
	{
		return webSocketEndPoint;
	}

	public void setWebSocketEndPoint(String webSocketEndPoint)
	{
		this.webSocketEndPoint = webSocketEndPoint;
	}

	@JsonProperty("member")
	public boolean isMember()
	{
		return member;
	}

	public void setMember(boolean member)
	{
		this.member = member;
	}

	@JsonProperty("blocked")
	public boolean isBlocked()
	{
		return blocked;
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}

	@JsonProperty("uid")
	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	@JsonProperty("session_token")
	public String getSessionToken()
	{
		return sessionToken;
	}

	public void setSessionToken(String sessionToken)
	{
		this.sessionToken = sessionToken;
	}

	@JsonProperty("user")
	public HaduUser getUser()
	{
		return user;
	}

	public void setUser(HaduUser user)
	{
		this.user = user;
	}

	@Override
	public String toString()
	{
		return "HaduData [sessionToken=" + sessionToken + ", user=" + user + ", uid=" + uid + ", webSocketEndPoint=" + webSocketEndPoint + ", member=" + member
				+ ", blocked=" + blocked + ", contacts=" + contacts + ", verification_code=" + verification_code + ", code=" + code + "]";
	}

	public ArrayList<HaduUser> getContacts()
	{
		return contacts;
	}

	/**
	 * On reading, the list comes from the "profiles" key, not from "contacts".
	 */
	@JsonProperty("profiles")
	public void setContacts(ArrayList<HaduUser> contacts)
	{
		this.contacts = contacts;
	}

}
