package com.calnodex.sarr.aritclient;

/**
 * Decodes the base64 text of a retrieved document; line breaks in the text are allowed.
 */
public class Base64
{
  public static byte[] decode(String text)
  {
    return java.util.Base64.getMimeDecoder().decode(text);
  }
}
