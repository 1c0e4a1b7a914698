/*
 * Answers a patient document list request: the incoming QRY_T12 XML is parsed, the request id,
 * requester, patient codes and date range are read by XPath, and a registry query built by reqDoc
 * is sent through aritClient to get the patient's documents. The reply is built from two template
 * files, a header filled once and a detail block filled once per document, then closed with
 * </DOC_T12>. Any failure after parsing is stored in the inherited errorCondition and turns the
 * header into an AE answer with no detail blocks. setmainService must be called before send,
 * because send takes its log file name from that object.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocumentList;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.xmlparser.ReqPatientDocListManager;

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

public class PatientDocumentListQuery extends MailService {

	// serve per chiamare mailmessageListQuery e stampare all'inizio
	// e alla fine del messaggio di log
	private MailListQuery listQuery;

	// template di dettaglio
	private String templateResponsePatientDocumentListQueryDetail;

	// template di testata
	private String templateResponsePatientDocumentListQueryHeader;

	/**
	 * Template contents, read fresh from the two configured file paths at the start of every send.
	 */
	private String header_template;
	private String doc_template;

	/**
	 * Passed as the last argument of reqDoc.composeRequest, next to the patient code and dates.
	 */
	private String identificationSchemaId;

	/**
	 * Field initializers run after the MailService constructor, so this.log is whatever the
	 * superclass has set by then.
	 */
	private ReqPatientDocListManager reqDoc = new ReqPatientDocListManager(
			this.log);

	private AritClient aritClient = AritClient.getInstance(log, "");

	public PatientDocumentListQuery() throws Exception {

	}

	// se msgout e' vuoto va in eccezione
	public String send(String msgout, String cdaDocument) throws Exception {

		try {
			// "".equals(null) is false, so a null message still reaches the second test and is
			// rejected as well.
			if ("".equals(msgout) || msgout == null)

			{
				throw new Exception("Empty message to send. exit!");
			}

			log.debug("Inizio PatientDocumentListQuery send");
			printHeapSize();

			// mi creo il logFileName
			myLogger = MailService.getLogger(listQuery.getLogFileName());
			myLogger.info("PatientDoumentListQuery begin");
			// errorCondition is an instance field, so it is cleared here so that an error from an
			// earlier call on the same object does not carry over.
			errorCondition = null;
			findCredentials();

			// prima recupero i template della risposta

			header_template = filesystemutils
					.readFile(templateResponsePatientDocumentListQueryHeader);
			doc_template = filesystemutils
					.readFile(templateResponsePatientDocumentListQueryDetail);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// These settings keep the parser from loading external entities or an external DTD
			// named in the incoming message.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();

			inStream.setCharacterStream(new StringReader(msgout));
			Document doc = db.parse(inStream);

			String idrichiesta = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRD/QRD.4");
			// recupero il codice fiscale del richiedente
			String chirichiede = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.4");

			// recupero il codice fiscale del paziente
			String cfis_paziente = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.5[1]");

			// recupero il codice sanitario del paziente
			String csan_paziente = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.5[2]");

			// recupero la data richiesta
			String dataricerca = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.5[6]");

			// recupero la data fine se proprio serve
			String datafine = this.xpathutils.getTextFromTag(doc, this.xpath,
					"/QRY_T12/QRF/QRF.5[20]");

			log.info(" idrichiesta : " + idrichiesta);
			log.info(" codice fiscale richiedente : " + chirichiede);
			log.info(" cfis_paziente : " + cfis_paziente);
			log.info(" csan_paziente : " + csan_paziente);
			log.info(" data di ricerca da : " + dataricerca);
			log.info("                  a : " + datafine);

			// Only an empty string is rejected here; a null code does not set the error at this
			// step.
			if (csan_paziente != null && csan_paziente.length() == 0) {
				errorCondition = "Codice Sanitario Paziente non definito";
			}

			// Stays null when the code was missing or the registry call threw, and in both cases
			// no detail blocks are written.
			AritDocumentList aritdoclist = null;

			if (errorCondition == null) {
				try {
					// con queste informazioni procedo a preparare la request
					// per aritclient
					String requestxml = this.reqDoc.composeRequest(
							csan_paziente, dataricerca, datafine,
							this.identificationSchemaId);
					log.debug(" request xml=\n" + requestxml);
					aritdoclist = this.aritClient.getDocumentList(
							"RegistryStoredQuery", requestxml, true);
				} catch (Exception e) {
					StringWriter wr = new StringWriter();
					e.printStackTrace(new PrintWriter(wr));
					// il campo e' lungo 256 caratteri
					errorCondition = wr.toString().substring(0,
							Math.min(256, wr.toString().length()));

				}
			}

			// compongo la risposta: prima la testata dal template,
			// poi un blocco di dettaglio per ogni documento trovato

			StringBuffer sbFile = new StringBuffer();

			// sbFirst and sbSecond take turns: each step reads one buffer, replaces one
			// placeholder, writes into the other, and clears the one just read.
			StringBuffer sbTemp = new StringBuffer();
			StringBuffer sbFirst = new StringBuffer(header_template);
			StringBuffer sbSecond = new StringBuffer();

			Calendar cal = Calendar.getInstance();
			// Fourteen digits, from the year down to the seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String now = sdf.format(cal.getTime());
			sbSecond.append(sbFirst.toString().replaceAll("\\$\\{NOW\\}", now));
			sbFirst.delete(0, sbFirst.length());
			// inserisco l'UUID
			UUID uuid = UUID.randomUUID();
			// One random UUID per response, shared by every ${UUID} in the header.
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{UUID\\}",
					uuid.toString()));
			// Success fills RETURN with AA and RESULT with SUCCESS; otherwise RETURN is AE and
			// RESULT is the error text, XML-escaped and passed through quoteReplacement so that
			// any $ or \ in a stack trace is copied literally.
			if (errorCondition == null) {
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst.toString().replaceAll("\\$\\{RETURN\\}",
						"AA"));
				sbFirst.delete(0, sbFirst.length());
				sbFirst.append(sbSecond.toString().replaceAll("\\$\\{RESULT\\}",
						"SUCCESS"));
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst);

			} else {
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst.toString().replaceAll("\\$\\{RETURN\\}",
						"AE"));
				sbFirst.delete(0, sbFirst.length());
				sbFirst.append(sbSecond.toString().replaceAll("\\$\\{RESULT\\}",
						Matcher.quoteReplacement(escapeXml(errorCondition))));
				sbSecond.delete(0, sbSecond.length());
				sbSecond.append(sbFirst);

			}
			sbFirst.delete(0, sbFirst.length());
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{QUERYID\\}",
					Matcher.quoteReplacement(escapeXml(idrichiesta))));
			sbFile.append(sbFirst);
			// ora riempio il file con i messaggi restituiti

			if (aritdoclist != null && aritdoclist.size() > 0
					&& errorCondition == null) {
				Iterator iter = aritdoclist.getIterator();
				AritDocumentListElem elem = null;
				int i = 0;
				while (iter != null & iter.hasNext()) {
					elem = (AritDocumentListElem) iter.next();
					i++;
					this.log.debug(" letto messaggio " + i + "-simo");
					sbTemp.delete(0, sbTemp.length());
					// Builds "documentid|repositoryid"; the same string fills both MAILMESSAGEUUID
					// and COMPOSEDDOCID, and it is the form PatientDocumentQuery later splits on
					// '|'.
					sbTemp.append(elem.documentid);
					sbTemp.append('|');
					sbTemp.append(elem.repositoryid);
					this.log.debug(" doc id : " + elem.documentid);
					this.log.debug(" rep id : " + elem.repositoryid);
					sbSecond.delete(0, sbSecond.length());
					// Each document starts from a fresh copy of the detail template, so no values
					// are left over from the previous one.
					sbSecond.append(doc_template);
					sbFirst.delete(0, sbFirst.length());
					sbFirst.append(sbSecond.toString().replaceAll(
							"\\$\\{MAILMESSAGEUUID\\}", sbTemp.toString()));
					sbSecond.delete(0, sbSecond.length());
					sbSecond.append(sbFirst.toString().replaceAll(
							"\\$\\{DOCDATE\\}", elem.creationtime));
					sbFirst.delete(0, sbFirst.length());
					sbFirst.append(sbSecond.toString().replaceAll(
							"\\$\\{COMPOSEDDOCID\\}", sbTemp.toString()));
					sbSecond.delete(0, sbSecond.length());
					sbSecond.append(sbFirst.toString().replaceAll(
							"\\$\\{CODICEFISCALEPAZIENTE\\}",
							Matcher.quoteReplacement(escapeXml(cfis_paziente))));
					sbFirst.delete(0, sbFirst.length());
					sbFirst.append(sbSecond.toString().replaceAll(
							"\\$\\{PATIENTCODE\\}",
							Matcher.quoteReplacement(escapeXml(csan_paziente))));
					sbSecond.delete(0, sbSecond.length());
					sbSecond.append(sbFirst.toString().replaceAll(
							"\\$\\{LOINCCLASSIFICATION\\}",
							elem.loincclassification));
					sbFirst.delete(0, sbFirst.length());
					sbFirst.append(sbSecond.toString().replaceAll(
							"\\$\\{CDACLASSIFICATION\\}",
							elem.cdaclassification));
					// Blocks are appended in the order the list's iterator returns them.
					sbFile.append(sbFirst);

					myLogger.info(" messaggio letto id ="
							+ sbTemp.toString());

				}

			}

			// alla fine appendo la chisura del file in XML
			sbFile.append("</DOC_T12>");

			myLogger.info("PatientDocumentListQuery end");
			log.debug("Fine send");
			return sbFile.toString();

		} catch (Exception e) {

			throw e;
		}

	}

	/**
	 * Replaces the five XML special characters with entities and leaves everything else alone, so
	 * "a<b & c" becomes "a&lt;b &amp; c"; null comes back as null.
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

	/**
	 * Must be set before send, which reads the log file name from this object.
	 */
	public void setmainService(MailListQuery mailListQuery) {
		this.listQuery = mailListQuery;
	}

	public String getTemplateResponsePatientDocumentListQueryDetail() {
		return this.templateResponsePatientDocumentListQueryDetail;
	}

	/**
	 * A file path, read through filesystemutils.readFile on every send.
	 */
	public void setTemplateResponsePatientDocumentListQueryDetail(String _data) {
		this.templateResponsePatientDocumentListQueryDetail = _data;
	}

	public String getTemplateResponsePatientDocumentListQueryHeader() {
		return this.templateResponsePatientDocumentListQueryHeader;
	}

	public void setTemplateResponsePatientDocumentListQueryHeader(String _data) {
		this.templateResponsePatientDocumentListQueryHeader = _data;
	}

	public String getidentificationSchemaId() {
		return identificationSchemaId;
	}

	public void setidentificationSchemaId(String _data) {
		this.identificationSchemaId = _data;
	}
}
