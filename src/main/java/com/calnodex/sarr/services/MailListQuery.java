/*
 * Answers an XML query (root QRY_T12) with a list of documents that arrived by mail. send parses
 * the request, reads mail messages into messageList, then resolves each message's attachment to
 * registry ids through findCompositeDocIdFromServer, stopping at the first failure. A header
 * template is filled with the current time, a random UUID, a status and the query id. When nothing
 * failed, one filled detail template per message follows, and the text always ends with a closing
 * DOC_T12 tag. Per-call state (messageList, errorCondition, busexca, templates) is reset on every
 * send, so the template, log and XCA setters must be called before send.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * legge i messaggi di posta e compone la risposta con l'elenco dei documenti
 */
public class MailListQuery extends MailService {
	
	/**
	 * Template text is read again on each send from the two path fields below, and its ${NAME}
	 * placeholders are replaced with regex replaceAll.
	 */
	private  String header_template          ;
	private  String doc_template             ;
	private String templateResponseMailMessageListDetail;
    private String templateResponseMailMessageListHeader;
	private String LogFileName              ;
	
	/**
	 * retDoc parses a mail attachment and regSto builds the stored-query request; both objects are
	 * reused for every message.
	 */
	private RetDocRequestManager retDoc ;
	private RegStoRequestManager regSto ;
	private AritClient aritClient ;
	/**
	 * Recomputed at the start of each send; it picks the request operation and decides whether the
	 * home community id goes into the composite id.
	 */
	private Boolean busexca            = false;
	
