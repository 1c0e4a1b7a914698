package com.calnodex.sarr.aritclient;

/**
 * Outcome of a retrieve, as readReturnFromRequest fills it from the RetrieveDocumentSetResponse.
 */
public class AritRequestReturnStamp
{
  public boolean ok;
  public String error;
  public String status;
}
