/*
 * Base for the screen tests under Robolectric. Before each test it grants the phone-state
 * permission, gives the shadowed telephony service a line number, then starts the launcher and
 * keeps both the launcher and the intent it started. Tests then take started intents in order with
 * next, which checks the target class and builds that activity from the very intent, so each call
 * uses up one entry of the application's started-activity queue. Every open checks afterwards that
 * the launcher is not finishing, and the small helpers click views, read text and read the data a
 * web view was last given.
 */
package za.co.pelvarel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.symerex.vcc.MVCClientApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app from its launcher, as the phone does, and follows the screens it starts: each is
 * opened with the intent it was started with, and must not have closed the app (every screen closes
 * it when a view is missing).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The line number set on the shadowed telephony service; registration pages are checked to
	 * contain it.
	 */
	static final String PHONE = "0825550123";

	/**
	 * The launcher of the latest start; tests read the app's shared fields from it, and open
	 * checks its isFinishing.
	 */
	MVCClientApplication main;
	/** The screen the launcher started. */
	Intent first;

	@Before
	public void startApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Both are set before restart so the launcher's first setup already sees the permission
		// and the number.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE);
		restart();
	}

	/** Starts the launcher again, which reads the saved settings and the library's state anew. */
	void restart() {
		main = Robolectric.buildActivity(MVCClientApplication.class).setup().get();
		// getNextStartedActivity removes the intent from the queue, so later next calls see only
		// what was started after the launcher.
		first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the next screen that was started, which must be the given one. */
	<T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Compared by full class name; if nothing was started the intent is null and this throws
		// instead of failing the assertion.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		T screenShown = Robolectric.buildActivity(screen, intent).setup().get();
		// The check is on the launcher, not on the new screen, since screens close the app through
		// it.
		assertFalse(screen.getSimpleName() + " closed the app", main.isFinishing());
		return screenShown;
	}

	<T extends Activity> T open(Class<T> screen) {
		// Builds the screen from a plain explicit intent with no extras, for screens that need
		// none.
		return open(screen, new Intent(main, screen));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The page a web view of the screen shows. */
	static String page(Activity screen, int id) {
		ShadowWebView web = shadowOf((WebView) screen.findViewById(id));
		// getLastLoadData is only set by loadData; otherwise the page must have come through
		// loadDataWithBaseURL, and a view given neither throws here.
		return web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadDataWithBaseURL().data;
	}
}
