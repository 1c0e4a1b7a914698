/*
 * Answers a request for one mail message by its UID. send parses the XML request, findMailMessage
 * looks for the unseen INBOX message with that UID, and mimecdaFromServer resolves the document
 * named in its attachment, retrieves it through aritClient and turns it into MIME text with
 * buildMimeMessage. That text fills ${MIMEMESSAGE} in the response template, along with a UUID, a
 * timestamp, a return code, a result and the request id. The provider, host, port and log file
 * name come from a MailListQuery, which must be set through setmainService before send is called.
 * As in the list query, errorCondition holds the first failure, causes later steps to be skipped
 * and turns the response into AE with that text.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;
import com.sun.mail.pop3.POP3Folder;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.FlagTerm;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MailMessageQuery extends MailService {

    /**
     * Source of the mail provider, host, port and log file name; it must be set with
     * setmainService before send is called.
     */
    private MailListQuery listQuery;
	/**
	 * When true, mimecdaFromServer also writes each attachment to a file; the constructor sets it
	 * to false.
	 */
	private boolean ifwriteemailattachment;
	
    private RetDocRequestManager retDoc;
    private RegStoRequestManager regSto;
	private AritClient aritClient;
 

    private String templateResponseMailMessage;
    /**
     * costruttore
     *  @throws Exception
     */
    public MailMessageQuery() throws Exception {
		mailutils = MailUtils.getInstance(log);
		ifwriteemailattachment = false;
		retDoc = new RetDocRequestManager(log);
		regSto = new RegStoRequestManager(log);
		aritClient = AritClient.getInstance(log, "");
    }

	public String send(String msgout,String cdaDocument) throws Exception
	{

		if (("".equals(msgout))||(msgout==null)){
			 throw new Exception("Empty message to send. exit!");
		}
		log.info("MailMessageQuery begin");
		printHeapSize();
		// The log file name is taken from listQuery, not from this instance.
		myLogger = getLogger(this.listQuery.getLogFileName());
		myLogger.info("MailMessageQuery begin");
		this.errorCondition = null;
		findCredentials();
		// These are copied after findCredentials, so findMailMessage connects with the list
		// service's provider, host and port.
		this.providertype = listQuery.providertype;
		this.mailHostServer = listQuery.mailHostServer;
		this.inputpopport = listQuery.inputpopport;
        log.info("send  mail server: " + mailHostServer);
        log.info("send  login: " + user);
        log.info("send  password: ****");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE: blocks external entities in the incoming request
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder		db = factory.newDocumentBuilder();
		InputSource 	inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(msgout));
		Document doc = db.parse(inStream);
					 
		// The mail UID is the 14th QRF.5 element under QRF. A null or empty value records an
		// error, which skips the mailbox search.
		String mailuid= xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.5[14]");
		if ((mailuid==null)||(mailuid.length()==0)){
			this.errorCondition = "id messaggio non valorizzato o non trovato in " ;
		}
		String idrichiesta= xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRD/QRD.4");
		String chirichiede= xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.4");
		String wheresubjectfilter = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.1");
        log.info(" idrichiesta : " + idrichiesta);
        log.info(" codice fiscale richiedente : " + chirichiede);
        log.info(" wheresubjectfilter : " + wheresubjectfilter);
        log.info(" id messsaggio richiesto : " + mailuid);
		myLogger.info(" id messsaggio richiesto : " + mailuid);

		String mimecda = "";
		try{

			if (errorCondition==null)
			{
				// mimecda stays empty unless the message is found and its document is resolved.
				mimecda = findData(user, password ,mailuid);

			}
		}catch(Exception e)
		{
			StringWriter wr = new StringWriter();
			e.printStackTrace(new PrintWriter(wr));
			// The trace is cut to 180 characters here: a 500-character trace keeps its first 180.
			errorCondition =  wr.toString().substring(0,Math.min(180, wr.toString().length()));
		}
		
		log.debug(" preparazione della risposta  ");
		// The template file is read on every call. Placeholders are replaced in the order
		// MIMEMESSAGE, UUID, NOW, RETURN, RESULT, QUERYID, alternating between the two buffers.
		StringBuffer sbFirst = new StringBuffer(filesystemutils.readFile(templateResponseMailMessage));
		StringBuffer sbSecond = new StringBuffer();
		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{MIMEMESSAGE\\}", Matcher.quoteReplacement(mimecda)));
		
			
		sbFirst.delete(0, sbFirst.length());
		UUID uuid = UUID.randomUUID();
		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{UUID\\}", uuid.toString()));

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String now = sdf.format(cal.getTime());
		sbSecond.delete(0, sbSecond.length());
		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{NOW\\}", now));

		String returntype = null;
		String returnvalue = null;
		// AA with SUCCESS when no error was recorded; otherwise AE with the error text.
		if (this.errorCondition== null)
		{
			returntype = "AA";
			returnvalue = "SUCCESS";
		}
		else
		{
			returntype = "AE";
			returnvalue = this.errorCondition;
		}
		sbFirst.delete(0, sbFirst.length());
		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{RETURN\\}", returntype));
		sbSecond.delete(0, sbSecond.length());
		sbSecond.append(sbFirst.toString().replaceAll("\\$\\{RESULT\\}", Matcher.quoteReplacement(returnvalue)));
		sbFirst.delete(0, sbFirst.length());
		sbFirst.append(sbSecond.toString().replaceAll("\\$\\{QUERYID\\}", Matcher.quoteReplacement(idrichiesta)));
		log.info("MailMessageQuery end");
		myLogger.info("MailMessageQuery end");
		return sbFirst.toString();
	}
	
	public String send(String msgout) throws Exception
	{
		return this.send(msgout,null);
	}
	/**
	 * Returns the MIME text for the message with the given UID. If no unseen message matches, it
	 * returns empty text and sets errorCondition.
	 */
	private String findData(String username, String password, String mailuid) throws Exception{
		IdMessage message = findMailMessage(username,password,mailuid);
		String mimecda = "";
		if (message!=null){
			mimecda = mimecdaFromServer(message);
		}
		else{
			errorCondition = " Non trovato messaggio di email di id = " + mailuid;
		}
		return mimecda;
	}
	/**
	 * @return Returns the listQuery.
	 */
	public MailListQuery getmainService() {
		return listQuery;
	}
	
	/**
	 * @param mailListQuery The listQuery to set.
	 */
	public void setmainService(MailListQuery mailListQuery) {
		this.listQuery = mailListQuery;
	}
	/**
	 * Connects with the inherited provider, host and port, searches INBOX for messages without the
	 * SEEN flag, and returns the first one whose UID equals mailuid, read through mailutils. It
	 * returns null if none matches.
	 */
	private IdMessage findMailMessage(String username, String password, String mailuid) throws Exception {
		
		Properties props = new Properties();
		IdMessage current_message = null;
		
		Store store = null;
		POP3Folder inbox = null;
   		try  {
              
            log.info("processMailMessages Avvio ");
 
            // getDefaultInstance returns the shared default session. props is empty, so the host,
            // port and login come only from the connect call below.
            Session session = Session.getDefaultInstance(props, null);
            store = session.getStore(this.providertype);
            // A port value that is not a number makes parseInt throw before any connection is
            // made.
            int port  = Integer.parseInt(this.inputpopport);
            

            log.debug("host =" + this.mailHostServer + " port=" + port + " username=" + username);
            store.connect(this.mailHostServer, port, username, password);

//          create the folder object and open it
            inbox = (POP3Folder)store.getFolder("INBOX");
            if (inbox==null) {
            	log.debug("No INBOX ");
            	return current_message;
            }
            // open the inbox folder 
            inbox.open(Folder.READ_ONLY);
		// Fetching the UIDs in advance lets getUID in the loop below read them from the fetched
		// batch.
		FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            
            // mi preoccupo solo dei messaggi non ancora letti dal server.
            Message[] messages = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            inbox.fetch(messages,profile);

            log.debug("trovati  " + messages.length + " messaggi ");
			
            
            for (int i = 0; i < messages.length; i++)
            {
            	log.debug("lettura messaggio i=" + i + " ----------------------");
				String uid = inbox.getUID(messages[i]); 
				// The comparison is exact and case-sensitive, and the loop stops at the first
				// match.
				if (uid.equals(mailuid)){
					current_message = mailutils.readMessage(messages[i], uid);
					break;
				}	
			}
			
			// The folder and store are closed after the search whether or not a match was found.
			inbox.close(true);
			store.close();
			log.debug("connectReadAndClose Fine ");
		}catch (Exception e)
		{
			if (inbox != null && inbox.isOpen()) inbox.close(false);
			if (store != null) store.close();
			throw e;	
		} 		
        
        return current_message;    			
        
	}

	/**
	 * Resolves the document id and repository from the attachment in the same way as
	 * MailListQuery, then retrieves the document itself with a RetrieveDocumentSetRequest and
	 * converts it to MIME text.
	 */
	private String mimecdaFromServer(IdMessage message) throws Exception {
		String mimemessage = "";
		log.trace("Letto messaggio di mail ");
		log.trace(" filename=" +  message.attachment_filename);
		log.trace(" content=" +  message.attachment_content); 
		
		String document_id = null;
		String repository_id = null;
		String repository_id2 = null;
		String requestxml = null;
		String storedqueryxml = null;
		String operazione_query_document = "RetrieveDocumentSetRequest";
		// Debug copy of the attachment, written under the temp directory with the attachment's own
		// file name.
		if (ifwriteemailattachment)
			filesystemutils.WriteTemplate(message.attachment_content, "./temp/" + message.attachment_filename);
		retDoc.parse(message.attachment_content);
		
		document_id = retDoc.getReferenceUri();
		repository_id = retDoc.getSignatureProperties();
		// The document id becomes a stored-query request used only to look up the repository id.
		storedqueryxml = regSto.composeRequest(document_id);
		
		log.debug(" richiesta storedqueryxml=" + storedqueryxml);
		AritDocumentListElem elem  = aritClient.getRepository(storedqueryxml, false);
		repository_id2 = elem.repositoryid;
		// The repository id from the lookup replaces the one from the signature properties when it
		// is non-null.
		if (repository_id2!=null){
			repository_id = repository_id2;
		}
		// The retrieve request needs both ids, so it is built only once the repository id is
		// settled.
		requestxml = retDoc.composeRequest(document_id, repository_id);
		log.debug(" request xml=" + requestxml); 
		AritDocument aritdoc = aritClient.getDocument(operazione_query_document, requestxml, true);
		mimemessage = buildMimeMessage(aritdoc);

		return mimemessage;		

	}
	
	public String getTemplateResponseMailMessage() {
		return this.templateResponseMailMessage ;
	}
	
	/**
	 * Path of the response template, which send reads on every call.
	 */
	public void setTemplateResponseMailMessage(String value) {
		this.templateResponseMailMessage = value;
	}
	
}
