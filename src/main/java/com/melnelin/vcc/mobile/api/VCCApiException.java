/*
 * An exception that carries one of the Errors codes. Both constructors also write that code into
 * the given VCCApi's error field, so getError reports it even if the exception is caught.
 */
package com.melnelin.vcc.mobile.api;

public class VCCApiException  extends Exception
{
private int errorCode;
private Exception causingException;

public VCCApiException( VCCApi vccApi, int errorCode )
{
  vccApi.error = errorCode;
  this.errorCode = errorCode;
}

public VCCApiException( VCCApi vccApi, int errorCode, Exception causingException )
{
  vccApi.error = errorCode;
  this.errorCode = errorCode;
  this.causingException = causingException;
}

public int getErrorCode()
{
  return errorCode;
}

public Exception getCausingException()
{
  return causingException;
}
}
