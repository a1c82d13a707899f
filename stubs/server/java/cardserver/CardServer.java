// Stand-in for the VCC card server, which can't be had: its state and exchange format are below.
package cardserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Base64;

/**
 * It keeps its own state (its RSA key pair, bank accounts with balances and the link codes recorded
 * for them, devices registered by registration code with the activation code handed out for them,
 * each device's keys and stamp, linked accounts and cards) and serves every request of
 * com.melnelin.vcc.mobile.api.CardChannel on a loopback port. Calls on it make it send the server's
 * events: block a device (201), publish an appearance zip served over HTTP on loopback (202), queue
 * a display message (204), move host and port (205); and make a device's kill SMS.
 *
 * Exchange format, shared with CardChannel: one request and one answer per TCP connection; numbers
 * big-endian, text zero-padded to its width.
 *
 * Request: 22-byte header, body, 8-byte MAC.
 *   header (PacketBuilder.buildHeader): 0 short session id, 2 short 22, 4 short length of body and
 *   MAC, 6 short 0, 8 byte operation, 9 byte 0, 10 int sequence, 14 'J' 'M', 16 short 0x1000,
 *   18 byte 0, 19 byte profile version, 20 short 0.
 *   body: the 89-byte session block of PacketBuilder.writeSession (0 long sync time, 9 phone number
 *   [16], 25 application [15], 40 model [15], 55 ten shorts of which 59 is the appearance version
 *   and 69 the host version, 75 int date, 79 short, 81 int revision, 85 int counter), then fields
 *   as short tag, short length, payload. Operation 101 has its whole body RSA-encrypted (PKCS#1 v1.5,
 *   one block per 128 bytes) under the key of operation 100.
 *   MAC: 3DES CBC-MAC of the body as sent, under the channel key the device got in 105; under the
 *   24 zero bytes of the library's fixed key for operations 100 and 101.
 * Answer: 22-byte header, body, 8-byte MAC.
 *   header (MessageReader.readHeader): 0 the request's session id, 2 short 22, 4 short length of
 *   body and MAC, 6 short 0, 8 byte operation, 9 byte 0, 10 int sequence + 1, 14-19 as sent,
 *   20 short result: 0 served, 1 activation refused, 2 unknown device or bad MAC (1 and 2: no body,
 *   zero MAC).
 *   body: 3DES-ECB of the plain body followed by 8 random bytes (whole blocks only), and its MAC:
 *   under the fixed key for 100, the request's nonce for 101, the channel key otherwise.
 *   plain body: for 100 the key record of MessageReader.readConfig (5 bytes, short bits, short 0,
 *   short profile version, short length + server name, short length + modulus, short length +
 *   exponent); otherwise fields read by MessageReader.processMessages.
 *
 * Operations (request fields -> answer fields):
 *   100 server key                                     -> key record
 *   101 activation: 101 (nonce[24], int reg. code, int act. code) -> 105 keys and profile, 203
 *   106 sync: 106 unsynced cards, 301 active card ids  -> 107, 203, 207, 208, 210, 202, 204, 205
 *   108 cancel: 108 card (last digits[23], short slot, byte account, long amount) -> 109, 208
 *   120 balance: 120 account index                    -> 121
 *   122 transfer: 122 (to index, from index, amount)   -> 123
 *   126 deregister: 126 (account id, index)            -> 127, 203
 *   128 link: 128 (account id, link code)              -> 129, 203
 *   130 money transfer: 108 card, 130 (slot, int MSISDN, sender name[20], amount),
 *       114 (transfer type, PIN block[48])              -> 131 issued card
 *   114 bill payment: 108 card, 302 card details, 114 (slot, bill type) -> 115, 208
 *   110 prepayment: 108 card, 302 card details, 110 (beneficiary, sender, voucher type[20], slot,
 *       PIN block[20])                                  -> 111, 208
 *   any other: raw, the bytes after the session block as they came -> field 0x100 + operation: int count, bytes
 *   A blocked device gets 201 alone for any operation after 100 and 101.
 * Results: 109 0 cancelled, 1 not active; 127 0 removed, 1 no such account at that index; 129 0
 * linked, 1 no such bank account or not the link code recorded for it, 2 already linked, 3 three accounts linked; status byte of 121,
 * 123, 131 and of the values of 111/115: 0 done, 1 no such account, 2 insufficient funds. Card
 * status: 0 active (its amount held on its account), 1 cancelled or declined, 2 used (paid).
 */
