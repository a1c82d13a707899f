/*
 * Persists a subclass's state in a RecordStore named by a fixed path under the app's files
 * directory plus a slot number. save serializes through writeState, encrypts the bytes as record 1
 * and stores an MD5 of the plaintext as record 2; load reads record 1, decrypts it and passes it
 * to readState. verify compares record 2 with an MD5 of the decrypted bytes, so it only means
 * something after a load. The store opens lazily on the first save or load, and failures return
 * false rather than throw.
 */
package com.melnelin.vcc.mobile.api;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Base class for encrypted persistence using com.melnelin.file.
 * Subclasses define their own encrypt/decrypt and serialization.
 */
public abstract class EncryptedStore {
    protected VCCApi api;
    private RecordStore store = null;
    /**
     * Static, so the path set by the most recently constructed instance is the one every instance
     * and hasStoreFile use.
     */
    private static String filePath;
    private boolean opened = false;
    private boolean loaded = false;
    private byte[] inputData;
    private byte[] checksum;
    /**
     * Appended to filePath to name this instance's record store.
     */
    private int slot;

    public EncryptedStore(int slotNumber, VCCApi api) {
        this.slot = slotNumber;
        this.api = api;
        filePath = ((Context) api.context).getFilesDir().getAbsolutePath() + "/com.melnelin.file";
    }

    /** Returns true if the store file for slot 3 exists; the argument is not used. */
    public static boolean hasStoreFile(int slotNumber) {
        // Compares against filePath, so some constructor must have run before this is called.
        String[] fileNames = RecordStore.listRecordStores();
        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].equalsIgnoreCase(filePath + "3")) return true;
            }
            return false;
        }
        return false;
    }
    private void open() throws Exception {
        this.store = RecordStore.openRecordStore(filePath + this.slot, true);
        this.opened = true;
    }
    protected byte[] digest(byte[] input) {
        MD5Digest digestObj = new MD5Digest();
        digestObj.update(input, 0, input.length);
        byte[] result = new byte[16];
        digestObj.doFinal(result, 0);
        return result;
    }
    public abstract void writeState(DataOutputStream dataoutputstream) throws Exception;
    public abstract void readState(DataInputStream datainputstream) throws Exception;
    public abstract byte[] decrypt(byte[] input) throws Exception;
    public abstract byte[] encrypt(byte[] input) throws Exception;
    public final boolean save() {
        boolean success = false;
        try {
            if (!this.opened) this.open();
            // Checked before any record is added: a next record id of 1 means nothing was written,
            // so records are added as ids 1 and 2; later saves overwrite those same ids.
            boolean empty = this.isEmpty();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(out);
            this.writeState(output);
            output.close();
            byte[] input = out.toByteArray();
            // The digest covers the plaintext, not the ciphertext, which is what verify recomputes
            // after decrypting.
            byte[] digest = this.digest(input);
            byte[] encrypted = this.encrypt(input);
            if (empty) {
                this.store.addRecord(encrypted, 0, encrypted.length);
                this.store.addRecord(digest, 0, digest.length);
            }
            else {
                this.store.setRecord(1, encrypted, 0, encrypted.length);
                this.store.setRecord(2, digest, 0, digest.length);
            }
            success = true;
        }
        catch (Exception ex) {}
        return success;
    }
    private boolean isEmpty() throws Exception {
        return this.store.getNextRecordID() == 1;
    }
    public final boolean load() {
        boolean success = false;
        try {
            if (!this.opened) this.open();
            // An empty store still marks the instance loaded and returns true without calling
            // readState, leaving the subclass fields as they were.
            if (!this.isEmpty()) {
                this.inputData = this.store.getRecord(1);
                this.checksum = this.store.getRecord(2);
                this.inputData = this.decrypt(this.inputData);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.inputData));
                this.readState(input);
                input.close();
            }
            this.loaded = true;
            success = true;
        }
        catch (Exception ex) {}
        return success;
    }
    /**
     * The store is closed before deletion, and each step swallows its own exception, so deletion
     * is still attempted when closing fails.
     */
    public final void delete() {
        if (this.opened) {
            try {
                this.store.closeRecordStore();
                this.opened = false;
            }
            catch (Exception ex) {}
        }
        try {
            RecordStore.deleteRecordStore(filePath + this.slot);
            this.opened = false;
            this.loaded = false;
        }
        catch (Exception ex2) {}
    }
    /**
     * Returns false before a load; after one, compares the stored checksum with a fresh MD5 of the
     * decrypted bytes.
     */
    public final boolean verify() {
        boolean result;
        if (!this.loaded) {
            result = false;
        }
        else {
            byte[] digest = this.digest(this.inputData);
            result = CardChannel.arraysEqual(this.checksum, digest);
        }
        return result;
    }
    /**
     * Writes a 4-byte length then the elements; any other object type writes nothing at all.
     */
    protected static void writeValue(DataOutputStream out, Object obj) throws IOException {
        if (obj instanceof byte[]) {
            out.writeInt(((byte[])obj).length);
            out.write((byte[])obj);
        }
        else if (obj instanceof short[]) {
            out.writeInt(((short[])obj).length);
            for (int i = 0; i < ((short[])obj).length; ++i) out.writeShort(((short[])obj)[i]);
        }
    }
    protected static byte[] readValue(DataInputStream in) throws IOException {
        byte[] array;
        int length = in.readInt();
        // A length outside 0..100000 yields an empty array, and the bytes it announced are not
        // consumed.
        if (length > 100000 || length < 0) {
            array = new byte[0];
        }
        else {
            array = new byte[length];
            in.read(array);
        }
        return array;
    }
}
