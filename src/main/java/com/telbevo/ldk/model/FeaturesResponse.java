package com.telbevo.ldk.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * One page of features, each as the server sends it.
 */
public class FeaturesResponse {

	private List<JsonObject> features;

	public List<JsonObject> getFeatures() {
		return features;
	}
}
