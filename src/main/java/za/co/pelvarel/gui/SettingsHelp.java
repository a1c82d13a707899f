package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * The SettingsHelp activity shows the help text for the options
 */
public class SettingsHelp extends Activity implements OnClickListener {

	/**
	 * This is set when a link is handed to the external browser, so onStop keeps this screen alive
	 * underneath it. onResume clears it again.
	 */
	private boolean open_web = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			//get rid of the title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.a_settings_help);
			
			//add click listener
			findViewById(R.id.settings_ok_button).setOnClickListener(this);

			setWebView();
		} catch (Exception e) {
			//if this happens the application quits
			MVCClientApplication.closeApplication();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		if (!open_web)
			finish();
		super.onStop();
	}

	@Override
	protected void onResume() {
		open_web = false;
		super.onResume();
	}

	//handle clicks for the options buttons
	public void onClick(View v) {
		switch (v.getId()) {

			//go back to the settings screen
			case R.id.settings_ok_button:
				startActivity(new Intent(this, Settings.class));
				finish();
				break;
		}
	}

	/**
	 * Handles the hardware back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				// Settings finishes itself when hidden, so going back means starting it again.
				startActivity(new Intent(this, Settings.class));
				finish();
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	public void setWebView() {
		WebViewClient yourWebClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Set the flag before startActivity, because the browser covering this screen
				// triggers onStop.
				open_web = true;
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "http://" + url;
				}

				//open links in the external browser
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(launchBrowser);
				Log.d("main", "url = " + url);
				// Returning true stops the WebView from also loading the page itself.
				return true;
			}
		};

		WebView wv = (WebView) findViewById(R.id.webview);

		wv.setWebViewClient(yourWebClient);

		String str = Res.getHtml("settings_help");

		wv.loadData(str, "text/html", "utf-8");
		// A fully transparent background lets the layout show through behind the help HTML.
		wv.setBackgroundColor(0x00000000);

	}

}
