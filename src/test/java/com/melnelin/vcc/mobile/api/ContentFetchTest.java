package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 28: content fetched through app.http.HttpConnection. A sync's appearance update fetches it
 * (SyncTest); here a missing page and an unreachable host give null.
 */
public class ContentFetchTest extends ActivatedDeviceTest {

	@Test
	public void failedFetchGivesNull() throws Exception {
		String url = server.publishAppearance(3, new byte[] {'P', 'K', 5, 6});
		assertNull(ResponseFetcher.fetch(url.replace("3.zip", "4.zip"), api));
		assertNull(ResponseFetcher.fetch("http://127.0.0.1:" + closedPort() + "/3.zip", api));
	}
}
