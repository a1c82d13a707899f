package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import org.junit.Test;

/** Job 28: content fetched through app.http.HttpConnection, as a sync's appearance update does. */
public class ContentFetchTest extends ActivatedDeviceTest {
	private final byte[] zip = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	@Test
	public void syncFetchesThePublishedAppearance() throws Exception {
		String url = server.publishAppearance(3, zip);
		loggedIn().manualSync();

		Hashtable appearance = (Hashtable) event(VCCEventHandler.EVENT_APPEARENCE_UPDATE);
		assertEquals(url, appearance.get("url"));
		assertArrayEquals(zip, (byte[]) appearance.get("file"));
	}

	@Test
	public void failedFetchGivesNull() throws Exception {
		String url = server.publishAppearance(3, zip);
		assertNull(ResponseFetcher.fetch(url.replace("3.zip", "4.zip"), api));
		assertNull(ResponseFetcher.fetch("http://127.0.0.1:" + closedPort() + "/3.zip", api));
	}
}
