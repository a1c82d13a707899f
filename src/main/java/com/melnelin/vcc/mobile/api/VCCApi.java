package com.melnelin.vcc.mobile.api;

import org.bouncycastle.util.encoders.Base64;

import com.melnelin.vcc.mobile.api.crypto.CryptoHelper;
import com.melnelin.vcc.mobile.api.support.DeviceInfo;
import com.melnelin.vcc.mobile.api.support.Session;
import com.melnelin.vcc.mobile.api.support.TimeoutTask;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Facade over the stored profile, cards and server channel. Every public operation leaves its
 * outcome in error: SUCCESS on completion, or the code of the VCCApiException thrown.
 */
public class VCCApi
{
public static final short VCCAPI_VERSION               = 18;

/** Number of transactions to keep in the record. */
static int historySize = 10;

private String host;
private int port;

CryptoHelper        crypto;
Session           session;
CardList   cardStore;
SettingsState       profileStore;
private CardChannel            serverRequest;
ChannelKeyState       loginManager;
DeviceState      syncState;

private VCCEventHandler eventHandler;

private long lastLoginTime;
/**
 * The default is 2 * 60 * 1000 = 120000 ms, which is two minutes of idle time.
 */
private long maxLoginTime = 2 * 60 * 1000;
/**
 * Package-visible so that VCCApiException can set it.
 */
int error = Errors.SUCCESS; 
private boolean loggedIn = false;
Object context;
public String applicationType;

public VCCApi(
    String applicationType,
    String deviceIP,
    int devicePort,
    int timeout,
    VCCEventHandler eventHandler,
    Object context       )
{
  this.host = deviceIP;
  this.port = devicePort;
  this.context = context;
  this.eventHandler = eventHandler;
  this.applicationType = applicationType;

  // 0 keeps the current timeout. TimeoutTask.timeoutMillis is static, so a new value affects every
  // instance.
  if( timeout != 0 ) {

    TimeoutTask.timeoutMillis = timeout;
  }
  
  // Must run before the device id and phone number checks below.
  DeviceInfo.collect( context );

  session = new Session();
  crypto = new CryptoHelper();
  cardStore = new CardList();

  profileStore = new SettingsState( this );
  profileStore.load();

  // A profile whose version is not 1 counts as not activated.
  if( 1 != profileStore.version ) {

    profileStore.activated = false;

    profileStore.save();
  }

  // On first run the profile is bound to this device id. This must happen before the device id
  // comparison below, or an empty saved id would deactivate the profile.
  if( profileStore.savedDeviceId.length() == 0 ) {

    profileStore.savedDeviceId = DeviceInfo.deviceId;
    profileStore.save();
  }

  // Activation is dropped unless the phone number matches the saved number or the saved device id.
  if( !DeviceInfo.phoneNumber.equals( profileStore.savedNumber ) &&
      !DeviceInfo.phoneNumber.equals( profileStore.savedDeviceId )    ) {

    profileStore.activated = false;
    profileStore.save();
  }

  if( !DeviceInfo.deviceId.equals( profileStore.savedDeviceId ) ) {

    profileStore.activated = false;
    profileStore.save();
  }

  loginManager = new ChannelKeyState( this );

  syncState = new DeviceState( this );
}

/**
 * historySize is static and applies to every instance. Values below 5 are rejected.
 */
public synchronized void setVCCHistorySize( int historySize ) throws VCCApiException
{
  if( historySize < 5 ) {

    throw new VCCApiException( this, Errors.INVALID_TRANSATION_HISTORY_SIZE );
  }

  VCCApi.historySize = historySize;

  error = Errors.SUCCESS;
}

public synchronized void setIpAndPort( String ip, int port )
{
  this.host = ip;
  this.port = port;
}

/**
 * Determines wheather the API has been activated or not.
 * @return
 * <code>true</code> if the API is activated, otherwise <code>false</code>.
 * */
public synchronized boolean isActivated()
{
  error = Errors.SUCCESS;
  return profileStore.activated;
}

/**
 * Determines if the API has been locked due to invalid pin attempts. Once 
 * the pin has been locked, the user must reactivate the API to enable pin 
 * entry.
 * @return
 * <code>true</code> if the pin has been locked, otherwise<code>false</code>.
 * */
public synchronized boolean isPinBlocked()
{
  error = Errors.SUCCESS;
  return profileStore.pinBlocked;
}

/**
 * Returns the registration code generated during the first use of API. 
 * The code is stored and returned on later calls.
 * @return the registration code.
 * */
public synchronized String getRegistrationCode()
{
  String registrationCode;

  // Generated once and persisted. On the stored path, error is left unchanged.
  if( !profileStore.registrationCode.equals("") ) {

    registrationCode = profileStore.registrationCode;
  }
  else {

    registrationCode = this.crypto.randomNumber();
    profileStore.registrationCode = registrationCode;
    profileStore.save();
    error = Errors.SUCCESS;
  }

  return registrationCode;
}

public synchronized void activateAPI( String pin, String activationCode )
  throws VCCApiException
{
  if( profileStore.activated ) {

    throw new VCCApiException( this, Errors.ALREADY_ACTIVATED );
  }

  if( pin == null || pin.length() < 4 ) {

    throw new VCCApiException( this, Errors.PIN_TOO_SHORT );
  }
  else {

    // The pin is kept even if the activation code is then rejected.
    session.pin = pin;
  }

  if( isValidActivationCode( activationCode ) == false ) {

    throw new VCCApiException( this, Errors.INVALID_ACTIVATION_CODE );
  }

  serverRequest = new CardChannel( this, host, port );

  int regCode = Integer.parseInt( getRegistrationCode() );
  int actCode = Integer.parseInt( activationCode );

  serverRequest.activate( regCode, actCode );

  // Activation also starts a session.
  lastLoginTime = System.currentTimeMillis();
  loggedIn = true;

  error = Errors.SUCCESS;
}

/**
 * Logs in the user by validating the supplied PIN with the system's 
 * records.
 * @param pin identified authorisation identity for the user.
 * @return true if call successfully, otherwise false and error 
 * code is set accordingly.
 * @remarks
 * <ul>
 * <li><code>Errors.SUCCESS</code> if the pin is correct and the user has 
 * logged in.
 * <li><code>Errors.WRONG_PIN_REMAINING</code> if the pin entered is 
 * incorrect. Read the remaining tries using 
 * {@link VCCApi#getRemainingPinTries()}.<br>
 * <li><code>Errors.WRONG_PIN_BLOCKED</code> if the pin has been blocked 
 * due to exausting maximum pin attempts. Reactivate the API by 
 * performing a {@link VCCApi#activateAPI(String, String)}.
 * <li><code>Errors.APPLICATION_NOT_ACTIVATED</code> if user will need to 
 * activate the API first.
 * <li><code>Errors.APPLICATION_BLOCKED</code> if the pin has been blocked.
 * <li><code>Errors.DATA_CORRUPT</code> if the stored data fails validation.
 * </ul>
 */
public synchronized boolean login( String pin ) throws VCCApiException
{
  boolean pinCorrect;

  if( profileStore.activated == false ) {

    throw new VCCApiException( this, Errors.APPLICATION_NOT_ACTIVATED );
  }

  if( profileStore.pinBlocked ) {

    throw new VCCApiException( this, Errors.APPLICATION_BLOCKED );
  }

  // Fast path: an active session compares against the cached pin without using loginManager. A
  // mismatch ends the session and counts as a failed try.
  if( loggedIn && session.pin != null ) {

    if( session.pin.equals( pin ) ) {

      error = Errors.SUCCESS;
      this.lastLoginTime = System.currentTimeMillis();

      return true;
    }
    else {

      pinCorrect = false;
      loggedIn = false;
    }
  }
  else {

    // The pin is stored before checkPin runs.
    this.session.pin = pin;

    if( this.loginManager.isValid() )
    {
      pinCorrect = this.loginManager.checkPin();
    }
    else {

      this.loginManager.clearKey();

      throw new VCCApiException( this, Errors.DATA_CORRUPT );
    }
  }

  boolean result;

  if( pinCorrect == false ) {

    session.pinKey = null;

    // With a limit of 3, the third failure makes 3 - 3 = 0 and blocks the pin.
    profileStore.failedPinTries++;

    if(( profileStore.pinTryLimit - profileStore.failedPinTries ) <= 0 ) {

      this.loginManager.clearKey();

      profileStore.pinBlocked = true;
      profileStore.activated = false;
      profileStore.save();

      error = Errors.WRONG_PIN_BLOCKED;
      result = false;
    }
    else {

      profileStore.save();

      error = Errors.WRONG_PIN_REMAINING;
      result = false;
    }
  }
  else {

    // The sync store must verify before the failure counter is reset. If it throws DATA_CORRUPT,
    // failedPinTries keeps its current value.
    syncState.load();

    if( !syncState.verify() ) {

      throw new VCCApiException( this, Errors.DATA_CORRUPT );
    }

    profileStore.failedPinTries = 0;
    profileStore.save();

    this.loggedIn = true;
    error = Errors.SUCCESS;
    this.lastLoginTime = System.currentTimeMillis();

    // A full window starts a background sync right after login.
    if( this.canGenerateVCC() == false ) {

      syncInBackground();
    }

    result = true;
  }

  return result;
}

/**
 * manualSync is synchronized, so the thread waits until the calling synchronized method returns.
 * Its exceptions are discarded, but the VCCApiException constructor still writes the code into
 * error.
 */
private synchronized void syncInBackground()
{
  final VCCApi temp = this;

  Thread thread = new Thread( new Runnable() { public void run()
  {
    try {

      temp.manualSync();
    }
    catch( Exception e ) { /* errors of the background sync are ignored */ }
  }} );

  thread.start();
}

/**
 * Changes the pin being used to a new value. If the change is 
 * succesfull, the system will continue working with the new pin, no 
 * synchronization or internet connection is required.
 * @param pin the pin to be updated.
 * @param newpin the new pin.
 * @remarks
 * <ul>
 * <li><code>Errors.SUCCESS</code> if the pin has been changed.
 * <li><code>Errors.PIN_TOO_SHORT</code> if the new pin is shorter than 
 * 4 characters.
 * <li><code>Errors.INVALID_PIN</code> if the pin entered is incorrect.
 * <li><code>Errors.NOT_LOGGED_IN</code> if the user has not logged 
 * in successfully. This can be performed through 
 * {@link VCCApi#login(String)}
 * </ul>
 */
public synchronized void changePin( String pin, String newpin ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  if( newpin == null || newpin.length() < 4 ) {

    throw new VCCApiException( this, Errors.PIN_TOO_SHORT );
  }

  // The current pin is verified by deriving its key with keyBlock and comparing the result to the
  // PIN key cached in session.pinKey.
  byte[] pinHash = CryptoHelper.deriveKey( this.profileStore.keyBlock, pin );

  if( CardChannel.arraysEqual( pinHash, this.session.pinKey ) == false ) {

    throw new VCCApiException( this, Errors.INVALID_PIN );
  }

  this.session.pin = newpin;
  this.session.pinKey = null;

  this.loginManager.rotateKey();

  error = Errors.SUCCESS;
}

/**
 * Returns the remaining tries the user can enter a wrong pin before exausting 
 * all possible ways and locking the pin. The pin counter gets reset on a 
 * successful login.
 * @return the remaining number of tries that can fail before the pin is locked.
 */
public synchronized int getRemainingPinTries()
{
  error = Errors.SUCCESS;
  return this.profileStore.pinTryLimit - this.profileStore.failedPinTries;
}

/**
 * Returns a list containing the names of linked bank accounts.	 
 * @return
 * a list containing the names of linked bank accounts.
 */
public synchronized String[] getAccounts() throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  if( this.syncState.linkedAccountCount <= 0 ) {

    throw new VCCApiException( this, Errors.NO_LINKED_ACCOUNTS );
  }

