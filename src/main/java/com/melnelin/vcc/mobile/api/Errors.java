package com.melnelin.vcc.mobile.api;

/**
 * Error codes thrown by the implementation of {@link VCCApi}.
 */
public class Errors
{
/** Operation completed successfully. */
public static final int SUCCESS                         = 0;
/** Minimum pin length is 4 characters. */
public static final int PIN_TOO_SHORT                   = 1; 
/** Error has occured while communicating with VCC server. */
public static final int COMMS_ERROR                     = 2; 
/** Pin blocked - user must reactivate the API. */
public static final int WRONG_PIN_BLOCKED               = 3; 
/** Pin set incorrectly - user tries left before pin block. */
public static final int WRONG_PIN_REMAINING             = 4; 
/** Received data is invalid. */
public static final int INVALID_DATA_RECEIVED           = 5;
/** 
 * Too many unsynchronized VCCs - user must synchronize to obtain a new
 * card to use. 
 * */
public static final int VCC_OUT_OF_WINDOW               = 6;
/** Operation was canceled by user. */
public static final int USER_ABORTED                    = 7;
/** An unexpected internal error was detected by the API. */
public static final int GENERAL_SYSTEM_ERROR            = 8;
/** Timeout elapsed when performing an operation. */
public static final int TIMEOUT                         = 10;
/**
 * The pin is incorrect when performing a 
 * {@link VCCApi#changePin(String, String)} operation, or a pin block is 
 * not numeric or longer than 8 characters.
 * */
public static final int INVALID_PIN                     = 11;
/**
 * Activation code must be numeric and pass the check digit validation 
 * when performing a {@link VCCApi#activateAPI(String, String)} operation.
 */
public static final int INVALID_ACTIVATION_CODE         = 12;
/**
 * API is already activated.
 */
public static final int ALREADY_ACTIVATED               = 13;
/** 
 * Stored data failed validation. 
 * */
public static final int DATA_CORRUPT                    = 14;
/** API needs to be activated before it can be used. */
public static final int APPLICATION_NOT_ACTIVATED       = 15;
/** Operation requires login to be performed. */
public static final int NOT_LOGGED_IN                   = 16;
/** Amount provided cannot be a negative value. */
public static final int INVALID_AMOUNT                  = 17;
/** Account index is out of range. */
public static final int INVALID_ACCOUNT_ID              = 18;
/** 
 * API has been blocked. 
 * */
public static final int APPLICATION_BLOCKED             = 19;
/**
 * Callers compare these codes as plain ints from getError() or getErrorCode(). Static final int
 * constants are inlined into compiled callers, so changing an existing value silently breaks any
 * client built against the old number. New codes need unused values; 9 and 21 are not assigned
 * here.
 */
public static final int CARD_NOT_CANCELLED              = 20;
/**
 * User requires at least one account linked to perform this operation.
 */
public static final int NO_LINKED_ACCOUNTS              = 22;
/**
 * Thrown if the number of last transactions is set to less than 5.
 */
public static final int INVALID_TRANSATION_HISTORY_SIZE = 23;
/**
 * Maximum number of linked accounts reached.
 */
public static final int MAX_ACCOUNTS_LINKED             = 24;
}
