package com.calnodex.sarr.referto;

/**
 * The patient of a report: fiscal code and regional health code.
 */
public class Paziente
{
  public String codicefiscale;
  public String codiceregionale;
}