	/*
	 * Constructor 
	 */
	public MailListQuery() throws Exception {
		super();
		retDoc = new RetDocRequestManager();
		regSto = new RegStoRequestManager();
		aritClient = AritClient.getInstance( "" );
	}	
	/*
	 * compone la risposta con l'elenco dei messaggi di posta letti
	 */
	@Override
	public String send(String msgout, String cdaDocument)  throws Exception  {
		try
		{
			// An empty or null request is rejected before any logging, template reading or mail
			// access.
			if ("".equals(msgout) ||  msgout == null)
			{
				throw new Exception ( "Empty message to send. exit!" );
			}
			
   	    	log.debug    ( "MailListQuery begin" );
    	    printHeapSize();
   	    	// The per-call logger writes to the file set through setLogFileName.
   	    	myLogger = getLogger(getLogFileName());
    	    myLogger.info( "MailListQuery begin" );
   	    	// Clearing these stops messages or errors from an earlier send carrying over, because
   	    	// both are read through the rest of this method.
   	    	messageList = new ArrayList<>();
    	    errorCondition = null;
   	    	header_template = filesystemutils.readFile(templateResponseMailMessageListHeader);
	        doc_template = filesystemutils.readFile(templateResponseMailMessageListDetail);
	        findCredentials  ();
	        
	        // Must be set before the first findCompositeDocIdFromServer call, which reads busexca.
	        busexca  = useXCA();
	        
	        log.info( "send  mail server: " + mailHostServer );
	        log.info( "send  login: "       + user           );
	        log.info( "send  password: ****" );
	        log.info( "input port: "        + inputpopport   );
	        log.info( "uso XCA: "           + busexca        );
	        
	        DocumentBuilderFactory factory      = DocumentBuilderFactory.newInstance( );
	        // nessuna risoluzione di entità esterne nel messaggio ricevuto
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setExpandEntityReferences(false);
			DocumentBuilder db                  = factory.newDocumentBuilder();
			InputSource inStream                = new InputSource();
			inStream.setCharacterStream         ( new StringReader ( msgout ));
		    Document  doc                       = db.parse( inStream );
		    
		    // QRD.4 is echoed into ${QUERYID} in the response; QRF.4 and QRF.1 are only logged
		    // here.
		    String idrichiesta          = xpathutils.getTextFromTag( doc, xpath,  "/QRY_T12/QRD/QRD.4");
		    String chirichiede          = xpathutils.getTextFromTag( doc, xpath,  "/QRY_T12/QRF/QRF.4");
		    String wheresubjectfilter   = xpathutils.getTextFromTag( doc, xpath,  "/QRY_T12/QRF/QRF.1");
		    
		    log.info( " idrichiesta : " +                   idrichiesta );
		    log.info( " codice fiscale richiedente : " +    chirichiede );
		    log.info( " wheresubjectfilter : " +            wheresubjectfilter );
		    
		    try
		    {
		    	// The mailbox is read only if errorCondition is still null at this point;
		    	// readMailMessages fills messageList.
		    	if (errorCondition == null)
		    	{
		    		readMailMessages ( user , password,  inputpopport );
		    	}
		    }
		    catch (Exception ex)
		    {
		    	StringWriter wr = new StringWriter();
		    	ex.printStackTrace(new PrintWriter(wr));
		    	// A failure while reading mail becomes response text instead of an exception: the
		    	// stack trace is cut to at most 256 characters, so a 1000-character trace keeps
		    	// its first 256 and a 100-character one is kept whole.
		    	errorCondition = wr.toString().substring(0, Math.min(256,wr.toString().length()));
		    	log.debug( " errore = " + errorCondition );
		    }
		    int len =  messageList.size();
		    log.debug( " numero messaggi di posta letti " + len );
		    myLogger.info( " numero messaggi di posta letti = " +  len );
		   
		    
		    
		    
		    // Holds the whole response: the filled header, then the detail blocks, then the
		    // closing tag.
		    StringBuffer sbFile = new StringBuffer();
			
			// elabora tutti gli id ricevuti
	    	// ------------------------------------------
			StringBuffer sbFirst = new StringBuffer(header_template);
			// sbFirst and sbSecond alternate: each replacement reads one buffer and writes into
			// the other after clearing it, so the latest text moves back and forth between them.
			StringBuffer sbSecond = new StringBuffer();
			//sostituzioni nell'header
			
			
			Calendar cal = Calendar.getInstance();
			// Fourteen-digit local timestamp from year down to second, put in ${NOW}.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			
			
			String now= sdf.format(cal.getTime());
			sbSecond.append ( sbFirst.toString().replaceAll("\\$\\{NOW\\}",now));
			sbFirst.delete(0, sbFirst.length());
			
			// A new random UUID for each response fills ${UUID}.
			UUID uuid = UUID.randomUUID();
			 
			sbFirst.append ( sbSecond.toString().replaceAll("\\$\\{UUID\\}",uuid.toString()));
			
			try	{
		    	// The first pass only resolves server ids. It stops at the first message that
		    	// gives an error, so that error stands in errorCondition.
		    	if (errorCondition == null || errorCondition.length() == 0 )
		    	{
		    		Iterator iter = messageList.iterator();
			    	IdMessage current_message = null;
			    	int i = 0;
			    	String datamessaggio = null;
			    	while( iter.hasNext() )
					{
						current_message = (IdMessage) iter.next();
						datamessaggio   = current_message.getSendDate() ;
						
						i++;
						log.debug ( " letto messaggio " + i + "-simo" );
						log.debug ( " id : "             + current_message.uid );
						log.debug ( " send date : "      + datamessaggio );
						log.debug ( " attach file name : "  + current_message.attachment_filename             );
						// The method returns an empty string on success, so any non-empty result
						// ends the loop and messages after the failing one are not resolved.
						errorCondition = findCompositeDocIdFromServer ( current_message);
						myLogger.info( " messaggio letto id mail ="+ current_message.uid + " id doc "  + current_message.compositeDocId );
						if (errorCondition.length() != 0)
						{
							break;
						}
		    		}
		    	} 
			}	
			catch (Exception ex)
			{
					StringWriter wr = new StringWriter();
					ex.printStackTrace(new PrintWriter(wr));
					// An exception during resolution is kept as text cut to at most 800
					// characters, unlike the 256 used for mail-reading failures.
					errorCondition = wr.toString().substring(0,Math.min( 800,wr.toString().length()));
			}
			
			//sostituzioni nell'header
			if( errorCondition != null && errorCondition.length() != 0 )
	    	{
	    		// On error, ${RETURN} becomes AE and ${RESULT} the error text;
	    		// Matcher.quoteReplacement makes the dollar signs and backslashes of a stack trace
	    		// literal.
	    		sbSecond.delete(0, sbSecond.length());
	    		sbSecond.append ( sbFirst.toString().replaceAll("\\$\\{RETURN\\}","AE"));
	    		
	    		sbFirst.delete( 0, sbFirst.length( ) );
	    		
	    		sbFirst.append ( sbSecond.toString().replaceAll("\\$\\{RESULT\\}",Matcher.quoteReplacement(errorCondition)));
	    		sbSecond.delete(0, sbSecond.length());
	    		sbSecond.append(sbFirst);
	    	}
			else
			{
				// Without an error, ${RETURN} becomes AA and ${RESULT} becomes SUCCESS.
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append( sbFirst.toString().replaceAll("\\$\\{RETURN\\}","AA"));
				
				sbFirst.delete( 0, sbFirst.length( ) );
				
				sbFirst.append ( sbSecond.toString().replaceAll("\\$\\{RESULT\\}","SUCCESS"));
				sbSecond.delete ( 0, sbSecond.length( ) );
				sbSecond.append( sbFirst );
			}
    		sbFirst.delete(0, sbFirst.length());
    		// The query id is quoted too, so it is inserted as typed.
    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{QUERYID\\}",Matcher.quoteReplacement(idrichiesta)));

    		// The header goes into the response first, whichever status it carries.
    		sbFile.append(sbFirst);
    		
	    	  	
	    	// Detail blocks are added only when nothing failed, so an error response is just the
	    	// header and the closing tag.
	    	if (errorCondition == null || errorCondition.length() == 0 )
	    	{
	    		Iterator iter = messageList.iterator();
		    	IdMessage current_message = null;
		    	int i = 0;
		    	String datamessaggio = null;
		    	
		    	while( iter.hasNext() )
				{
					current_message = (IdMessage) iter.next();
					datamessaggio   = current_message.getSendDate() ;
					
					i++;
					log.debug ( " letto messaggio " + i + "-simo" );
					log.debug ( " id : "             + current_message.uid );
					log.debug ( " send date : "      + datamessaggio );
					log.debug ( " attach file name : "  + current_message.attachment_filename             );
					sbSecond.delete ( 0, sbSecond.length( ) );
					// Each message starts from a fresh copy of the detail template.
					sbSecond.append(doc_template );
					
		    		sbFirst.delete(0, sbFirst.length());
					sbFirst.append( sbSecond.toString().replaceAll("\\$\\{MAILMESSAGEUUID\\}", current_message.uid));
		    		sbSecond.delete(0, sbSecond.length());
		    		// Receives the pipe-joined string built by findCompositeDocIdFromServer.
		    		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{COMPOSEDDOCID\\}", current_message.compositeDocId));
		    		
		    		sbFirst.delete(0, sbFirst.length());
		    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{DOCDATE\\}", current_message.getSendDate()));			 
		    		
		    		sbSecond.delete(0, sbSecond.length());
		    		// This placeholder always gets the fixed text REF; the server's LOINC value
		    		// appears only inside the composite id.
		    		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{LOINCCLASSIFICATION\\}","REF"));
		    		
		    		sbFirst.delete(0, sbFirst.length());
		    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{CDACLASSIFICATION\\}", current_message.cdaclassification ));
		    		sbSecond.delete(0, sbSecond.length());
		    		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{PATIENTCODE\\}", current_message.codicePaziente  ));
		    		sbFirst.delete(0, sbFirst.length());
		    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{FAMILYNAME\\}", current_message.cognomePaziente  ));
		    		sbSecond.delete(0, sbSecond.length());
		    		// Templates must spell this placeholder as GIVENMAME for it to be replaced.
		    		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{GIVENMAME\\}", current_message.nomePaziente  ));
		    		sbFirst.delete(0, sbFirst.length());
		    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{PRACTICECODE\\}", current_message.practicecode  ));
		    		sbSecond.delete(0, sbSecond.length());
		    		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{CREATIONTIME\\}", current_message.creationtime  ));
		    		sbFirst.delete(0, sbFirst.length());
		    		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{TYPEPATIENTCODE\\}", current_message.tipocodicePaziente  ));
		    		
		    		sbFile.append ( sbFirst );
		    	}
	    	}
	        // The closing tag is added here, not taken from a template, in both the success and
	        // the error case.
	        sbFile.append("</DOC_T12>");
	        myLogger.info( "MailListQuery end" );
	    	log.debug    ( "MailListQuery end" );
		    return     sbFile.toString() ;
		}// try
	    catch(  Exception ex )
	    {
			// Exceptions outside the inner try blocks, such as a request that fails to parse or a
			// template that cannot be read, reach the caller.
			throw ex;
	    }
    }
    /*
	 * Richiede al server Registry il docid utilizzando il messaggio ricevuto 
	 */
	private String  findCompositeDocIdFromServer (	IdMessage message) throws Exception
	{
		// Empty means success; any other value is the error text that send puts in ${RESULT}.
		String                      sreturn = ""; 
		Boolean                     bErr    = false;
		log.trace( "Letto messaggio di mail " );
		log.trace( " filename="          + message.attachment_filename );
		log.trace( " content="          + System.getProperty("line.separator") +  message.attachment_content + System.getProperty("line.separator")  );
		String document_id     = null;
		String document_id2    = null;
		String repository_id   = null;
		String repository_id2  = null;
		String homecommunity_id= null;
		String storedqueryxml  = null;
		AritDocumentListElem elem = null;
		
		// The getters below read the result of this parse, so it must run first for each message.
		retDoc.parse ( message.attachment_content         );
		document_id = retDoc.getReferenceUri();
		repository_id = retDoc.getRepositoryId();
		log.trace( " document_id contenuto nel messaggio di email ="     + document_id );
		log.trace( " repository_id contenuto nel messaggio di email ="     + repository_id );
		String operazioneRequest = "RegistryStoredQuery";
		// With XCA the operation becomes XCA_QUERY and the home community id is read; without it
		// homecommunity_id stays null when passed to composeRequest.
		if (busexca)
		{
			homecommunity_id = retDoc.getHomeCommunityId();
			operazioneRequest = "XCA_QUERY";
			log.trace( " homecommunity_it contenuto nel messaggio di email ="     + homecommunity_id );
		}
				
		if ( document_id != null && document_id.length() > 0 )
		{
			// Builds a stored query that looks up the entry by its unique id, using the document
			// id from the attachment.
			storedqueryxml = regSto.composeRequest(homecommunity_id, document_id, "$XDSDocumentEntryUniqueId");
			log.debug( " richiesta storedqueryxml="      + storedqueryxml );
			// A null result leaves both ids null, so both checks below report an error.
			elem =aritClient.getDocumentIdentification(operazioneRequest, storedqueryxml, false);
			if (elem != null)
			{
			    repository_id2 = elem.repositoryid;
			    document_id2   = elem.documentid;
			}
			if ( document_id2 == null || document_id2.length() == 0 )
			{
				sreturn = "Il server non ha fornito il document id del documento " +  document_id;
				bErr    = true;
			}
			// When both ids are missing, this message overwrites the document-id message, so the
			// repository one is returned.
			if ( repository_id2 == null || repository_id2.length() == 0 )
			{
				sreturn = "Il server non ha fornito il repository id del documento " +  document_id;
				bErr    = true;
			}
		}
		else
		{
			// A missing or empty document id in the attachment fails without contacting the
			// server.
			sreturn = "Document id del registry non valorizzato nell'allegato del messaggio ";
			bErr    = true;
		}
		
		
		log.debug( " doc id : " + document_id2 );
		log.debug( " rep id : " + repository_id2 );
		
		StringBuffer sbTemp = new StringBuffer();
		// Builds the composite id. For document D1, repository R1 and XCA home community H1 it
		// starts D1|R1|H1| and then has LOINC, CDA class, practice code, creation time, patient
		// code and code type. Without XCA the H1 part and its separator are left out.
		if ( !bErr)
		{
			sbTemp.append( document_id2    );
			sbTemp.append( "|"             );
			sbTemp.append( repository_id2  );
			if (busexca)
			{
				sbTemp.append( "|" );
				sbTemp.append( homecommunity_id );
			}
			sbTemp.append( "|"             );
			// elem is non-null here, because bErr stays false only when document_id2 came from
			// elem.
			sbTemp.append( elem.loincclassification );
			sbTemp.append( "|"             );
			sbTemp.append( elem.cdaclassification );
			sbTemp.append( "|"             );
			sbTemp.append( elem.practicecode );
			sbTemp.append("|");
			sbTemp.append(elem.creationtime);
			sbTemp.append( "|"             );
			sbTemp.append( elem.codicePaziente );
			sbTemp.append( "|"             );
			sbTemp.append( elem.tipocodice );
			message.compositeDocId          = sbTemp.toString();
			message.loincclassification     = elem.loincclassification;
			message.cdaclassification       = elem.cdaclassification;
			message.codicePaziente          = elem.codicePaziente;
			message.cognomePaziente         = elem.cognomePaziente;
			message.nomePaziente            = elem.nomePaziente;
			message.practicecode            = elem.practicecode;
			message.creationtime			= elem.creationtime;
			message.tipocodicePaziente      = elem.tipocodice;
		}
		else
		{
			// Only these four fields are cleared on failure; the detail loop in send does not run
			// after an error in any case.
			message.compositeDocId          = "";
			message.loincclassification     = "";
			message.cdaclassification       = "";
			message.codicePaziente          = "";
			log.error(" Errore : " +  sreturn );
		}
		return   sreturn;	
	}

	
	
	
	/**
	 * Compares without regard to case, so true or True gives true, while null or yes gives false.
	 */
	private Boolean useXCA() 
	{
		Boolean bret = false;
		String usexca = getUseXCA();
		if (usexca != null && usexca.toUpperCase().equals( "TRUE"))
		{
			bret = true;
		}
		return bret;
	}
	
