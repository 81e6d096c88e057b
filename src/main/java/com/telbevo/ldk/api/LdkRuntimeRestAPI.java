/*
 * Wraps a licensing runtime REST service for one vendor, built either with an identity string
 * whose secret signs each request with HMAC-SHA256, or with a user id and bearer token. The
 * constructor chooses which auth headers createMapHeaders emits. Every public call then builds a
 * URL under serverUrl, attaches those headers plus the instance id and any saved cookie, and
 * sleeps off a pending 429 delay before sending. On success it parses the JSON with Gson. Calls
 * share mutable state: login stores sessionId for logout, refresh and readMemory, and any response
 * may update the cookie or the retry delay.
 */
package com.telbevo.ldk.api;

import com.google.gson.Gson;
import com.telbevo.ldk.model.ErrorInfo;
import com.telbevo.ldk.model.FeaturesResponse;
import com.telbevo.ldk.model.KeysResponse;
import com.telbevo.ldk.model.LicenseRequest;
import com.telbevo.ldk.model.LicenseResponse;
import com.telbevo.ldk.model.LogoutResponse;
import com.telbevo.ldk.model.MemoriesResponse;
import com.telbevo.ldk.model.ProductsResponse;
import com.telbevo.ldk.model.ReadMemoryResponse;
import com.telbevo.ldk.util.HmacSHA256Util;
import com.telbevo.ldk.util.ServiceUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Each instance keeps its own session id, cookie and retry delay, and every request updates them
 * without synchronization.
 */
public class LdkRuntimeRestAPI {

	// constants
	private static final int TIMEOUT = 30000;
	/**
	 * Prefix inserted between host and vendor id in every URL, and also part of the string that is
	 * signed.
	 */
	private static final String URL_COMMON = "/sentinel/ldk_runtime/v1/vendors/";
	/**
	 * Fixed value mixed with the identity secret in generateSignature before the request text is
	 * hashed.
	 */
	private static final String DEFALUT_SECRET = "X-LDK-Identity-WS-V1";
	private static final String PAGE_INDEX = "pageStartIndex=";
	private static final String PAGE_SIZE = "&pageSize=";
	/**
	 * HTTP status that triggers the Retry-After handling instead of an error.
	 */
	private static final int TOO_MANY_REQUEST = 429;
	private static final String LDK_HEADER = "X-LDK-Instance";
	private static final String HEADER_AUTHORIZATION_IDENTITY = "X-LDK-Identity-WS";
	private static final String HEADER_USER_ID = "X-LDK-User-Id";
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String MEMORY_ID = "memoryId=";
	private static final String OFFSET = "&offset=";
	private static final String LENGTH = "&length=";

	// logger
	private static final Log log = LogFactory.getLog(LdkRuntimeRestAPI.class);

	// member attributes
	String serverUrl = "", serverPort = "";
	/**
	 * Identity id and secret stay empty unless the identity string splits into exactly two parts
	 * on ":"; an empty secret turns signing off.
	 */
	String identityId = "";
	String identitySecret = "";
	String vendorId = "";
	/**
	 * Filled by a successful login; logout, refreshSession and readMemory put it in their paths,
	 * so they need login first.
	 */
	String sessionId = "";
	String userId = "";
	String accessToken = "";
	/**
	 * Milliseconds to sleep before the next request, taken from a 429 response; zero means no
	 * wait.
	 */
	long retryAfterTime = 0;
	/**
	 * Random UUID made once per instance and sent as X-LDK-Instance on every request.
	 */
	String instanceId = "";
	/**
	 * Only the value of the first set-cookie header from the latest successful response; it is
	 * echoed back as a Cookie header.
	 */
	String cookieHeader = "";
	CookieStore cookieStore;
	/**
	 * Names of the auth headers that createMapHeaders builds; the constructor used decides whether
	 * it holds the identity header or the user id and Authorization pair.
	 */
	String header[];

