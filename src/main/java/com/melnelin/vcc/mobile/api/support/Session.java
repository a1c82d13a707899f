/*
 * Plain mutable holder for the current session, shared by the channel and the reader: ids,
 * counters, keys and the last answer's data.
 */
package com.melnelin.vcc.mobile.api.support;

import java.util.Hashtable;

public final class Session {

	public int sequence;

	public byte pendingCount;

	public Hashtable payload;
	public byte[] pinKey;

	public byte resultCode;
	public short sessionId;

	public byte[] body;
	public byte[] mac;
	public String pin;
	public short channelId;
	public short count;
	public byte[] nonce;
}
