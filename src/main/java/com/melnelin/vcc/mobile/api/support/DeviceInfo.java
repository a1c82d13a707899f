/*
 * Reads the phone number, device ID and model from the Android telephony service into static
 * fields shared by all callers. The fields always end non-null: a missing line number falls back
 * to the device ID, and any null left over becomes "UNKNOWN".
 */
package com.melnelin.vcc.mobile.api.support;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

	public static String phoneNumber = "UNKNOWN";
	public static String deviceId = "UNKNOWN";
	public static String deviceModel = "UNKNOWN";

	public static void collect(Object context) {

		try {

			TelephonyManager telMgr = (TelephonyManager) ((Context) context)
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Any exception, such as an argument that is not a Context, is swallowed; fields not
			// yet reached keep their earlier values.
			if ((DeviceInfo.phoneNumber = telMgr.getLine1Number()) == null) {

				DeviceInfo.phoneNumber = telMgr.getDeviceId();
			}

			DeviceInfo.deviceId = telMgr.getDeviceId();
			DeviceInfo.deviceModel = Build.MODEL;

		} catch (Exception ex) {

		} finally {

			if (DeviceInfo.deviceModel == null) {

				DeviceInfo.deviceModel = "UNKNOWN";
			}

			if (DeviceInfo.phoneNumber == null) {

				DeviceInfo.phoneNumber = "UNKNOWN";
			}

			if (DeviceInfo.deviceId == null) {

				DeviceInfo.deviceId = "UNKNOWN";
			}
		}
	}
}