	/*
	 * constructor for identity
	 */
	public LdkRuntimeRestAPI(String vendor_id, String identity, String schema, String server_url, String port) {
		// Accepts "id:secret@host" or "id:secret". For example "a:b@srv" gives identityId "a",
		// secret "b", and "srv" as host when server_url is null or empty.
		String[] identityArr;
		String[] identityTmp;
		// A null identity leaves id and secret empty, so no signed header will be sent.
		if (identity != null) {
			identityArr = identity.split("@");
			// With more than one "@" the length is not 2, and the whole string is split on ":"
			// instead.
			if (identityArr.length == 2) {
				if (server_url == null || server_url.isEmpty())
					server_url = identityArr[1];
				identityTmp = identityArr[0].split(":");
				if (identityTmp.length == 2) {
					identityId = identityTmp[0];
					identitySecret = identityTmp[1];
				}
			} else {
				identityTmp = identity.split(":");
				if (identityTmp.length == 2) {
					identityId = identityTmp[0];
					identitySecret = identityTmp[1];
				}
			}
		}

		vendorId = vendor_id;

		// A null or empty port leaves the port out of the URL, so the scheme's default port
		// applies.
		if (port == null || port.isEmpty())
			serverUrl = schema + "://" + server_url + URL_COMMON + vendorId;
		else
			serverUrl = schema + "://" + server_url + ":" + port + URL_COMMON + vendorId;

		// generate instance id
		instanceId = UUID.randomUUID().toString();

		// A context with a cookie store is created here, but requests in this class carry cookies
		// through cookieHeader instead.
		HttpClientContext localContext = HttpClientContext.create();
		cookieStore = new BasicCookieStore();
		localContext.setCookieStore(cookieStore);
		// Identity mode: only the signed X-LDK-Identity-WS header is produced per request.
		header = new String[1];
		header[0] = HEADER_AUTHORIZATION_IDENTITY;
	}

	/*
	 * constructor for user id and access token
	 */
	public LdkRuntimeRestAPI(String vendor_id, String token, String userid, String schema, String server_url,
			String port) {

		// Token mode: no identity secret is set, so generateHeaderValue is never reached from this
		// mode.
		vendorId = vendor_id;
		userId = userid;
		accessToken = token;
		if (port == null || port.isEmpty())
			serverUrl = schema + "://" + server_url + URL_COMMON + vendorId;
		else
			serverUrl = schema + "://" + server_url + ":" + port + URL_COMMON + vendorId;

		// generate instance id
		instanceId = UUID.randomUUID().toString();

		HttpClientContext localContext = HttpClientContext.create();
		cookieStore = new BasicCookieStore();
		localContext.setCookieStore(cookieStore);
		// Token mode sends both X-LDK-User-Id and "Authorization: Bearer <token>" on every
		// request.
		header = new String[2];
		header[0] = HEADER_USER_ID;
		header[1] = HEADER_AUTHORIZATION;
	}

	/**
	 * apiUrl is the path after the vendor id, without query string, and str is the body text. Both
	 * are used only for the identity signature.
	 */
	private Map<String, String> createMapHeaders(String apiUrl, String str) {
		Map<String, String> mapHeaders = new HashMap<String, String>();
		for (int i = 0; i < header.length; i++) {
			switch (header[i]) {
			// If signing throws, the error is logged and the request goes out without the identity
			// header, rather than failing here.
			case HEADER_AUTHORIZATION_IDENTITY: {
				try {
					if (!identitySecret.isEmpty())
						mapHeaders.put(HEADER_AUTHORIZATION_IDENTITY, generateHeaderValue(apiUrl, str));
				} catch (Exception e) {
					log.error("Create headers failed with Exception :" + e.getMessage());
				}
				break;
			}
			case HEADER_USER_ID: {
				mapHeaders.put(HEADER_USER_ID, userId);
				break;
			}
			case HEADER_AUTHORIZATION: {
				mapHeaders.put(HEADER_AUTHORIZATION, "Bearer " + accessToken);
				break;
			}
			}
		}
		return mapHeaders;
	}

	/**
	 * Overwrites cookieHeader only when the response has a set-cookie header, so the previous
	 * cookie survives responses that send none.
	 */
	void getCookiesFromResponse(CloseableHttpResponse response) {
		Header[] cookies = response.getHeaders("set-cookie");
		if (cookies.length > 0)
			cookieHeader = cookies[0].getValue();
	}

	/**
	 * Retry-After is read as whole seconds, so "5" becomes 5000 ms. Without the header the
	 * previous delay is kept, and the message is logged in both cases.
	 */
	void setRetryAfterTime(CloseableHttpResponse response) {
		Header[] headers = response.getHeaders("Retry-After");
		if (headers != null && headers.length > 0)
			retryAfterTime = Integer.parseInt(headers[0].getValue()) * 1000;

		log.error("Failed with too many request at server side.");
	}

	/**
	 * Called before each request and outside its try block, so an interrupt during the sleep
	 * reaches the caller. The delay is used once and then cleared.
	 */
	void isNeedToWait() throws InterruptedException {
		if (retryAfterTime != 0) {
			log.info("Need to wait for " + retryAfterTime / 1000 + " seconds");
			Thread.sleep(retryAfterTime);
			retryAfterTime = 0;
		}
	}

