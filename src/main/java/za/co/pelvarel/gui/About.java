/*
 * Shows the about HTML from Res in a WebView, with var3 replaced by the library version, and opens
 * its links in the browser. open_web keeps the screen while the browser is in front: onStop
 * finishes the activity only when no link was opened, and onResume clears the flag again.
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
 * The about page, with the library version filled in. OK and Back return to the options menu
 * that options_state names.
 */
public class About extends Activity implements OnClickListener {

	/**
	 * Set when a link goes to the browser; cleared on every resume.
	 */
	private boolean open_web = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_about);

			findViewById(R.id.about_ok_button).setOnClickListener(this);

			setWebView();
		}
		catch(Exception e)
		{
			// Any failure while building the screen closes the whole application.
			MVCClientApplication.closeApplication();
		}

		super.onCreate(savedInstanceState);
	}

	//close this screen once it is no longer visible, unless a link was opened in the browser
	protected void onStop()
	{
		if(!open_web)
			finish();
		super.onStop();
	}

	protected void onResume()
	{
		open_web = false;
		super.onResume();
	}

	public void onClick(View v) {

		switch(v.getId())
		{
			case R.id.about_ok_button:
				close();
				break;
		}
	}

	private void close()
	{
		// options_state 0 and 1 reopen the matching options menu. Any other value only finishes
		// this screen.
		switch(MVCClientApplication.main.options_state)
		{
			case 0:
				startActivity(new Intent(this, OptionsNormal.class));
				break;
			case 1:
				startActivity(new Intent(this, OptionsCard.class));
				break;
		}
		finish();
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed and behaves like OK.
			close();
			return true;
		}
		return super.onKeyDown(key_code, key_event);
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
				// Returning true means the WebView itself never loads the link.
				return true;
			}
		};

		WebView wv = (WebView)findViewById(R.id.webview);
		wv.setWebViewClient(yourWebClient);
		// var3 is filled with the API version, as on the registration help page.
		String html = Res.getHtml("about").replaceAll("var3", MVCClientApplication.vccApi.returnVersion());
		wv.loadData(html, "text/html", "utf-8");
		// A transparent background lets the layout behind the WebView show through.
		wv.setBackgroundColor(0x00000000);
	}
}
