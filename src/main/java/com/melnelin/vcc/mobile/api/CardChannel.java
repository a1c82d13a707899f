/*
 * Runs the client side of each card-server operation. Every public method makes a request with
 * request(), adds its fields, and passes it to send or exchange. These frame the request, sign it,
 * transmit it, then check and decrypt the reply so that MessageReader can apply it to api.session
 * and the stores. socket and stopCode are shared with onTimeout, which can be called while an
 * exchange is blocked; closing the socket is how a running exchange is interrupted. Results of
 * single calls, such as resultCode or the tag table, come back through api.session rather than
 * through return values of the reader.
 */
package com.melnelin.vcc.mobile.api;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import com.melnelin.vcc.mobile.api.support.DeviceInfo;
import com.melnelin.vcc.mobile.api.support.TimeoutListener;
import com.melnelin.vcc.mobile.api.support.TimeoutTask;
import com.melnelin.vcc.mobile.api.support.TripleDesKey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The channel to the card server. Each call is one exchange over its own TCP connection: the
 * request is PacketBuilder's header (its length field set to the length of what follows), the body
 * PacketBuilder writes and the body's MAC; the answer is read with MessageReader.readHeader, its
 * body checked against its MAC, decrypted, then read with readConfig or processMessages. The
 * activation's body goes under the server's RSA key and its answer under the nonce sent in it;
 * every later exchange is under loginManager.key. The format is laid out at the top of the
 * stand-in server in stubs/server.
 *
 * A TimeoutTask runs during each exchange: onTimeout(2) ends it with TIMEOUT, onTimeout(1)
 * (VCCApi.abortAction) with USER_ABORTED. An unreachable or broken server gives COMMS_ERROR, a bad
 * MAC or body INVALID_DATA_RECEIVED.
 */
public final class CardChannel implements TimeoutListener
{
/** Message types of the requests. */
static final int KEY_REQUEST  = 100;
static final int ACTIVATION   = 101;
static final int SYNC         = 106;
static final int CANCEL       = 108;
static final int PREPAYMENT   = 110;
static final int BILL_PAYMENT = 114;
static final int BALANCE      = 120;
static final int TRANSFER     = 122;
static final int DEREGISTER   = 126;
static final int LINK         = 128;
static final int MONEY_TRANSFER = 130;

private VCCApi api;
private String host;
private int port;
private MessageReader reader;
/**
 * A new socket is made for each exchange. It is closed both by the finally in exchange and by
 * onTimeout, and that close is what unblocks a pending connect, write or read.
 */
private volatile Socket socket;
/** TIMEOUT or USER_ABORTED once the exchange was stopped from outside, else 0. */
private volatile int stopCode;

/**
 * host and port stay fixed for this channel. Each exchange connects to them afresh.
 */
public CardChannel( VCCApi api, String host, int port )
{
  this.api = api;
  this.host = host;
  this.port = port;
  this.reader = new MessageReader( api );
}

/**
 * Activation: takes the server's public key, then sends the registration code, the activation
 * code and a fresh nonce under it. The answer (105, 203) fills the stores, and the profile ends
 * activated and bound to this phone, with a new key block, so store 2 is saved under the new PIN
 * key and store 3 under the key from 105. A refused code gives INVALID_ACTIVATION_CODE.
 */
public void activate( int regCode, int actCode ) throws VCCApiException
{
  try {

    // No shared key exists yet, so the key request is signed with the fixed TripleDesKey, and its
    // answer is checked under that key too. readConfig takes the server's data from the answer.
    PacketBuilder builder = request( true );

    reader.readConfig( exchange( builder, KEY_REQUEST, builder.toBytes(),
        TripleDesKey.keyBytes, TripleDesKey.keyBytes, Errors.COMMS_ERROR ) );
    // Saved at once, so the server key read above is kept even if the activation step below fails.
    api.profileStore.save();

    builder = request( true );
    builder.writeActivation( regCode, actCode );

    // The activation body is RSA-encrypted with the modulus and exponent stored by readConfig. A
    // null from encrypt is reported as INVALID_DATA_RECEIVED.
    byte[] body = api.crypto.encrypt(
        builder.toBytes(), api.profileStore.rsaModulus, api.profileStore.rsaExponent );

    if( body == null ) {

      throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED );
    }

    // The request is still signed with the fixed key, but the answer is checked and decrypted
    // under session.nonce. A non-zero result in its header becomes INVALID_ACTIVATION_CODE instead
    // of COMMS_ERROR.
    DataInputStream in = exchange( builder, ACTIVATION, body,
        TripleDesKey.keyBytes, api.session.nonce, Errors.INVALID_ACTIVATION_CODE );

    reader.processMessages( in );
  }
  catch( IOException e ) {

    // Only IOExceptions from building the requests or reading the answers reach here. Socket
    // failures were already turned into VCCApiException inside exchange.
    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }

