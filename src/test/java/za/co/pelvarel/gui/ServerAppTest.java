/*
 * Base for tests that need an activated app. Before each test it starts a card server with one
 * account, points the app's preferences at it on the loopback address, starts the launcher, and
 * then activates the library with PIN and a code the server registers for the launcher's regCode.
 * The order matters: the preferences must be written before the launcher starts, and the
 * registration needs the regCode the started launcher holds. Worker threads of the screens post
 * back to the main looper, so waitFor, waitLoaded and nextIntent idle it while they wait or before
 * they read the started-activity queue.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cardserver.CardServer;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app, its Preferences pointed at the stand-in card server on a loopback port, activated there
 * with $100.00 on its one linked account, as at the end of the registration.
 */
public abstract class ServerAppTest extends AppTest {
	static final String PIN = "2580";

	CardServer server;

	@Before
	@Override
	public void startApp() {
		try {
			server = new CardServer(0);
			// 10000 cents, shown as $100.00.
			server.openAccount(1, "Cheque", 10000);
			// Written before super.startApp so the launcher's first start connects here.
			RuntimeEnvironment.getApplication().getSharedPreferences("myvcpaypref", Context.MODE_PRIVATE).edit()
					.putString("host", "127.0.0.1").putInt("port", server.getPort()).commit();
			super.startApp();
			// After the start, because the registration needs the launcher's regCode; register
			// returns the activation code.
			MVCClientApplication.vccApi.activateAPI(PIN, server.register(main.regCode, "J SMITH", 1));
		} catch (Exception e) {
			// Rethrown unchecked, since startApp declares no exceptions.
			throw new AssertionError(e);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app again, logged out; being activated, it opens ClientLaunch. */
	void restartApp() {
		restart();
		assertEquals(ClientLaunch.class.getName(), first.getComponent().getClassName());
	}

	/** Runs the UI thread until the condition holds, while the screens' worker threads run. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 400 rounds of 25 ms, about ten seconds; each round idles the main looper so that
		// work the worker threads posted runs.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a condition met on the last round still passes.
		assertTrue("timed out", done.call());
	}

	/** Waits until the screen's loading screen has gone, or the screen has closed. */
	static void waitLoaded(final Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Finishing counts as loaded, for screens that close rather than drop their
				// spinner.
				return screen.isFinishing() || screen.findViewById(R.id.img_view_spin_card) == null;
			}
		});
	}

	/** What was started next, by any screen or thread. */
	static Intent nextIntent() {
		// Idled first, so activities that worker threads started through posted work are in the
		// queue.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String nextStarted() {
		// Throws NullPointerException if nothing was started.
		return nextIntent().getComponent().getClassName();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Enters a PIN on the PIN entry of the screen and waits for the login. */
	static void enterPin(Activity screen, String pin) throws Exception {
		type(screen, R.id.create_login_pin, pin);
		click(screen, R.id.ok_button);
		// The login's loading spinner is gone, or the screen closed, before this returns.
		waitLoaded(screen);
	}
}
