package com.calnodex.sarr.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/*
 * MailUtils - legge i messaggi di posta e i relativi allegati
 */
public class MailUtils 
{
	
	//istanza singleton di MailUtils
	private static MailUtils istanza = null;
	/**
	 * Assigned only inside getInstance, so readMessage and readAttachment need getInstance to have
	 * run first.
	 */
	private static Logger log;
	
	/**
	 * Metodo per il recupero dell'istanza utilizzando il filtro singleton
	 * @return
	 */
	public static MailUtils getInstance(org.apache.commons.logging.Log in_logger)
	{
		return getInstance();
	}

	public static synchronized MailUtils getInstance()
	{
		
		 if ( istanza == null )
		 {
			log = Logger.getLogger(MailUtils.class.getName());
			istanza = new MailUtils();
		 }
		
		return istanza;
	}

	
	public IdMessage readMessage( Message message, String uid) throws Exception 
	{
		try
		{
			log.debug("readMessage Avvio" );
			Address addresses[] = message.getFrom();
			String mailAddress = null;
			InternetAddress fromAddress = null;
			IdMessage current_message = new IdMessage();
			int len = addresses == null ? 0 : addresses.length;
			// Only the last From address is kept; earlier ones are only logged.
			for ( int i = 0; i < len; i++ )
			{
				// A sender that is not an InternetAddress throws ClassCastException, which the
				// catch logs and rethrows.
				fromAddress = (InternetAddress)addresses[i];
				mailAddress = fromAddress.getAddress();
	
				log.debug("from address =" + mailAddress);
			}
			current_message.address = mailAddress;
			current_message.subject = message.getSubject();
		
			Date dataletta=message.getSentDate();
			log.debug("uid ="+uid);
			log.debug("subject ="+message.getSubject());
			// Falls back to the current time when the sent date is missing, so getSendDate never
			// returns empty for messages read here.
			current_message.send_date=Calendar.getInstance();
			if (dataletta!=null)
			{
				current_message.send_date.setTime(dataletta);
				log.debug("send_date ="+message.getSentDate());
			}
			else 
			{
				
				log.debug("Errore ! non valorizzata la data invio nella mail, sostituita con data di oggi ");
			}
			
			current_message.uid = uid;
			
			// restitisce le parti del messaggio; a single-part message has none to read
			Object content = message.getContent();
			Multipart parts = content instanceof Multipart ? (Multipart)content : new MimeMultipart();
			int partscount = parts.getCount();
			log.debug("numero parti del messaggio ="+partscount);
			BodyPart bodyPart = null;
			String type = null;
			String disposition = null;
			// buffer di riempimento dalla lettura del contenuto in formato stringa
			StringBuffer partContent = new StringBuffer();
			for(int i=0; i < partscount; i++)
			{
			    bodyPart = parts.getBodyPart(i);
			    type = bodyPart.getContentType();
			    log.debug("parte "+i+" sima del messaggio, di tipo "+type);
			    disposition = bodyPart.getDisposition();
			    // Only parts marked explicitly as attachment are read; inline parts and the body
			    // are skipped. The comparison is case-sensitive.
			    if ( disposition != null && disposition.equals(Part.ATTACHMENT) )
			    {
			    	current_message.attachment_filename = readAttachment(bodyPart, type, partContent);
			    	current_message.attachment_content = partContent.toString();	     
			    	log.debug("file in attach=" +current_message.attachment_filename);
			    }
			 }
			log.debug("readMessage Fine" );
			return current_message;
		} catch ( Exception e ) {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter( writer );
			e.printStackTrace( printWriter );
			printWriter.flush();
			String stackTrace = writer.toString();
			
			// The full stack trace is logged at debug level, and the same exception is then
			// rethrown.
			log.debug("readMessage exception=" +stackTrace+System.getProperty("line.separator"));
			    
			throw e;
		}

	}

	
	/**
	 * Legge gli attachment presenti nel body part 
	 * @param bodyPart - blobpart parte del corpo email con attachment
	 * @param partType - Content type parte del corpo email da leggere
	 * @param partContent
	 * @return
	 * @throws Exception
	 */
	public String readAttachment( BodyPart bodyPart, String partType, StringBuffer partContent )
		throws Exception 
	{
	
	    try
	    {
	        DataHandler handler = bodyPart.getDataHandler(); //inizializza il body part
	        log.debug("attached file name : " + handler.getName() );
	        // Line breaks are lost because readLine strips them and nothing is appended between
	        // lines. Other parts leave the buffer empty.
	        partContent.delete( 0, partContent.length() );
	        if ( partType.startsWith( "text" ) || partType.startsWith( "application/xml" ) )
	        {
	            //legge il contenuto testuale dell'allegato
	        	InputStream stream = bodyPart.getInputStream();
	            BufferedReader br = new BufferedReader( new InputStreamReader( stream ) );
	        	String line;
	        	while ( ( line = br.readLine() ) != null )
	        		partContent.append( line );  
	        	br.close();
	        	log.debug("contenuto filename  " + partContent.toString() );
	        } 	
	        else if ( partType.equals( "application/octet-stream" ) )
	        { 
	        }
	        return handler.getName();
	    }
	    catch ( Exception e ) 
	    {
	    	throw e;
	    }

	}
}