  // Reached only when both exchanges and the reads succeeded. Any exception above leaves
  // activated, the PIN counters and the bound phone as they were.
  api.profileStore.keyBlock = api.crypto.randomBytes();
  api.session.pinKey = null;
  api.profileStore.activated = true;
  api.profileStore.pinBlocked = false;
  api.profileStore.failedPinTries = 0;
  // Records the phone number and device id this profile is now bound to.
  api.profileStore.savedNumber = DeviceInfo.phoneNumber;
  api.profileStore.savedDeviceId = DeviceInfo.deviceId;
  api.profileStore.save();
  api.loginManager.save();
  api.syncState.save();
}

/**
 * Sync: sends the unsynced cards and the ids of the active ones; the answer marks them synced and
 * brings the accounts, the profile, card statuses and the server's events.
 */
public void sync() throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeCardList( true );
    builder.writeActiveIds();

    reader.processMessages( send( builder, SYNC ) );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** Cancels the card on the server; its new status comes back and is stored. */
public void cancel( VCCCard card ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeCard( card );

    reader.processMessages( send( builder, CANCEL ) );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }

  // processMessages leaves the server's verdict in session.resultCode. Anything but 0 means the
  // card was not cancelled, even though the exchange itself worked.
  if( api.session.resultCode != 0 ) {

    throw new VCCApiException( api, Errors.CARD_NOT_CANCELLED );
  }
}

/** Balance of a linked account (121). */
public Hashtable balance( byte accountId ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeAccount( accountId );

    return table( builder, BALANCE );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** Transfer between two linked accounts (123). */
public Hashtable transfer( byte toIndex, byte fromIndex, long amount ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeAmount( toIndex, fromIndex, amount );

    return table( builder, TRANSFER );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** Deregisters the linked account at index; returns the server's result byte. */
public byte deregister( short accountId, short index ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeDeregistration( accountId, index );

    reader.processMessages( send( builder, DEREGISTER ) );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }

  // The result byte is returned unchanged; the caller decides what a non-zero value means.
  return api.session.resultCode;
}

/** Links an account with the code from getLinkAccRegCode; returns the server's result byte. */
public byte link( int accountId, int regCode ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeLink( accountId, regCode );

    reader.processMessages( send( builder, LINK ) );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }

  return api.session.resultCode;
}

