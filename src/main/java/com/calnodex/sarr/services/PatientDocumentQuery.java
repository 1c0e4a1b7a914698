/*
 * Answers a request for a single document: the QRY_T12 message is parsed and QRF.5[14] is split on
 * '|' into a document id and a repository id. The document is fetched with a
 * RetrieveDocumentSetRequest and turned into a MIME message by buildMimeMessage. Only if that
 * succeeds is a registry query run to get the LOINC and CDA classifications. The response template
 * is filled in every case, with AA and SUCCESS or with AE and the error text, which is kept in the
 * inherited errorCondition; setmainService must be called before send.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PatientDocumentQuery extends MailService {

		// serve per chiamare mailmessageListQuery e stampare all'inizio
	// e alla fine del messaggio di log
	private MailListQuery listQuery;

	// template della risposta
	private String templateResponsePatientDocument;

	private RetDocRequestManager retDoc = new RetDocRequestManager(this.log);
	private RegStoRequestManager regSto = new RegStoRequestManager(this.log);
	private AritClient aritClient = AritClient.getInstance(log, "");

	 

	public PatientDocumentQuery() throws Exception
	{
	 

	}

	// se msgout e' vuoto va in eccezione
	public String send(String msgout, String cdaDocument) throws Exception {

		try

		{
			log.debug("Inizio PatientDocumentQuery send");
			printHeapSize();

			// "".equals(null) is false, so null falls through to the second test and is rejected
			// too.
			if ("".equals(msgout) || msgout == null) {
				throw new Exception("Empty message to send. exit!");
			}

			// mi creo il logFileName
			myLogger = MailService.getLogger(listQuery
					.getLogFileName());
			myLogger.info("PatientDocumentQuery begin");
			// Cleared per call because errorCondition lives on the instance.
			errorCondition = null;
			findCredentials();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// These settings stop the parser from loading external entities or an external DTD
			// named in the message.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();

			inStream.setCharacterStream(new StringReader(msgout));
			Document doc = db.parse(inStream);

			// Holds "documentid|repositoryid", the form PatientDocumentListQuery writes into its
			// detail blocks.
			String idCompleto = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.5[14]");
			// suddivido l'id
			String[] idS = idCompleto.split("\\|");
			// A wrong count is only logged; whether the request fails is decided below by the
			// missing repository id.
			if (idS.length != 2) {
				log.debug("errore id malformato");

			}
			String document_id = idS[0];
			// Parts after the repository id are ignored; without one the answer is AE.
			String repository_id = idS.length > 1 ? idS[1] : null;
			if (repository_id == null) {
				errorCondition = "errore id malformato";
			}

			String idrichiesta = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRD/QRD.4");
			// recupero il codice fiscale del richiedente
			String chirichiede = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.4");

			// recupero il filtro sul soggetto
			String wheresubjectfilter = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.1");

			
			log.info(" idrichiesta : " + idrichiesta);
			log.info(" codice fiscale richiedente : " + chirichiede);
			log.info(" wheresubjectfilter : "
					+ wheresubjectfilter);
			log.info(" id messsaggio richiesto : " + document_id);

			// ora devo procedere a fare la chiamata
			AritDocument aritdoc = null;

			// cosa restituisco al chiamante
			String mimemessage = "";
			String loincclassification="";
			String cdaclassification="";
			 

			try {

				// faccio una retrive document set request
				if (errorCondition == null) {
					String requestxml = this.retDoc.composeRequest(document_id,
							repository_id);
					log.debug(" request xml=" + requestxml);
					aritdoc = this.aritClient.getDocument(
							"RetrieveDocumentSetRequest", requestxml, false);
					
					// An error reported by the client becomes the AE text, and the classification
					// lookup below is then skipped.
					if (aritdoc.error==null)
					   mimemessage = this.buildMimeMessage(aritdoc);
					else 
						errorCondition=aritdoc.error+" : vedi anche file di log ";
				}
				// Runs only after a retrieve with no error, and takes both classifications from
				// the returned list element.
				if (errorCondition == null
						) {
					String storedqueryxml = this.regSto.composeRequest(document_id
							 );
					log.debug(" richiesta storedqueryxml=" + storedqueryxml);
					AritDocumentListElem elem= this.aritClient.getRepository(storedqueryxml, false);
					loincclassification=elem.loincclassification;
					cdaclassification=elem.cdaclassification;

				}

			} catch (Exception e)

			{
				// Keeps at most the first 256 characters of the stack trace, the size of the
				// result field.
				StringWriter wr = new StringWriter();
				e.printStackTrace(new PrintWriter(wr));
				// il campo e' lungo 256 caratteri
				errorCondition = wr.toString().substring(0,
						Math.min(256, wr.toString().length()));

			}

			// ora riempio il template con i dati recuperati

			StringBuffer sbFirst = new StringBuffer(
						this.filesystemutils
								.readFile(this.templateResponsePatientDocument));
				StringBuffer sbSecond = new StringBuffer();
				sbSecond.append(sbFirst.toString().replaceAll("\\$\\{MIMEMESSAGE\\}",
									mimemessage));

				sbFirst.delete(0, sbFirst.length());
						// inserisco l'UUID
				UUID uuid = UUID.randomUUID();
				// One random UUID per response.
				sbFirst.append(sbSecond.toString().replaceAll("\\$\\{UUID\\}",
									uuid.toString()));
				
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String now = sdf.format(cal.getTime());
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst.toString().replaceAll("\\$\\{NOW\\}",
					now ));

				String returntype = null;
				String returnvalue = null;
				// AA or AE picks the answer type; on AE the stored error text becomes the RESULT
				// value.
				if (errorCondition == null) {
					returntype = "AA";
					returnvalue = "SUCCESS";
				} else {
					returntype = "AE";
					returnvalue = errorCondition;
				}
				sbFirst.delete(0, sbFirst.length());
				sbFirst.append(sbSecond.toString().replaceAll(
						"\\$\\{RETURN\\}", returntype));

				sbSecond.delete(0, sbSecond.length());
				// Escaped and quoted so that markup, $ or \ in the error text are copied
				// literally.
				sbSecond.append(sbFirst.toString().replaceAll(
						"\\$\\{RESULT\\}", Matcher.quoteReplacement(escapeXml(returnvalue))));

				sbFirst.delete(0, sbFirst.length());
				sbFirst.append(sbSecond.toString().replaceAll(
						"\\$\\{QUERYID\\}", Matcher.quoteReplacement(escapeXml(idrichiesta))));

				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst.toString().replaceAll(
						"\\$\\{LOINCCLASSIFICATION\\}", loincclassification));
				sbFirst.delete(0, sbFirst.length());
				sbFirst.append(sbSecond.toString().replaceAll(
						"\\$\\{CDACLASSIFICATION\\}", cdaclassification));

				myLogger.info("PatientDocumentQuery end");
				return sbFirst.toString();

			
		} catch (Exception e)

		{

			throw e;
		}

	}

	/**
	 * Replaces the five XML special characters with entities and returns null for null, so "a&b"
	 * becomes "a&amp;b".
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public MailListQuery getmainService() {
		return this.listQuery;
	}

	public void setmainService(MailListQuery mailListQuery) {
		this.listQuery = mailListQuery;
	}

	public String getTemplateResponsePatientDocument() {
		return this.templateResponsePatientDocument;
	}

	/**
	 * A file path, read through filesystemutils.readFile on every send.
	 */
	public void setTemplateResponsePatientDocument(String _data) {
		this.templateResponsePatientDocument = _data;
	}

}
