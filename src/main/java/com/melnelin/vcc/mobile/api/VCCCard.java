/*
 * Holds the data of one virtual card. VCCApi fills its public fields when it generates a card, and
 * moneyTransfer fills them again from the server reply.
 */
package com.melnelin.vcc.mobile.api;

public class VCCCard
{
private short slotId;

public byte vccType;

public long creatingTimeStamp;

public long amount;

public int expMonth;

public int expYear;

public int cvv;

public String cardHoldersName;

public String vccCardNumber;

public byte aid;

public boolean isSynchronized;
// reference is a hint provided by the user
public String reference;

public String destMSISDN;

public byte cardStatus;

public short transferType;

public String accountName;

public String getFormattedCard()
{
  // Pads vccCardNumber in place with leading zeros, so "123" becomes "0000000000000123" before it
  // is split into four groups of four. Digits past the sixteenth are not shown.
  while( this.vccCardNumber.length() < 16 ) {

    this.vccCardNumber = "0" + this.vccCardNumber;
  }

  String formattedCard =
    this.vccCardNumber.substring( 0, 4 ) + " " + 
    this.vccCardNumber.substring( 4, 8 ) + " " + 
    this.vccCardNumber.substring( 8, 12 ) + " " + 
    this.vccCardNumber.substring( 12, 16 );

  return formattedCard;
}

public String getMaskedVCCCard()
{
  // getFormattedCard pads the number to at least 16 characters.
  getFormattedCard();
  // For a 16-digit number these are its last four digits; a longer number yields digits 13 to 16.
  String maskedCard = this.vccCardNumber.substring( 12, 16 );
  return maskedCard;
}

final void setSlotId( short slotId )
{
  this.slotId = slotId;
}

final short getSlotId()
{
  return slotId;
}
}