  // Always returns three slots. Blank names become null, so positions stay aligned with account
  // indexes.
  String[] accountNames = new String[ 3 ];

  for( int n = 0; n < 3; n++ ) {

    String accountName = new String(this.syncState.accountNames[ n ]).trim();

    if( accountName.equals( "" ) ) {

      accountName = null;
    }

    accountNames[ n ] = accountName;
  }

  error = Errors.SUCCESS;

  return accountNames;
}

public int countLinkedAccounts() throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  error = Errors.SUCCESS;

  return this.syncState.linkedAccountCount;
}

public synchronized boolean canGenerateVCC()
  throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  boolean result;

  // Integer.MAX_VALUE means there is no unsynced card; checking it first also keeps the addition
  // from overflowing. Example: oldest unsynced 10, windowSize 5, issuedCount 15 gives 15 <= 15, so
  // the window is full.
  int minUSyncedID = this.cardStore.minUnsyncedId();

  if( minUSyncedID != Integer.MAX_VALUE &&
    ( minUSyncedID + this.syncState.windowSize ) <= this.syncState.issuedCount ) {

    error = Errors.VCC_OUT_OF_WINDOW;

    result = false;
  }
  else {

    error = Errors.SUCCESS;

    result = true;
  }

  return result;
}

/**
 * Generates a virtual credit card given the actual bank account and initial loading 
 * amount.
 * @param amount
 * load to the card from a registered account.
 * @param accountId
 * the index of the registered account. The index can be obtained from 
 * a call to {@link VCCApi#getAccounts()}.
 * @param reference
 * optional description associated with VCC.
 * @param pinBlock
 * optional numeric pin block of at most 8 characters.
 * @return
 * the information of the generated VVC.
 */
