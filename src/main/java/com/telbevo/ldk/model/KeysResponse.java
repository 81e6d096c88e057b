package com.telbevo.ldk.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * One page of keys, each as the server sends it.
 */
public class KeysResponse {

	private List<JsonObject> keys;

	public List<JsonObject> getKeys() {
		return keys;
	}
}
