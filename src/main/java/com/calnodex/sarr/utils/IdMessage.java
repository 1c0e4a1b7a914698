/*
 * Holds one mail message's sender, subject, send date and attachment name and text, plus patient
 * and document fields, and formats the send date as year, month and day digits.
 */
package com.calnodex.sarr.utils;

import java.util.Calendar;

public class IdMessage
{
	public String uid;
	public String subject;
	public Calendar send_date;
	public String attachment_filename;
	public String attachment_content;
	public String address;
	public String compositeDocId;
	public String loincclassification;
	public String cdaclassification;
	public String codicePaziente;
	public String tipocodicePaziente;
	public String cognomePaziente;
	public String nomePaziente;
	public String practicecode;
	public String creationtime;

	
/***
 * Restituisce la data di invio nel formato AAAAMMDD
 * @return
 */
	public String getSendDate()
	{
		StringBuffer sbTime = new StringBuffer();
	    
		// A null send date yields an empty string.
		if ( send_date != null )
		{
	    	sbTime.append(send_date.get(Calendar.YEAR));
	    	
	    	// Calendar months count from zero, so March (2) becomes 3 and is padded to 03.
	    	int month = send_date.get(Calendar.MONTH)+1;
	    	if (  month < 10 )
	    		sbTime.append("0");
	    	sbTime.append(month);
	        
	    	// The day of the month is padded the same way, so day 7 becomes 07.
	    	int day = send_date.get(Calendar.DATE);
	    	if ( day < 10 )
	    		sbTime.append("0");
	    	sbTime.append(day);
		}
		
		return  sbTime.toString();
	}
	
}