	/*
	 * compone la risposta senza documento CDA
	 */
	public String send(String msgout)  throws Exception  {
		
		// Builds the same response, passing null as the CDA document.
		return send ( msgout, null);
	}
	public String getMailHostServer() {
		return mailHostServer;
	}
	public void setMailHostServer(String mailHostServer) {
		this.mailHostServer = mailHostServer;
	}
	
	public String getProvidertype() {
		return providertype;
	}
	public void setProvidertype(String providertype) {
		this.providertype=providertype;
	}

	/**
	 * The port that readMailMessages uses together with the user and password.
	 */
	public String getInputpopport() {
		return inputpopport;
	}
	public void setInputpopport(String _data) {
		inputpopport = _data;
	}
	
	/**
	 * Path of the detail template, read on each send.
	 */
	public String getTemplateResponseMailMessageListDetail() {
		return templateResponseMailMessageListDetail;
	}
	public void setTemplateResponseMailMessageListDetail(String _data) {
		templateResponseMailMessageListDetail = _data;
	}
	
	/**
	 * Path of the header template, read on each send.
	 */
	public String getTemplateResponseMailMessageListHeader() {
		return templateResponseMailMessageListHeader;
	}
	public void setTemplateResponseMailMessageListHeader (String _data) {
		templateResponseMailMessageListHeader = _data;
	}
	/**
	 * File name for the per-call logger made at the start of send.
	 */
	public String getLogFileName() {
		return LogFileName;
	}
	public void setLogFileName (String _data) {
		LogFileName = _data;
	}
	
	/**
	 * The text that useXCA reads at the start of each send.
	 */
	public String getUseXCA() {
		return useXCA;
	}
	public void setUseXCA (String _data) {
		useXCA = _data;
	}
	

}
