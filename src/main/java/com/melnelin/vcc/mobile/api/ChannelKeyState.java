package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persists a single key under store number 2.
 */
public final class ChannelKeyState extends EncryptedStore {
    byte[] key=new byte[24];

    ChannelKeyState(VCCApi api) {
        super(2, api);
    }

    @Override
    public final void readState(DataInputStream i) throws Exception {
        this.key=this.readValue(i);
    }

    @Override
    public final void writeState(DataOutputStream o) throws Exception {
        this.writeValue(o, this.key);
    }

    // The activation key is derived lazily on first use.
    @Override
    public final byte[] decrypt(byte[] input) throws Exception {
        // The derived key is cached in session.pinKey, so encrypt and decrypt reuse the same key
        // after the first call.
        if(this.api.session.pinKey==null) {
            this.api.session.pinKey= CryptoHelper.deriveKey(this.api.profileStore.keyBlock, this.api.session.pin);
        }

        return CryptoHelper.decrypt(input, this.api.session.pinKey, true);
    }

    @Override
    public final byte[] encrypt(byte[] input) throws Exception {
        if(this.api.session.pinKey==null) {
            this.api.session.pinKey= CryptoHelper.deriveKey(this.api.profileStore.keyBlock, this.api.session.pin);
        }

        // Encrypts through api.crypto, whose random source pads the data, while decrypt is static.
        return this.api.crypto.encrypt(input, this.api.session.pinKey);
    }

    /** Loads store 2 under the PIN key; false when it is missing or unreadable. */
    final boolean isValid() {
        this.key=null;
        return this.load() && this.key!=null;
    }

    /** True when the loaded key matches its stored digest, that is when the PIN was right. */
    final boolean checkPin() {
        return this.verify();
    }

    /** Deletes store 2 and forgets the key kept in it. */
    final void clearKey() {
        this.delete();
        this.key=new byte[24];
    }

    /** Saves the key again under the key of the current PIN. */
    final void rotateKey() {
        this.api.session.pinKey=null;
        this.save();
    }
}