public synchronized VCCCard generateVCC( int amount, int accountId, String reference, String pinBlock )
  throws VCCApiException
{
  // May block on a synchronous sync if the window is full.
  validateRequest( amount, accountId, pinBlock );

  String pinValue = (pinBlock == null) ? "" : pinBlock;
  CardGenerator generator = new CardGenerator( this );

  VCCCard result = generator.generateCard(accountId, amount, pinValue );

  result.reference = (reference == null) ? "" : reference;
  result.vccType = 0;
  result.transferType = 0;
  result.destMSISDN = "";

  // The card is stored and counted before the window check, so this card can itself fill the
  // window.
  this.cardStore.addCard( result );
  this.syncState.issuedCount++;
  syncState.save();

  if( canGenerateVCC() == false ) {

    syncInBackground();
  }

  error = Errors.SUCCESS;

  return result;
}

/**
 * Generates a transfer card and sends the transfer request to the server.
 * @param amount
 * load assigned to the card from a registered account.
 * @param accountId
 * the index of the registered account. The index can be obtained from 
 * a call to {@link VCCApi#getAccounts()}.
 * @param reference
 * optional description associated with VCC.
 * @param pinBlock
 * optional numeric pin block of at most 8 characters.
 * @param destMSISDN
 * the destination number.
 * @param transferType
 * the transfer type, 0 is replaced by 1.
 * @return
 * a table holding "Status", "MsgLen" and "Msg" from the server response and, 
 * on success, the generated card under "Card".
 */
