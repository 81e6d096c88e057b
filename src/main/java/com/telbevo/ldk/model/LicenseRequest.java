package com.telbevo.ldk.model;

import com.google.gson.Gson;

/**
 * Login body, naming the feature to log in to.
 */
public class LicenseRequest {

	private int featureId;

	public LicenseRequest(int featureId) {
		this.featureId = featureId;
	}

	/*
	 * the JSON body, the one string that is both signed and sent
	 */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
