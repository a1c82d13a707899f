package com.melnelin.vcc.mobile.api.support;

import java.util.Hashtable;

public final class Message2 {

	public int sequence;

	public byte status;

	public Hashtable params;
	public byte[] payload;

	public byte type;
	public short flags;

	public byte[] header;
	public byte[] checksum;
	public String label;
	public short length;
	public short count;
	public byte[] nonce;
}
