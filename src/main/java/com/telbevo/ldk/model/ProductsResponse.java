package com.telbevo.ldk.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * One page of products, each as the server sends it.
 */
public class ProductsResponse {

	private List<JsonObject> products;

	public List<JsonObject> getProducts() {
		return products;
	}
}
