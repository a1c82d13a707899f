package com.melnelin.vcc.mobile.api.crypto;

import b.a.a.a.c_2;
import b.a.a.g_2;

import com.melnelin.vcc.mobile.api.ResponseFetcher;
import com.melnelin.vcc.mobile.api.support.Message2;

public final class CryptoHelper {

	private d.b.a_2 random;

	public CryptoHelper() {

		this.random = new d.b.a_2();
	}

	public final byte[] fillNonce(Message2 message) {

		message.nonce = new byte[24];
		this.random.nextBytes(message.nonce);
		return message.nonce;
	}

	public static byte[] xorMask(byte[] input, boolean received) {

		byte[] output = new byte[input.length];
		System.arraycopy(input, 0, output, 0, input.length);
		int mask = received ? 'M' : 69;

		for (int i = 0; i < output.length; i++) {

			output[i] ^= mask;
		}

		return output;
	}

	public final byte[] unmask(byte[] ciphertext, Message2 message) {

		byte[] decrypted = decrypt(ciphertext, message.nonce, false);

		for (int i = 0; i < decrypted.length; i++) {

			decrypted[i] ^= message.nonce[i];
		}

		return decrypted;
	}

	public final byte[] encrypt(byte[] input, byte[] secretKey, byte[] iv) {

		d.a.a_2 p1 = new d.a.a_2(1, secretKey);
		d.a.a_2 p2 = new d.a.a_2(1, iv);
		return CryptoHelper.runCipher(new b.a.a.c.d_2(false, p1, p2), input);
	}

	public static byte[] encryptWithKey(byte[] input, String keyString) {

		byte[] actualKey = null;
		b.a.a.a_2 cipher = null;

		cipher = new b.a.a.e.a_2();
		actualKey = new d.a.a_2(keyString.getBytes()).b();
		cipher.a(actualKey, input, 1001);

		return ((b.a.a.c.a_2) cipher.a(192)).a();
	}

	private static byte[] runCipher(g_2 params, byte[] data) {

		b.a.a.h.a_2 cipher = new b.a.a.h.a_2(new b.a.a.a.d_2());
		cipher.a(true, params);
		int inputBlockSize = cipher.a();
		byte[] buffer = new byte[(data.length / inputBlockSize) * cipher.b()
				+ ((data.length % inputBlockSize == 0) ? 0 : cipher.b())];
		int bytesReadTotal = 0;
		int bytesWrittenTotal = 0;

		try {

			while (bytesReadTotal < data.length) {

				byte[] out = cipher.a(data, bytesReadTotal,
						(data.length - bytesReadTotal < inputBlockSize) ? (data.length - bytesReadTotal) : inputBlockSize);
				System.arraycopy(out, 0, buffer, bytesWrittenTotal, out.length);
				bytesWrittenTotal += out.length;
				bytesReadTotal += inputBlockSize;
			}

		} catch (b.a.a.b_2 e) {
			buffer = null;

		} catch (Exception e) {
			buffer = null;
		}

		return buffer;
	}

	public final String randomNumber() {

		byte[] randomBytes = new byte[4];
		this.random.nextBytes(randomBytes);
		int shifted = ((randomBytes[0] & 0xFF) << 24) + ((randomBytes[1] & 0xFF) << 16) + ((randomBytes[2] & 0xFF) << 8);
		int temp = shifted + (randomBytes[3] & 0xFF);
		temp = temp & 0x7FFFFFFF;
		String rand = (temp / 10) + "";
		rand = ResponseFetcher.withCheckDigit(rand);
		return rand;
	}

	public final byte[] randomBytes() {

		byte[] bytes = new byte[64];
		this.random.nextBytes(bytes);
		return bytes;
	}

	public final byte[] padWithRandom(byte[] data, byte[] key) {

		b.a.a.c.a_2 keyParam = new b.a.a.c.a_2(key);
		c_2 decryptor = new c_2();
		decryptor.a(true, keyParam);
		int blockSize = decryptor.a();
		byte[] padded = new byte[data.length + blockSize];
		System.arraycopy(data, 0, padded, 0, data.length);

		for (int numLeft = 0; numLeft < blockSize; numLeft++) {

			padded[data.length + numLeft] = (byte) this.random.nextInt();
		}

		int noOfBlocks = padded.length / blockSize;

		for (int j = 0; j < noOfBlocks; j++) {

			decryptor.a(padded, j * blockSize, padded, j * blockSize);
		}

		return padded;
	}

	public final int randomInt() {

		return this.random.nextInt();
	}

	public static byte[] checksum(byte[] input, byte[] key) {

		a.a.a.c_2 sheeksum = new a.a.a.c_2(new c_2(), 64);
		sheeksum.a(new b.a.a.c.b_2(key));
		sheeksum.a(input, 0, input.length);
		byte[] sum = new byte[8];
		sheeksum.a(sum, 0);
		return sum;
	}

	public static byte[] decrypt(byte[] data, byte[] key, boolean unpad) {

		b.a.a.c.a_2 keyParam = new b.a.a.c.a_2(key);
		c_2 decryptor = new c_2();
		decryptor.a(false, keyParam);
		int blockSize = decryptor.a();
		int noOfBlocks = data.length / blockSize;

		for (int j = 0; j < noOfBlocks; j++) {

			decryptor.a(data, j * blockSize, data, j * blockSize);
		}

		byte[] padded;

		if (unpad) {

			padded = new byte[data.length - blockSize];
			System.arraycopy(data, 0, padded, 0, padded.length);

		} else {

			padded = data;
		}

		return padded;
	}
}
