/*
 * Drives manualSync into each failure the channel can report, using a second loopback
 * ServerSocket. That socket is either closed, silent, or answers with bytes the test chooses.
 * answer() runs the peer on its own thread and counts down taken once the whole request has been
 * read. This lets the abort test act only while the request is in flight.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The errors an exchange with the server ends in: unreachable, timeout, abort, bad MAC. */
public class ChannelErrorsTest extends ServerTest {
	private ServerSocket other;
	private final CountDownLatch taken = new CountDownLatch(1);

	@Before
	public void activateDevice() throws Exception {
		activate(1001);
		// Port 0 picks a free port, and the backlog of 5 on the loopback address keeps the peer
		// local.
		other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@After
	public void closeOther() throws Exception {
		other.close();
	}

	@Test
	public void unreachableServerIsACommsError() throws Exception {
		// Closing the socket first leaves a port number with nothing listening on it, so the
		// connect fails.
		other.close();
		api.setIpAndPort("127.0.0.1", other.getLocalPort());

		assertEquals(Errors.COMMS_ERROR, error(api::manualSync));
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		answer(null);
		// Builds a separate instance with a timeout of 300, far below the peer's 10000 ms sleep,
		// so the read gives up first; it logs in on its own.
		VCCApi impatient = newApi(300);
		impatient.login(PIN);
		impatient.setIpAndPort("127.0.0.1", other.getLocalPort());

		assertEquals(Errors.TIMEOUT, error(impatient::manualSync));
	}

	@Test
	public void abortEndsTheSync() throws Exception {
		answer(null);
		api.setIpAndPort("127.0.0.1", other.getLocalPort());
		// A one-element array lets the lambda on the sync thread pass the error code back to the
		// test thread.
		final int[] code = new int[1];
		Thread sync = new Thread(() -> {
			try {
				code[0] = error(api::manualSync);
			} catch (Exception e) {
			}
		});
		sync.start();
		// Waiting on taken ensures the request has been fully read by the peer before abortAction.
		// The abort therefore hits a sync that is blocked waiting for the reply.
		taken.await();

		api.abortAction();

		// The join is bounded, so a sync that ignores the abort fails the assertion instead of
		// hanging the test.
		sync.join(5000);
		assertEquals(Errors.USER_ABORTED, code[0]);
	}

	@Test
	public void answerWithABadMacIsInvalidData() throws Exception {
		answer(new byte[] { 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8 });
		api.setIpAndPort("127.0.0.1", other.getLocalPort());

		assertEquals(Errors.INVALID_DATA_RECEIVED, error(api::manualSync));
	}

	/**
	 * Takes one request on the other port and answers with these bytes after the request's session
	 * id (null: no answer, the connection stays open), then waits for the client to close.
	 */
	private void answer(final byte[] rest) {
		new Thread(() -> {
			try (Socket socket = other.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// A request starts with a 22-byte header whose bytes 4 and 5 hold the big-endian
				// length of the body that follows. For example, 0x01 0x20 means 256 + 32 = 288
				// body bytes, which are read and discarded.
				byte[] header = new byte[22];
				in.readFully(header);
				in.readFully(new byte[((header[4] & 255) << 8) | (header[5] & 255)]);
				taken.countDown();
				if (rest == null) {
					Thread.sleep(10000);
				}
				OutputStream out = socket.getOutputStream();
				// The reply repeats the first two header bytes before the given bytes.
				out.write(header, 0, 2);
				out.write(rest);
				// Blocks until the client closes, so the peer does not close the socket while the
				// client is still reading.
				in.read();
			} catch (Exception e) {
			}
		}).start();
	}
}
