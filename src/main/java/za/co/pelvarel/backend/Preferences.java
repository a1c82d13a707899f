/*
 * Loads and saves the server address and the version numbers the app reports, in the
 * SharedPreferences of main.getRecordFile(). A field keeps its current value when its key is
 * missing. "version" is written only by writeVersion, from the installed package, never by
 * writeData.
 */
package za.co.pelvarel.backend;

import android.content.SharedPreferences;

import com.symerex.vcc.MVCClientApplication;

/**
 * Saved settings of the app, kept in main.getRecordFile(). host and port are settings for the
 * VCC server; their defaults point at this machine.
 */
public class Preferences {
	public String host = "127.0.0.1";
	public int port = 8765;
	public int appearance_version = 0;
	/** The version of the host information last received from the server. */
	public int host_version = 0;
	/** The application version last run, answered to the server as VERSION_APPLICATION. */
	public int version = 0;

	/** True when the installed application version differs from the one last run. */
	public boolean isUpdated() {
		// Reads the stored value rather than the field, so it works before readData. With nothing
		// stored, 0 is compared.
		return MVCClientApplication.main.getRecordFile().getInt("version", 0) != installedVersion();
	}

	public void writeVersion() {
		// Stores the installed version code, so isUpdated returns false until the next install.
		MVCClientApplication.main.getRecordFile().edit().putInt("version", installedVersion()).commit();
	}

	public void readData() {
		SharedPreferences record = MVCClientApplication.main.getRecordFile();
		host = record.getString("host", host);
		port = record.getInt("port", port);
		appearance_version = record.getInt("appearance_version", appearance_version);
		host_version = record.getInt("host_version", host_version);
		version = record.getInt("version", version);
	}

	/**
	 * Leaves "version" untouched; writeVersion alone sets it.
	 */
	public void writeData() {
		MVCClientApplication.main.getRecordFile().edit()
				.putString("host", host)
				.putInt("port", port)
				.putInt("appearance_version", appearance_version)
				.putInt("host_version", host_version)
				.commit();
	}

	private static int installedVersion() {
		try {
			return MVCClientApplication.main.getPackageManager().getPackageInfo(
					MVCClientApplication.main.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any failure gives 0, and isUpdated then compares against 0.
			return 0;
		}
	}
}
