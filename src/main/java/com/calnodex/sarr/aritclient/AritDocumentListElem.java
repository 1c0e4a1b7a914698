/*
 * Mutable record for one document entry returned by AritClient.getDocumentIdentification;
 * MailListQuery copies its fields onto a mail message. Every field starts as an empty string
 * rather than null.
 */
package com.calnodex.sarr.aritclient;

public class AritDocumentListElem
{
  public String documentid          ="";
  public String repositoryid        ="";
  public String homecommunityid     ="";
  public String creationtime        ="";
  public String loincclassification ="";
  public String cdaclassification   ="";
  public String codicePaziente      ="";
  public String tipocodice          ="";
  public String cognomePaziente     ="";
  public String nomePaziente        ="";
  public String classcode           ="";
  public String healthcarecode      ="";
  public String practicecode        ="";
  
}
