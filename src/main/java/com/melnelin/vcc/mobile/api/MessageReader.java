/*
 * Turns server responses into state changes on the shared VCCApi: readHeader pulls session fields,
 * body and MAC from a framed reply, readConfig loads the profile's key arrays, and processMessages
 * walks a stream of type-length records. Each record type writes straight into api.syncState,
 * api.profileStore, api.loginManager, api.session or api.cardStore, and many save the stores at
 * once. Unhandled types go to listeners with their raw bytes. Most handlers read fixed-width
 * fields rather than trusting the length, so field order must match the server layout exactly or
 * every following record is misread.
 */
package com.melnelin.vcc.mobile.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Parses binary messages received from the VCC server.
 * Each message is handled by its type; unknown types fire a generic event.
 */
public final class MessageReader {
    /** Back-reference to the main API. */
    private VCCApi api;

    /** Constructs a reader bound to the given API instance. */
    MessageReader(VCCApi api) { this.api = api; }

    /**
     * Reads and dispatches all queued tag-length-value messages from the input stream.
     */
    public final void processMessages(DataInputStream in) throws IOException, VCCApiException {
        // Stops when one byte or none remains, as a type needs two; a zero type is consumed as
        // padding with no length field after it.
        while (in.available() > 1) {
            short msgType = in.readShort();
            if (msgType == 0) continue;
            // Read as unsigned 16 bits; most handlers below ignore it and read their fixed fields
            // instead.
            int len = (in.readShort() & 65535);

            switch (msgType) {
                case 105:
                    // Activation response: the channel key comes first, then the whole device
                    // profile in fixed field order.
                    in.read(api.loginManager.key);
                    // If a store file already exists, drop and recreate the state when it fails to load or verify
                    boolean fileExists = EncryptedStore.hasStoreFile(3);
                    if (fileExists) {
                        // A load failure and a verify failure each reset the state; after a load
                        // failure the fresh instance is not loaded, so verify also returns false
                        // and the reset runs once more.
                        if (!api.syncState.load()) {
                            api.syncState.delete();
                            api.syncState = new DeviceState(api);
                        }
                        if (!api.syncState.verify()) {
                            api.syncState.delete();
                            api.syncState = new DeviceState(api);
                        }
                    }
                    in.read(api.syncState.token);
                    in.read(api.syncState.secondKey);
                    in.read(api.syncState.serial);
                    in.skip(4);                          // skip 4 bytes
                    in.read(api.syncState.macKey);
                    in.read(api.syncState.smsKey);
                    api.profileStore.slots[1] = in.readShort();
                    api.syncState.timestamp = in.readLong();
                    in.read(api.profileStore.profileKey);
                    api.syncState.status = in.readByte();
                    api.profileStore.pinTryLimit = in.readByte();
                    in.read(api.syncState.cardPrefix);
                    byte[] nameBuf = new byte[30];
                    in.read(nameBuf);
                    api.profileStore.profileName = new String(nameBuf).trim();
                    api.syncState.state = in.readByte();
                    api.syncState.format = in.readByte();
                    api.syncState.counter = in.readInt();
                    short maxseq = in.readShort();
                    // The server's issued count is taken only on first activation or when it is
                    // ahead, so a local count that already moved past it is not rolled back.
                    if (!fileExists || maxseq > api.syncState.issuedCount) {
                        api.syncState.issuedCount = maxseq;
                    }
                    api.syncState.sequence = in.readShort();
                    api.syncState.windowSize = in.readInt();
                    api.syncState.balance = in.readInt();
                    api.syncState.ceiling = in.readInt();
                    api.syncState.kind = in.readByte();
                    api.syncState.reserved = in.readByte();
                    api.syncState.baseYear = in.readShort();
                    break;

                case 107:
                    // A positive count marks every local card synchronized, not only the pending
                    // ones, and persists the state.
                    api.session.pendingCount = in.readByte();
                    if (api.session.pendingCount > 0) {
                        api.cardStore.markAllSynced();
                        api.syncState.save();
                    }
                    break;

                case 109:
                case 127:
                case 129:
                    // These three types carry only a one-byte result code for the waiting caller.
                    api.session.resultCode = in.readByte();
                    break;

                case 111:
                case 115:
                    // The payload table is replaced, not merged, here and in types 121, 123 and
                    // 131, so only the last such record in a stream reaches the caller.
                    api.session.payload = new Hashtable();
                    api.session.payload.put("tag", Integer.toString(msgType));
                    // Unlike most handlers this one sizes its value from the record length.
                    byte[] value = new byte[len];
                    in.read(value);
                    api.session.payload.put("value", value);
                    break;

                case 121: // balance
                    api.session.payload = new Hashtable(3);
                    // Balances are 8-byte signed values, stored as decimal strings under these
                    // keys.
                    api.session.payload.put("Status", Integer.toString(in.readByte()));
                    api.session.payload.put("CurrentBalance", Long.toString(in.readLong()));
                    api.session.payload.put("AvailableBalance", Long.toString(in.readLong()));
                    break;

                case 123: // destination and originator balances
                    api.session.payload = new Hashtable(5);
                    api.session.payload.put("Status", Integer.toString(in.readByte()));
                    api.session.payload.put("DestinationCurrentBalance", Long.toString(in.readLong()));
                    api.session.payload.put("DestinationAvailableBalance", Long.toString(in.readLong()));
                    api.session.payload.put("OriginatorCurrentBalance", Long.toString(in.readLong()));
                    api.session.payload.put("OriginatorAvailableBalance", Long.toString(in.readLong()));
                    break;

                case 131: // card details with a message
                    api.session.payload = new Hashtable(7);
                    api.session.payload.put("Status", Integer.toString(in.readByte()));
                    // The card number is a fixed 23-byte field, trimmed of its padding.
                    byte[] cardNoBytes = new byte[23];
                    in.read(cardNoBytes);
                    api.session.payload.put("CardNo", new String(cardNoBytes).trim());
                    api.session.payload.put("ExpYY", Integer.toString(in.readInt()));
                    api.session.payload.put("ExpMM", Integer.toString(in.readInt()));
                    api.session.payload.put("CVV", Integer.toString(in.readInt()));
                    api.session.payload.put("Amt", Long.toString(in.readLong()));
                    // The message has its own unsigned 16-bit length prefix inside the record.
                    byte[] cardMsgBytes = new byte[in.readShort() & 65535];
                    in.read(cardMsgBytes);
                    String cardMsg = new String(cardMsgBytes);
                    api.session.payload.put("Msg", cardMsg);
                    break;

                case 201: // resets the login state, reports the block and throws to stop processing
                    // errorMsg stays null for an empty record, and listeners then receive null.
                    String errorMsg = null;
                    if (len != 0) {
                        byte[] msgBytes = new byte[len];
                        in.read(msgBytes);
                        errorMsg = new String(msgBytes).trim();
                    }
                    // Login keys are deleted and replaced and activation is cleared and saved
                    // before listeners are told; the thrown exception ends processing, so later
                    // records are never read.
                    api.loginManager.delete();
                    api.loginManager = new ChannelKeyState(api);
                    api.profileStore.activated = false;
                    api.profileStore.save();
                    api.dispatchEvent(VCCEventHandler.EVENT_APPLICATION_BLOCKED, errorMsg);
                    throw new VCCApiException(api, Errors.APPLICATION_BLOCKED);

                case 202: // version, locale and a URL whose content is fetched
                    short version = in.readShort();
                    Hashtable menuData = new Hashtable();
                    byte rtl = in.readByte();
                    menuData.put("version", Integer.toString(version));
                    menuData.put("rtl", Integer.toString(rtl));
                    byte[] locale = new byte[2];
                    in.read(locale);
                    menuData.put("locale", locale);
                    int urlLen = in.readInt();
                    // The length is bounded by the bytes still available, so a bad length throws
                    // IOException instead of allocating a large array.
                    if (urlLen < 0 || urlLen > in.available()) {
                        throw new IOException("Invalid URL length: " + urlLen);
                    }
                    byte[] urlBytes = new byte[urlLen];
                    in.read(urlBytes);
                    String menuUrl = new String(urlBytes);
                    // An empty URL dispatches an empty file at once; otherwise the content is
                    // fetched and the event fires only when fetch returns non-null.
                    if (urlBytes.length == 0) {
                        menuData.put("file", new byte[0]);
                        api.dispatchEvent(VCCEventHandler.EVENT_APPEARENCE_UPDATE, menuData);
                    } else {
                        menuData.put("url", menuUrl);
                        byte[] menuContent = ResponseFetcher.fetch(menuUrl, api);
                        if (menuContent != null) {
                            menuData.put("file", menuContent);
                            api.dispatchEvent(VCCEventHandler.EVENT_APPEARENCE_UPDATE, menuData);
                        }
                    }
                    break;

                case 203:
                    // Linked accounts: three name buffers are filled in place at their existing
                    // sizes, then both stores are saved.
                    api.profileStore.slots[2] = in.readShort();
                    api.syncState.linkedAccountCount = in.readByte();
                    in.read(api.syncState.accountNames[0]);
                    in.read(api.syncState.accountNames[1]);
                    in.read(api.syncState.accountNames[2]);
                    api.profileStore.save();
                    api.syncState.save();
                    break;

                case 204:
                    byte msgTypeVal = in.readByte();
                    byte[] chanMsgBytes = new byte[in.readShort() & 65535];
                    in.read(chanMsgBytes);
                    String chanMsg = new String(chanMsgBytes);
                    Hashtable chanMsgEvent = new Hashtable();
                    chanMsgEvent.put("type", Integer.toString(msgTypeVal));
                    chanMsgEvent.put("message", chanMsg);
                    api.dispatchEvent(VCCEventHandler.EVENT_DISPLAY_MESSAGE, chanMsgEvent);
                    break;

                case 205:
                    Hashtable serverInfo = new Hashtable();
                    short hostVersion = in.readShort();
                    serverInfo.put("version", Integer.toString(hostVersion));
                    byte[] ipBytes = new byte[40];
                    in.read(ipBytes);
                    serverInfo.put("ip", new String(ipBytes).trim());
                    int port = in.readInt();
                    serverInfo.put("port", Integer.toString(port));
                    api.dispatchEvent(VCCEventHandler.EVENT_HOST_UPDATE, serverInfo);
                    break;

                case 207:
                    // Profile update: the activation fields from status through baseYear except
                    // counter, issuedCount and sequence, in the same order, then both stores are
                    // saved.
                    api.syncState.status = in.readByte();
                    api.profileStore.pinTryLimit = in.readByte();
                    in.read(api.syncState.cardPrefix);
                    byte[] nameBuf2 = new byte[30];
                    in.read(nameBuf2);
                    api.profileStore.profileName = new String(nameBuf2).trim();
                    api.syncState.state = in.readByte();
                    api.syncState.format = in.readByte();
                    api.syncState.windowSize = in.readInt();
                    api.syncState.balance = in.readInt();
                    api.syncState.ceiling = in.readInt();
                    api.syncState.kind = in.readByte();
                    api.syncState.reserved = in.readByte();
                    api.syncState.baseYear = in.readShort();
                    api.syncState.save();
                    api.profileStore.save();
                    break;

                case 208: // card status list
                    // Each entry is a 2-byte slot id and a 1-byte status applied by
                    // CardList.updateStatus; ids with no local card change nothing.
                    byte vccCount = in.readByte();
                    for (int i = 0; i < vccCount; i++) {
                        short vccId = in.readShort();
                        byte status = in.readByte();
                        api.cardStore.updateStatus(vccId, status);
                    }
                    api.syncState.save();
                    break;

                case 210: // card details to synchronize
                    byte count = in.readByte();
                    for (int i = 0; i < count; i++) {
                        VCCCard cardData = new VCCCard();
                        // Each entry is 46 bytes: slot id 2, number 23, year, month and CVV 4
                        // each, amount 8 and status 1; the card is marked synchronized before
                        // being merged by slot id.
                        cardData.setSlotId(in.readShort());
                        byte[] cardStr = new byte[23];
                        in.read(cardStr);
                        cardData.vccCardNumber = new String(cardStr).trim();
                        cardData.expYear = in.readInt();
                        cardData.expMonth = in.readInt();
                        cardData.cvv = in.readInt();
                        cardData.amount = in.readLong();
                        cardData.cardStatus = in.readByte();
                        cardData.isSynchronized = true;
                        api.cardStore.updateCard(cardData);
                    }
                    api.syncState.save();
                    break;

                default: // Unknown message type
                    Hashtable unknownMsg = new Hashtable();
                    unknownMsg.put("tag", Integer.toString(msgType));
                    // The record length sizes the raw value, which keeps the stream aligned for
                    // the next record.
                    byte[] unknownData = new byte[len];
                    in.read(unknownData);
                    unknownMsg.put("value", unknownData);
                    api.dispatchEvent(VCCEventHandler.EVENT_PROCESS_TAG, unknownMsg);
                    break;
            }
        }
    }

