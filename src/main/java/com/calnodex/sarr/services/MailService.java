/*
 * Reads unseen messages from a POP3 or POP3S mailbox and turns ARIT documents into MIME text, as a
 * base class whose fields subclasses fill in. Configuration fields (host, provider type, port,
 * notification limit, property flags) must be set before readMailMessages runs, because
 * getMailServerSession and the connection read them directly. Each read message is parsed by
 * MailUtils into an IdMessage and appended to the shared messageList. findCredentials loads user
 * and password and reports problems through errorCondition rather than by throwing.
 * buildMimeMessage produces a single-attachment multipart/mixed string from an AritDocument.
 */
package com.calnodex.sarr.services;

import com.deda.arit.client.services.AbstractService;
import com.deda.arit.client.util.CredentialProvider;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.Base64;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.calnodex.sarr.utils.XpathUtils;
import com.sun.mail.pop3.POP3Folder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;
import javax.mail.search.FlagTerm;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/** Base service that reads unseen messages from a POP3/POP3S mailbox
 * and builds MIME messages for ARIT documents.
 */

public class MailService extends AbstractService {
	
	protected String  mailHostServer    ; 
	protected String  providertype      ;
	protected String  inputpopport      ; 
	protected String useXCA = "false" ;
	protected String preferIPv4Stack = "FALSE";
	/**
	 * Caps how many unseen messages one readMailMessages call parses; the default is 100.
	 */
	protected int limitnotifications =100;
	protected String  ignoreexistingboundaryparameter = "FALSE" ;
	protected MailUtils mailutils ;  
	protected XpathUtils xpathutils ; 
	protected XPath xpath = null;     
	private XPathFactory xfactory ; 
   	 /**
   	  * Not assigned in the constructor, so it must be created before readMailMessages adds to it.
   	  */
   	 protected ArrayList messageList ; 
   	 protected FileSystemUtils filesystemutils ; 
   	/**
   	 * Empty string means no problem; findCredentials writes a message or a stack trace excerpt
   	 * here.
   	 */
   	protected String errorCondition  ;
   	private static Logger inLogger = null ;  
   	protected String user ;
   	protected String password ;
   	private String DEFAULT_ENCODING = "ISO-8859-1" ;
     protected Logger myLogger ; 
	
	 
	 /**
	  * Only the XPath evaluator is built here; the utilities come from their getInstance
	  * factories.
	  */
	 public  MailService() {
		errorCondition  = "";
		mailutils =  com.calnodex.sarr.utils.MailUtils.getInstance() ;  
		xpathutils = com.calnodex.sarr.utils.XpathUtils.getInstance() ;
		xfactory = XPathFactory.newInstance();
		xpath = xfactory.newXPath();
		filesystemutils = FileSystemUtils.getInstance()  ; 

	}
	 
	 protected void printHeapSize(   ) {
			long heapSize = Runtime.getRuntime().maxMemory(); 
			int mb = 1024*1024 ; 
			// The system properties are set before logging, so the debug lines below show the
			// values actually in effect.
			if (ignoreexistingboundaryparameter.toUpperCase( ).equals("TRUE") ) {
				System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true") ; 
			}
			if (preferIPv4Stack.toUpperCase( ).equals("TRUE") ) {
				System.setProperty("java.net.preferIPv4Stack", "true") ; 
			}
			
			//Print the jvm heap size.
			log.debug ( System.getProperty("java.version") + " JVM using heap size of " +	heapSize/mb + " mb" );
			log.debug ("java.net.preferIPv4Stack =" + System.getProperty("java.net.preferIPv4Stack") );
			log.debug ("mail.mime.multipart.ignoreexistingboundaryparameter ="  + 
			System.getProperty("mail.mime.multipart.ignoreexistingboundaryparameter")  ); 
			
					
	 }
	 
	 public String send(String msgout, String cdaDocument) throws Exception { 
		 return null ; 
		 
		 
	 }

