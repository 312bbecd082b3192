package de.dalnenor.access.common.api;

/**
 * Base Exception class for all exceptions signalled by RMIClient.
 * 
 * </P>
 */

public class RMIClientException
  extends Exception
{

  public RMIClientException()
  {}

  public RMIClientException(String msg)
  {
    super(msg);
  }

  public RMIClientException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

}