    /**
     * Reads a message header into the activation store.
     * Returns the short field that ends the fixed part of the header.
     */
    public final int readHeader(DataInputStream in) throws IOException {
        // Two shorts and a byte in this header are read and discarded so that the later fields
        // line up.
        api.session.sessionId = in.readShort();
        in.readShort();
        int headerLen = (in.readShort() & 65535);
        in.readShort();
        api.session.channelId = in.readByte();
        in.readByte();
        api.session.sequence = in.readInt();
        in.skip(6); // Skip 6 bytes
        short packedType = in.readShort();
        // headerLen counts the body plus an 8-byte MAC; below 8 neither is read and a zeroed MAC
        // is set. E.g. headerLen 40 reads a 32-byte body then an 8-byte MAC.
        if (headerLen < 8) {
            api.session.body = new byte[0];
            api.session.mac = new byte[8];
        } else {
            api.session.body = new byte[headerLen - 8];
            in.readFully(api.session.body);
            api.session.mac = new byte[8];
            in.readFully(api.session.mac);
        }
        // The short widens to int with sign extension, so a type above 32767 comes back negative.
        return packedType;
    }

    /** Skips the 5 leading header bytes. */
    public static void skipHeader(DataInputStream in) throws IOException {
        in.skip(5);
    }

    /** Reads the configuration response into the profile store. */
    public final void readConfig(DataInputStream in) throws IOException {
        skipHeader(in);
        in.readShort(); // ignored
        in.readShort(); // ignored
        // Only the third short of the config is kept, in slots[0]; slots[1] and slots[2] are set
        // by activation and by record 203.
        api.profileStore.slots[0] = in.readShort();
        // Skip a length-prefixed block
        in.skip(in.readShort());
        // Read the two length-prefixed profile arrays
        short hdrLen = in.readShort();
        // Each array is sized by its own signed 2-byte prefix, modulus first, then exponent.
        api.profileStore.rsaModulus = new byte[hdrLen];
        in.read(api.profileStore.rsaModulus);
        short bodyLen = in.readShort();
        api.profileStore.rsaExponent = new byte[bodyLen];
        in.read(api.profileStore.rsaExponent);
    }
}