	 /**
	  * Failures never propagate: callers must check errorCondition after this call instead of
	  * catching an exception.
	  */
	 protected void findCredentials( ) {
			try { 
				  CredentialProvider credentials = CredentialProvider.getInstance() ; 
				  user = credentials.getUser( ) ;
				  password = credentials.getPassword(  ) ;  
				  if(user == null )  errorCondition  = " Connessione al server non valida "  ; 
			  }catch (Exception e ) { 
				StringWriter wr = new StringWriter();
				e.printStackTrace(new PrintWriter(wr));
				// Only the first 256 characters of the trace are kept; a 1000-character trace is
				// cut to 256, a shorter one is kept whole.
				errorCondition =  wr.toString().substring(0,Math.min(256, wr.toString().length()));					  
			  }
	  }	 
	 
	 /**
	  * Connects, reads at most maxNotifications() unseen messages in search order, then closes; on
	  * any error the folder and store are closed without expunging and the exception is rethrown.
	  */
	 protected void readMailMessages(String username, String password, String inputport) throws Exception {
		 Store store = null;
		 POP3Folder inbox = null;
		 try 
		 {
			 log.info ("readMailMessages Avvio ") ; 
		   	Session session = getMailServerSession () ; 
			store = session.getStore(providertype);
			// A non-numeric port makes parseInt throw, which goes through the cleanup path below.
			int port = Integer.parseInt(inputport) ; 
		    log.debug ("host =" + mailHostServer + " port=" + port + " username=" + username ) ; 
			store.connect(mailHostServer, port, username, password);
		   

	        inbox = (POP3Folder)store.getFolder("INBOX");

	        if(inbox == null)
	        {
	            log.debug("No INBOX ");
	            return ; 
	        }
	        // Opened read-only, so the POP3 folder is not expected to change while messages are
	        // read.
	        inbox.open(Folder.READ_ONLY);

	        // Get the messages which are unread in the Inbox
	        Flags seen = new Flags(Flags.Flag.SEEN);
	        // Matches messages whose SEEN flag is false.
	        FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
	 
	        Message messages[] = inbox.search(unseenFlagTerm);
	        log.debug ("Numero messagi di posta trovati  " + messages.length + " messaggi ");
	        IdMessage current_message = null;
	        int num_da_leggere = 0 ;
	        int limitNo = this.maxNotifications(); 
	        // With 150 unseen messages and a limit of 100, only messages 0 to 99 are read; with
	        // 40, all 40 are read.
	        if  (messages.length > limitNo ) {
		        log.debug ("Sono letti soltanto i primi " + limitNo + " messaggi dei " + messages.length + " presenti ");
	        	num_da_leggere = limitNo ; 
	        }
	        else {
	        	num_da_leggere = messages.length ; 
	        }
	        for(int i=0; i<num_da_leggere;i++) {
	        	int punt = i + 1;
	            log.debug ("lettura messaggio i=" + punt  + " ----------------------"); 
	            // The POP3 UID is read while the folder is still open and passed along so each
	            // IdMessage can be linked to its server message.
	            String uid = inbox.getUID(messages[i]);
	            current_message = mailutils.readMessage(messages[i], uid) ; 	
   		        messageList.add(current_message) ; 
	         }
	        
	         inbox.close(true); 
	 
	         store.close();
	         log.debug ("connectReadAndClose Fine "); 

		  
		 }catch ( Exception e) 
		 {
			 e.printStackTrace( ) ; 			
			 // Closing only if still open avoids a second close after the normal path already
			 // closed the inbox.
			 if (inbox != null && inbox.isOpen()) inbox.close(false);
			 if (store != null) store.close();
			 throw e ;  
		 }	 
		
	 }
	 protected Session getMailServerSession () throws Exception  {
		    
		    Properties props = new Properties();
		    // The provider type is matched case-insensitively, so "POP3S" and "pop3s" behave the
		    // same; any other value throws.
		    if ( providertype.toLowerCase( ).equals("pop3")  ) {
		    	// plain pop3 needs no extra properties
		    } 
		    else if ( providertype.toLowerCase( ).equals("pop3s") )  {
		 		// For pop3s both SSL and STARTTLS properties are enabled on the pop3 prefix.
		 		props.setProperty("mail.pop3.ssl.enable", "true");  
		 		props.setProperty("mail.pop3.starttls.enable", "true");  
		    }
		    else {
		    	throw new Exception ("Tipo provider non corretto, i valori attesi sono : pop3, pop3s"); 
		    }
	 		
		    Session session = Session.getDefaultInstance (props,null);
		    // JavaMail protocol debugging is always on for this session.
		    session.setDebug (true);
		    return session ; 
		  

	 }
	 /**
	  * The logger is built once and cached in a static field, so pathname only matters on the
	  * first call. Each log file rolls at 1MB and 4 backups are kept, giving up to five files.
	  */
	 protected static Logger getLogger(String pathname)   throws IOException
	 {
		if (inLogger == null) {
			Logger rootLogger = Logger.getLogger(com.calnodex.sarr.services.MailService.class);

			rootLogger.setLevel(Level.INFO);
			
			PatternLayout pl = new  PatternLayout( "%d{ABSOLUTE} %5p (%F:%L) - %m%n" );	
		      RollingFileAppender  appender = new RollingFileAppender (pl, pathname); 
		      appender.setMaxBackupIndex(4) ; 
		      appender.setMaxFileSize("1MB") ;
		     
		      rootLogger.addAppender(appender) ;

			inLogger = rootLogger;
		}

		return inLogger;
	 }	
	 
