/*
 * Base for tests that need an activated device: each test starts with account 1001 activated. The
 * helpers give a restarted or logged-in library, a store file path and a port with nothing
 * listening.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A device activated against the stand-in server, with the Cheque account linked. */
public abstract class ActivatedDeviceTest extends ServerTest {

	@Before
	public void activateDevice() throws Exception {
		activate(1001);
	}

	@After
	public void resetHistorySize() {
		// Reset to 10, so a test that changes the static size leaves no change behind for the next
		// test.
		VCCApi.historySize = 10;
	}

	/** The library as the app builds it on its next start. */
	VCCApi newApi() {
		return newApi(5000);
	}

	VCCApi loggedIn() throws Exception {
		VCCApi restarted = newApi();
		assertTrue(restarted.login(PIN));
		return restarted;
	}

	static File store(int slot) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.melnelin.file" + slot);
	}

	static int closedPort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket leaves that port with no
		// listener.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}
}