public final class CardServer {
	static final byte[] FIXED_KEY = new byte[24];
	static final String CARD_PREFIX = "491234";
	static final int WINDOW = 5, PIN_TRIES = 3, SESSION = 89;
	/** The operations whose bodies are fields; the bytes of any other are the caller's own. */
	static final List<Integer> OPERATIONS = Arrays.asList(106, 108, 110, 114, 120, 122, 126, 128, 130);

	private final SecureRandom random = new SecureRandom();
	private final RSAKeyParameters publicKey, privateKey;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<Integer, Device> devices = new HashMap<Integer, Device>();
	private HttpServer http;
	private int appearanceVersion;
	private String appearanceUrl;
	private int hostVersion;
	private String movedHost;
	private int movedPort;

	static final class Account {
		int id;
		String name;
		long balance;
		int linkCode;
	}

	static final class Card {
		short slot;
		Account account;
		long amount;
		byte status;
		String number = "";
		int expYear, expMonth, cvv;
	}

	static final class Device {
		int number, registrationCode, activationCode;
		String holder, phone;
		boolean activated, blocked;
		String blockMessage;
		byte[] channelKey, smsMacKey, smsKey;
		String stamp;
		final Account[] linked = new Account[3];
		final Map<Short, Card> cards = new HashMap<Short, Card>();
		final List<String> messages = new ArrayList<String>();
		short nextSlot = 1, accountsVersion = 1;
		int rawCount, receipts;
	}