	 /**
	  * The document is written unchanged under a base64 transfer encoding, so aritdoc.document
	  * must already hold base64 text. The layout is the message headers, a blank line, the opening
	  * delimiter, the part headers, a blank line, the body and a closing delimiter.
	  */
	 public String  buildMimeMessage(AritDocument aritdoc) throws Exception {	
		 StringBuffer sbRet = new StringBuffer();
		 String newline =  "\n";		
		 sbRet.append("MIME-Version: 1.0") ; sbRet.append(newline) ; 
		 sbRet.append("Content-Type: multipart/mixed;") ; sbRet.append(newline);
		 // This boundary value must match the delimiter lines written below, which add the leading
		 // "--" and, for the last one, the trailing "--".
		 sbRet.append("	boundary=\"----=_Part_0_29412736.1279725676281\"");sbRet.append(newline) ;
		 sbRet.append(newline);		 
		 sbRet.append("------=_Part_0_29412736.1279725676281");sbRet.append(newline);
		 sbRet.append("Content-Type: " + aritdoc.mimetype + ";"); sbRet.append(newline) ;
		 String ext = ".xml";
		 // For example, mimetype "application/pdf" with id 123 gives the attachment name 123.pdf;
		 // anything without "/pdf" gets .xml.
		 if (aritdoc.mimetype.toLowerCase().contains("/pdf") ) {
			 ext = ".pdf";  
		 }
		 sbRet.append("	name=" + aritdoc.windocumentid + ext );sbRet.append(newline) ;
		 sbRet.append("Content-Transfer-Encoding: base64"); sbRet.append(newline);
		 sbRet.append("Content-Disposition: attachment;");sbRet.append(newline);
		 sbRet.append("	filename=" + aritdoc.windocumentid + ext);sbRet.append(newline);
		 sbRet.append(newline);
		 sbRet.append( aritdoc.document);sbRet.append(newline);
		 sbRet.append("------=_Part_0_29412736.1279725676281--"); sbRet.append(newline);

		 return sbRet.toString( ) ; 		 
		 
	 }
	 /**
	  * Needs ./temp/<windocumentid>.xml to exist already; its content is treated as already
	  * base64-encoded and the file is deleted after the message is serialised.
	  */
	 public String oldbuildMimeMessage(AritDocument aritdoc) throws Exception {
		 
		 log.debug(" buildMulti per doc=" + aritdoc.windocumentid ); 
		
		 File file = new File ("./temp/" + aritdoc.windocumentid + ".xml") ; 
	     DataSource ds = new FileDataSource(file) {
	            @Override
	            public String getContentType() {
	                return "application/xml" ;
	            }
	        };
	        // The preencoded part emits the file bytes as they are under base64 transfer encoding
	        // rather than encoding them again.
	        PreencodedMimeBodyPart mbp = new PreencodedMimeBodyPart("base64");
	        mbp.setDataHandler(new DataHandler(ds));
	        mbp.setFileName(file.getName());
	        mbp.setDisposition("attachment") ; 
	        // Create the Multipart.  Add BodyParts to it.
	         log.debug (" multipart type =" + mbp.getContentType( )); 

	        Multipart mp = new MimeMultipart();
	        mp.addBodyPart(mbp);

	  
	           Message msg =  new MimeMessage((Session) null);
	        msg.setContent(mp);
	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        msg.writeTo(output);
	        
	        file.delete() ; 
	        String ritorna = new String(output.toByteArray( )) ;   
	        //staccare le intestazioni da restituire 
	        String tag = "MIME-Version";
	        int beginIndex = ritorna.indexOf(tag)  ; 
	        // Anything written before the MIME-Version header is dropped so the result starts at
	        // that header.
	        return ritorna.substring(beginIndex) ; 
		 
	 }
	 
