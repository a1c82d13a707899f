/*
 * Derives a virtual card's expiry, account digits and CVV by packing a device counter, an account
 * index and a 23-bit hash into a long, then passing its upper bits through two KeyedTransform
 * passes. The hash comes from two triple-DES encryptions: one over amount and sequence numbers
 * under syncState.token, one over the BCD-packed MSISDN under syncState.secondKey, with the low
 * words of both XORed. The static helpers do the big-endian packing the cipher blocks need.
 * generateCard reads everything from api.syncState and api.profileStore, so both must be loaded
 * first.
 */
package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.crypto.KeyedTransform;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * VCC card generation engine.
 * Derives card number, expiry and CVV from the device keys, the sequence
 * numbers, the amount and the MSISDN, then appends a check digit.
 */
public final class CardGenerator {
    /** Back-reference to the main API. */
    private VCCApi api;

    /** Constructs a generator bound to the given API instance. */
    CardGenerator(VCCApi api) { this.api = api; }

    /** Returns the nibble derived from the character at i, or 15 past the end of s. */
    private static byte digitAt(String s, int i) {
        // Digits map to 0-9, and a non-digit gives its char minus '0' cast to a byte. The 15 past
        // the end pads short input with an all-ones nibble, so "123" gives nibbles 1, 2, 3, 15.
        return i >= s.length() ? (byte) 15 : (byte) (s.charAt(i) - '0');
    }

    /** Writes a 16-bit value big-endian at offset i. */
    private static void putShort(short v, byte[] buf, int i) {
        // Masking with 65280 keeps the high byte before the shift, so v = 0x1234 writes 0x12 then
        // 0x34.
        buf[i] = (byte) ((v & 65280) >> 8);
        buf[i + 1] = (byte) (v & 255);
    }

    /** Writes a 32-bit value big-endian into the first four bytes of buf; i is not used. */
    private static void putInt(int v, byte[] buf, int i) {
        // The long mask promotes the expression, so the top byte shifts down without sign
        // extension before the cast keeps its low 8 bits.
        buf[0] = (byte) ((v & 4278190080L) >> 24);
        buf[1] = (byte) ((v & 16711680) >> 16);
        buf[2] = (byte) ((v & 65280) >> 8);
        buf[3] = (byte) (v & 255);
    }

    /** Reads a 32-bit big-endian value from offset i. */
    private static int readInt(byte[] buf, int i) {
        // Each byte is masked with 255 before shifting so a negative byte does not sign-extend
        // into the higher bytes.
        return ((buf[i] & 255) << 24) + ((buf[i + 1] & 255) << 16) + ((buf[i + 2] & 255) << 8) + (buf[i + 3] & 255);
    }

