/*
 * Keeps the device's history of VCCCard objects in insertion order, capped at VCCApi.historySize
 * by dropping the oldest. Server replies change entries by slot id through updateStatus and
 * updateCard, and markAllSynced flags every card once the server acknowledges an upload. The list
 * is serialized three ways: writeUnsynced for upload, writeActiveIds for status queries, and
 * writeAll with readAll as a matching pair for local persistence. Any field added to that pair
 * must go into both at the same position, or every later card is misread.
 */
package com.melnelin.vcc.mobile.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CardList {
    /**
     * Raw Vector of VCCCard; index 0 holds the oldest card, the one addCard drops first.
     */
    private Vector cards = new Vector();

    CardList() {}

    public final void addCard(VCCCard card) {
        this.cards.addElement(card);
        // A loop rather than one removal, so the list also shrinks to the limit when it already
        // exceeds it.
        while (this.cards.size() > VCCApi.historySize)
            this.cards.removeElementAt(0);
    }

    /**
     * Returns Integer.MAX_VALUE when the list is empty or every card is synchronized, so callers
     * must read that value as none.
     */
    public final int minUnsyncedId() {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            if (!card.isSynchronized) {
                min = Math.min(min, card.getSlotId());
            }
        }
        return min;
    }

    public final int countUnsynced() {
        int n = 0;
        for (int i = 0; i < this.cards.size(); ++i)
            if (!((VCCCard) this.cards.elementAt(i)).isSynchronized)
                ++n;
        return n;
    }

    public final void writeUnsynced(final DataOutputStream out) throws IOException {
        // The count goes out as one byte, so only its low 8 bits reach the stream, and it must
        // equal the number of entries the loop writes.
        out.writeByte(this.countUnsynced());
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            if (!card.isSynchronized) {
                // Each entry is 23 bytes of padded masked number, a 2-byte slot id, a 1-byte aid
                // and an 8-byte amount, 34 bytes in all.
                final byte[] masked = PacketBuilder.padString(card.getMaskedVCCCard(), 23);
                out.write(masked);
                out.writeShort(card.getSlotId());
                out.writeByte(card.aid);
                out.writeLong(card.amount);
            }
        }
    }

    public final void writeAll(final DataOutputStream out) throws IOException {
        // Field order here is the stored format that readAll reads back, and the trailing 64 zero
        // bytes are skipped there.
        out.writeByte((byte) this.cards.size());
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            out.writeUTF(card.vccCardNumber);
            out.writeLong(card.amount);
            out.writeLong(card.creatingTimeStamp);
            out.writeInt(card.cvv);
            out.writeByte(card.expMonth);
            out.writeByte(card.expYear);
            out.writeBoolean(card.isSynchronized);
            out.writeShort(card.getSlotId());
            out.writeUTF(card.accountName);
            out.writeUTF(card.cardHoldersName);
            out.writeUTF(card.reference);
            out.writeByte(card.cardStatus);
            out.writeByte(card.aid);
        }
        out.write(new byte[64]);
    }

    public final void readAll(final DataInputStream in) throws IOException {
        final byte count = in.readByte();
        this.cards = new Vector(count);
        for (int i = 0; i < count; ++i) {
            final VCCCard card = new VCCCard();
            card.vccCardNumber = in.readUTF();
            card.amount = in.readLong();
            card.creatingTimeStamp = in.readLong();
            card.cvv = in.readInt();
            card.expMonth = in.readByte();
            card.expYear = in.readByte();
            card.isSynchronized = in.readBoolean();
            card.setSlotId(in.readShort());
            card.accountName = in.readUTF();
            card.cardHoldersName = in.readUTF();
            card.reference = in.readUTF();
            card.cardStatus = in.readByte();
            card.aid = in.readByte();
            // vccType and transferType are not stored, so every reloaded card has both reset to 0
            // and matches getCardsByType(0).
            card.vccType = 0;
            card.transferType = 0;
            this.cards.addElement(card);
        }
        in.skipBytes(64);
    }

    public final void markAllSynced() {
        for (int i = 0; i < this.cards.size(); ++i)
            ((VCCCard) this.cards.elementAt(i)).isSynchronized = true;
    }

    /**
     * Counts matches first to size the array, then fills it walking backwards, so the newest
     * matching card comes first.
     */
    public final VCCCard[] getCardsByType(final byte vccType) {
        int count = 0;
        for (int i = 0; i < this.cards.size(); ++i)
            if (((VCCCard) this.cards.elementAt(i)).vccType == vccType)
                ++count;
        final VCCCard[] result = new VCCCard[count];
        count = 0;
        for (int i = this.cards.size() - 1; i >= 0; --i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            if (card.vccType == vccType) {
                result[count++] = card;
            }
        }
        return result;
    }

    public final void updateStatus(final short slotId, final byte status) {
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            if (card.getSlotId() == slotId) {
                // Status 3 is treated like 0; any other value leaves cardStatus unchanged.
                switch (status) {
                    case 3:
                        card.cardStatus = 0;
                        break;
                    case 0:
                        card.cardStatus = 0;
                        break;
                    case 1:
                        card.cardStatus = 1;
                        break;
                    case 2:
                        card.cardStatus = 2;
                        break;
                }
            }
        }
    }

    /**
     * Copies server fields onto every card with the same slot id; fields not listed, such as
     * names, reference, aid and timestamp, keep their local values.
     */
    public final void updateCard(final VCCCard src) {
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard dst = (VCCCard) this.cards.elementAt(i);
            if (dst.getSlotId() == src.getSlotId()) {
                dst.vccCardNumber = src.vccCardNumber;
                dst.expYear = src.expYear;
                dst.expMonth = src.expMonth;
                dst.cvv = src.cvv;
                dst.amount = src.amount;
                dst.destMSISDN = src.destMSISDN;
                dst.cardStatus = src.cardStatus;
                dst.isSynchronized = src.isSynchronized;
            }
        }
    }

    /**
     * Writes the slot id of each card with cardStatus 0 and returns how many were written, since
     * the stream itself gets no count.
     */
    public final int writeActiveIds(final DataOutputStream out) throws IOException {
        int count = 0;
        for (int i = 0; i < this.cards.size(); ++i) {
            final VCCCard card = (VCCCard) this.cards.elementAt(i);
            if (card.cardStatus == 0) {
                out.writeShort(card.getSlotId());
                ++count;
            }
        }
        return count;
    }
}