public synchronized Hashtable moneyTransfer( int amount, int accountId, String reference, String pinBlock, String destMSISDN, short transferType )
    throws VCCApiException
  {
    validateRequest( amount, accountId, pinBlock );

    String destinationMSISDN = (destMSISDN == null) ? "" : destMSISDN;
    transferType = (transferType == 0) ? 1 : transferType;
    String pinValue = (pinBlock == null) ? "" : pinBlock;

    CardGenerator generator = new CardGenerator( this );
    // The transfer card is generated with an empty pin; pinBlock goes only to the server request.
    VCCCard result = generator.generateCard(accountId, amount, "" );

    result.reference = (reference == null) ? "" : reference;
    result.vccType = 1;
    result.transferType = transferType;

    this.cardStore.addCard( result );
    this.syncState.issuedCount++;
    syncState.save();

    serverRequest = new CardChannel( this, host, port );

    Hashtable table = serverRequest.moneyTransfer(result, amount, pinValue, destinationMSISDN, transferType );
    // The caller must determine if call succeeded by examining the returned table.
    String status = (String) table.get( "Status" );
    // Status must be a numeric string, and 0 means success.
    boolean successful = Byte.parseByte( status ) == 0;

    // build result table where server errors are included within the result table
    Hashtable table2 = new Hashtable();

    if( table != null && successful )
    {
    // On success, the server's card details overwrite the local ones and the stored card is
    // rewritten as synchronized.
    result.vccCardNumber = (String) table.get( "CardNo" );
    result.expYear = Integer.parseInt( (String) table.get( "ExpYY" ) );
    result.expMonth = Integer.parseInt( (String) table.get( "ExpMM" ) );
    result.cvv = Integer.parseInt( (String) table.get( "CVV" ) );

    result.amount = Long.parseLong( (String) table.get( "Amt" ) );
    result.destMSISDN = destinationMSISDN;
    result.transferType = transferType;

    result.cardStatus = 0;

    // A Valid VCC has been obtained from the server
    result.isSynchronized = true;

    // update the stored card
    this.cardStore.updateCard( result );

    // Return the Card object for extended information of VCC
    table2.put( "Card", result );

    syncState.save();
    }

    if( canGenerateVCC() == false )
    {
    // Syncronise with server in background
    syncInBackground();
    }

    // Copy server errors directly into the result table without much interpretation
    table2.put( "Status", table.get( "Status" ) );
    // pass the length of characters in msg field
    table2.put( "MsgLen", Integer.toString( table.get( "Msg" ).toString().length() ) );
    // pass the message field directly to the result table
    table2.put( "Msg", table.get( "Msg" ) );

    error = Errors.SUCCESS;

    return table2;
  }

