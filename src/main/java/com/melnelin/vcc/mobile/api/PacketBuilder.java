/*
 * Serializes request messages. buildHeader returns a 22-byte header in its own array, while every
 * other write method appends to one shared buffer that toBytes returns. Each record method writes
 * a two-byte type code, a two-byte payload length and then the payload, so each length constant
 * must change with the fields written after it. The buffer is never reset, so a builder collects
 * every record written since it was created. writeSession also saves the profile store with an
 * advanced revision, and buildHeader replaces the session id.
 */
package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.support.DeviceInfo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.security.SecureRandom;

public final class PacketBuilder {
    private VCCApi api;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    PacketBuilder(VCCApi api) {
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
        this.api = api;
    }

    // Builds the fixed 22-byte message header and stores a fresh session id.
    public final byte[] buildHeader(short messageType) throws IOException {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream os=new DataOutputStream(baos);
        // The cast keeps only the low 16 bits of the random int, and the id is stored in the
        // session before it is sent.
        api.session.sessionId=(short)new SecureRandom().nextInt();
        os.writeShort(api.session.sessionId);
        // 16+6 is the header's own size: four shorts, two bytes, an int, two bytes, a short, two
        // bytes and a short add up to 22.
        os.writeShort(16+6);
        os.writeShort(0);
        os.writeShort(0);
        // Only the low 8 bits of messageType are sent, just as slots[0] is sent as one byte here
        // but as a full short in writeSession.
        os.writeByte(messageType);
        os.writeByte(0);
        os.writeInt(api.session.sequence);
        os.writeByte(0x4A);
        os.writeByte(0x4D);
        os.writeShort(0x1000);
        os.writeByte(0);
        os.writeByte(api.profileStore.slots[0]);
        os.writeShort(0);
        return baos.toByteArray();
    }

    /**
     * Appends the session record with no type and length prefix. When firstRequest is true, the
     * minor value from syncState is replaced by a fixed 1.
     */
    public final void writeSession(boolean firstRequest) throws IOException {
        long syncTime;
        // A zero sync time is sent only on a first request while the profile is not activated.
        if(!firstRequest || this.api.profileStore.activated) {
            syncTime=this.api.syncState.timestamp;
        }
        else {
            syncTime=0;
        }

        this.out.writeLong(syncTime);
        this.out.writeByte(0);
        this.out.write(PacketBuilder.padString(DeviceInfo.phoneNumber, 0x10));
        this.out.write(PacketBuilder.padString(this.api.applicationType, 15));
        this.out.write(PacketBuilder.padString(DeviceInfo.deviceModel, 15));
        this.out.writeShort(this.api.profileStore.slots[0]);
        this.out.writeShort(this.api.profileStore.slots[1]);
        this.out.writeShort(this.api.queryVersion(VCCEventHandler.VERSION_APPEARENCE));
        this.out.writeShort(this.api.profileStore.slots[2]);
        this.out.writeShort(this.api.profileStore.slots[3]);
        this.out.writeShort(this.api.queryVersion(VCCEventHandler.VERSION_PREPAID_PROFILE));
        this.out.writeShort(this.api.queryVersion(VCCEventHandler.VERSION_APPLICATION));
        this.out.writeShort(this.api.queryVersion(VCCEventHandler.VERSION_HOST));
        this.out.writeShort(0x12);
        this.out.writeShort(0);
        // The date is sent as the concatenated decimal year, month and day (yyyyMMdd).
        Calendar now=Calendar.getInstance();
        String y=String.valueOf(now.get(Calendar.YEAR));
        // Calendar months start at zero, hence the +1; month and day are padded to two digits.
        String m=String.format("%02d", now.get(Calendar.MONTH)+1);
        String d=String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
        // The month and day always take two digits, so a four-digit year gives an eight-digit
        // number that fits in an int. For example, a Calendar month of 2 becomes "03".
        this.out.writeInt(Integer.parseInt(y+m+d));
        if(!firstRequest) {
            this.out.writeShort(this.api.syncState.minor);
        }
        else {
            this.out.writeShort(1);
        }

        // Sends the current revision, then increments it. save persists the incremented value
        // for the next session.
        this.out.writeInt(this.api.profileStore.revision++);
        this.out.writeInt(this.api.profileStore.counter);
        // save runs on every call, so building a session record persists the advanced revision
        // even if the request is never sent.
        this.api.profileStore.save();
    }

    public final void writeActivation(int regCode, int actCode) throws IOException {
        this.out.writeShort(0x65);
        this.out.writeShort(16+8+8);
        this.out.write(this.api.crypto.fillNonce(this.api.session));
        this.out.writeInt(regCode);
        this.out.writeInt(actCode);
    }

    public final byte[] toBytes() {
        return this.buffer.toByteArray();
    }

    public final void writeCard(VCCCard card) throws IOException {
        this.out.writeShort(108);
        // A 23-byte masked number, 2-byte slot id, 1-byte aid and 8-byte amount make 34 bytes, the
        // same per-card size writeCardList counts.
        this.out.writeShort(23+2+1+8);
        this.out.write(PacketBuilder.padString(card.getMaskedVCCCard(), 23));
        this.out.writeShort(card.getSlotId());
        this.out.writeByte(card.aid);
        this.out.writeLong(card.amount);
    }

