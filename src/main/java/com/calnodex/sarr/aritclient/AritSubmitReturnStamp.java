package com.calnodex.sarr.aritclient;

/**
 * Outcome of a submission, as readReturn fills it from the RegistryResponse.
 */
public class AritSubmitReturnStamp
{
  public boolean ok;
  public String error;
  public String status;
}
