/*
 * Answers an HL7 QRY_T12 request that names a single document by its unique id instead of
 * searching by patient. send parses the incoming XML and queries the registry through the shared
 * AritClient with a request built by reqDoc. It requires exactly one match, then fetches that
 * document with a request built by retDoc and passes it to buildMimeMessage. Each failure is
 * stored in the inherited errorCondition rather than thrown, so later steps are skipped and the
 * reply carries AE with the error text. The reply is the response template file with its ${...}
 * placeholders filled in; setmainService and setdocService must be called before send.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.AritDocumentList;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.xmlparser.ReqPatientDocListManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/*
 * gestisce una richiesta di un certo documento non  individuandolo tramite hl7 
 * abbiamo specificato un id univoco per individuarlo
 */
public class PatientDocumentQueryUniqueId extends MailService
{
	/**
	 * Supplies the log file name at the start of send; set through setmainService.
	 */
	private MailListQuery listQuery;
	private PatientDocumentListQuery listService;
	/**
	 * Supplies the path of the response template at the start of send; set through setdocService.
	 */
	private PatientDocumentQuery docService;
	private String templateResponsePatientDocument;
	/**
	 * Builds the retrieve request from the home community, document and repository ids found by
	 * the registry query.
	 */
	private RetDocRequestManager retDoc = new RetDocRequestManager();
	private AritClient aritClient ;
	/**
	 * Builds the registry stored query XML from the document unique id.
	 */
	private ReqPatientDocListManager reqDoc = new ReqPatientDocListManager();
	
	// **************************** INIZIO COSTRUTTORE ***********************
	
	public PatientDocumentQueryUniqueId () throws Exception
	{
		aritClient = AritClient.getInstance("");
	}
	
	// ************************FINE COSTRUTTORE *****************************
	
