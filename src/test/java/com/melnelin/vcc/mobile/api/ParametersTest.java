package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 27: parameters, phone information, version and the server address. */
public class ParametersTest extends ActivatedDeviceTest {

	@Test
	public void parametersComeFromTheActivation() throws Exception {
		VCCApi api = newApi();
		assertEquals("C100001", api.getParameter(1));
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> api.getParameter(2)));
		assertTrue(api.login(PIN));
		assertTrue(api.getParameter(2).matches("20\\d{12}"));
		assertEquals(Errors.GENERAL_SYSTEM_ERROR, error(() -> api.getParameter(3)));

		Hashtable info = api.getPhoneInfo();
		assertNotNull(info.get("Platform"));
		assertNotNull(info.get("Number"));
		assertEquals(18, api.getVCCApiVersion());
	}

	@Test
	public void setIpAndPortPointsTheChannelAtTheServer() throws Exception {
		VCCApi api = new VCCApi("Android03", "127.0.0.1", closedPort(), 5000, handler, RuntimeEnvironment.getApplication());
		assertTrue(api.login(PIN));
		assertEquals(Errors.COMMS_ERROR, error(() -> api.manualSync()));
		api.setIpAndPort("127.0.0.1", server.getPort());
		api.manualSync();
		assertEquals(Errors.SUCCESS, api.getError());
	}
}
