/*
 * Shows one of five HTML pages, chosen by the load-funds button id stored in
 * MVCClientApplication.main.load_funds_screen, and returns to LoadFunds on OK or Back. onCreate
 * picks the HTML and finds the WebView, then setWebView loads the page, so wv and html must both
 * be set before it runs. Links go to an external browser, and open_web keeps onStop from finishing
 * the screen while the browser is shown. onPostCreate waits briefly and then refreshes the
 * WebView's drawable state.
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

public class LoadFundsSub extends Activity implements OnClickListener  {

	/**
	 * Stays empty when the stored id matches none of the five buttons, in which case a blank page
	 * is loaded.
	 */
	String html = "";
	WebView wv = null;
	private boolean open_web = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try
		{
			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			//set the page based on the selected button
			switch(MVCClientApplication.main.load_funds_screen)
			{
			// Each button id maps to its own page key, e.g. load_funds_button_3 loads "dyn_3".
			case R.id.load_funds_button_1: html = Res.getHtml("dyn_1"); break;
			case R.id.load_funds_button_2: html = Res.getHtml("dyn_2"); break;
			case R.id.load_funds_button_3: html = Res.getHtml("dyn_3"); break;
			case R.id.load_funds_button_4: html = Res.getHtml("dyn_4"); break;
			case R.id.load_funds_button_5: html = Res.getHtml("dyn_5"); break;
			}
			
			setContentView(R.layout.a_load_funds_sub);
		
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
					return true;
				}   
			};

			// wv is a field because setWebView and onPostCreate both use it after onCreate
			// returns.
			wv = (WebView)findViewById(R.id.webview);
			wv.setWebViewClient(yourWebClient);
	
			findViewById(R.id.ok_button).setOnClickListener(this);

			// Must come after the switch and the findViewById above, because it reads both html
			// and wv.
			setWebView();
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}
	
		
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Finishes the screen once it is hidden, unless it was hidden by a link that opened in the
	 * browser.
	 */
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
	
	/**
	 * Blocks the calling thread for 100 ms before asking the WebView to refresh its drawable
	 * state; an interrupt only cuts the wait short.
	 */
	protected void onPostCreate(Bundle savedInstanceState)
	{
		try
		{
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
			//NOP
		}
		wv.refreshDrawableState();
		super.onPostCreate(savedInstanceState);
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
	 * Back goes to LoadFunds and is consumed; any other key gets the default handling.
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
		// Relative links in the page resolve against the given base URL; the empty string is
		// passed as the history URL.
		wv.loadDataWithBaseURL("fake://not/needed",html, "text/html", "utf-8","");
		wv.setBackgroundColor(0x00000000);			
	
	}	
	
}