/**
 * Checks run in this order: session, amount >= 0, accountId 0 to 3, pin block, then window. A full
 * window triggers a blocking sync. If the window is still full after it, the call fails with
 * COMMS_ERROR.
 */
private void validateRequest( int amount, int accountId, String pinBlock )
  throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  if( amount < 0 ) {

    throw new VCCApiException( this, Errors.INVALID_AMOUNT );
  }

  if( accountId < 0 || accountId > 3 ) {

    throw new VCCApiException( this, Errors.INVALID_ACCOUNT_ID );
  }

  try
  {
  if( pinBlock != null )
  {
    // A nine-digit block parses and is then rejected by the length check. Ten or more digits
    // overflow int and fail parsing, which also gives INVALID_PIN.
    Integer.parseInt( pinBlock );

    if( pinBlock.length() > 8 )
    {
      throw new VCCApiException( this, Errors.INVALID_PIN );
    }
  }
  }
  catch( NumberFormatException ex )
  {
    throw new VCCApiException( this, Errors.INVALID_PIN );
  }

  if( canGenerateVCC() == false ) {

    manualSync();

    if( canGenerateVCC() == false ) {

      throw new VCCApiException( this, Errors.COMMS_ERROR );
    }
  }
}

/**
 * Synchronizes with the server. In order to cancel the synchronization 
 * in progress, an application may call {@link VCCApi#abortAction()}.
 * */
public synchronized void manualSync() throws VCCApiException
{
  // Replaces serverRequest, so abortAction reaches this sync.
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  serverRequest = new CardChannel( this, host, port );
  serverRequest.sync();

  error = Errors.SUCCESS;
}

public synchronized void cancelVCC( VCCCard vccId ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }

  this.serverRequest = new CardChannel( this, host, port );
  this.serverRequest.cancel( vccId );

  error = Errors.SUCCESS;
}

public VCCCard[] getVCCHistory() throws VCCApiException {
  
  return getVCCHistory( (byte)0 );
}

/**
 * Returns the stored VCCs of the given card type.
 *  
 * @return
 * a list containing the VCCs in the history.
 */
