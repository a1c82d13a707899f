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
        // The derived key is cached on activationStore, so encrypt and decrypt reuse the same key
        // after the first call.
        if(this.api.activationStore.key==null) {
            this.api.activationStore.key= CryptoHelper.padWithRandom(this.api.profileStore.keyBlock, this.api.activationStore.secret);
        }

        return CryptoHelper.decrypt(input, this.api.activationStore.key, true);
    }

    @Override
    public final byte[] encrypt(byte[] input) throws Exception {
        if(this.api.activationStore.key==null) {
            this.api.activationStore.key= CryptoHelper.padWithRandom(this.api.profileStore.keyBlock, this.api.activationStore.secret);
        }

        // Encrypts through registrationCodes, while decrypt uses CryptoHelper directly.
        return this.api.registrationCodes.encrypt(input, this.api.activationStore.key);
    }
}