    /**
     * Derives a VCC card for the given account index from the current state.
     * Returns a fully populated VCCCard.
     */
    public final VCCCard generateCard(int index, int amount, String msisdn) {
        // Format 0 selects the 14-digit layout, whose CVV comes from the number itself; any other
        // format uses 11 digits and takes the CVV from the hash's low 9 bits.
        boolean oldFormat = api.syncState.format == 0;
        int digits;
        int shift;
        long mask;
        int counterShift;
        int checkShift;
        int indexShift;

        // In the old layout the low 13 bits stay untransformed (mask 8191) and the whole 23-bit
        // hash is packed (checkShift 0); the new layout keeps 3 bits (mask 7) and packs only the
        // hash's upper 14 bits.
        if (oldFormat) {
            digits = 14;
            shift = 13;
            mask = 8191L;
            counterShift = 25;
            checkShift = 0;
            indexShift = 23;
        } else if (index > 1) {
            digits = 11;
            shift = 3;
            index = 1;
            mask = 7L;
            counterShift = 15;
            checkShift = 9;
            indexShift = 14;
        } else {
            digits = 11;
            shift = 3;
            mask = 7L;
            counterShift = 15;
            checkShift = 9;
            indexShift = 14;
        }

        VCCCard c = new VCCCard();
        c.cardHoldersName = api.profileStore.profileName;
        c.amount = amount;
        c.creatingTimeStamp = System.currentTimeMillis();

        byte[] block = new byte[4];
        KeyedTransform transform = new KeyedTransform();

        short seq = api.syncState.sequence;
        short maxSeq = api.syncState.issuedCount;
        byte[] data = new byte[8];
        byte[] enc = new byte[8];
        // The 8-byte plaintext is amount (4 bytes), issuedCount (2) and sequence (2), one DES
        // block; only the last four ciphertext bytes are kept.
        putInt(amount, data, 0);
        putShort(maxSeq, data, 4);
        putShort(seq, data, 6);
        DESedeEngine cipher1 = new DESedeEngine();
        cipher1.init(true, new DESedeParameters(api.syncState.token));
        cipher1.processBlock(data, 0, enc, 0);
        int h1 = readInt(enc, 4);

        byte[] da = new byte[8];
        byte[] ea = new byte[8];
        // Byte 0 holds the MSISDN length and bytes 1-7 hold 14 digits two per byte, so digits past
        // the 14th never reach the cipher.
        da[0] = (byte) msisdn.length();
        for (int i = 1; i < da.length; i++) {
            da[i] = (byte) (digitAt(msisdn, 2 * i - 2) << 4);
            da[i] += digitAt(msisdn, 2 * i - 1);
        }
        DESedeEngine cipher2 = new DESedeEngine();
        cipher2.init(true, new DESedeParameters(api.syncState.secondKey));
        cipher2.processBlock(da, 0, ea, 0);
        // The XOR is masked to 23 bits so it fits below the index and counter fields.
        int h2 = h1 ^ readInt(ea, 4);
        h2 &= 8388607;

        // Example, new layout: counter 5, index 1, h2 2048 gives 5<<15 + 1<<14 + 2048>>9 = 163840
        // + 16384 + 4 = 180228.
        long packed = ((long) api.syncState.counter << counterShift) + ((long) index << indexShift) + ((long) h2 >> checkShift);
        // Only the new layout uses these 9 low bits, as the CVV.
        long lowBits = h2 & 511L;

        // The bits above the low shift bits go through the first transform, reading serial from
        // offset 0 with the flag false; the low bits are kept and the 32-bit result is placed back
        // above them.
        putInt((int) (packed >> shift), block, 0);
        transform.transform(api.syncState.serial, 0, block, 0, false);
        int word = readInt(block, 0);
        long acc = packed & mask;
        acc |= (word & 4294967295L) << shift;

        // The second pass repeats this on the first result, reading serial from offset 10 with the
        // flag true.
        putInt((int) (acc >> shift), block, 0);
        transform.transform(api.syncState.serial, 10, block, 0, true);
        word = readInt(block, 0);
        acc = acc & mask | (word & 4294967295L) << shift;

        // Zero-padding to digits gives a fixed width so the substring offsets below hold; a longer
        // value is not trimmed.
        String number = Long.toString(acc);
        while (number.length() < digits) {
            number = "0" + number;
        }
        // Digit 0 is the expiry year offset, digit 1 the month, digits 2-10 the nine account
        // digits.
        String yearDigit = number.substring(0, 1);
        String monthDigit = number.substring(1, 2);
        String accountDigits = number.substring(2, 11);
        String cvvDigits;
        if (oldFormat) {
            cvvDigits = number.substring(11, 14);
        } else {
            String low = Long.toString(lowBits);
            while (low.length() < 3) {
                low = "0" + low;
            }
            cvvDigits = low.substring(0, 3);
        }

        c.expMonth = Integer.parseInt(monthDigit);
        // A month digit of 0 becomes 10, so one digit covers months 1-10 and months 11 and 12
        // never arise here.
        if (c.expMonth == 0) c.expMonth = 10;
        // The year is the digit plus baseYear's last two decimal digits, e.g. baseYear 123 and
        // digit 4 give 27.
        c.expYear = Integer.parseInt(yearDigit) + (api.syncState.baseYear % 100);
        c.cvv = Integer.parseInt(cvvDigits);

        // The prefix bytes are trimmed before the account digits are appended, and
        // ResponseFetcher.withCheckDigit then extends the result.
        c.vccCardNumber = new String(api.syncState.cardPrefix).trim() + accountDigits;
        c.vccCardNumber = ResponseFetcher.withCheckDigit(c.vccCardNumber);
        // The slot id is the current issuedCount, the same value that went into the first cipher
        // block.
        c.setSlotId(api.syncState.issuedCount);
        c.accountName = new String(api.syncState.accountNames[index]).trim();
        c.aid = (byte) index;
        return c;
    }
}