/** Pays a bill with the card (its amount is the card's); the answer is a tag/value table. */
public Hashtable billPayment( VCCCard card, int amount, String billType ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeCard( card );
    builder.writeCardDetails( card );
    builder.writeLabel( card.getSlotId(), billType );

    return table( builder, BILL_PAYMENT );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** Prepayment with the card (its amount is the card's); the answer is a tag/value table. */
public Hashtable prePayment(
  VCCCard card,
  int amount,
  String pinBlock,
  short beneficiaryAccountId,
  short senderAccountId,
  String ppCode ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeCard( card );
    builder.writeCardDetails( card );
    builder.writePrepayment( card.getSlotId(), pinBlock, beneficiaryAccountId, senderAccountId, ppCode );

    return table( builder, PREPAYMENT );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/**
 * Money transfer: the server issues the card for the destination MSISDN (a decimal number) and
 * answers with its details (131).
 */
public Hashtable moneyTransfer( VCCCard card, int amount, String pin, String msisdn, short transferType )
  throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    builder.writeCard( card );
    builder.writeTransfer( card.getSlotId(), msisdn, api.profileStore.profileName, amount );
    builder.writeLabel( transferType, pin );

    return table( builder, MONEY_TRANSFER );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** Sends data as a message of type msgId; the answer's fields are handed on as events. */
public void sendCommand( int msgId, byte[] data ) throws VCCApiException
{
  try {

    PacketBuilder builder = request( false );
    // data becomes the whole body after the session part, with no length or tag added.
    builder.writeRaw( data );

    reader.processMessages( send( builder, msgId ) );
  }
  catch( IOException e ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED, e );
  }
}

/** 1: the user aborted (VCCApi.abortAction); 2: the TimeoutTask ran out. */
public void onTimeout( int reason )
{
  // Any reason other than 1 counts as a timeout. stopCode is set before the socket is closed, so
  // the IOException this causes in exchange already sees it.
  stopCode = ( reason == 1 ) ? Errors.USER_ABORTED : Errors.TIMEOUT;

  close();
}

/** The first count bytes. */
public static byte[] head( byte[] data, int count )
{
  // count must lie between 0 and data.length, or arraycopy throws. For example, head({1,2,3}, 2)
  // gives {1,2}.
  byte[] result = new byte[ count ];
  System.arraycopy( data, 0, result, 0, count );

  return result;
}

/** The last count bytes. */
public static byte[] tail( byte[] data, int count )
{
  byte[] result = new byte[ count ];
  // Copies from offset data.length - count. For example, tail({1,2,3}, 2) starts at 1 and gives
  // {2,3}.
  System.arraycopy( data, data.length - count, result, 0, count );

  return result;
}

public static boolean arraysEqual( byte[] a, byte[] b )
{
  // Compares contents. Two nulls are equal; one null and one array are not.
  return Arrays.equals( a, b );
}

private PacketBuilder request( boolean firstRequest ) throws IOException
{
  // activate is the only caller that passes true.
  PacketBuilder builder = new PacketBuilder( api );
  builder.writeSession( firstRequest );

  return builder;
}

/** An exchange under the key from 105, whose answer leaves its table in session.payload. */
private Hashtable table( PacketBuilder builder, int type ) throws VCCApiException, IOException
{
  // Cleared first, so a table left by an earlier exchange cannot pass as this answer's. If
  // processMessages sets none, the call fails with INVALID_DATA_RECEIVED.
  api.session.payload = null;

  reader.processMessages( send( builder, type ) );

  if( api.session.payload == null ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED );
  }

  return api.session.payload;
}

private DataInputStream send( PacketBuilder builder, int type ) throws VCCApiException, IOException
{
  // Every exchange except the two in activate signs its request with loginManager.key and checks
  // and decrypts the answer with it. A refused answer here is a COMMS_ERROR.
  return exchange( builder, type, builder.toBytes(),
      api.loginManager.key, api.loginManager.key, Errors.COMMS_ERROR );
}

/**
 * Sends the request and returns the answer's body, checked and decrypted. A non-zero result in the
 * answer's header gives refusedCode.
 */
private DataInputStream exchange(
  PacketBuilder builder,
  int type,
  byte[] body,
  byte[] requestKey,
  byte[] answerKey,
  int refusedCode ) throws VCCApiException, IOException
{
  byte[] header = builder.buildHeader( (short) type );
  // Taken before sending, so it can be compared with the session id the answer leaves in
  // api.session.
  short sessionId = api.session.sessionId;
  int result;

  // The length field sits in bytes 4 and 5, big-endian, and counts the body plus the 8-byte MAC
  // after it. For example, a 40-byte body gives 48, so header[4] is 0 and header[5] is 48. Only
  // the low 16 bits are kept.
  header[ 4 ] = (byte) ( ( body.length + 8 ) >> 8 );
  header[ 5 ] = (byte) ( body.length + 8 );

  // The timer starts before the socket exists, so a hang in connect is covered too.
  TimeoutTask timer = new TimeoutTask( this );
  timer.start();

  try {

    socket = new Socket();

    // An abort that came before the socket existed.
    if( stopCode != 0 ) {

      close();
    }

    // If close was called just above, connect throws, and the catch reports the stop code.
    socket.connect( new InetSocketAddress( host, port ) );

    OutputStream out = socket.getOutputStream();
    // On the wire: the header, then the body, then the body's MAC under requestKey.
    out.write( header );
    out.write( body );
    out.write( CryptoHelper.checksum( body, requestKey ) );
    out.flush();

    // readHeader reads the whole answer while the socket is still open. After the socket is
    // closed, the answer's body and MAC are taken from api.session.
    result = reader.readHeader( new DataInputStream( socket.getInputStream() ) );
  }
  catch( IOException e ) {

    // An IOException that follows an abort or a timeout carries that reason, not COMMS_ERROR.
    throw new VCCApiException( api, ( stopCode != 0 ) ? stopCode : Errors.COMMS_ERROR, e );
  }
  finally {

    // Runs on every path, so no timer outlives the exchange and the socket is closed before the
    // answer is checked.
    timer.stop();
    close();
  }

  // A different session id means the answer does not belong to this session.
  if( api.session.sessionId != sessionId ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED );
  }

  // The header's result is checked before the body, so a refusal gives the caller's refusedCode.
  if( result != 0 ) {

    throw new VCCApiException( api, refusedCode );
  }

  byte[] answer = api.session.body;

  // A body shorter than 8 bytes is rejected outright. Otherwise the MAC is recomputed over the
  // still-encrypted body with answerKey and must match session.mac byte for byte.
  if( answer.length < 8 ||
      !arraysEqual( CryptoHelper.checksum( answer, answerKey ), api.session.mac ) ) {

    throw new VCCApiException( api, Errors.INVALID_DATA_RECEIVED );
  }

  // Decryption happens only after the MAC has matched.
  return new DataInputStream( new ByteArrayInputStream( CryptoHelper.decrypt( answer, answerKey, true ) ) );
}

private void close()
{
  try {

    // socket is null until the first exchange, so an early close does nothing.
    if( socket != null ) {

      socket.close();
    }
  }
  catch( IOException e ) { /* already closed */ }
}
}
