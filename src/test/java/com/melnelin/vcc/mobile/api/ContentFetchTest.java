/*
 * Calls ResponseFetcher.fetch directly, against the card server and against a hand-driven
 * ServerSocket. A wrong path and a closed port both yield null rather than an exception. A minimal
 * HTTP reply checks that the body comes back and that the client then closes its side.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Content fetched through app.http.HttpConnection. A sync's appearance update fetches it
 * (SyncTest); here a missing page and an unreachable host give null, and a fetch closes its
 * connection.
 */
public class ContentFetchTest extends ActivatedDeviceTest {

	@Test
	public void failedFetchGivesNull() throws Exception {
		String url = server.publishAppearance(3, new byte[] {'P', 'K', 5, 6});
		// Swapping 3.zip for 4.zip asks for a version that was never published.
		assertNull(ResponseFetcher.fetch(url.replace("3.zip", "4.zip"), api));
		assertNull(ResponseFetcher.fetch("http://127.0.0.1:" + closedPort() + "/3.zip", api));
	}

	@Test
	public void fetchClosesItsConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<byte[]> fetch = new FutureTask<byte[]>(
					() -> ResponseFetcher.fetch("http://127.0.0.1:" + listener.getLocalPort() + "/page", api));
			new Thread(fetch).start();
			Socket socket = listener.accept();
			socket.setSoTimeout(5000);
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Reads request lines up to the blank line that ends the HTTP headers, and only then
			// answers.
			while (!request.readLine().isEmpty()) {
			}
			socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi".getBytes());

			assertArrayEquals("hi".getBytes(), fetch.get());
			// -1 means end of stream, so the fetch closed its connection after taking the two-byte
			// body. A connection left open would instead run into the 5 s socket timeout and fail
			// the test.
			assertEquals(-1, request.read());
			socket.close();
		}
	}
}
