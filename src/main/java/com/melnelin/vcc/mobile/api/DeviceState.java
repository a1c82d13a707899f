package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Store number 3. It is encrypted, decrypted and checksummed with loginManager.key, so it reads
 * back only under the key it was written with.
 */
public final class DeviceState extends EncryptedStore {
    byte[] serial;
    byte[] token;
    long timestamp;
    byte[] nonce;
    byte state;
    byte format;
    int sequence;
    short issuedCount;
    byte kind;
    byte[][] blocks;
    short major;
    short minor;
    int rowCount;
    int columnCount;
    int offset;
    byte status;
    short baseYear;
    byte reserved;
    byte linkedAccountCount;
    byte[] keyA;
    byte[] keyB;
    byte[] keyC;

    DeviceState(VCCApi api) {
        super(3, api);
        // These sizes are defaults only. readState replaces each array with whatever length was
        // stored.
        this.serial=new byte[20];
        this.token=new byte[24];
        this.nonce=new byte[10];
        this.blocks=new byte[3][15];
        this.keyA=new byte[24];
        this.keyB=new byte[24];
        this.keyC=new byte[24];
    }

    @Override
    public final byte[] decrypt(byte[] input) throws Exception {
        return CryptoHelper.decrypt(input, this.api.loginManager.key, true);
    }

    @Override
    public final byte[] encrypt(byte[] input) throws Exception {
        return this.api.registrationCodes.padWithRandom(input, this.api.loginManager.key);
    }

    @Override
    public final void writeState(DataOutputStream o) throws Exception {
        // Field order and widths here must match readState exactly. A change to one without the
        // other shifts every later field.
        this.writeValue(o, this.serial);
        this.writeValue(o, this.token);
        o.writeLong(this.timestamp);
        this.writeValue(o, this.nonce);
        o.writeByte(this.state);
        o.writeByte(this.format);
        o.writeInt(this.sequence);
        o.writeShort(this.issuedCount);
        o.writeByte(this.kind);
        this.writeValue(o, this.blocks[0]);
        this.writeValue(o, this.blocks[1]);
        this.writeValue(o, this.blocks[2]);
        o.writeShort(this.major);
        o.writeShort(this.minor);
        o.writeInt(this.rowCount);
        o.writeInt(this.columnCount);
        o.writeInt(this.offset);
        o.writeByte(this.status);
        o.writeShort(this.baseYear);
        o.writeByte(this.reserved);
        // Card data sits in the middle of this record, so cardStore's own format decides where
        // option and the keys begin.
        this.api.cardStore.writeAll(o);
        o.writeByte(this.linkedAccountCount);
        this.writeValue(o, this.keyA);
        this.writeValue(o, this.keyB);
        this.writeValue(o, this.keyC);
        // Trailing reserved bytes, written as zeros and skipped on read.
        this.writeValue(o, new byte[64]);
    }

    @Override
    public final void readState(DataInputStream i) throws Exception {
        this.serial=this.readValue(i);
        this.token=this.readValue(i);
        this.timestamp=i.readLong();
        this.nonce=this.readValue(i);
        this.state=i.readByte();
        this.format=i.readByte();
        this.sequence=i.readInt();
        this.issuedCount=i.readShort();
        this.kind=i.readByte();
        this.blocks[0]=this.readValue(i);
        this.blocks[1]=this.readValue(i);
        this.blocks[2]=this.readValue(i);
        this.major=i.readShort();
        this.minor=i.readShort();
        this.rowCount=i.readInt();
        this.columnCount=i.readInt();
        this.offset=i.readInt();
        this.status=i.readByte();
        this.baseYear=i.readShort();
        this.reserved=i.readByte();
        this.api.cardStore.readAll(i);
        this.linkedAccountCount=i.readByte();
        this.keyA=this.readValue(i);
        this.keyB=this.readValue(i);
        this.keyC=this.readValue(i);
        i.skipBytes(64);
    }

    @Override
    protected final byte[] digest(byte[] input) {
        return CryptoHelper.checksum(input, this.api.loginManager.key);
    }

    /** Deletes store 3 together with the card history kept in it. */
    final void clear() {
        this.delete();
        this.api.cardStore = new CardList();
    }
}
