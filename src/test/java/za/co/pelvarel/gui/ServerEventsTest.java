/*
 * Runs the Sync screen against the test card server after setting up one server event (move,
 * appearance zip, display message, block). Each test then checks what the app kept from that
 * event: preferences, unpacked resources, a toast or the started activities. The server state is
 * always set before Sync is opened, so the event arrives in the answer to that sync.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melnelin.vcc.mobile.api.VCCEventHandler;
import com.symerex.vcc.MVCClientApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The events the server sends on a sync (the Sync screen), as the app handles them.
 */
public class ServerEventsTest extends ServerAppTest {

	private Sync sync() throws Exception {
		Sync sync = open(Sync.class);
		waitLoaded(sync);
		return sync;
	}

	@Test
	public void hostUpdateKeepsTheNewHostAndPort() throws Exception {
		// Port 0 makes the server pick a free port, and the returned port is the one the app must
		// store.
		int moved = server.moveTo("127.0.0.1", 0);
		sync();
		assertEquals(moved, main.pref.port);
		assertEquals(1, main.getVersion(VCCEventHandler.VERSION_HOST));

		// Restarting checks that the new host and port were persisted, not only held in memory.
		restartApp();
		assertEquals("127.0.0.1", main.pref.host);
		assertEquals(moved, main.pref.port);
	}

	@Test
	public void appearanceUpdateUnpacksTheZipOnceAndItsStringsShow() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("values/strings.xml"));
		zip.write("<resources><string name=\"vc_account\">Gold account</string></resources>".getBytes());
		// A directory listed after a file in it already exists when it is reached.
		zip.putNextEntry(new ZipEntry("values/"));
		zip.close();
		// The server offers version 2 only to an app that reports an older appearance version.
		server.publishAppearance(2, bytes.toByteArray());

		sync();
		assertEquals("Gold account", Res.getRes("vc_account"));
		assertEquals(2, main.pref.appearance_version);
		assertEquals(2, main.getVersion(VCCEventHandler.VERSION_APPEARENCE));

		// The app answers version 2 now, so the server does not send the zip again.
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.symerex.vcc");
		Res.delReso();
		sync();
		assertFalse(dir.exists());
	}

	@Test
	public void displayMessageIsShown() throws Exception {
		server.queueMessage(main.regCode, 1, "Your statement is ready");
		sync();
		assertEquals("Your statement is ready", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void applicationBlockOpensPinBlocked() throws Exception {
		server.block(main.regCode, "Call your bank");
		final Sync sync = open(Sync.class);
		// Sync is opened directly rather than through sync(), and the test waits for it to finish
		// with an error code set.
		waitFor(() -> sync.isFinishing() && main.error_code != 0);
		List<String> started = new ArrayList<String>();
		// The blocked screen may come at any place among the next three started activities, so the
		// test collects three and checks only that it is one of them.
		for (int i = 0; i < 3; i++) {
			started.add(nextStarted());
		}
		assertTrue(started.toString(), started.contains(PINBlocked.class.getName()));
		// The block must also leave the library's API not activated.
		assertFalse(MVCClientApplication.vccApi.isActivated());
	}
}
