/*
 * Holds a shared 24-byte array, the length of the three-key triple-DES keys that CryptoHelper
 * works with.
 */
package com.melnelin.vcc.mobile.api.support;

public final class TripleDesKey {

	public final static byte[] keyBytes = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
										(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
}
