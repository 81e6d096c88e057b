package com.telbevo.ldk.model;

/**
 * Session opened or refreshed by the server.
 */
public class LicenseResponse {

	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}
}
