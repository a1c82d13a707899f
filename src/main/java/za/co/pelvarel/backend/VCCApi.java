/*
 * Subclasses the library's facade to connect it to the app. It puts balance and error data in
 * MVCClientApplication.main, turns server events into screens and saved preferences, and reports
 * the stored versions back. handleError is called from worker threads, so everything that touches
 * the screen is posted with runOnUiThread.
 */
package za.co.pelvarel.backend;

import android.widget.Toast;

import com.melnelin.vcc.mobile.api.VCCApiException;
import com.melnelin.vcc.mobile.api.VCCCard;
import com.melnelin.vcc.mobile.api.VCCEventHandler;
import com.symerex.vcc.MVCClientApplication;

import java.util.Hashtable;

import za.co.pelvarel.gui.Res;

/**
 * The app's VCCApi: the library's facade plus the card on show, money text, the balance, error
 * screen and the server's events.
 */
public class VCCApi extends com.melnelin.vcc.mobile.api.VCCApi {
	/** The card the screens show, send or cancel. */
	public VCCCard vccCard_temp = null;

	public VCCApi(String applicationType, String deviceIP, int devicePort, int timeout,
			VCCEventHandler eventHandler, Object context) throws VCCApiException {
		super(applicationType, deviceIP, devicePort, timeout, eventHandler, context);
	}

	/** An amount in cents as money text, like "$12.05". */
	public String format(int amount) {
		String sign = amount < 0 ? "-" : "";
		amount = Math.abs(amount);
		// For example, -1205 gives the sign "-", 12 dollars, and 5 cents padded to "05":
		// "-$12.05".
		return sign + "$" + (amount / 100) + "." + (amount % 100 < 10 ? "0" : "") + (amount % 100);
	}

	/**
	 * Asks the server for the balance and keeps it in main.balance and main.cur_balance. False
	 * when it is below main.balance_threshold.
	 */
	public boolean getBalance() throws VCCApiException {
		// Asks for account 0. AvailableBalance is a decimal string in cents, parsed as long and
		// narrowed to int.
		Hashtable table = getBalanceEnquiry((byte) 0);
		MVCClientApplication.main.balance = (int) Long.parseLong((String) table.get("AvailableBalance"));
		MVCClientApplication.main.cur_balance = format(MVCClientApplication.main.balance);
		// A balance equal to the threshold counts as enough.
		return MVCClientApplication.main.balance >= MVCClientApplication.main.balance_threshold;
	}

	/** Shows the error screen with the code of the last failed operation. */
	public void handleError() {
		// The code is stored before the screen is posted, so the error screen finds it when it
		// opens.
		MVCClientApplication.main.error_code = getError();
		MVCClientApplication.main.runOnUiThread(new Runnable() {
			public void run() {
				MVCClientApplication.main.openErrorScreen();
			}
		});
	}

	public String returnVersion() {
		return "" + getVCCApiVersion();
	}

	/** The library's events; an exception thrown here is dropped by the library. */
	public void handle(int code, Object eventData) {
		final MVCClientApplication main = MVCClientApplication.main;
		switch (code) {
			case VCCEventHandler.EVENT_APPLICATION_BLOCKED:
				main.openPinBlocked();
				break;
			case VCCEventHandler.EVENT_APPEARENCE_UPDATE:
				Hashtable appearance = (Hashtable) eventData;
				// Unpacks the archive at the event's url into the resource folder and drops the
				// cached xml_data. It then saves the new version, so getVersion reports it from
				// now on.
				Res.createDefDir();
				Res.unzipRes((String) appearance.get("url"));
				main.xml_data = null;
				main.pref.appearance_version = Integer.parseInt((String) appearance.get("version"));
				main.pref.writeData();
				break;
			case VCCEventHandler.EVENT_HOST_UPDATE:
				Hashtable host = (Hashtable) eventData;
				main.pref.host = (String) host.get("ip");
				main.pref.port = Integer.parseInt((String) host.get("port"));
				main.pref.host_version = Integer.parseInt((String) host.get("version"));
				main.pref.writeData();
				// Saved first, then handed to the library, so later exchanges go to the new
				// address.
				setIpAndPort(main.pref.host, main.pref.port);
				break;
			case VCCEventHandler.EVENT_DISPLAY_MESSAGE:
				final String message = (String) ((Hashtable) eventData).get("message");
				// Toasts must be shown on the UI thread; message is final so that the Runnable can
				// use it.
				main.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(main, message, Toast.LENGTH_LONG).show();
					}
				});
				break;
		}
	}

	/** The versions the app keeps, sent to the server so it only sends what changed. */
	public int getVersion(int forWhat) {
		switch (forWhat) {
			case VCCEventHandler.VERSION_APPLICATION:
				return MVCClientApplication.main.pref.version;
			case VCCEventHandler.VERSION_APPEARENCE:
				return MVCClientApplication.main.pref.appearance_version;
			case VCCEventHandler.VERSION_HOST:
				return MVCClientApplication.main.pref.host_version;
		}
		// Any other kind of version is reported as 0.
		return 0;
	}
}
