/*
 * Help page of the activities menu. It loads the "acts_help" HTML into a WebView and sends every
 * clicked link to the browser, with open_web keeping the screen alive meanwhile. OK and Back both
 * restart TransActivity and finish this screen.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

/**
 * Help of the activities menu (TransActivity), shown in a WebView. OK and Back return to the
 * menu; links open in the external browser.
 */
public class ActsHelp extends Activity implements OnClickListener {
	/**
	 * True from a link click until the next onResume; while true, onStop leaves the activity open.
	 */
	private boolean open_web = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_history_help);
			findViewById(R.id.ok_button).setOnClickListener(this);

			setWebView();
		}
		catch(Exception e)
		{
			// Any failure while building the screen closes the application.
			MVCClientApplication.closeApplication();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop()
	{
		// Without an opened link, leaving the screen ends it, so the only ways back are through
		// TransActivity.
		if(open_web == false)
			finish();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		open_web = false;
		super.onResume();
	}

	public void onClick(View arg0)
	{
		switch(arg0.getId())
		{
			case R.id.ok_button:
				// Starts the menu again before finishing, because this screen was finished away
				// from it.
				startActivity(new Intent(this, TransActivity.class));
				finish();
				break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and does what OK does.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(this, TransActivity.class));
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void setWebView()
	{
		WebViewClient yourWebClient = new WebViewClient() {

			// Open clicked links in the external browser
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				open_web = true;
				if(!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// True keeps the WebView from loading the link itself.
				return true;
			}
		};

		WebView wv = (WebView) findViewById(R.id.webview);
		wv.setWebViewClient(yourWebClient);
		// The HTML is loaded as it is; unlike About, nothing is replaced in it.
		wv.loadData(Res.getHtml("acts_help"), "text/html", "utf-8");
		wv.setBackgroundColor(0x00000000);
	}
}