	/** Starts the server on 127.0.0.1:port; port 0 takes a free port (see getPort). */
	public CardServer(int port) throws IOException {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, 1024, 80));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		publicKey = (RSAKeyParameters) pair.getPublic();
		privateKey = (RSAKeyParameters) pair.getPrivate();
		listen("127.0.0.1", port);
	}

	public int getPort() {
		return listeners.get(0).getLocalPort();
	}

	public synchronized void stop() {
		for (ServerSocket listener : listeners) {
			try {
				listener.close();
			} catch (IOException e) {
			}
		}
		if (http != null) http.stop(0);
	}

	/** A bank account that devices can have linked. */
	public synchronized void openAccount(int accountId, String name, long balance) {
		Account account = new Account();
		account.id = accountId;
		account.name = name;
		account.balance = balance;
		accounts.put(accountId, account);
	}

	/**
	 * Registers the device that shows this registration code, with the holder's name and up to
	 * three linked bank accounts, as the user does on the issuer's web site, and returns the
	 * activation code the user types into the device. Registering again gives a new code and lifts
	 * a block.
	 */
	public synchronized String register(String registrationCode, String holderName, int... accountIds) {
		int code = Integer.parseInt(registrationCode);
		Device device = devices.get(code);
		if (device == null) {
			device = new Device();
			device.number = devices.size() + 1;
			device.registrationCode = code;
			devices.put(code, device);
		}
		device.holder = holderName;
		device.blocked = false;
		device.activated = false;
		for (int i = 0; i < 3; i++) {
			device.linked[i] = i < accountIds.length ? accounts.get(accountIds[i]) : null;
		}
		String digits = Integer.toString(1000000 + random.nextInt(9000000));
		device.activationCode = Integer.parseInt(digits + luhnDigit(digits));
		return Integer.toString(device.activationCode);
	}

	/** Records the link code the account holder gave the bank for this account (linkAccount sends it). */
	public synchronized void recordLinkCode(int accountId, String code) {
		accounts.get(accountId).linkCode = Integer.parseInt(code);
	}

	/**
	 * The kill SMS the bank sends the device: 'K', a filler and the 14 digits of the stamp sent in
	 * 105, encrypted under the device's SMS key, then its MAC under the SMS MAC key, in Base64.
	 */
	public synchronized String killSms(String registrationCode) {
		Device device = devices.get(Integer.parseInt(registrationCode));
		byte[] encrypted = Arrays.copyOf(encrypt(("K0" + device.stamp).getBytes(), device.smsKey), 16);
		byte[] sms = Arrays.copyOf(encrypted, 24);
		System.arraycopy(mac(encrypted, device.smsMacKey), 0, sms, 16, 8);
		return Base64.toBase64String(sms);
	}

	/** Blocks the device: its next request gets 201 with this message. */
	public synchronized void block(String registrationCode, String message) {
		Device device = devices.get(Integer.parseInt(registrationCode));
		device.blocked = true;
		device.blockMessage = message;
	}

	/** Queues a message (204) that the device gets on its next sync. */
	public synchronized void queueMessage(String registrationCode, int type, String text) {
		devices.get(Integer.parseInt(registrationCode)).messages.add(type + ":" + text);
	}

	/**
	 * Serves this appearance zip over HTTP on loopback and offers it (202) on sync to devices whose
	 * appearance version is older. Returns its URL.
	 */
	public synchronized String publishAppearance(int version, final byte[] zip) throws IOException {
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			http.start();
		}
		String path = "/appearance/" + version + ".zip";
		http.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, zip.length);
			OutputStream out = exchange.getResponseBody();
			out.write(zip);
			out.close();
		});
		appearanceVersion = version;
		appearanceUrl = "http://127.0.0.1:" + http.getAddress().getPort() + path;
		return appearanceUrl;
	}

	/**
	 * Moves the server: it listens on host:port as well (port 0: a free one, returned) and tells
	 * devices on sync (205) to use it from now on.
	 */
	public synchronized int moveTo(String host, int port) throws IOException {
		movedPort = listen(host, port);
		movedHost = host;
		hostVersion++;
		return movedPort;
	}

	private int listen(String host, int port) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
		listeners.add(listener);
		Thread thread = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					final Socket socket = listener.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[22];
			in.readFully(header);
			byte[] rest = new byte[((header[4] & 255) << 8) | (header[5] & 255)];
			in.readFully(rest);
			byte[] body = new byte[rest.length - 8];
			System.arraycopy(rest, 0, body, 0, body.length);
			byte[] mac = new byte[8];
			System.arraycopy(rest, body.length, mac, 0, 8);
			byte[] answer = answer(header, body, mac);
			socket.getOutputStream().write(answer);
			socket.getOutputStream().flush();
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The whole answer to one request. */
	synchronized byte[] answer(byte[] header, byte[] body, byte[] mac) throws IOException {
		int operation = header[8] & 255;
		byte[] key;
		Fields out = new Fields();
		if (operation == 100) {
			key = FIXED_KEY;
			if (!equal(mac, mac(body, key))) return frame(header, 2, null, null);
			keyRecord(out.data);
		} else if (operation == 101) {
			if (!equal(mac, mac(body, FIXED_KEY))) return frame(header, 2, null, null);
			byte[] plain = rsaDecrypt(body);
			Map<Integer, byte[]> fields = fields(plain, SESSION);
			DataInputStream request = reader(fields.get(101));
			key = new byte[24];
			request.readFully(key);
			Device device = devices.get(request.readInt());
			int activationCode = request.readInt();
			if (device == null || device.activated || device.activationCode != activationCode) {
				return frame(header, 1, null, null);
			}
			activate(device, text(plain, 9, 16), out);
		} else {
			Device device = deviceOf(text(body, 9, 16));
			if (device == null || !equal(mac, mac(body, device.channelKey))) {
				return frame(header, 2, null, null);
			}
			key = device.channelKey;
			if (device.blocked) {
				device.activated = false;
				out.field(201).write(device.blockMessage == null ? new byte[0] : device.blockMessage.getBytes());
				out.end();
			} else {
				operate(device, operation, body, out);
			}
		}
		return frame(header, 0, out.bytes.toByteArray(), key);
	}

	private Device deviceOf(String phone) {
		for (Device device : devices.values()) {
			if (device.activated && phone.equals(device.phone)) return device;
		}
		return null;
	}

	private void keyRecord(DataOutputStream out) throws IOException {
		out.write(new byte[5]);
		out.writeShort(publicKey.getModulus().bitLength());
		out.writeShort(0);
		out.writeShort(1);
		byte[] name = "VCC stand-in".getBytes();
		out.writeShort(name.length);
		out.write(name);
		byte[] modulus = publicKey.getModulus().toByteArray();
		out.writeShort(modulus.length);
		out.write(modulus);
		byte[] exponent = publicKey.getExponent().toByteArray();
		out.writeShort(exponent.length);
		out.write(exponent);
	}

	/** 105 and 203: the device's new keys and profile, bound to the phone number that sent them. */
	private void activate(Device device, String phone, Fields out) throws IOException {
		for (Device other : devices.values()) {
			if (phone.equals(other.phone)) other.activated = false;
		}
		device.activated = true;
		device.phone = phone;
		device.activationCode = -1;
		device.channelKey = randomBytes(24);
		device.smsMacKey = randomBytes(24);
		device.smsKey = randomBytes(24);
		device.stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		DataOutputStream data = out.field(105);
		data.write(device.channelKey);
		data.write(randomBytes(24));		// card key
		data.write(randomBytes(24));		// second card key
		data.write(randomBytes(20));		// card number transform key
		data.writeInt(0);
		data.write(device.smsMacKey);
		data.write(device.smsKey);
		data.writeShort(1);
		data.writeLong(Long.parseLong(device.stamp));
		data.write(pad("C" + (100000 + device.number), 20));
		data.writeByte(0);
		data.writeByte(PIN_TRIES);
		profile(device, data, true);
		out.end();
		accounts(device, out);
	}

	/** The profile part shared by 105 and 207. */
	private void profile(Device device, DataOutputStream data, boolean keys) throws IOException {
		if (!keys) {
			data.writeByte(0);
			data.writeByte(PIN_TRIES);
		}
		data.write(pad(CARD_PREFIX, 10));
		data.write(pad(device.holder, 30));
		data.writeByte(0);
		data.writeByte(0);
		if (keys) {
			data.writeInt(device.number);
			data.writeShort(device.nextSlot);
			data.writeShort(1);
		}
		data.writeInt(WINDOW);
		data.writeInt((int) (device.linked[0] == null ? 0 : available(device.linked[0])));
		data.writeInt(1000000);
		data.writeByte(0);
		data.writeByte(0);
		// Base year of the cards' expiry (a digit of the card number plus it): next year, so that no
		// card the phone makes has expired on the day it is made.
		data.writeShort(Calendar.getInstance().get(Calendar.YEAR) + 1);
	}

	private void accounts(Device device, Fields out) throws IOException {
		DataOutputStream data = out.field(203);
		data.writeShort(device.accountsVersion);
		int count = 0;
		for (Account account : device.linked) {
			if (account != null) count++;
		}
		data.writeByte(count);
		for (Account account : device.linked) {
			data.write(pad(account == null ? "" : account.name, 15));
		}
		out.end();
	}

	private void operate(Device device, int operation, byte[] body, Fields out) throws IOException {
		if (!OPERATIONS.contains(operation)) {
			DataOutputStream data = out.field(0x100 + operation);
			data.writeInt(++device.rawCount);
			data.write(body, SESSION, body.length - SESSION);
			out.end();
			return;
		}
		Map<Integer, byte[]> fields = fields(body, SESSION);
		Card card = fields.containsKey(108) ? card(device, reader(fields.get(108))) : null;
		switch (operation) {
		case 106:
			sync(device, body, fields, out);
			break;
		case 108: {
			byte done = 1;
			if (card.status == 0 || card.status == 3) {
				card.status = 1;
				done = 0;
			}
			out.field(109).writeByte(done);
			out.end();
			statuses(out, card);
			break;
		}
		case 120: {
			Account account = linked(device, fields.get(120)[0]);
			DataOutputStream data = out.field(121);
			data.writeByte(account == null ? 1 : 0);
			balance(data, account);
			out.end();
			break;
		}
		case 122: {
			DataInputStream request = reader(fields.get(122));
			Account to = linked(device, request.readByte());
			Account from = linked(device, request.readByte());
			long amount = request.readLong();
			byte status = (to == null || from == null || amount < 0) ? (byte) 1 : available(from) < amount ? (byte) 2 : 0;
			if (status == 0) {
				from.balance -= amount;
				to.balance += amount;
			}
			DataOutputStream data = out.field(123);
			data.writeByte(status);
			balance(data, to);
			balance(data, from);
			out.end();
			break;
		}
		case 126: {
			DataInputStream request = reader(fields.get(126));
			short accountId = request.readShort();
			Account account = linked(device, request.readShort());
			byte done = 1;
			if (account != null && account.id == accountId) {
				for (int i = 0; i < 3; i++) {
					if (device.linked[i] == account) device.linked[i] = null;
				}
				device.accountsVersion++;
				done = 0;
			}
			out.field(127).writeByte(done);
			out.end();
			accounts(device, out);
			break;
		}
		case 128: {
			DataInputStream request = reader(fields.get(128));
			Account account = accounts.get(request.readInt());
			if (account != null && account.linkCode != request.readInt()) account = null;
			int free = -1;
			byte done = 0;
			for (int i = 2; i >= 0; i--) {
				if (device.linked[i] == null) free = i;
				else if (device.linked[i] == account) done = 2;
			}
			if (account == null) done = 1;
			else if (done == 0 && free < 0) done = 3;
			if (done == 0) {
				device.linked[free] = account;
				device.accountsVersion++;
			}
			out.field(129).writeByte(done);
			out.end();
			accounts(device, out);
			break;
		}
		case 130:
			moneyTransfer(card, reader(fields.get(130)), out);
			break;
		case 114:
		case 110:
			pay(device, card, fields.get(302), fields.get(operation), operation, out);
			break;
		}
	}

	/** The card of field 108: a new one is taken as issued, an unknown one is recorded active. */
	private Card card(Device device, DataInputStream request) throws IOException {
		request.skipBytes(23);
		short slot = request.readShort();
		Card card = device.cards.get(slot);
		if (card == null) {
			card = new Card();
			card.slot = slot;
			card.account = device.linked[request.readByte() & 3];
			card.amount = request.readLong();
			card.status = 3;
			device.cards.put(slot, card);
			device.nextSlot = (short) Math.max(device.nextSlot, slot + 1);
		}
		return card;
	}

	private void sync(Device device, byte[] body, Map<Integer, byte[]> fields, Fields out) throws IOException {
		int count = 0;
		if (fields.containsKey(106)) {
			DataInputStream cards = reader(fields.get(106));
			count = cards.readByte() & 255;
			for (int i = 0; i < count; i++) {
				byte[] record = new byte[34];
				cards.readFully(record);
				hold(card(device, reader(record)));
			}
		}
		out.field(107).writeByte(count);
		out.end();
		accounts(device, out);
		profile(device, out.field(207), false);
		out.end();
		List<Card> listed = new ArrayList<Card>();
		List<Card> issued = new ArrayList<Card>();
		if (fields.containsKey(301)) {
			DataInputStream ids = reader(fields.get(301));
			for (int i = ids.readByte() & 255; i > 0; i--) {
				Card card = device.cards.get(ids.readShort());
				if (card != null) {
					listed.add(card);
					if (card.number.length() > 0) issued.add(card);
				}
			}
		}
		statuses(out, listed.toArray(new Card[0]));
		DataOutputStream data = out.field(210);
		data.writeByte(issued.size());
		for (Card card : issued) {
			data.writeShort(card.slot);
			data.write(pad(card.number, 23));
			data.writeInt(card.expYear);
			data.writeInt(card.expMonth);
			data.writeInt(card.cvv);
			data.writeLong(card.amount);
			data.writeByte(card.status);
		}
		out.end();
		if (appearanceUrl != null && readShort(body, 59) < appearanceVersion) {
			data = out.field(202);
			data.writeShort(appearanceVersion);
			data.writeByte(0);
			data.write("en".getBytes());
			data.writeInt(appearanceUrl.length());
			data.write(appearanceUrl.getBytes());
			out.end();
		}
		for (String message : device.messages) {
			int colon = message.indexOf(':');
			byte[] text = message.substring(colon + 1).getBytes();
			data = out.field(204);
			data.writeByte(Integer.parseInt(message.substring(0, colon)));
			data.writeShort(text.length);
			data.write(text);
			out.end();
		}
		device.messages.clear();
		if (movedHost != null && readShort(body, 69) < hostVersion) {
			data = out.field(205);
			data.writeShort(hostVersion);
			data.write(pad(movedHost, 40));
			data.writeInt(movedPort);
			out.end();
		}
	}

	/** A card new to the server holds its amount on its account, or is declined. */
	private void hold(Card card) {
		if (card.status == 3) {
			card.status = (card.account != null && available(card.account) >= card.amount) ? (byte) 0 : 1;
		}
	}

	private void statuses(Fields out, Card... cards) throws IOException {
		DataOutputStream data = out.field(208);
		data.writeByte(cards.length);
		for (Card card : cards) {
			data.writeShort(card.slot);
			data.writeByte(card.status);
		}
		out.end();
	}

	/** 131: the server issues the card, drawn on the card's account, for the given MSISDN. */
	private void moneyTransfer(Card card, DataInputStream request, Fields out) throws IOException {
		request.readShort();
		int msisdn = request.readInt();
		byte status = 0;
		String message;
		if (card.account == null) {
			status = 1;
			message = "No such account";
		} else if (card.status == 3 && available(card.account) < card.amount) {
			status = 2;
			card.status = 1;
			message = "Insufficient funds";
		} else {
			hold(card);
			String digits = CARD_PREFIX + String.format("%09d", random.nextInt(1000000000));
			card.number = digits + luhnDigit(digits);
			card.expYear = Calendar.getInstance().get(Calendar.YEAR) % 100 + 2;
			card.expMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
			card.cvv = 100 + random.nextInt(900);
			message = "Sent to " + msisdn;
		}
		DataOutputStream data = out.field(131);
		data.writeByte(status);
		data.write(pad(card.number, 23));
		data.writeInt(card.expYear);
		data.writeInt(card.expMonth);
		data.writeInt(card.cvv);
		data.writeLong(card.amount);
		data.writeShort(message.length());
		data.write(message.getBytes());
		out.end();
	}

	/**
	 * Bill payment (114 -> 115) and prepayment (110 -> 111): the card pays at once (status 2),
	 * taking its amount off its account. The value is the status, the available balance left and a
	 * receipt (bill) or voucher number (prepayment).
	 */
	private void pay(Device device, Card card, byte[] details, byte[] what, int operation, Fields out) throws IOException {
		byte status = card.account == null ? (byte) 1 : (card.status == 3 && available(card.account) < card.amount) ? (byte) 2 : 0;
		String receipt = "";
		if (status == 0 && (card.status == 3 || card.status == 0)) {
			card.account.balance -= card.amount;
			card.status = 2;
			card.number = text(details, 0, 23);
			String kind = operation == 114 ? text(what, 4, 48) : text(what, 4, 20);
			receipt = kind + "-" + device.number + "-" + (++device.receipts);
		} else if (card.status == 3) {
			card.status = 1;
		}
		DataOutputStream data = out.field(operation + 1);
		data.writeByte(status);
		data.writeLong(card.account == null ? 0 : available(card.account));
		data.write(receipt.getBytes());
		out.end();
		statuses(out, card);
	}

	private Account linked(Device device, int index) {
		return index >= 0 && index < 3 ? device.linked[index] : null;
	}

	/** The balance less the amounts held by active cards drawn on the account. */
	private long available(Account account) {
		long held = 0;
		for (Device device : devices.values()) {
			for (Card card : device.cards.values()) {
				if (card.account == account && card.status == 0) held += card.amount;
			}
		}
		return account.balance - held;
	}

	private void balance(DataOutputStream data, Account account) throws IOException {
		data.writeLong(account == null ? 0 : account.balance);
		data.writeLong(account == null ? 0 : available(account));
	}

	/** Header, encrypted body and MAC of an answer. */
	private byte[] frame(byte[] request, int result, byte[] plain, byte[] key) throws IOException {
		byte[] body = plain == null ? new byte[0] : encrypt(plain, key);
		byte[] mac = plain == null ? new byte[8] : mac(body, key);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(request, 0, 2);
		out.writeShort(22);
		out.writeShort(body.length + 8);
		out.writeShort(0);
		out.write(request, 8, 2);
		out.writeInt(readInt(request, 10) + 1);
		out.write(request, 14, 6);
		out.writeShort(result);
		out.write(body);
		out.write(mac);
		return bytes.toByteArray();
	}

	/** Fields of a body as tag, length, payload, from the offset on. */
	private static Map<Integer, byte[]> fields(byte[] body, int offset) throws IOException {
		Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
		DataInputStream in = reader(body);
		in.skipBytes(offset);
		while (in.available() >= 4) {
			int tag = in.readShort() & 65535;
			byte[] value = new byte[in.readShort() & 65535];
			in.readFully(value);
			fields.put(tag, value);
		}
		return fields;
	}

	/** Builds a body of tag, length, payload fields. */
	static final class Fields {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);
		private ByteArrayOutputStream field;
		private int tag;

		DataOutputStream field(int tag) {
			this.tag = tag;
			field = new ByteArrayOutputStream();
			return new DataOutputStream(field);
		}

		void end() throws IOException {
			data.writeShort(tag);
			data.writeShort(field.size());
			field.writeTo(data);
		}
	}

	byte[] encrypt(byte[] plain, byte[] key) {
		byte[] data = new byte[plain.length + 8];
		System.arraycopy(plain, 0, data, 0, plain.length);
		System.arraycopy(randomBytes(8), 0, data, plain.length, 8);
		DESedeEngine engine = new DESedeEngine();
		engine.init(true, new KeyParameter(key));
		for (int i = 0; i + 8 <= data.length; i += 8) {
			engine.processBlock(data, i, data, i);
		}
		return data;
	}

	static byte[] mac(byte[] data, byte[] key) {
		Mac mac = new CBCBlockCipherMac(new DESedeEngine(), 64);
		mac.init(new DESedeParameters(key));
		mac.update(data, 0, data.length);
		byte[] result = new byte[8];
		mac.doFinal(result, 0);
		return result;
	}

	private byte[] rsaDecrypt(byte[] data) throws IOException {
		PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(false, privateKey);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		int size = cipher.getInputBlockSize();
		try {
			for (int i = 0; i < data.length; i += size) {
				plain.write(cipher.processBlock(data, i, Math.min(size, data.length - i)));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return plain.toByteArray();
	}

	private byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	static boolean equal(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	static DataInputStream reader(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	static byte[] pad(String text, int width) {
		byte[] data = new byte[width];
		byte[] bytes = text.getBytes();
		System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, width));
		return data;
	}

	static String text(byte[] data, int offset, int width) {
		return new String(data, offset, width).trim();
	}

	static int readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 255) << 8) | (data[offset + 1] & 255));
	}

	static int readInt(byte[] data, int offset) {
		return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
	}

	/** The digit that makes digits + it pass the Luhn check. */
	static int luhnDigit(String digits) {
		int sum = 0;
		for (int i = digits.length() - 1, n = 0; i >= 0; i--, n++) {
			int digit = digits.charAt(i) - '0';
			if (n % 2 == 0) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return (10 - sum % 10) % 10;
	}
}
