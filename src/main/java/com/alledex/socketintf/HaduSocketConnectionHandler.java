/*
 * Reports the outcome of a connection attempt, passing an identifier only on success.
 */
package com.alledex.socketintf;

public interface HaduSocketConnectionHandler {

	public void connectionCallBackSuccess(String connectionId);
	public void connectionCallBackFailure();
	
}