    public final void writeCardList(boolean addHeader) throws IOException {
        // With addHeader false, the record is left out when no card is unsynced. With addHeader
        // true and no card unsynced, it is still sent with length 1.
        if(addHeader || this.api.cardStore.countUnsynced() > 0) {
            this.out.writeShort(106);
            int count=this.api.cardStore.countUnsynced();
            // The length counts one byte plus 34 per unsynced card, so writeUnsynced must write
            // exactly that much; three cards give 1+3*34 = 103.
            this.out.writeShort(1+(count*(23+2+1+8)));
            this.api.cardStore.writeUnsynced(this.out);
        }
    }

    /**
     * Returns exactly count bytes: the string's bytes in the platform default charset, cut at
     * count or followed by zeros. For example, "AB" with count 4 gives A, B, 0, 0. A null value
     * throws NullPointerException, which is why writePrepayment checks for null first.
     */
    public static byte[] padString(String value, int count) {
        byte[] data=new byte[count];
        byte[] array=value.getBytes();
        System.arraycopy(array, 0, data, 0, Math.min(array.length, data.length));
        return data;
    }

    public final void writeRaw(byte[] buffer) throws IOException {
        this.out.write(buffer);
    }

    public final void writeActiveIds() throws IOException {
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream w=new DataOutputStream(baos);
        // The ids go to a scratch stream first because the count byte must precede them but is
        // known only after cardStore writes them. With no active ids, nothing is appended.
        int count=this.api.cardStore.writeActiveIds(w);
        if(count==0) {
            return;
        }

        this.out.writeShort(301);
        // The length is one count byte plus two bytes per id, so three ids give 7.
        this.out.writeShort(1+(count*2));
        this.out.writeByte(count);
        this.out.write(baos.toByteArray());
    }

    public final void writeAccount(byte accountId) throws IOException {
        this.out.writeShort(0x78);
        this.out.writeShort(1);
        this.out.writeByte(accountId);
    }

    public final void writeAmount(byte toIndex, byte fromIndex, long amount) throws IOException {
        this.out.writeShort(0x7a);
        this.out.writeShort(10);
        this.out.writeByte(toIndex);
        this.out.writeByte(fromIndex);
        this.out.writeLong(amount);
    }

    public final void writeDeregistration(short accountId, short index) throws IOException {
        this.out.writeShort(0x7e);
        this.out.writeShort(4);
        this.out.writeShort(accountId);
        this.out.writeShort(index);
    }

    public final void writeLink(int accountId, int regCode) throws IOException {
        this.out.writeShort(128);
        this.out.writeShort(8);
        this.out.writeInt(accountId);
        this.out.writeInt(regCode);
    }

    public final void writeTransfer(short slotId, String destAccount, String senderName, long amount) throws IOException {
        this.out.writeShort(0x82);
        // A 2-byte slot, 4-byte account number, 20-byte name and 8-byte amount make 34.
        this.out.writeShort(14+20);
        this.out.writeShort(slotId);
        // destAccount must be a decimal number within int range. Anything else throws
        // NumberFormatException after the type and length are already in the buffer.
        this.out.writeInt(Integer.parseInt(destAccount));
        this.out.write(PacketBuilder.padString(senderName, 20));
        this.out.writeLong(amount);
    }

    public final void writeCardDetails(VCCCard card) throws IOException {
        this.out.writeShort(302);
        this.out.writeShort(23+20);
        this.out.write(PacketBuilder.padString(card.vccCardNumber, 23));
        this.out.writeInt(card.expYear);
        this.out.writeInt(card.expMonth);
        this.out.writeInt(card.cvv);
        this.out.writeLong(card.amount);
    }

    public final void writeLabel(int slotId, String label) throws IOException {
        this.out.writeShort(0x72);
        this.out.writeShort(4+48);
        this.out.writeInt(slotId);
        this.out.write(PacketBuilder.padString(label, 48));
    }

    public final void writePrepayment(int slotId, String pinBlock, short beneficiaryAccountId, short senderAccountId, String ppCode) throws IOException {
        this.out.writeShort(0x6e);
        // The payload is two shorts, the 20-byte code, the int slot id and the 20-byte pin block,
        // 48 bytes in all.
        this.out.writeShort(2+2+20+20+4);
        this.out.writeShort(beneficiaryAccountId);
        this.out.writeShort(senderAccountId);
        // A null code or pin block is sent as 20 zero bytes, the same as an empty string.
        if(ppCode != null) {
            this.out.write(PacketBuilder.padString(ppCode, 20));
        }
        else {
            this.out.write(new byte[20]);
        }

        this.out.writeInt(slotId);
        if(pinBlock != null) {
            this.out.write(PacketBuilder.padString(pinBlock, 20));
        }
        else {
            this.out.write(new byte[20]);
        }
    }
}
