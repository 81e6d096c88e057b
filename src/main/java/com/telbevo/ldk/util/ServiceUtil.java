package com.telbevo.ldk.util;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Builds the HTTP client and requests for LdkRuntimeRestAPI, reads response bodies and closes
 * what a call opened.
 */
public class ServiceUtil {

	// logger
	private static final Log log = LogFactory.getLog(ServiceUtil.class);

	/*
	 * a client for the URL; the default client serves http and https
	 */
	public static CloseableHttpClient createHttpClient(String url) {
		return HttpClients.createDefault();
	}

	public static HttpPost createHttpPost(int timeout, String url, String body, Map<String, String> headers) {
		HttpPost httpPost = new HttpPost(url);
		setUp(httpPost, timeout, headers);
		httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return httpPost;
	}

	public static HttpGet createHttpGet(int timeout, String url, Map<String, String> headers) {
		HttpGet httpGet = new HttpGet(url);
		setUp(httpGet, timeout, headers);
		return httpGet;
	}

	public static HttpDelete createHttpDelete(int timeout, String url, Map<String, String> headers) {
		HttpDelete httpDelete = new HttpDelete(url);
		setUp(httpDelete, timeout, headers);
		return httpDelete;
	}

	private static void setUp(HttpRequestBase request, int timeout, Map<String, String> headers) {
		// The path is signed, so it must go out as given: no URI normalising (a "//" stays).
		request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
				.setNormalizeUri(false).build());
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			request.setHeader(entry.getKey(), entry.getValue());
		}
	}

	public static String getDataFromResponse(CloseableHttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public static void closeHttpClient(CloseableHttpClient client, CloseableHttpResponse response) {
		try {
			if (response != null)
				response.close();
			client.close();
		} catch (IOException e) {
			log.error("Close http client failed with Exception :" + e.getMessage());
		}
	}
}