public VCCCard[] getVCCHistory( byte cardType ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  VCCCard[] result = cardStore.getCardsByType( cardType );

  error = Errors.SUCCESS;

  return result;
}


/**
 * Major security measure designed to trash all cards and api data from
 * the system. Once done, the API must be activated again.
 * */
public synchronized void trashSystem()
{
  loggedIn = false;
  profileStore.activated = false;

  profileStore.delete();
  loginManager.clearKey();
  syncState.clear();
  session.pin = null;
  session.pinKey = null;
}

/**
 * Returns the error value of the last failed operation.
 * @return the last error code.
 * */
public int getError()
{
  return error;
}

/**
 * Terminates the sync action in progress.
 * */
public void abortAction()
{
  // Not synchronized, so it can run while a synchronized manualSync holds the instance lock. It
  // times out whichever channel the running operation created last.
  if( serverRequest != null ) {

    try {

      serverRequest.onTimeout( 1 );
    }
    catch( Exception e ) { }
  }

  error = Errors.SUCCESS;
}

// numeric code with a valid check digit (Luhn)
public boolean isValidActivationCode( String activationCode )
{
  if( activationCode == null ) {

    return false;
  }

  try {

    Integer.parseInt( activationCode );
  }
  catch( NumberFormatException e ) {

    return false;
  }

  int codeLength = activationCode.length();
  int sum = 0;
  boolean alternate = false;

  for( int i = codeLength - 1; i >= 0; i-- )
  {
    char code = activationCode.charAt( i );

    if( Character.isDigit( code ) )
    {
      int n = Integer.parseInt( "" + code );

      // Every second digit from the right is doubled. A result over 9 becomes its digit sum, for
      // example 7 gives 14, and 14 % 10 + 1 = 5.
      if( alternate )
      {
        n *= 2;

        if( n > 9 )
        {
          n = ( n % 10 ) + 1;
        }
      }

      sum += n;
      alternate = !alternate;
    }
    else
    {
      throw new IllegalArgumentException( activationCode + " must only contain digits." );
    }
  }

  // Example "59": 9 + (5 doubled to 10, reduced to 1) = 10, so the code is valid.
  return ( sum % 10 ) == 0;
}

/**
 * This method can be used by the a client application upon reception of a 
 * SMS message into the user phone.
 * */
public void validateSms( String message )
{
  // Layout is 16 encrypted bytes followed by a MAC, checked against checksum(encrypted bytes,
  // macKey). A MAC mismatch returns quietly with SUCCESS. Only a decrypted message starting with
  // 'K' whose digits equal syncState.timestamp wipes the system. Any exception, such as a message
  // that is too short, sets INVALID_DATA_RECEIVED.
  try {

    byte[] sms = Base64.decode(message);
    byte[] encSMS = CardChannel.head( sms, 16 );
    byte[] hashMAC = CardChannel.tail( sms, sms.length - 16 );
    byte[] hashCode = CryptoHelper.checksum( encSMS, syncState.macKey );

    if( CardChannel.arraysEqual( hashCode, hashMAC ) == false )
    {
      error = Errors.SUCCESS;
      return;
    }

    byte[] plainSMS = CryptoHelper.decrypt( encSMS, syncState.smsKey, false );
    byte[] firstBlock = CardChannel.head( plainSMS, 16 );
    byte[] stampDigits = CardChannel.tail( firstBlock, 15 );

    long stamp = 0;

    // Indexes 1 to 14 are read as ASCII decimal digits. For example, twelve '0' bytes followed by
    // '4','2' give 42. Fourteen digits always fit in a long.
    for( int i = 1; i < 15; i++ )
    {
      long d = stampDigits[ i ];

      stamp = stamp * 10 + ( d - '0' );
    }

    if( ( plainSMS[ 0 ] == 'K' ) && ( syncState.timestamp == stamp ) )
    {
      trashSystem();
    }

    error = Errors.SUCCESS;
  }
  catch( Exception e )
  {
    error = Errors.INVALID_DATA_RECEIVED;
  }
}

