/*
 * Submits a patient document to ARIT as an end-to-end test. setUp replaces the base fixture and
 * logs in with the insert credentials instead of the regular ones. The test reads the query
 * template and the document file, then takes the patient's fiscal and regional codes from the
 * template by XPath. It wraps them with the insert user in Paziente and User objects and passes
 * them, with the current time and the submit template, to putDocument. A stamp whose ok flag is
 * false fails the test; the inherited tearDown stops the client.
 */
package com.calnodex.sarr.test;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritSubmitReturnStamp;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.usersmanager.User;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.calnodex.sarr.utils.XpathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TestInsertDocument extends GenericTest 
{
	/**
	 * Resolved against the working directory.
	 */
	private String submitDocumentTemplateName = "./Arit/template/submitDocument-template.xml";
	
	/**
	 * Does not call super.setUp, so the heap-size log is skipped, but the order is kept:
	 * properties are read first, then the client is started and logged in with aritinsertlogin.
	 */
	@Override
	protected void setUp() throws Exception 
	{
        PropertyConfigurator.configure("sarr.properties");
        logger = LogFactory.getLog(this.getClass());
        logger.debug("Inizio ");
		getProperties();
        fsutils =  FileSystemUtils.getInstance();
        aritServices  = AritServices.getInstance();
        logger.debug(" AritClient.getInstance");
        aritClient = AritClient.getInstance(aritServicesHomedir);
        aritClient.start();
        aritClient.login(aritinsertlogin,aritinsertpassword);
        logger.debug("Fine ");
 	}

	public void testInsertDocument() throws Exception
	{
        logger.debug("Inizio ");
        // The template supplies the HL7 query fields used to identify the patient, while the
        // second file is the document body that is sent.
        String dataxml = fsutils.readFile(templatePatientDocumentInsert);
        String sReferto = fsutils.readFile(patientDocumentToBeInserted);
        XpathUtils xpathutils = XpathUtils.getInstance();
		XPathFactory xfactory = XPathFactory.newInstance();
		XPath  xpath = xfactory.newXPath();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(dataxml));
		Document doc = db.parse(inStream);
		String idrichiesta = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRD/QRD.4");
		String chirichiede = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.4");
		String cfis_paziente = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.5[1]");
		// QRF.5[2] holds the regional code stored on Paziente; the date in QRF.5[6] is only
		// logged.
		String csan_paziente = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.5[2]");
		String dataricerca = xpathutils.getTextFromTag(doc,xpath,"/QRY_T12/QRF/QRF.5[6]");
		
		logger.info(" idrichiesta : "+idrichiesta);
		logger.info(" codice fiscale richiedente : "+chirichiede);
		logger.info (" cfis_paziente : "+cfis_paziente);
		logger.info(" csan_paziente : "+csan_paziente);
		logger.info(" data di ricerca da : "+dataricerca);
		
		Paziente paziente = new Paziente ();
		paziente.codicefiscale = cfis_paziente;
		paziente.codiceregionale  = csan_paziente;
		User user = new User ();
		// The submitting user is identified by the same insert login used in setUp.
		user.codicefiscale=aritinsertlogin;
		Calendar time_last = Calendar.getInstance();
		String submitDocumentTemplate = readSubmitTemplate();
	    AritSubmitReturnStamp ritorno = aritClient.putDocument(sReferto, user,time_last,paziente,submitDocumentTemplate);
		// Throwing here makes JUnit report the test as an error, with the server's error text in
		// the message.
		if (!ritorno.ok)
		{
		    throw new Exception (" Errore putDocument server Arit "+ritorno.error);
		}
		logger.debug("ReadMessage : invio con successo di documento a server Arit");
	    logger.debug("Fine ");

	}
   /**
    * Reads the submit template with the platform default charset and drops line terminators, so
    * the lines are joined directly; for example, "<a>", "<b/>" and "</a>" on three lines become
    * "<a><b/></a>".
    */
   public String readSubmitTemplate () throws Exception
    {
           	  logger.info("caricamento submit template :"+submitDocumentTemplateName);

	          String sTemp=null;
	      	  File f=new File(submitDocumentTemplateName);
	      	  FileInputStream fis=new FileInputStream(f);
	      	  InputStreamReader isr=new InputStreamReader(fis);
	      	  BufferedReader br=new BufferedReader(isr);
	      	  StringBuffer sRetrieve=new StringBuffer();
	      	  sTemp=br.readLine();
	      	  while (sTemp!=null){
	      	   sRetrieve.append(sTemp);
	      	   sTemp=br.readLine();
	      	  }
	      	  br.close();
	      	  isr.close();
	      	  fis.close();
	          return sRetrieve.toString();
    }   

}
