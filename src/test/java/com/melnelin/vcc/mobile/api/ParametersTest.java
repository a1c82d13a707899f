/*
 * Reads the values activation left on the device. Parameter 1 is available without a login,
 * parameter 2 only after one, and any other index is a GENERAL_SYSTEM_ERROR. Also checks the
 * Platform and Number entries of the phone info and API version 18.
 */
package com.melnelin.vcc.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import org.junit.Test;

/** Parameters, phone information and version (setIpAndPort: ChannelErrorsTest). */
public class ParametersTest extends ActivatedDeviceTest {

	@Test
	public void parametersComeFromTheActivation() throws Exception {
		VCCApi api = newApi();
		assertEquals("C100001", api.getParameter(1));
		assertEquals(Errors.NOT_LOGGED_IN, error(() -> api.getParameter(2)));
		assertTrue(api.login(PIN));
		// After login, parameter 2 is a 14-digit value beginning with 20.
		assertTrue(api.getParameter(2).matches("20\\d{12}"));
		assertEquals(Errors.GENERAL_SYSTEM_ERROR, error(() -> api.getParameter(3)));

		Hashtable info = api.getPhoneInfo();
		assertNotNull(info.get("Platform"));
		assertNotNull(info.get("Number"));
		assertEquals(18, api.getVCCApiVersion());
	}
}
