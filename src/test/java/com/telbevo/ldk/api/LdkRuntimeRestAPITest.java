package com.telbevo.ldk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telbevo.ldk.model.LicenseRequest;
import com.telbevo.ldk.stub.LdkRuntimeServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each call of LdkRuntimeRestAPI against the server stand-in, which refuses them all. The client
 * only logs why a call failed, so the tests read the reason from its log.
 */
public class LdkRuntimeRestAPITest {

	private static final String REFUSED = "Licence refused: ";

	private LdkRuntimeServerStub server;
	private String port;
	private final List<String> messages = new ArrayList<String>();
	private final Logger logger = Logger.getLogger(LdkRuntimeRestAPI.class.getName());
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			messages.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new LdkRuntimeServerStub(0, "demo:s3cret", "alice:t0ken", 100);
		port = String.valueOf(server.getPort());
		logger.addHandler(handler);
	}

	@After
	public void tearDown() {
		logger.removeHandler(handler);
		server.stop();
	}

	private String lastMessage() {
		return messages.get(messages.size() - 1);
	}

	@Test
	public void identityLoginMeetsRefusal() throws Exception {
		LdkRuntimeRestAPI api = new LdkRuntimeRestAPI("37", "demo:s3cret@127.0.0.1", "http", null, port);
		assertNull(api.login(new LicenseRequest(1)));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "POST /sessions, X-LDK-Trace-Id:"));
	}

	@Test
	public void identityThatDoesNotVerifyGets401() throws Exception {
		// a wrong secret signs wrongly; an identity without ":" sends no identity header at all
		for (String identity : new String[] { "demo:wrong", "demo" }) {
			LdkRuntimeRestAPI api = new LdkRuntimeRestAPI("37", identity, "http", "127.0.0.1", port);
			assertNull(api.login(new LicenseRequest(1)));
			assertTrue(identity, messages.contains("Login failed with status = 401"));
			messages.clear();
		}
	}

	@Test
	public void userIdAndTokenMeetRefusal() throws Exception {
		LdkRuntimeRestAPI api = new LdkRuntimeRestAPI("37", "t0ken", "alice", "http", "127.0.0.1", port);
		assertNull(api.getKeyList(0, 10));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /keys"));

		api = new LdkRuntimeRestAPI("37", "wrong", "alice", "http", "127.0.0.1", port);
		assertNull(api.getKeyList(0, 10));
		assertTrue(messages.contains("Get key list failed with status = 401"));
	}

	@Test
	public void eachCallReachesItsPath() throws Exception {
		LdkRuntimeRestAPI api = new LdkRuntimeRestAPI("37", "demo:s3cret", "http", "127.0.0.1", port);
		assertNull(api.logout());
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "DELETE /sessions/,"));
		assertNull(api.refreshSession());
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "POST /sessions//refresh,"));
		assertNull(api.getKeyList(0, 10));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /keys,"));
		assertNull(api.getProudctList(0, 10));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /products,"));
		assertNull(api.getFeatureList(0, 10));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /features,"));
		assertNull(api.getMemoryList(0, 10));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /memories,"));
		assertNull(api.readMemory(1, 0, 16));
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /sessions//read,"));
	}

	@Test
	public void waitsForRetryAfterBeforeNextCall() throws Exception {
		server.stop();
		server = new LdkRuntimeServerStub(0, "demo:s3cret", "alice:t0ken", 1);
		LdkRuntimeRestAPI api = new LdkRuntimeRestAPI("37", "demo:s3cret", "http", "127.0.0.1",
				String.valueOf(server.getPort()));
		api.getKeyList(0, 10);
		api.getKeyList(0, 10);
		assertEquals(1000, api.retryAfterTime);

		long start = System.currentTimeMillis();
		api.getKeyList(0, 10);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(0, api.retryAfterTime);
		assertTrue(lastMessage(), lastMessage().contains(REFUSED + "GET /keys"));
	}
}