	@Override
	public String send(String msgout, String cdaDocument) throws Exception
	{
	    // Both listQuery and docService are dereferenced here, so send throws NullPointerException
	    // if either setter was not called first.
	    myLogger = getLogger(listQuery.getLogFileName());
	    // Overwrites any value given to setTemplateResponsePatientDocument, because the path is
	    // re-read from docService on every call.
	    templateResponsePatientDocument = docService.getTemplateResponsePatientDocument();
		myLogger.info("PatientDocumentQueryUniqueId begin");
		try
		{
		    printHeapSize();
		    // Stays false in this method, so the RegistryStoredQuery and
		    // RetrieveDocumentSetRequest operation names are the ones used and the home community
		    // id is not logged.
		    Boolean buse_xca = false;
			if ("".equals(msgout) || msgout == null)
			{
				throw new Exception ("Empty message to send. exit!");
			}
			// errorCondition is an inherited field, so it is cleared here to keep an error from an
			// earlier call from deciding this one.
			errorCondition = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// il messaggio arriva dall'esterno: niente entita' o DTD esterne
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(msgout));
			Document doc = db.parse(inStream);
			// QRD.4 is echoed back as ${QUERYID}, and QRF.5[14] is the unique id that drives both
			// ARIT calls; the requester and patient fiscal codes are only logged.
			String idrichiesta = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRD/QRD.4");
			String chirichiede = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.4");
			String cfis_paziente = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.5[1]");
			String document_uniqueid = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.5[14]");
		    String operazioneRegistryStoredQuery = "RegistryStoredQuery";
		    String operazioneRetrieveDocumentSetRequest = "RetrieveDocumentSetRequest";
			
			
			log.debug(" idrichiesta : "+idrichiesta);
			log.debug(" codice fiscale richiedente : "+chirichiede);
			log.debug (" cfis_paziente : "+cfis_paziente);
			log.debug(" document_uniqueid : "+document_uniqueid);
			
			
			
			// An empty unique id stops processing before any registry call; the reply then carries
			// AE with this message.
			if ((document_uniqueid != null) && (document_uniqueid.length()==0))
			{
				errorCondition = "Documento Unique Id non definito";
			}
		
			AritDocumentList aritdoclist = null;
			if (errorCondition == null)
			{
				try
				{
					
					String requestxml = reqDoc.composeRequest(document_uniqueid);
				    log.debug(" request xml="+'\n'+requestxml);
					aritdoclist = aritClient.getDocumentList(operazioneRegistryStoredQuery,requestxml,false);
				}
				catch (Exception e)
				{
					StringWriter wr = new StringWriter();
            		e.printStackTrace(new PrintWriter(wr));
				    // The stack trace becomes the ${RESULT} text, cut to at most 256 characters;
				    // for example, a 1,200-character trace keeps only its first 256.
				    errorCondition = wr.toString().substring(0,Math.min(256,wr.toString().length()));
				}
			}
		    // These ids and classifications default to empty strings, so on any error the
		    // classification placeholders are filled with nothing.
		    String document_id = "";
		    String repository_id = "";
		    String homecommunity_id = "";
		    String loincclassification = "";
		    String cdaclassification ="";
		    if ((aritdoclist != null) && (errorCondition == null))
		    {
		        // Only a result of exactly one document lets processing continue: two or more
		        // matches and zero matches each set their own error.
		        if (1 < aritdoclist.size())
		        {
		            errorCondition = "Trovato più di un documento con l'unique id fornito ";
		        }
		        if (aritdoclist.size() == 0)
		        {
		            errorCondition = "Nessun Documento trovato  con l'unique id fornito ";
		        }
		    }
		    if ((aritdoclist != null) && (1  == aritdoclist.size()) && (errorCondition == null))
		    {
				Iterator<AritDocumentListElem> iter = aritdoclist.getIterator();
				AritDocumentListElem elem = null;
				int i = 0;
				// The list size is already known to be one, so this loop runs once and copies that
				// element's ids and classifications.
				while ((iter!=null)&(iter.hasNext()))
				{
					elem = iter.next();
					document_id = elem.documentid;
					repository_id = elem.repositoryid;
					homecommunity_id = elem.homecommunityid;
					loincclassification = elem.loincclassification;
				    cdaclassification = elem.cdaclassification;
					log.debug(" CDACLASSIFICATION: "+elem.cdaclassification);
					log.debug(" trovato documento  : ");
					log.debug(" doc id : "+elem.documentid);
					log.debug(" rep id : "+elem.repositoryid);
					if (buse_xca)
					{
					    log.debug(" home id : "+elem.homecommunityid);
					}
				}
		    }
		    String mimemessage = "";
		    // Reached only when the unique id was present and exactly one document matched.
		    if (errorCondition == null)
		    {
		        if (buse_xca)
		        {
		            operazioneRegistryStoredQuery 		=	"XCA_QUERY";
		            operazioneRetrieveDocumentSetRequest 	= 	"XCA_RETRIEVE";
		        }
		    	log.info(" id messsaggio richiesto : "+document_id);
		    	AritDocument aritdoc = null;
		    	try
		    	{
		    		if (errorCondition == null)
		    		{
		    			String requestxml = retDoc.composeRequest(homecommunity_id,document_id,repository_id);
		    			log.debug(" request xml="+requestxml);
		    			aritdoc = aritClient.getDocument(operazioneRetrieveDocumentSetRequest,requestxml,false);
						// A non-null error on the returned document is kept as the result text,
						// followed by a pointer to the log file, and no MIME message is built.
						if (aritdoc.error == null)
		    			{
		    			    mimemessage = buildMimeMessage(aritdoc);
		    			}
		    			else
		    			{
		    				errorCondition = aritdoc.error+" : vedi anche file di log ";
		    			}
		    		}
		    	}
		    	catch (Exception e)
		    	{
				    StringWriter wr = new StringWriter();
            		e.printStackTrace(new PrintWriter(wr));
				    errorCondition = wr.toString().substring(0,Math.min(256,wr.toString().length()));
		    	}
		    }
			// costruisce il template di risposta
		    StringBuffer sbFirst = new StringBuffer(filesystemutils.readFile(templateResponsePatientDocument));
		    StringBuffer sbSecond = new StringBuffer();
		    sbSecond.append(sbFirst.toString().replaceAll("\\$\\{MIMEMESSAGE\\}",mimemessage));
		    sbFirst.delete(0,sbFirst.length());
		    UUID uuid = UUID.randomUUID();				    			   
		    sbFirst.append(sbSecond.toString().replaceAll("\\$\\{UUID\\}",uuid.toString()));
		    Calendar cal = Calendar.getInstance(); 
		    // ${NOW} becomes 14 digits: year, month, day, hour, minute and second in the JVM's
		    // default time zone.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); 
		    String now = sdf.format(cal.getTime());
		    sbSecond.delete(0,sbSecond.length());
		    sbSecond.append(sbFirst.toString().replaceAll("\\$\\{NOW\\}",now));   
		    String returntype = null;
		    String returnvalue = null;
		    if (errorCondition == null)
		    {
		        // These are the HL7 acknowledgement codes: AA for application accept, AE for
		        // application error.
		        returntype = "AA";
		        returnvalue = "SUCCESS";
		    }
		    else
		    {
		        returntype = "AE";
		        returnvalue = errorCondition;
		    }
		    sbFirst.delete(0,sbFirst.length());
            sbFirst.append(sbSecond.toString().replaceAll("\\$\\{RETURN\\}",returntype));
            sbSecond.delete(0,sbSecond.length());
            // quoteReplacement keeps any '$' or '\' in the error text and the request id literal
            // instead of reading them as group references.
            sbSecond.append(sbFirst.toString().replaceAll("\\$\\{RESULT\\}",Matcher.quoteReplacement(returnvalue)));
            sbFirst.delete(0,sbFirst.length());
            sbFirst.append(sbSecond.toString().replaceAll("\\$\\{QUERYID\\}",Matcher.quoteReplacement(idrichiesta)));
            sbSecond.delete(0,sbSecond.length());
            sbSecond.append(sbFirst.toString().replaceAll("\\$\\{LOINCCLASSIFICATION\\}",loincclassification));
            sbFirst.delete(0,sbFirst.length());
            sbFirst.append(sbSecond.toString().replaceAll("\\$\\{CDACLASSIFICATION\\}",cdaclassification));
            myLogger.info("PatientDocumentQuery end");
		    return sbFirst.toString();
		}
		catch (Exception e)
		{
			// Parsing, template-reading and other unhandled exceptions reach the caller unchanged.
			throw e;
		}
	}

	

	// ---------------------------- get e set vari --------------------------
	public MailListQuery getmainService()
	{
		return listQuery;
	}

	/**
	 * The MailListQuery given here supplies the log file name that send opens first.
	 */
	public void setmainService(MailListQuery mailListQuery)
	{
		this.listQuery = mailListQuery;
	}

	public PatientDocumentListQuery getlistService()
	{
		return listService;
	}
	
	public void setlistService(PatientDocumentListQuery listService)
	{
		this.listService = listService;
	}
	
	public PatientDocumentQuery getdocService()
	{
		return docService;
	}

	public void setdocService(PatientDocumentQuery docService)
	{
		this.docService = docService;
	}
	
	public String getTemplateResponsePatientDocument()
	{
		return templateResponsePatientDocument;
	}

	/**
	 * Any value set here lasts only until the next send, which reloads it from docService.
	 */
	public void setTemplateResponsePatientDocument(String data)
	{
		this.templateResponsePatientDocument = data;
	}
	
	
}
