/*
 * Keeps the device and account record in encrypted store 3, using the login manager's key for
 * encryption, decryption and the checksum digest. writeState and readState walk the same field
 * order, with the card list serialized in the middle by cardStore. Any field that is added,
 * removed or resized must therefore change both methods at the same spot. Loading this record
 * replaces the API's card list, and saving it persists that list.
 */
package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DeviceState extends EncryptedStore {
    byte[] serial;
    byte[] token;
    long timestamp;
    byte[] cardPrefix;
    byte state;
    byte format;
    int counter;
    short issuedCount;
    byte kind;
    byte[][] accountNames;
    short sequence;
    short minor;
    int windowSize;
    int balance;
    int ceiling;
    byte status;
    short baseYear;
    byte reserved;
    byte linkedAccountCount;
    byte[] secondKey;
    byte[] macKey;
    byte[] smsKey;

    /**
     * These buffers set the array sizes only until a load replaces them with whatever lengths were
     * stored. accountNames holds three entries of 15 bytes each, matching the three writeValue
     * calls.
     */
    DeviceState(VCCApi api) {
        super(3, api);
        this.serial=new byte[20];
        this.token=new byte[24];
        this.cardPrefix=new byte[10];
        this.accountNames=new byte[3][15];
        this.secondKey=new byte[24];
        this.macKey=new byte[24];
        this.smsKey=new byte[24];
    }

    @Override
    public final byte[] decrypt(byte[] input) throws Exception {
        // Uses the same key as encrypt and digest, so this store opens only while loginManager.key
        // holds the key it was saved under.
        return CryptoHelper.decrypt(input, this.api.loginManager.key, true);
    }

    @Override
    public final byte[] encrypt(byte[] input) throws Exception {
        return this.api.crypto.encrypt(input, this.api.loginManager.key);
    }

    @Override
    public final void writeState(DataOutputStream o) throws Exception {
        this.writeValue(o, this.serial);
        this.writeValue(o, this.token);
        o.writeLong(this.timestamp);
        this.writeValue(o, this.cardPrefix);
        o.writeByte(this.state);
        o.writeByte(this.format);
        o.writeInt(this.counter);
        o.writeShort(this.issuedCount);
        o.writeByte(this.kind);
        this.writeValue(o, this.accountNames[0]);
        this.writeValue(o, this.accountNames[1]);
        this.writeValue(o, this.accountNames[2]);
        o.writeShort(this.sequence);
        o.writeShort(this.minor);
        o.writeInt(this.windowSize);
        o.writeInt(this.balance);
        o.writeInt(this.ceiling);
        o.writeByte(this.status);
        o.writeShort(this.baseYear);
        o.writeByte(this.reserved);
        // Card data sits in the middle of this record, so cardStore's own format decides where
        // linkedAccountCount and the keys begin.
        this.api.cardStore.writeAll(o);
        o.writeByte(this.linkedAccountCount);
        this.writeValue(o, this.secondKey);
        this.writeValue(o, this.macKey);
        this.writeValue(o, this.smsKey);
        // A trailing 64-byte zero block follows the keys, and readState skips it instead of
        // loading it into a field.
        this.writeValue(o, new byte[64]);
    }

    @Override
    public final void readState(DataInputStream i) throws Exception {
        this.serial=this.readValue(i);
        this.token=this.readValue(i);
        this.timestamp=i.readLong();
        this.cardPrefix=this.readValue(i);
        this.state=i.readByte();
        this.format=i.readByte();
        this.counter=i.readInt();
        this.issuedCount=i.readShort();
        this.kind=i.readByte();
        this.accountNames[0]=this.readValue(i);
        this.accountNames[1]=this.readValue(i);
        this.accountNames[2]=this.readValue(i);
        this.sequence=i.readShort();
        this.minor=i.readShort();
        this.windowSize=i.readInt();
        this.balance=i.readInt();
        this.ceiling=i.readInt();
        this.status=i.readByte();
        this.baseYear=i.readShort();
        this.reserved=i.readByte();
        // This call must stay at exactly this position to mirror writeAll in writeState; otherwise
        // linkedAccountCount and the keys are read from the wrong offsets.
        this.api.cardStore.readAll(i);
        this.linkedAccountCount=i.readByte();
        this.secondKey=this.readValue(i);
        this.macKey=this.readValue(i);
        this.smsKey=this.readValue(i);
        i.skipBytes(64);
    }

    @Override
    protected final byte[] digest(byte[] input) {
        return CryptoHelper.checksum(input, this.api.loginManager.key);
    }

    /** Deletes store 3 together with the card history kept in it. */
    final void clear() {
        this.delete();
        // Replacing cardStore with an empty CardList keeps the old cards from being written back
        // into store 3 by the next save.
        this.api.cardStore = new CardList();
    }
}
