package com.telbevo.ldk.model;

/**
 * Memory read, as the server encodes it.
 */
public class ReadMemoryResponse {

	private String data;

	public String getData() {
		return data;
	}
}