	/*
	 * 
	 * request related functions
	 */

	public String getCurrentDate() {
		// The timestamp goes into both the signed string and the header, so the two must come from
		// this single call.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Gives a second-resolution UTC stamp shaped like yyyy-MM-ddTHH:mm:ssZ. A new formatter is
		// made per call because SimpleDateFormat is not thread-safe.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted
																			// "Z"
																			// to
																			// indicate
																			// UTC,
																			// no
																			// timezone
																			// offset
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	/**
	 * Builds "V1, Identity=<id>, RequestDate=<date>, Signature=<hex>". With an empty secret it
	 * returns "".
	 */
	private String generateHeaderValue(String apiUrl, String str) throws Exception {
		String headerValue = "";
		if (!identitySecret.isEmpty()) {
			String requestDateStr = getCurrentDate();
			// For id "id1", vendor "42", apiUrl "/keys" and an empty body, this signs "id1" + date
			// + "/sentinel/ldk_runtime/v1/vendors/42/keys^". The query string is not part of it.
			String toBeSign = identityId + requestDateStr + URL_COMMON + vendorId + apiUrl + "^" + str;
			String signature = generateSignature(identitySecret, toBeSign);
			headerValue = "V1, Identity=" + identityId + ", RequestDate=" + requestDateStr + ", Signature=" + signature;
		}
		return headerValue;
	}

	/**
	 * Two nested hmacSHA256 calls: the first combines the secret bytes with the fixed constant,
	 * the second combines that result with the message bytes. The final bytes are rendered as hex.
	 * All strings use the platform default charset.
	 */
	private String generateSignature(String key, String message) throws Exception {
		return HmacSHA256Util.byteArrayToHexString(
				HmacSHA256Util.hmacSHA256(HmacSHA256Util.hmacSHA256(key.getBytes(), DEFALUT_SECRET.getBytes()), message.getBytes()));
	}

	/*
	 * handle response data
	 */
	private void handleErrorInfo(CloseableHttpResponse httpResponse) throws Exception {
		// Turns a non-success JSON body into an exception whose text is the server message plus
		// the X-LDK-Trace-Id header value, which must be present.
		Gson gson = new Gson();
		ErrorInfo errorInfo = gson.fromJson(ServiceUtil.getDataFromResponse(httpResponse), ErrorInfo.class);
		throw new Exception(errorInfo.getMessage() + ", X-LDK-Trace-Id:"
				+ httpResponse.getHeaders("X-LDK-Trace-Id")[0].getValue());
	}

	/*
	 * 
	 * 
	 * 
	 * public APIs
	 */
	public LicenseResponse login(LicenseRequest request) throws Exception {
		// Returns the parsed response on 200/201. In every other case it returns null: 401 and
		// other errors are thrown inside the try, caught below and only logged.
		LicenseResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String strUrl = serverUrl + "/sessions";
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		// The same request.toString() is both the posted body and the signed text, so they always
		// match.
		HttpPost httpPost = ServiceUtil.createHttpPost(TIMEOUT, strUrl, request.toString(), createMapHeaders("/sessions", request.toString()));
		httpPost.setHeader(LDK_HEADER, instanceId);
		// The cookie from an earlier response is replayed to keep the server-side session
		// affinity.
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpPost.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 201) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, LicenseResponse.class);
					// Saves the session id that later session-scoped calls put in their URL paths.
					sessionId = ret.getSessionId();
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String str = "Login failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(str);
					throw new Exception(str);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Login failed with Exception :" + e.getMessage());
		} finally {
			// Runs even when execute fails, with httpResponse possibly still null.
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Deletes the session named by sessionId. sessionId is not cleared afterwards, and the result
	 * is null on any failure.
	 */
	public LogoutResponse logout()
			throws Exception {
		LogoutResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		// Before any login sessionId is "", which yields the path "/sessions/".
		String str = "/sessions/" + sessionId;
		String strUrl = serverUrl + str;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpDelete httpDelete = ServiceUtil.createHttpDelete(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpDelete.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpDelete.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpDelete);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 201) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, LogoutResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Logout failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Logout failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Posts an empty body to the refresh path. The empty string is both body and signed text, and
	 * on success sessionId is left unchanged.
	 */
	public LicenseResponse refreshSession()
			throws Exception {
		LicenseResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String str = "/sessions/" + sessionId + "/refresh";
		String strUrl = serverUrl + str;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpPost httpPost = ServiceUtil.createHttpPost(TIMEOUT, strUrl, "", createMapHeaders(str, ""));
		httpPost.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpPost.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 201) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, LicenseResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Refresh session failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Refresh session failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Paged listing. For example startIndex 0 and pageSize 10 request
	 * "/keys?pageStartIndex=0&pageSize=10", while only "/keys" is signed.
	 */
	public KeysResponse getKeyList(int startIndex, int pageSize)
			throws Exception {
		KeysResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String str = "/keys";
		String strUrl = serverUrl + str + "?" + PAGE_INDEX + startIndex + PAGE_SIZE + pageSize;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpGet httpGet = ServiceUtil.createHttpGet(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpGet.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpGet.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				// The listing calls treat only 200 as success. A 201 here goes to handleErrorInfo.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, KeysResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Get key list failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Get key list failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		// Null when the call failed or was throttled, so callers must check before use.
		return ret;
	}

	/**
	 * Same request flow as getKeyList, applied to the products path.
	 */
	public ProductsResponse getProudctList(int startIndex, int pageSize)
			throws Exception {
		ProductsResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String str = "/products";
		String strUrl = serverUrl + str + "?" + PAGE_INDEX + startIndex + PAGE_SIZE + pageSize;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpGet httpGet = ServiceUtil.createHttpGet(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpGet.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpGet.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, ProductsResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Get product list failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Get product list failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Same request flow as getKeyList, applied to the features path, returning a FeaturesResponse
	 * or null.
	 */
	public FeaturesResponse getFeatureList(int startIndex, int pageSize)
			throws Exception {
		FeaturesResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String str = "/features";
		String strUrl = serverUrl + str + "?" + PAGE_INDEX + startIndex + PAGE_SIZE + pageSize;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpGet httpGet = ServiceUtil.createHttpGet(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpGet.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpGet.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, FeaturesResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Get feature list failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Get feature list failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Same request flow as getKeyList, applied to the memories path.
	 */
	public MemoriesResponse getMemoryList(int startIndex, int pageSize)
			throws Exception {
		MemoriesResponse ret = null;
		CloseableHttpResponse httpResponse = null;
		String str = "/memories";
		String strUrl = serverUrl + str + "?" + PAGE_INDEX + startIndex + PAGE_SIZE + pageSize;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpGet httpGet = ServiceUtil.createHttpGet(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpGet.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpGet.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, MemoriesResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Get memory list failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Get memory list failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		return ret;
	}

	/**
	 * Reads length units starting at offset from memory id within the current session, so login
	 * must have set sessionId.
	 */
	public ReadMemoryResponse readMemory(int id, int offset, int length)
			throws Exception {
		ReadMemoryResponse ret = null;
		CloseableHttpResponse httpResponse = null;

		String str = "/sessions/" + sessionId + "/read";
		// Example: id 1, offset 0, length 16 append "?memoryId=1&offset=0&length=16". The
		// signature covers only "/sessions/<sessionId>/read".
		String strUrl = serverUrl + str + "?" + MEMORY_ID + id + OFFSET + offset + LENGTH + length;
		String dataResp = null;

		CloseableHttpClient httpClient = ServiceUtil.createHttpClient(strUrl);
		HttpGet httpGet = ServiceUtil.createHttpGet(TIMEOUT, strUrl, createMapHeaders(str, ""));
		httpGet.setHeader(LDK_HEADER, instanceId);
		if (cookieHeader != null && !cookieHeader.isEmpty())
			httpGet.addHeader("Cookie", cookieHeader);
		isNeedToWait();
		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					dataResp = ServiceUtil.getDataFromResponse(httpResponse);
					Gson gson = new Gson();
					ret = gson.fromJson(dataResp, ReadMemoryResponse.class);
					getCookiesFromResponse(httpResponse);
				} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					String strError = "Read memory failed with status = " + httpResponse.getStatusLine().getStatusCode();
					log.error(strError);
					throw new Exception(strError);
				} else if (httpResponse.getStatusLine().getStatusCode() == TOO_MANY_REQUEST) {
					setRetryAfterTime(httpResponse);
				} else {
					// Any other status, including 201, becomes an exception with the server
					// message, which the catch below then logs.
					handleErrorInfo(httpResponse);
				}
			}
		} catch (Exception e) {
			log.error("Read memory failed with Exception :" + e.getMessage());
		} finally {
			ServiceUtil.closeHttpClient(httpClient, httpResponse);
		}
		// The parsed memory data, or null after any logged failure or a 429.
		return ret;
	}

}