public String getParameter( int id ) throws VCCApiException
{
  String result;

  // Id 1 needs no session, id 2 needs one, and any other id raises GENERAL_SYSTEM_ERROR.
  switch( id )
  {
  case 1:
    result = new String( profileStore.profileKey ).trim();
    break;

  case 2:

    if( !isSessionValid() ) {

      throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
    }

    long token = this.syncState.timestamp;
    result = Long.toString( token );
    break;

  default:

    throw new VCCApiException( this, Errors.GENERAL_SYSTEM_ERROR );
  }

  return result;
}

/**
 * Sends a raw message of the given type to the server.
 * @param msgId the identifier of the message type being handled.
 * @param data raw block of data containing the request.
 * @throws VCCApiException if the user is not logged in.
 * */
public void sendRawMessage( int msgId, byte[] data ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  this.serverRequest = new CardChannel( this, host, port );
  this.serverRequest.sendCommand( msgId, data );

  this.error = Errors.SUCCESS;
}

public Hashtable getBalanceEnquiry( byte accountId ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  this.serverRequest = new CardChannel( this, this.host, this.port );

  Hashtable table = this.serverRequest.balance( accountId );

  this.error = Errors.SUCCESS;

  return table;
}

public Hashtable transferAmount(
  byte toIndex,
  byte fromIndex,
  long  amount ) throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  this.serverRequest = new CardChannel(this, this.host, this.port);

  Hashtable table = this.serverRequest.transfer( toIndex, fromIndex, amount );

  this.error = Errors.SUCCESS;

  return table;
}

/**
 * Handler exceptions are swallowed so they cannot fail the API call.
 */
final void dispatchEvent( int eventCode, Object eventData )
{
  try
  {
  if( this.eventHandler != null ) {

    this.eventHandler.handle( eventCode, eventData );
  }
  }
  catch( Exception e )
  {
    // errors in the event handler are ignored
  }
}

/**
 * Returns 0 when there is no handler or the handler throws.
 */
final int queryVersion( int forWhat )
{
  try {

    return (this.eventHandler != null) ?
        this.eventHandler.getVersion( forWhat ) : 0;
  }
  catch( Exception e ) { /* no warning */ }

  return 0;
}

/**
 * A successful check also pushes lastLoginTime forward, so maxLoginTime limits idle time rather
 * than total session length. Some callers are not synchronized.
 */
private boolean isSessionValid()
{
  boolean result;

  long timeDiff = System.currentTimeMillis() - lastLoginTime;

  if( timeDiff > this.maxLoginTime || !this.loggedIn ) {

    result = false;
  }
  else {

    lastLoginTime = System.currentTimeMillis();
    result = true;
  }

  return result;
}

/**
 * Sets the maximum time (in milliseconds) an API user can make repeated 
 * operations or idle time whereby such operations does not require a 
 * login call.
 * @param time the number of milliseconds.
 * */
public synchronized void setMaxLoginTime( long time )
{
  this.maxLoginTime = time;
}

/**
 * Returns <code>true</code> if the user is logged in and the login time 
 * has been exceeded since the last operation. User must try to login 
 * again with an acceptable PIN for using the API.
 * @return <code>true</code> if the login time has been exceeded, 
 * otherwise <code>false</code>.
 * */
public synchronized boolean loginExpired()
{
  // Unlike isSessionValid, this does not refresh the session time.
  return ( this.loggedIn ) &&
      ( System.currentTimeMillis() - lastLoginTime > this.maxLoginTime );
}

public Hashtable getPhoneInfo()
{
  Hashtable table = new Hashtable();

  table.put( "Platform", "" + DeviceInfo.deviceModel );
  table.put( "Number", "" + DeviceInfo.phoneNumber );

  error = Errors.SUCCESS;

  return table;
}

public synchronized byte deRegister( short accountId,  short index )
  throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  if( index < 0 || index > this.syncState.linkedAccountCount ) {

    throw new VCCApiException( this, Errors.INVALID_ACCOUNT_ID );
  }

  serverRequest = new CardChannel( this, host, port );

  this.error = Errors.SUCCESS;
  return this.serverRequest.deregister( accountId, index );
}

