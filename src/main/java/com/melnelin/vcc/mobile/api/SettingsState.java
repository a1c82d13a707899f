/*
 * Keeps profile settings in encrypted store 1, using the fixed TripleDesKey.keyBytes rather than a
 * PIN-derived key or the login key. Opening this store therefore needs neither a PIN nor a login.
 * readState mirrors writeState field for field, so the two must change together. The constructor
 * values are defaults that stay in place until a stored record is loaded over them.
 */
package com.melnelin.vcc.mobile.api;

import org.bouncycastle.util.encoders.Base64;
import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import com.melnelin.vcc.mobile.api.support.TripleDesKey;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SettingsState extends EncryptedStore {
    public byte version;
    String profileName;
    boolean pinBlocked;
    byte pinTryLimit;
    byte failedPinTries;
    int counter;
    byte[] rsaModulus;
    byte[] rsaExponent;
    byte[] keyBlock;
    boolean activated;
    String registrationCode;
    short[] slots;
    int revision;
    byte[] profileKey;
    String savedNumber;
    String savedDeviceId;

    SettingsState(VCCApi api) {
        super(1, api);
        this.profileName="";
        this.pinBlocked=false;
        this.activated=false;
        // These are the default public key parts, held as byte arrays and replaced by the stored
        // values on load.
        this.rsaModulus=Base64.decode("2M8mjlYsDsOgRTeaYet5urUYjkjfvKVm+MKlIzfED51hGhMTRj4tD8i0VeogjLtOittSgQNqQITRXuAxVGddOQ==");
        this.rsaExponent=Base64.decode("AQAB");
        this.keyBlock=new byte[64];
        this.registrationCode="";
        // There are five zero slots by default; a loaded record may hold any count the size check
        // in readState accepts.
        this.slots=new short[] {
            0, 0, 0, 0, 0};

        this.revision=1;
        this.profileKey=new byte[20];
        this.savedNumber="";
        this.savedDeviceId="";
    }

    @Override
    public final byte[] decrypt(byte[] input) throws Exception {
        return CryptoHelper.decrypt(input, TripleDesKey.keyBytes, true);
    }

    @Override
    public final byte[] encrypt(byte[] input) throws Exception {
        return this.api.crypto.encrypt(input, TripleDesKey.keyBytes);
    }

    @Override
    public final void readState(DataInputStream i) throws Exception {
        int arraySize;
        // The stored version byte is kept as read, but writeState always writes 1 whatever this
        // field holds.
        this.version=i.readByte();
        this.profileName=i.readUTF();
        this.pinBlocked=i.readBoolean();
        this.rsaModulus=this.readValue(i);
        this.rsaExponent=this.readValue(i);
        this.keyBlock=this.readValue(i);
        this.pinTryLimit=i.readByte();
        this.registrationCode=i.readUTF();
        this.failedPinTries=i.readByte();
        // The slot count is an int read ahead of the shorts, so a record may hold anywhere from 0
        // up to 100000 slots.
        arraySize=i.readInt();
        short[] temp;
        // Implausible sizes from corrupt data yield an empty array.
        if(arraySize > 100000 || arraySize < 0) {
            temp=new short[0];
        }
        else {
            temp=new short[arraySize];
            for(int i2=0; i2 < arraySize; i2++) {
                temp[i2]=i.readShort();
            }
        }

        this.slots=temp;
        this.activated=i.readBoolean();
        this.revision=i.readInt();
        this.counter=i.readInt();
        this.profileKey=this.readValue(i);
        this.savedNumber=i.readUTF();
        this.savedDeviceId=i.readUTF();
        i.skipBytes(56);
    }

    @Override
    public final void writeState(DataOutputStream o) throws Exception {
        o.writeByte(1);
        o.writeUTF(this.profileName);
        o.writeBoolean(this.pinBlocked);
        this.writeValue(o, this.rsaModulus);
        this.writeValue(o, this.rsaExponent);
        this.writeValue(o, this.keyBlock);
        o.writeByte(this.pinTryLimit);
        o.writeUTF(this.registrationCode);
        o.writeByte(this.failedPinTries);
        // The slots must come out as an int count followed by that many shorts, which is the
        // layout readState expects.
        this.writeValue(o, this.slots);
        o.writeBoolean(this.activated);
        o.writeInt(this.revision);
        o.writeInt(this.counter);
        this.writeValue(o, this.profileKey);
        o.writeUTF(this.savedNumber);
        o.writeUTF(this.savedDeviceId);
        // The trailing 56 zero bytes are reserved space that readState skips instead of loading.
        this.writeValue(o, new byte[56]);
    }
}
