package com.melnelin.vcc.mobile.api.support;

import java.util.Hashtable;

public final class Message2 {

	public int sequence;

	public byte pendingCount;

	public Hashtable payload;
	public byte[] key;

	public byte resultCode;
	public short sessionId;

	public byte[] header;
	public byte[] footer;
	public String label;
	public short channelId;
	public short count;
	public byte[] nonce;
}
