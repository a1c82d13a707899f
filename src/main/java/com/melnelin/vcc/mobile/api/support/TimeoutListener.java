/*
 * Callback that TimeoutTask calls on its own thread, passing 2 as the reason.
 */
package com.melnelin.vcc.mobile.api.support;

public interface TimeoutListener {

	public abstract void onTimeout(int reason);
}