public synchronized String getLinkAccRegCode()
{
  // Produces a new code on every call and does not store it, unlike getRegistrationCode.
  String code = this.crypto.randomNumber();

  error = Errors.SUCCESS;

  return code;
}

public synchronized byte linkAccount( String accID, String regCode )
  throws VCCApiException
{
  if( !isSessionValid() ) {

    throw new VCCApiException( this, Errors.NOT_LOGGED_IN );
  }
  
  if( isValidActivationCode( regCode ) == false ) {

    throw new VCCApiException( this, Errors.INVALID_ACTIVATION_CODE );
  }

  serverRequest = new CardChannel( this, host, port );

  this.error = Errors.SUCCESS;
  
  return this.serverRequest.link( Integer.parseInt( accID ), Integer.parseInt( regCode ) );
}

public synchronized short getVCCApiVersion()
{
  return VCCAPI_VERSION;
}

public synchronized void billPayment(
  int amount,
  int accountId,
  String billType,
  String reference ) throws VCCApiException
{
  validateRequest( amount, accountId, null );

  // The card is stored and counted before the server call, so a failed request still uses a place
  // in the window.
  CardGenerator generator = new CardGenerator( this );
  VCCCard card = generator.generateCard( accountId, amount, "" );

  card.reference = (reference == null) ? "" : reference;
  card.vccType = 2;
  card.destMSISDN = "";
  card.transferType = 0;

  this.cardStore.addCard( card );
  this.syncState.issuedCount++;
  syncState.save();

  serverRequest = new CardChannel(this, host, port);

  Hashtable hashtable = serverRequest.billPayment(card, amount, billType );

  // the response value must be readable, otherwise a system error is raised

  try {

    // The response "value" must hold at least one byte. A missing or empty value raises
    // GENERAL_SYSTEM_ERROR.
    DataInputStream instream = new DataInputStream(
        new ByteArrayInputStream( (byte[]) hashtable.get( "value" ) ) );

    instream.readByte();
    instream.close();
  }
  catch( Exception e ) {

    throw new VCCApiException( this, Errors.GENERAL_SYSTEM_ERROR );
  }

  if( this.canGenerateVCC() == false ) {

    syncInBackground();
  }

  this.error = Errors.SUCCESS;

  // The event is sent only after the response was read. Exceptions thrown by the handler are
  // swallowed.
  this.dispatchEvent(
      VCCEventHandler.EVENT_PROCESS_TAG,
      hashtable );
}

public synchronized void prePayment(
  short beneficiaryAccountId,
  short senderAccountId,
  String ppCode,
    int amount,
    int accountId,
    String pinBlock,
    String reference ) throws VCCApiException
{
  validateRequest( amount, accountId, pinBlock );

  CardGenerator generator = new CardGenerator( this );
  VCCCard card = generator.generateCard( accountId, amount, "" );

  card.reference = (reference == null) ? "" : reference;
  card.vccType = 3;
  card.destMSISDN = "";
  card.transferType = 0;

  this.cardStore.addCard( card );
  this.syncState.issuedCount++;
  syncState.save();

  this.serverRequest = new CardChannel(this, host, port);

  Hashtable hashtable = this.serverRequest.prePayment(card, amount, pinBlock, beneficiaryAccountId, senderAccountId, ppCode );

  // the response value must be readable, otherwise a system error is raised

  try {

    // Same readability check as billPayment. A missing or empty value raises GENERAL_SYSTEM_ERROR.
    DataInputStream instream = new DataInputStream(
        new ByteArrayInputStream( (byte[]) hashtable.get( "value" ) ) );

    instream.readByte();
    instream.close();
  }
  catch( Exception e ) {

    throw new VCCApiException( this, Errors.GENERAL_SYSTEM_ERROR );
  }

  if( canGenerateVCC() == false ) {

    syncInBackground();
  }

  this.error = Errors.SUCCESS;

  this.dispatchEvent(
      VCCEventHandler.EVENT_PROCESS_TAG,
      hashtable );
}
}