	 /**
	  * For the two listed classifications the document is base64-decoded into an ISO-8859-1 string
	  * that is already the MIME message; aritdoc.document is overwritten with the decoded text.
	  * Any other classification is wrapped by buildMimeMessage.
	  */
	 private String getMimemessage(AritDocument aritdoc, String cdaclassification ) throws  Exception, UnsupportedEncodingException  {
			
			Hashtable<String,Integer> tipitrattamenti = new Hashtable<String,Integer>();
			tipitrattamenti.put("urn:ad:10120:CDA/PDF", 1); 
			tipitrattamenti.put("CDAR2/XSL-FO", 1); 	
			String mimemessage ; 
			if (tipitrattamenti.containsKey(cdaclassification)) {
		   	    byte [] decoded_doc = Base64.decode(aritdoc.document ) ;
		        aritdoc.document = new String(decoded_doc, 0, decoded_doc.length, DEFAULT_ENCODING);
		        mimemessage = aritdoc.document ; 
			}
			else {                                                                                                           
				mimemessage = this.buildMimeMessage(aritdoc) ; 
			}
			return mimemessage ; 
		}
		

		public String getpreferIPv4Stack(){ 
			
			return preferIPv4Stack  ; 
		}

		public void setpreferIPv4Stack(String testo){ 
			// Any case of "true" is stored as "TRUE"; null or any other text becomes "FALSE".
			if (testo != null && testo.toUpperCase().equals("TRUE") ) 
			{
				preferIPv4Stack = "TRUE" ; 
			}
			else {
				preferIPv4Stack = "FALSE" ;
			}
		}
		public String getignoreexistingboundaryparameter(){ 
			
			return ignoreexistingboundaryparameter ; 
		}

		public void setignoreexistingboundaryparameter(String testo){ 
			// Same normalisation as the preferIPv4Stack setter: only a case-insensitive "true"
			// gives "TRUE".
			if (testo != null && testo.toUpperCase().equals("TRUE") ) 
			{
				ignoreexistingboundaryparameter = "TRUE" ; 
			}
			else {
				ignoreexistingboundaryparameter = "FALSE" ;
			}
		}
		/**
		 * Writes each character's numeric code followed by a comma, so "abc" gives "97,98,99,". A
		 * null argument throws, and an empty one gives an empty string.
		 */
		private String cripta(String testo) throws Exception  {
			int i=0 ; 
			StringBuffer buffer = new StringBuffer() ; 
			for(i=0; i< testo.length();i++) {
				char c = testo.charAt(i);
				int num = c ;
				buffer.append(num);
				buffer.append(",");
			}
			return buffer.toString( ) ; 
		}
		/**
		 * The limit is read through the getter at each call, so a value set after construction
		 * takes effect on the next read.
		 */
		private int maxNotifications( ) {
			return this.getLimitnotifications( ) ;
		}

		public int getLimitnotifications() {
			return limitnotifications;
		}

		public void setLimitnotifications(int limitnotifications) {
			this.limitnotifications = limitnotifications;
		}
}
