package com.calnodex.sarr.usersmanager;

/**
 * The author of a submitted report.
 */
public class User
{
  public String codicefiscale;
  public String cognome;
  public String nome;
}
