package com.telbevo.ldk.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * One page of memories, each as the server sends it.
 */
public class MemoriesResponse {

	private List<JsonObject> memories;

	public List<JsonObject> getMemories() {
		return memories;
	}
}
