/*
 * Wraps Bouncy Castle primitives for the client: RSA public-key encryption, triple-DES block
 * encryption and decryption, a triple-DES CBC MAC, PBKDF2 key derivation from a PIN, a fixed XOR
 * mask, and random values from one SecureRandom per instance. The cipher, MAC, key and mask
 * helpers are static and keep no state. fillNonce must run before unmask, because unmask uses that
 * same 24-byte session nonce both as the triple-DES key and as an XOR pad.
 */
package com.melnelin.vcc.mobile.api.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import com.melnelin.vcc.mobile.api.ResponseFetcher;
import com.melnelin.vcc.mobile.api.support.Session;

public final class CryptoHelper {

	private SecureRandom random;

	public CryptoHelper() {

		this.random = new SecureRandom();
	}

	/**
	 * Stores the new array in the session and returns that same array, so changing the result also
	 * changes the session nonce; 24 bytes fit a three-key triple-DES key.
	 */
	public final byte[] fillNonce(Session message) {

		message.nonce = new byte[24];
		this.random.nextBytes(message.nonce);
		return message.nonce;
	}

	/**
	 * Works on a copy and leaves the input unchanged; XORing twice with the same flag restores the
	 * original bytes.
	 */
	public static byte[] xorMask(byte[] input, boolean received) {

		byte[] output = new byte[input.length];
		System.arraycopy(input, 0, output, 0, input.length);
		int mask = received ? 'M' : 69;

		for (int i = 0; i < output.length; i++) {

			output[i] ^= mask;
		}

		return output;
	}

	/**
	 * Overwrites ciphertext in place, because decrypt without unpad returns the same array.
	 * Ciphertext longer than the 24-byte nonce sends the XOR index out of bounds.
	 */
	public final byte[] unmask(byte[] ciphertext, Session message) {

		byte[] decrypted = decrypt(ciphertext, message.nonce, false);

		for (int i = 0; i < decrypted.length; i++) {

			decrypted[i] ^= message.nonce[i];
		}

		return decrypted;
	}

	public final byte[] encrypt(byte[] input, byte[] modulus, byte[] exponent) {

		BigInteger rsaModulus = new BigInteger(1, modulus);
		BigInteger rsaExponent = new BigInteger(1, exponent);
		return CryptoHelper.runCipher(new RSAKeyParameters(false, rsaModulus, rsaExponent), input);
	}

	public static byte[] deriveKey(byte[] salt, String pin) {

		PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
		// The BigInteger round trip drops redundant leading sign bytes, so a PIN of digits keeps
		// its bytes; an empty PIN throws NumberFormatException.
		byte[] password = new BigInteger(pin.getBytes()).toByteArray();
		generator.init(password, salt, 1001);

		// 192 bits gives a 24-byte key, the three-key triple-DES size.
		return ((KeyParameter) generator.generateDerivedParameters(192)).getKey();
	}

	/**
	 * Any exception makes the method return null, never a partial buffer.
	 */
	private static byte[] runCipher(CipherParameters params, byte[] data) {

		PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(true, params);
		int inputBlockSize = cipher.getInputBlockSize();
		// Allots one output block per full input chunk, plus one for a partial tail. With an input
		// size of 117 and an output size of 128, 200 bytes need 256.
		byte[] buffer = new byte[(data.length / inputBlockSize) * cipher.getOutputBlockSize()
				+ ((data.length % inputBlockSize == 0) ? 0 : cipher.getOutputBlockSize())];
		int bytesReadTotal = 0;
		int bytesWrittenTotal = 0;

		try {

			while (bytesReadTotal < data.length) {

				byte[] out = cipher.processBlock(data, bytesReadTotal,
						(data.length - bytesReadTotal < inputBlockSize) ? (data.length - bytesReadTotal) : inputBlockSize);
				System.arraycopy(out, 0, buffer, bytesWrittenTotal, out.length);
				bytesWrittenTotal += out.length;
				bytesReadTotal += inputBlockSize;
			}

		} catch (InvalidCipherTextException e) {
			buffer = null;

		} catch (Exception e) {
			buffer = null;
		}

		return buffer;
	}

	/**
	 * Clears the sign bit and drops the last digit before the check digit is added. Bytes 80 00 00
	 * 0A (hex) make a negative int, which masks to 10 and is passed on as "1".
	 */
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

	/**
	 * Appends one random 8-byte block and encrypts each whole block on its own, so 16 bytes become
	 * 24. Callers should pass a multiple of 8 bytes so that every byte falls inside a block.
	 */
	public final byte[] encrypt(byte[] data, byte[] key) {

		KeyParameter keyParam = new KeyParameter(key);
		DESedeEngine encryptor = new DESedeEngine();
		encryptor.init(true, keyParam);
		int blockSize = encryptor.getBlockSize();
		byte[] padded = new byte[data.length + blockSize];
		System.arraycopy(data, 0, padded, 0, data.length);

		for (int numLeft = 0; numLeft < blockSize; numLeft++) {

			padded[data.length + numLeft] = (byte) this.random.nextInt();
		}

		int noOfBlocks = padded.length / blockSize;

		for (int j = 0; j < noOfBlocks; j++) {

			encryptor.processBlock(padded, j * blockSize, padded, j * blockSize);
		}

		return padded;
	}

	public final int randomInt() {

		return this.random.nextInt();
	}

	/**
	 * Returns an 8-byte MAC; the key must have a triple-DES length of 16 or 24 bytes.
	 */
	public static byte[] checksum(byte[] input, byte[] key) {

		CBCBlockCipherMac mac = new CBCBlockCipherMac(new DESedeEngine(), 64);
		mac.init(new DESedeParameters(key));
		mac.update(input, 0, input.length);
		byte[] sum = new byte[8];
		mac.doFinal(sum, 0);
		return sum;
	}

	/**
	 * Decrypts the caller's array in place. With unpad set it drops the final block that encrypt
	 * appended, which turns 24 bytes back into 16.
	 */
	public static byte[] decrypt(byte[] data, byte[] key, boolean unpad) {

		KeyParameter keyParam = new KeyParameter(key);
		DESedeEngine decryptor = new DESedeEngine();
		decryptor.init(false, keyParam);
		int blockSize = decryptor.getBlockSize();
		int noOfBlocks = data.length / blockSize;

		for (int j = 0; j < noOfBlocks; j++) {

			decryptor.processBlock(data, j * blockSize, data, j * blockSize);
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
