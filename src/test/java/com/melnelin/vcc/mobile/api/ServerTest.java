/*
 * Base fixture for the library tests. Before each test it starts a CardServer on a free port with
 * two accounts and builds a VCCApi aimed at it with a handler that records every event. It also
 * keeps the device's registration code, and it stops the server after each test. Subclasses call
 * activate, event, balance and error to drive the library and inspect its results.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.fail;

import cardserver.CardServer;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as the app builds it (VCCApi with a handler and the app's context) against the
 * stand-in card server on a loopback port, with two bank accounts there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static final String PIN = "4321";

	CardServer server;
	VCCApi api;
	String registrationCode;
	/** Events the library handed on, as { code, data }. */
	final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

	/**
	 * Records every event in order. The list is copy-on-write so that a test can iterate it while
	 * another thread, such as a background sync, is still adding to it.
	 */
	final VCCEventHandler handler = new VCCEventHandler() {
		public void handle(int eventCode, Object eventData) {
			events.add(new Object[] { eventCode, eventData });
		}

		public int getVersion(int forWhat) {
			return 0;
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server choose a free port, which is read back through getPort.
		server = new CardServer(0);
		server.openAccount(1001, "Cheque", 100000);
		server.openAccount(2002, "Savings", 5000);
		api = newApi(5000);
		registrationCode = api.getRegistrationCode();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	VCCApi newApi(int timeout) {
		// Instances differ only in timeout: the host, port, handler and application context are
		// always the same.
		return new VCCApi("Android03", "127.0.0.1", server.getPort(), timeout, handler, RuntimeEnvironment.getApplication());
	}

	/** Registers the device on the server with these accounts and activates it with the code handed out. */
	void activate(int... accountIds) throws VCCApiException {
		api.activateAPI(PIN, server.register(registrationCode, "J SMITH", accountIds));
	}

	/** The data of the last event with this code, or null. */
	Object event(int code) {
		Object data = null;
		for (Object[] event : events) {
			// Keeps overwriting data on each match, so the last matching event wins and null means
			// none was seen.
			if ((Integer) event[0] == code) data = event[1];
		}
		return data;
	}

	long balance(int account, String which) throws VCCApiException {
		Hashtable table = api.getBalanceEnquiry((byte) account);
		return Long.parseLong((String) table.get(which));
	}

	interface Call {
		void run() throws Exception;
	}

	/** The error code the call fails with. */
	static int error(Call call) throws Exception {
		// Only VCCApiException is caught; any other exception propagates and fails the test.
		try {
			call.run();
		} catch (VCCApiException e) {
			return e.getErrorCode();
		}
		// A call that returns normally fails the test here; the return after it is never reached.
		fail("no error");
		return -1;
	}
}
