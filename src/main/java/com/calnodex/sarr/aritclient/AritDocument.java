/*
 * Plain mutable holder for one document's ids, content, error text and MIME type.
 */
package com.calnodex.sarr.aritclient;

public class AritDocument
{
  public String documentid;
  public String document;
  public String windocumentid;
  public String error;
  public String mimetype;
  
}
