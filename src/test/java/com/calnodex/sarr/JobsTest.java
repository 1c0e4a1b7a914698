/*
 * Runs each operation through aritServices.sendMsg and reads the XML answers with a tag regex:
 * MSA.1 is AA on success, or AE with the reason in MSA.3. Documents go in through the inherited
 * testInsertDocument, and insert finds the new "docid|repoid" by diffing the patient's list before
 * and after. Mail operations first put the shipped notification in a GreenMail POP3 mailbox,
 * started fresh in each setUp, and then log the client in.
 */
package com.calnodex.sarr;

import com.calnodex.sarr.aritclient.AritSubmitReturnStamp;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.test.TestInsertDocument;
import com.calnodex.sarr.usersmanager.User;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.calnodex.sarr.xmlparser.ReqPatientDocListManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Every job through the shipped applicationContext.xml and the host's sendMsg, with the registry
 * replacement and a POP3 server on loopback. testInsertDocument (putDocument) is inherited.
 */
public class JobsTest extends TestInsertDocument
{
	private GreenMail greenMail;
	private GreenMailUser mailbox;

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		greenMail = new GreenMail(ServerSetupTest.POP3);
		greenMail.start();
		// The mailbox's login and password are the client's own, so the login in
		// deliverNotification reads this box.
		mailbox = greenMail.setUser(aritlogin + "@localhost", aritlogin, aritpassword);
	}

	@Override
	protected void tearDown() throws Exception
	{
		greenMail.stop();
		super.tearDown();
	}

	public void testPatientDocumentListQuery() throws Exception
	{
		insert();
		String answer = send("PatientDocumentListQuery", templatePatientDocumentListQuery, null);
		assertSuccess(answer, false);
		assertTrue(answer, answer.contains("<PATIENTCODE>0123456789</PATIENTCODE>"));
		assertTrue(answer, answer.contains("<LOINCCLASSIFICATION>11488-4</LOINCCLASSIFICATION>"));
		// The CX-form patient id expected in the FindDocuments query carries the last argument as
		// the assigning-authority OID, and & is written as &amp; once the query is serialized as
		// XML.
		String query = new ReqPatientDocListManager().composeRequest("0123456789", "20000101", "20991231", "1.2.3");
		assertTrue(query, query.contains(">'0123456789^^^&amp;1.2.3&amp;ISO'</"));
	}

	public void testPatientDocumentQuery() throws Exception
	{
		assertSuccess(send("PatientDocumentQuery", templatePatientDocumentQuery, insert()), true);
	}

	public void testPatientDocumentQueryUniqueId() throws Exception
	{
		String request = fsutils.readFile(templatePatientDocumentUniqueIdQuery).replace("${ID}", insert().split("\\|")[0]);
		// The control id Q-$1 holds a "$1", which a replaceAll replacement would take as a group
		// reference; MSA.2 must echo it unchanged.
		String answer = aritServices.sendMsg("PatientDocumentQueryUniqueId", request.replace("Q-DOCUID", "Q-$1"), null);
		assertSuccess(answer, true);
		assertEquals("Q-$1", values(answer, "MSA.2").get(0));
	}

	public void testMailListQuery() throws Exception
	{
		String id = insert();
		// The manifest reference urn:oid:<docid> is how a notification names its document, as
		// testSignedManifestParsing shows with urn:oid:1.2.3 yielding 1.2.3.
		deliverNotification("urn:oid:" + id.split("\\|")[0]);
		String answer = send("MailListQuery", templateRequestMailMessageList, null);
		assertSuccess(answer, false);
		// A listed mail's COMPOSEDDOCID begins with "docid|repoid", followed by the LOINC class
		// 11488-4 and the format CDAR2/IHE 1.0, each separated by |.
		assertTrue(answer, values(answer, "COMPOSEDDOCID").get(0).startsWith(id + "|11488-4|CDAR2/IHE 1.0|"));
	}

	public void testMailMessageQuery() throws Exception
	{
		deliverNotification("urn:oid:" + insert().split("\\|")[0]);
		String uid = values(send("MailListQuery", templateRequestMailMessageList, null), "MAILMESSAGEUUID").get(0);
		assertSuccess(send("MailMessageQuery", templateRequestMailMessage, uid), true);
	}

	public void testDocumentErrorAnswers() throws Exception
	{
		String repository = insert().split("\\|")[1];
		// The list operation is given the document-query template instead of its own.
		assertError("Codice Sanitario Paziente non definito", send("PatientDocumentListQuery", templatePatientDocumentQuery, null));
		// A real repository id with an unknown docid passes the registry's repository check and
		// fails on the lookup, giving XDSMissingDocument.
		assertError("XDSMissingDocument", send("PatientDocumentQuery", templatePatientDocumentQuery, "no-such-id|" + repository));
		assertError("Nessun Documento", send("PatientDocumentQueryUniqueId", templatePatientDocumentUniqueIdQuery, "no-such-id"));
		// The registry's slot parsing splits on commas and strips quotes, so a','b inside the
		// value yields the two ids a and b, and both entries match.
		String both = insert().split("\\|")[0] + "','" + insert().split("\\|")[0];
		assertError("più di un documento", send("PatientDocumentQueryUniqueId", templatePatientDocumentUniqueIdQuery, both));
	}

	public void testMailErrorAnswers() throws Exception
	{
		deliverNotification("urn:oid:no-such-id");
		deliverNotification("urn:oid:" + insert().split("\\|")[0]);
		assertError("Non trovato messaggio", send("MailMessageQuery", templateRequestMailMessage, "no-such-$uid"));
		// One mail whose document cannot be resolved makes the whole list query fail, and the
		// error names the missing id.
		assertError("Il server non ha fornito il repository id del documento no-such-id", send("MailListQuery", templateRequestMailMessageList, null));
	}

	public void testSubmissionWithoutDocumentFails() throws Exception
	{
		Paziente paziente = new Paziente();
		paziente.codiceregionale = "0123456789";
		// An empty document reaches the registry, which rejects the submission with
		// XDSMissingDocument and the entry's urn:uuid id as its text; the stamp's error must carry
		// that text.
		AritSubmitReturnStamp stamp = aritClient.putDocument("", new User(), Calendar.getInstance(), paziente, readSubmitTemplate());
		assertFalse(stamp.ok);
		assertTrue(stamp.error, stamp.error.startsWith("no document for urn:uuid:"));
	}

	public void testSignedManifestParsing() throws Exception
	{
		RetDocRequestManager manager = new RetDocRequestManager();
		manager.parse("<Signature><Object><Manifest><Reference URI=\"urn:oid:1.2.3\"/></Manifest>"
				+ "<SignatureProperties><SignatureProperty>4.5.6</SignatureProperty></SignatureProperties></Object></Signature>");
		assertEquals("1.2.3", manager.getReferenceUri());
		assertEquals("4.5.6", manager.getSignatureProperties());
	}

	public void testNotificationReading() throws Exception
	{
		assertNull(MailUtils.getInstance().readMessage(mail("From: registry@localhost\nSubject: plain\n\nno attachment\n"), "1").attachment_filename);
		// Replacing the closing boundary of the shipped mail with this block adds a base64 PDF
		// part and then closes the multipart again.
		String pdf = "--notification-part\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=referto.pdf\n"
				+ "Content-Transfer-Encoding: base64\n\nJVBERi0=\n--notification-part--";
		String eml = fsutils.readFile("Arit/document/notification.eml").replace("--notification-part--", pdf);
		IdMessage read = MailUtils.getInstance().readMessage(mail(eml), "2");
		assertEquals("referto.pdf", read.attachment_filename);
		assertEquals("", read.attachment_content);
	}

	private static MimeMessage mail(String eml) throws Exception
	{
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Submits the document to insert and answers its "docid|repoid", as the patient's list shows it. */
	private String insert() throws Exception
	{
		List<String> before = values(send("PatientDocumentListQuery", templatePatientDocumentListQuery, null), "COMPOSEDDOCID");
		testInsertDocument();
		List<String> after = values(send("PatientDocumentListQuery", templatePatientDocumentListQuery, null), "COMPOSEDDOCID");
		// removeAll drops every id listed before, so exactly one id must be new; a failed or
		// doubled submission fails here.
		after.removeAll(before);
		assertEquals(1, after.size());
		return after.get(0);
	}

	/** Mails the shipped notification, its manifest naming reference, and logs in as the mailbox's owner. */
	private void deliverNotification(String reference) throws Exception
	{
		String eml = fsutils.readFile("Arit/document/notification.eml").replace("${REFERENCE}", reference);
		mailbox.deliver(mail(eml));
		aritClient.login(aritlogin, aritpassword);
	}

	private String send(String op, String requestFile, String id) throws Exception
	{
		String request = fsutils.readFile(requestFile);
		// String.replace swaps every ${ID} literally; with a null id the template goes out
		// unchanged.
		return aritServices.sendMsg(op, id == null ? request : request.replace("${ID}", id), null);
	}

	private void assertSuccess(String answer, boolean withDocument) throws Exception
	{
		assertEquals(answer, "AA", values(answer, "MSA.1").get(0));
		assertFalse(answer, answer.contains("${"));
		if (withDocument)
		{
			byte[] document = fsutils.readFile(patientDocumentToBeInserted).getBytes(StandardCharsets.UTF_8);
			// The answer must carry the inserted file's UTF-8 bytes as standard base64, exactly.
			assertTrue(answer, answer.contains(Base64.getEncoder().encodeToString(document)));
			// OBX.5 holds a MIME message inside CDATA; stripping the markers leaves text that
			// MimeMessage can parse.
			String mime = values(answer, "OBX.5").get(0).replace("<![CDATA[", "").replace("]]>", "");
			MimeMultipart parts = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8))).getContent();
			// The multipart must have been read through to its closing boundary and hold exactly
			// one part.
			assertTrue(mime, parts.isComplete() && parts.getCount() == 1);
		}
	}

	private static void assertError(String error, String answer)
	{
		assertEquals(answer, "AE", values(answer, "MSA.1").get(0));
		assertTrue(answer, values(answer, "MSA.3").get(0).contains(error));
	}

	private static List<String> values(String answer, String tag)
	{
		List<String> values = new ArrayList<String>();
		// The match is non-greedy with DOTALL, so each occurrence is captured separately even when
		// its value spans lines, and the values come back in document order.
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(answer);
		while (matcher.find())
		{
			values.add(matcher.group(1));
		}
		return values;
	}
}
