/*
 * onCreate builds a HistoryDraw and its lists, and the public fields here are the data it and the
 * view read while drawing. The ready flag is the shared stop signal: every way off this screen
 * sets it to -1 before leaving. buildCard, getEmptySCard and scale make card images at the size
 * the screen draws. The navigation methods start the next screen and finish this one.
 */
package za.co.pelvarel.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.melnelin.vcc.mobile.api.VCCCard;
import com.symerex.vcc.MVCClientApplication;
import com.symerex.vcc.R;

import za.co.pelvarel.util.CreditCard;

/**
 * Lists the past cards. HistoryView draws them through hist_draw, which reads the lists kept
 * here; the centred card opens in SelectedCard.
 */
public class History extends Activity implements OnClickListener {

	/** -1 stopped, 0 layout to compute, 1 drawing (see HistoryDraw.drawState). */
	public byte ready = 0;
	/**
	 * Starts empty rather than null, so a read before the lists are built finds no cards.
	 */
	public VCCCard[] vccCards = new VCCCard[0];
	public String[] items;
	public byte[] card_status_items;
	public Bitmap[] card_array_bitmaps;
	/**
	 * Five entries, like card_status_display_items; both arrays are made once here and reused
	 * across restarts.
	 */
	public String[] display_items = new String[5];
	public byte[] card_status_display_items = new byte[5];
	/**
	 * Index of the centred card; openSelect and the help button copy it to main.item_index.
	 */
	public int item_index = 0;
	public HistoryDraw hist_draw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try
		{
			// Kept in shared state so the drawing code can reach this screen and its lists.
			MVCClientApplication.hist = this;

			//remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			hist_draw = new HistoryDraw();
			// The lists are built before setView sets the layout.
			hist_draw.buildLists();
			setView();
		}
		catch(Exception e)
		{
			MVCClientApplication.closeApplication();
		}

		super.onCreate(savedInstanceState);
	}

	//close this screen once it is no longer visible
	protected void onStop()
	{
		// Stops the drawing before the screen goes.
		ready = -1;
		finish();
		super.onStop();
	}

	/**
	 * Sets the layout again. HistoryView calls it when it gets the focus back, as its drawing
	 * thread cannot be started twice.
	 */
	public void setView()
	{
		setContentView(R.layout.a_history);

		findViewById(R.id.options_back).setOnClickListener(this);
		findViewById(R.id.options_home).setOnClickListener(this);
		findViewById(R.id.options_help).setOnClickListener(this);
	}

	/**
	 * Drops the card images.
	 */
	public void clearMemory()
	{
		ready = -1;
		// Nulled so the images can be collected; ready is set to -1 first, so drawing has stopped
		// before they go.
		card_array_bitmaps = null;
		System.gc();
	}

	/**
	 * Builds the lists again from the history and lays them out anew.
	 */
	public void restart()
	{
		// A new HistoryDraw replaces the old one instead of the old one being reset.
		hist_draw = new HistoryDraw();
		hist_draw.buildLists();
	}

	/**
	 * The history could not be read: back to the options screen, and the error is shown.
	 */
	public void openAfterError()
	{
		ready = -1;
		// The options screen opens before handleError, so the error shows over it.
		openOptions();
		MVCClientApplication.vccApi.handleError();
		finish();
	}

	/**
	 * Opens the centred card, which HistoryDraw has put in vccCard_temp and the card images.
	 */
	public void openSelect()
	{
		MVCClientApplication.main.item_index = item_index;
		startActivity(new Intent(this, SelectedCard.class));
		finish();
	}

	/**
	 * The image of one card at the size this screen draws.
	 */
	public Bitmap buildCard(VCCCard card)
	{
		// Heights below 500 get the small card and others the big one; scale then shrinks it
		// further below 400.
		return scale(MVCClientApplication.main.screen_height < 500
				? CreditCard.getCreditCardSmall(Res.getImage("card_s"), card.vccCardNumber, card.cardHoldersName,
						card.expMonth, card.expYear, card.cvv, this)
				: CreditCard.getCreditCardBig(Res.getImage("card"), card.vccCardNumber, card.cardHoldersName,
						card.expMonth, card.expYear, card.cvv, this));
	}

	/**
	 * The blank card shown when there is no history.
	 */
	public Bitmap getEmptySCard()
	{
		return scale(MVCClientApplication.main.screen_height < 500
				? CreditCard.getCreditCardSmall(Res.getImage("card_s"), null, null, 0, 0, 0, this)
				: CreditCard.getCreditCardBig(Res.getImage("card"), null, null, 0, 0, 0, this));
	}

	/**
	 * Below 400 pixels HistoryDraw lays out a 202 x 123 card.
	 */
	private Bitmap scale(Bitmap card)
	{
		// For example, a height of 320 gives the small card scaled to 202 x 123, 450 gives the
		// small card unchanged and 800 gives the big card unchanged.
		if(MVCClientApplication.main.screen_height < 400)
			return Bitmap.createScaledBitmap(card, 202, 123, true);
		return card;
	}

	private void openOptions()
	{
		switch(MVCClientApplication.main.options_state)
		{
			case 0:
				startActivity(new Intent(this, OptionsNormal.class));
				break;
			case 1:
				startActivity(new Intent(this, OptionsCard.class));
				break;
		}
	}

	public void onClick(View v) {

		// Set before the switch, so the drawing stops whichever button was pressed.
		ready = -1;
		switch(v.getId())
		{
			case R.id.options_back:
				startActivity(new Intent(this, TransActivity.class));
				finish();
				break;

			case R.id.options_home:
				startActivity(new Intent(this, ClientLaunch.class));
				finish();
				break;

			case R.id.options_help:
				// Carries the centred position to the help screen.
				MVCClientApplication.main.item_index = item_index;
				startActivity(new Intent(this, HistoryHelp.class));
				finish();
				break;
		}
	}

	public boolean onKeyDown(int key_code, KeyEvent key_event) {

		if(key_code == KeyEvent.KEYCODE_BACK)
		{
			ready = -1;
			startActivity(new Intent(this, TransActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(key_code, key_event);
	}
}
