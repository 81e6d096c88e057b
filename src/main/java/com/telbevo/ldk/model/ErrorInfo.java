package com.telbevo.ldk.model;

/**
 * Error body of a refused request.
 */
public class ErrorInfo {

	private String message;

	public String getMessage() {
		return message;
	}
}
