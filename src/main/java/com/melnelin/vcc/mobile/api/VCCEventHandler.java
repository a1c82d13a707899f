package com.melnelin.vcc.mobile.api;

/**
 * Callbacks from VCCApi. Exceptions thrown by handle or getVersion are caught and ignored, and a
 * failed getVersion counts as 0. Event codes are ints, and 4 is not assigned.
 */
public interface VCCEventHandler
{
/** Values associated with this event: processTags table. */
public static final int EVENT_PROCESS_TAG          = 6;
/** 
 * Communication notification event.
 * */
public static final int EVENT_COMMUNICATION_NOTIFICATION = 7; 
/** 
 * Application has been blocked.
 * */
public static final int EVENT_APPLICATION_BLOCKED  = 1;
/** 
 * Appearence has been updated.
 * */
public static final int EVENT_APPEARENCE_UPDATE    = 2;
/** 
 * Host information has been updated.
 * */
public static final int EVENT_HOST_UPDATE          = 3;
/**
 * The string associated with this event should be displayed to user.
 * */
public static final int EVENT_DISPLAY_MESSAGE      = 5;

/**
 * Version of the application.
 * */
public static final int VERSION_APPLICATION         = 1;
/**
 * Version of the prepaid profile.
 * */
public static final int VERSION_PREPAID_PROFILE     = 2;
/**
 * Version of the appearence.
 * */
public static final int VERSION_APPEARENCE          = 3;
/**
 * Version of the host information.
 * */
public static final int VERSION_HOST                = 4;
/**
 * Version of the money transfer profile.
 * */
public static final int VERSION_MONEY_TRANSFER_PROFILE = 5;

/**
 * Interface fields are implicitly public static final. These are string codes, separate from the
 * int event codes above.
 */
String CONNECTION_OPENED_               = "1";
String DATA_RECEIVED                    = "2";
String URL_OPENED                       = "3";
String CONTENT_RECEIVED                 = "4";

void handle( int eventCode, Object eventData );

int getVersion( int forWhat );
}
