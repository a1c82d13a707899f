/*
 * Launches the app against a local card server as a runnable check rather than a test with
 * assertions. It writes the host and port into the myvcpaypref preferences, builds the launcher
 * activity and follows the first activity the launcher starts. It then prints that screen's class
 * and every non-empty text on it. The server is stopped in finally whatever the launch does.
 */
package com.symerex.vcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cardserver.CardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start command (README): the stand-in card server on a loopback port, the app's Preferences
 * pointed at it, MVCClientApplication launched under Robolectric; prints the screen the app
 * opened and its texts. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CardServer server = new CardServer(0);
		try {
			// commit writes the preferences synchronously, so the launcher already reads this host
			// and port when it is built.
			RuntimeEnvironment.getApplication().getSharedPreferences("myvcpaypref", Context.MODE_PRIVATE)
					.edit().putString("host", "127.0.0.1").putInt("port", server.getPort()).commit();
			Activity launcher = Robolectric.buildActivity(MVCClientApplication.class).setup().get();
			// The launcher has to start another activity straight away. Building that activity's
			// class with the same intent reproduces the hand-off, and getComponent throws if no
			// activity was started.
			Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Card server on 127.0.0.1:" + server.getPort());
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth-first and prints each TextView that shows text, indented by two
	 * spaces.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
