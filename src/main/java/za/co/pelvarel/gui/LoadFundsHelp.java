/*
 * Shows a help page loaded as HTML into a WebView and returns to LoadFunds when OK or Back is
 * pressed. Links tapped in the page are sent to an external browser instead of loading in the
 * WebView. The open_web flag is set by the link handler and cleared in onResume, so onStop keeps
 * this screen alive while the browser is in front and finishes it in every other case.
 */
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

public class LoadFundsHelp extends Activity implements OnClickListener  {

	WebView wv = null;
	/**
	 * True from a link tap until the next onResume; while it is true onStop does not finish the
	 * activity, so coming back from the browser shows this page again.
	 */
	private boolean open_web = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.a_load_funds_help);

			findViewById(R.id.ok_button).setOnClickListener(this);

			setWebView();
			
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}
	
		
		super.onCreate(savedInstanceState);
	}
	
	
	protected void onStop()
	{
		// Without this check, opening a link would stop and finish the screen, and the user would
		// not come back to it from the browser.
		if(!open_web)
			finish();
		super.onStop();
	}
	
	protected void onResume()
	{
		// Cleared on return so that leaving later by any other route closes the screen again.
		open_web = false;
		super.onResume();
	}

	public void onClick(View v) {
		
		switch(v.getId())
		{ 
			case R.id.ok_button:
				Intent intent_options = new Intent(this,LoadFunds.class);
				startActivity(intent_options);
				finish();
			break;
		}

	}

	/**
	 * Back opens LoadFunds explicitly rather than relying on the back stack, and returns true to
	 * consume the key; any other key goes to the default handling.
	 */
	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		boolean rc = false;
		switch(key_code) {

		case KeyEvent.KEYCODE_BACK:
			
			Intent intent_options = new Intent(this,LoadFunds.class);
			startActivity(intent_options);
			finish();			
			
			rc = true;
			break;

		default:
			rc = super.onKeyDown(key_code, key_event);
			break;
		}
		return rc;

	}	
	
	public void setWebView()
	{
		WebViewClient yourWebClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//make sure we don't close the app when the web is shown
				open_web = true;
				
				if(!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				Log.d("main","url = " + url);
				// Returning true stops the WebView from loading the link itself.
				return true;
			}   
		};

		wv = (WebView)findViewById(R.id.webview);
		wv.setWebViewClient(yourWebClient);
		String html = Res.getHtml("load_funds_help");

		wv.loadData(html, "text/html", "utf-8");
		// A colour with zero alpha makes the WebView transparent, so the layout's own background
		// shows behind the HTML.
		wv.setBackgroundColor(0x00000000);			
	
	}	
	
}
