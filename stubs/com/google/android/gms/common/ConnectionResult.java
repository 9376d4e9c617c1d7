/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
 * registry serves. Here it only holds the status codes GooglePlayServicesUtil returns.
 */
package com.google.android.gms.common;

/**
 * Status codes of Google Play services, with the real library's values.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;
}
