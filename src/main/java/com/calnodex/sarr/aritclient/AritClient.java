/*
 * Client wrapper over AritServices that exchanges XML messages with a document registry and
 * repository. start loads conf/applicationContext.xml from the home directory, login authenticates
 * and stop shuts the services down. Every query passes an XML request to aritServices.sendMsg and
 * parses the XML reply with DOM and XPath. Registry query replies become one AritDocumentListElem
 * or a whole AritDocumentList, and retrieve replies become an AritDocument after
 * readReturnFromRequest checks their status. putDocument fills placeholders in a submission
 * template, sends it with the report, and turns the reply into an AritSubmitReturnStamp through
 * readReturn. One instance is shared through getInstance, and copies of messages are written to
 * files under ./temp or the working directory, some only when a print flag is set.
 */
package com.calnodex.sarr.aritclient;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.usersmanager.User;
import com.calnodex.sarr.utils.XpathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AritClient {
	/**
	 * Created lazily by the first successful getInstance call and never replaced afterwards in
	 * this class.
	 */
	private static AritClient instance;
	
	private static String loinc="LOINC";
	private static String rmmg_130_formatCodes="RMMG_130 formatCodes";
	private static String dedalus_formatCodes="DEDALUS formatCodes";

	private Logger logger = Logger.getLogger(AritClient.class.getName());
	private AritServices aritServices;
	private static String DEFAULT_ENCODING="ISO-8859-1";
	/**
	 * Helper that performs the XPath lookups (getStringExpression, getCount, getTextFromTag) used
	 * by all parsing methods here.
	 */
	private XpathUtils xpathutils=XpathUtils.getInstance();
	
	/**
	 * Parser and input source reused by findRepositoryUniqueId; the other parsing methods build
	 * their own factory, parser and input source per call, so they do not share this state.
	 */
	private DocumentBuilderFactory factory;
	private DocumentBuilder db;
	private InputSource inStream;
	private String operazionePutDocument;
	/**
	 * Home directory given to the first getInstance call; start resolves
	 * conf/applicationContext.xml against it.
	 */
	private String homedir;

	 
	private AritClient(String _homedir) throws Exception{
		   aritServices=AritServices.getInstance();
		    
		   factory = DocumentBuilderFactory.newInstance();
		   // Disallowing DOCTYPE declarations makes the parser reject any input that carries one
		   // with a parse exception; every factory created in this class sets the same feature.
		   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		 
		   db = factory.newDocumentBuilder();
		   inStream = new InputSource();
		   // Fixed operation name used by putDocument for every submission sent through sendMsg.
		   operazionePutDocument="DocumentRepository_ProvideAndRegisterDocumentSetB";
		   homedir=_homedir;
		    
	}
	
	/**
	 * Lazy singleton without synchronization: the first call builds the instance with its home
	 * directory and later calls return that same instance, ignoring their argument. If the
	 * constructor throws, instance stays null and the next call tries again.
	 */
	public static  AritClient getInstance(String _homedir) throws Exception{
		if (instance==null){
			instance=new AritClient(_homedir);
		}
		return instance;
	}
	
	/**
	 * The Log argument is not used; this overload only forwards the home directory to
	 * getInstance(String).
	 */
	public static AritClient getInstance(org.apache.commons.logging.Log log, String _homedir) throws Exception{
		return getInstance(_homedir);
	}

	/**
	 * Avvia i servizi arit con il file conf/applicationContext.xml della home directory.
	 * @throws Exception se i servizi non partono
	 */
	public void start() throws Exception{
		// The configuration path is turned into a file URI string before it is handed to
		// aritServices.start, and a false result becomes the exception below.
		boolean ok=aritServices.start(new File(homedir, "conf/applicationContext.xml").toURI().toString());

		if (!ok){
			throw new Exception("Cannot start arit services!!!");
		}

	}
	
	/**
	 * Sends one query and fills a single element from the ExtrinsicObject of the reply. Any
	 * Exception on the way, including a parse failure or a failed debug write, is only logged at
	 * info level and the element is returned with whatever fields were set before the failure, so
	 * callers see missing fields rather than an exception.
	 */
	public AritDocumentListElem getDocumentIdentification(String operazione, String dataxml, boolean ifprint) throws Exception{
		AritDocumentListElem elem=null;
		try{
			// Estratto ResultDocumentList -> ExtrinsicObject
			elem=new AritDocumentListElem();
			logger.debug(new StringBuilder("getDocumentIdentification : operazione = ").append(operazione).toString());
			String returnedXML=aritServices.sendMsg(operazione,dataxml,null);
			// The whole reply is logged at debug level before parsing, so a reply that fails to
			// parse can still be inspected in the log.
			logger.debug(new StringBuilder("getRepository returnedXML=").append(System.getProperty("line.separator")).append(returnedXML).append(System.getProperty("line.separator")).toString());
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(returnedXML));
		    Document xmlDocument = db.parse(inStream);
		    XPathFactory xfactory = XPathFactory.newInstance();
		    XPath xpath = xfactory.newXPath();
			    
		    // id Documento
				String expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/ExternalIdentifier[@identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab']/@value";
				elem.documentid=xpathutils.getStringExpression (xmlDocument,xpath,expression);
		
			// id repository	
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Slot[@name='repositoryUniqueId']/ValueList/Value";
		    	elem.repositoryid = xpathutils.getStringExpression (xmlDocument,xpath,expression);
		    	
			// classificazioni
		    	// loinc classification (typecode)
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Classification[@classificationScheme='urn:uuid:f0306f51-975f-434e-a61c-c59651d33983']/@nodeRepresentation";
		    	elem.loincclassification = xpathutils.getStringExpression(xmlDocument,xpath,expression);
		    // CDA classification (formatcode)
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Classification[@classificationScheme='urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d']/@nodeRepresentation";
		    	elem.cdaclassification=xpathutils.getStringExpression(xmlDocument,xpath,expression);
		    // class code
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Classification[@classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a']/@nodeRepresentation";
		    	elem.classcode=xpathutils.getStringExpression(xmlDocument,xpath,expression);
		    // Healthcare code
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Classification[@classificationScheme='urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1']/@nodeRepresentation";
		    	elem.healthcarecode=xpathutils.getStringExpression(xmlDocument,xpath,expression);
		    // practice code
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Classification[@classificationScheme='urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead']/@nodeRepresentation";
		    	elem.practicecode=xpathutils.getStringExpression(xmlDocument,xpath,expression);
		
		    // creationtime
		    	expression="AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Slot[@name='creationTime']/ValueList/Value";
		    	elem.creationtime=xpathutils.getStringExpression(xmlDocument,xpath,expression);

		    //preleva codice paziente
		    	String original_sourcePatientId="";
		
		    		// preleva i dati dal sourcePatientId
		    	expression = "AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/ExternalIdentifier[@identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427']/@value";
		    	original_sourcePatientId=xpathutils.getStringExpression (xmlDocument,xpath,expression);

			    // The patient code is the text before the first ^^^: ABC123^^^&x&ISO yields
			    // ABC123, a value without ^^^ is kept whole, and an empty value gives an empty
			    // code because splitting an empty string returns one empty element.
			    try {
	    				// il codice paziente precede il separatore ^^^
	    				if (original_sourcePatientId.length()>=0){
	    						elem.codicePaziente=original_sourcePatientId.split("\\^\\^\\^") [0];
								
		    			}
					} catch (ArrayIndexOutOfBoundsException e) {
						logger.error(e,e);
					}
		
		    // identificazione paziente
		    	// NOME COGNOME		
		    	expression="/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject/Slot[@name='sourcePatientInfo']/ValueList/Value[substring(text(),1,5)='PID-5']/text()";
		    	String cognomenomepaziente =xpathutils.getStringExpression(xmlDocument,xpath,expression);
		    	
		    	// formato atteso: ...|COGNOME^NOME|...
		    	String cognome="";
		    	String nome="";
		    	// Worked case: PID-5|SURNAME^GIVEN^^^ splits at | into PID-5 and SURNAME^GIVEN^^^,
		    	// then at ^ into SURNAME and GIVEN, since split drops trailing empty pieces.
		    	// Without a | the index 1 lookup throws and both names stay empty; with a surname
		    	// but no ^ the surname is kept and the given name stays empty, because cognome is
		    	// assigned before elementi[1] fails.
		    	try {
		    		
					if (cognomenomepaziente.length()>=0){
						cognomenomepaziente=cognomenomepaziente.split("\\|")[1]; 
						String [] elementi = cognomenomepaziente.split("\\^");
						cognome=elementi[0].trim();
						nome=elementi[1].trim();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					logger.error(e,e);
				}
		    	elem.cognomePaziente=cognome;
		    	elem.nomePaziente=nome;
		    	
		    	// TIPO CODICE
		    	String typepatientcode="";
		    	// Only a sourcePatientId containing this identifier string gets type code CF,
		    	// otherwise the type stays empty; the check uses the full value read above, not
		    	// the code kept after the ^^^ split.
		    	if (original_sourcePatientId.contains("2.16.840.1.113883.2.9.4.3.2")){
		    		typepatientcode="CF";
		    	}
		    
		    	elem.tipocodice=typepatientcode;

		 
		    if (ifprint){
		   		// The raw reply is saved as ./temp/<operazione><repositoryid>.xml, e.g.
		   		// RegistryStoredQuery with repository id 1.2.3 gives
		   		// ./temp/RegistryStoredQuery1.2.3.xml; it runs after all fields are set, so a
		   		// failed write is logged by the outer handler and the filled element is still
		   		// returned.
		   		WriteFile(returnedXML,operazione+elem.repositoryid);
		    }
		    logger.debug(new StringBuilder(" documentid           = ").append(elem.documentid).toString());
		    logger.debug(new StringBuilder(" homecommunityid      = ").append(elem.homecommunityid).toString());
		    logger.debug(new StringBuilder(" repositoryid         = ").append(elem.repositoryid).toString());
		    logger.debug(new StringBuilder(" CDAclassification (formatcode)   = ").append(elem.cdaclassification).toString());
		    logger.debug(new StringBuilder(" loincclassification (typecode)  = ").append(elem.loincclassification).toString());    
		    logger.debug(new StringBuilder(" classcode            = ").append(elem.classcode).toString());
		    logger.debug(new StringBuilder(" healthcarecode       = ").append(elem.healthcarecode ).toString());
		    logger.debug(new StringBuilder(" practisecode         = ").append(elem.practicecode ).toString());
			logger.debug(new StringBuilder(" creationtime         = ").append(elem.creationtime).toString());
		
			logger.debug(new StringBuilder(" codicePaziente\t\t= ").append(elem.codicePaziente).toString());
			
			logger.debug(new StringBuilder(" cognome paziente     = ").append(elem.cognomePaziente).toString());
		    logger.debug(new StringBuilder(" nome paziente        = ").append(elem.nomePaziente).toString());
		    logger.debug(new StringBuilder(" tipo codice          = ").append(elem.tipocodice).toString());
				
		}catch(Exception e){
			//errore
			logger.info(new StringBuilder("getDocumentIdentification : errore = ").append(e.getMessage()).toString());
		}
		return elem;
	}

	/**
	 * Identifies a document through the registry stored query.
	 */
	public AritDocumentListElem getRepository(String dataxml, boolean ifprint) throws Exception{
		return getDocumentIdentification("RegistryStoredQuery", dataxml, ifprint);
	}

	/**
	 * Finds the repository id by walking node names with getNextSibling and getFirstChild instead
	 * of XPath, using the shared db and inStream fields. Whitespace text nodes count as siblings
	 * and children here, and the root element name must carry the ns3 prefix to match.
	 */
	private String findRepositoryUniqueId(String xmlstring,boolean debug)throws Exception{
		inStream.setCharacterStream(new StringReader(xmlstring));
		Document doc = db.parse(inStream);
		Node n = doc.getDocumentElement();
		// cerca ns3:AdhocQueryResponse
		while (n!= null && !n.getNodeName().equals("ns3:AdhocQueryResponse")  ){
			n=n.getNextSibling();
			if (debug){
				logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());
			}
		}
		// cerca RegistryObjectList
		n=n.getFirstChild();
		while (n!= null && !n.getNodeName().equals("RegistryObjectList") ){
			n=n.getNextSibling();
			if (debug){
				logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());	
			}
		}	
		// cerca ExtrinsicObject
		n=n.getFirstChild();
		while (n!= null && !n.getNodeName().equals("ExtrinsicObject") ){
			n=n.getNextSibling();
			if (debug){
				logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());
			}
		}
		// cerca lo Slot con name="repositoryUniqueId"
		n=n.getFirstChild();
		Node name=null;
		// Only the leading run of Slot children is scanned; the loop ends at the first child with
		// any other name.
		while (n!= null && n.getNodeName().equals("Slot") ){
			NamedNodeMap attributes = n.getAttributes();
			name=attributes.getNamedItem("name");
			if (debug){
				logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());
			}
			// For the matching Slot, three getFirstChild steps go from Slot to ValueList to Value
			// to its text node, so each element must be the first child of its parent; the text
			// node's value is returned as the repository id.
			if (name.getNodeValue().equals("repositoryUniqueId")){
				n=n.getFirstChild();
				n=n.getFirstChild();
				n=n.getFirstChild();
				if (debug){
					logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());
				}
				return n.getNodeValue();
			}else{
				n=n.getNextSibling();
				if (debug){
					logger.debug(new StringBuilder("nodo di nome = ").append(n.getNodeName()).toString());
				}
			}
		}
		
	return n.getNodeValue();
	}
	
	/*
	 * Legge la lista dei documenti
	 * restituisce una AritDocumentList che contiene per ogni documento il documentID e le sue proprieta'
	 * 
	 */
	public AritDocumentList getDocumentList(String operazione, String dataxml,Boolean useXCA)throws Exception{
		AritDocumentList aritdocumentlist=null;
		// ifprint is a local set to false, and WriteResultDocumentList runs only when it is true.
		Boolean ifprint=false;
		
		try {
			logger.debug("getDocument.init ");
			String retXML = aritServices.sendMsg(operazione,dataxml,null);
			logger.debug(new StringBuilder("getDocumentList retXML= ").append(System.getProperty("line.separator")).append(retXML).append(System.getProperty("line.separator")).toString());
			// Both a null and an empty reply skip parsing, and then the method returns null.
			if (retXML!=null && retXML.length()>0) {
				aritdocumentlist=parseDocumentListFromXml(retXML,useXCA);
			    if (ifprint){
		    		WriteResultDocumentList(retXML);
			    
			    }
			}

		}catch(Exception e){
			// The catch rethrows unchanged, so sendMsg failures, SOAP faults and registry errors
			// found while parsing all reach the caller.
			throw e;
		}
		return aritdocumentlist;
	}
	
	
	/**
	 * Turns a registry query reply into a list with one element per ExtrinsicObject. A SOAP fault
	 * or any RegistryError aborts with an exception, so a returned list, which may be empty, means
	 * the reply carried neither.
	 */
	private AritDocumentList parseDocumentListFromXml(String xmlstring, Boolean useXCA) throws Exception{
		AritDocumentList lista=new AritDocumentList();
	
		try{
			logger.debug("parse :inizio");
			// The fault test is a plain substring check made before parsing; the reason text is
			// then read with a namespace-aware parser in estraiMessaggioErrore.
			if (xmlstring.contains("/soapenv:Fault")) {
				String errore = estraiMessaggioErrore(xmlstring);
				throw new Exception("Errore soap : " + errore);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlstring));
		    Document xmlDocument = db.parse(inStream);
		    XPathFactory xfactory = XPathFactory.newInstance();
		    XPath xpath = xfactory.newXPath();
		    
		    // controlla se ci sono errori
		    StringBuffer sbEx=new StringBuffer();
		    StringBuffer exception_text = new StringBuffer();
		    String tag;
		    String error_expression="/AdhocQueryResponse/RegistryErrorList/RegistryError";
		    // XPath positions are 1-based, so j runs from 1 to the count; two errors are read as
		    // RegistryError[1] and RegistryError[2].
		    int ierrornumber=xpathutils.getCount(xmlDocument, xpath, error_expression);
		    if (ierrornumber>0){
			    
			    for (int j=1;j<=ierrornumber;j++){
			    	sbEx.delete(0, sbEx.length());//EmptyBuffer
					sbEx.append("/AdhocQueryResponse/RegistryErrorList/RegistryError[");
					sbEx.append(j);
					sbEx.append("]");
			    	tag=sbEx.toString();
			    	
			    	String errorCode=xpathutils.getStringExpression (xmlDocument,xpath,tag+"/@errorCode");
			    	String codeContext=xpathutils.getStringExpression (xmlDocument,xpath,tag+"/@codeContext");
			    	String severity=xpathutils.getStringExpression (xmlDocument,xpath,tag+"/@severity");
			    	String value=xpathutils.getStringExpression (xmlDocument,xpath,tag);
			    	// The fields of one error are joined with no separator, e.g.
			    	// ErrorCode=XcodeContext=Yseverity=Zvalue=W, each error ends with the line
			    	// separator, and all errors go into one exception message.
			    	exception_text.append("ErrorCode="+errorCode);
			    	exception_text.append("codeContext="+codeContext);
			    	exception_text.append("severity="+severity);
			    	exception_text.append("value="+value);
			    	exception_text.append(System.getProperty("line.separator"));
			    }
			    
			    throw new Exception(exception_text.toString());
	    	}
		    
			String expression="/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject";
			int inumber = xpathutils.getCount(xmlDocument, xpath, expression);
			logger.debug(new StringBuilder("number of ExtrinsicObject ").append(inumber ).toString());
			
			// sbEx is cleared before every path so each lookup is built from scratch for the j-th
			// ExtrinsicObject.
			for (int j=1;j<=inumber;j++){
				logger.debug(new StringBuilder("managing j= ").append(j).toString());
		    	
		    	sbEx.delete(0, sbEx.length());//EmptyBuffer
		    	sbEx.append("/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject[");
		    	sbEx.append(j);
		    	sbEx.append("]");
		    	sbEx.append("/ExternalIdentifier[@identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab']/@value");
		    	String iddocumento = xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
		    	
		    	logger.debug(new StringBuilder(" id documento  ").append(iddocumento).toString());
		    	
		    	// idRepository
		    	sbEx.delete(0,sbEx.length());
		    	sbEx.append("/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject[");
		    	sbEx.append(j);
		    	sbEx.append("]");
		    	sbEx.append("/Slot[@name='repositoryUniqueId']/ValueList/Value");
		    	String idrepository=xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
		    	logger.debug(new StringBuilder(" id repository  ").append(idrepository).toString());
		    	String homecommunityid="";
		    	// useXCA is a Boolean unboxed here, so it must not be null; when it is false the
		    	// home attribute is not read and homecommunityid stays empty.
		    	if (useXCA){
		    	    sbEx.delete(0,sbEx.length());
			    	sbEx.append("/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject[");
			    	sbEx.append(j);
			    	sbEx.append("]");
			    	sbEx.append("/@home");
			    	homecommunityid=xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
			    	logger.debug(new StringBuilder(" homecommunity id ").append(homecommunityid).toString());
		    	}	
		    	//creazione
		    	sbEx.delete(0,sbEx.length());
		    	sbEx.append("/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject[");
		    	sbEx.append(j);
		    	sbEx.append("]");
		    	sbEx.append("/Slot[@name='creationTime']/ValueList/Value");
		    	String creationtime=xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
		    	
		    	// sbEx is left holding ".../ExtrinsicObject[j]" here. The classification, code,
		    	// sourcePatientId and patient name lookups below append to it so that they read the
		    	// j-th object.
		    	sbEx.delete(0,sbEx.length());
		    	sbEx.append("/AdhocQueryResponse/RegistryObjectList/ExtrinsicObject[");
		    	sbEx.append(j);
		    	sbEx.append("]");
		    			    	
		    	logger.debug(new StringBuilder(" creationtime  ").append(creationtime).toString());
		    	AritDocumentListElem elem=new AritDocumentListElem();
		    	elem.documentid=iddocumento;
		    	elem.homecommunityid=homecommunityid;
		    	elem.repositoryid=idrepository;
		    	elem.creationtime=creationtime;
		    	//loinc classification
		    	elem.loincclassification=xpathutils.getStringExpression (
		    			xmlDocument, xpath, 
		    			sbEx.toString()+
		    			"/Classification[@classificationScheme='urn:uuid:f0306f51-975f-434e-a61c-c59651d33983']/@nodeRepresentation"
		    	);
		    	//CDA classification 
		    	elem.cdaclassification=xpathutils.getStringExpression(
		    			xmlDocument, xpath, 
		    			sbEx.toString()+
		    			"/Classification[@classificationScheme='urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d']/@nodeRepresentation"
		    			);

		    			// class code
				elem.classcode=xpathutils.getStringExpression(
						xmlDocument, xpath, 
		    			sbEx.toString()+"/Classification[@classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a']/@nodeRepresentation");
				// Healthcare code
				elem.healthcarecode=xpathutils.getStringExpression(
						xmlDocument, xpath, 
		    			sbEx.toString()+"/Classification[@classificationScheme='urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1']/@nodeRepresentation");
				// practice code
				elem.practicecode=xpathutils.getStringExpression(
						xmlDocument, xpath, 
		    			sbEx.toString()+"/Classification[@classificationScheme='urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead']/@nodeRepresentation");

		    	
		    	String sourcePatientId="";
			
			    		// preleva i dati dal sourcePatientId
			    		sourcePatientId =xpathutils.getStringExpression(
			    				xmlDocument, xpath, 
			    				sbEx.toString()+
			    				"/ExternalIdentifier[@identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427']/@value");
		
			    // identificazione paziente
			    	// NOME COGNOME		
		    	String expressionx=sbEx.toString()+"/Slot[@name='sourcePatientInfo']/ValueList/Value[substring(text(),1,5)='PID-5']/text()";
			    	String cognomenomepaziente =xpathutils.getStringExpression(xmlDocument,xpath,expressionx);
			    	
			    	// formato atteso: ...|COGNOME^NOME|...
			    	String cognome="";
			    	String nome="";
			    	try {
			    		
						if (cognomenomepaziente.length()>=0){
							cognomenomepaziente=cognomenomepaziente.split("\\|")[1]; 
							String [] elementi = cognomenomepaziente.split("\\^");
							cognome=elementi[0].trim();
							nome=elementi[1].trim();
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						logger.error(e,e);
					}
			    	elem.cognomePaziente=cognome;
			    	elem.nomePaziente=nome;
			    	
			    	// TIPO CODICE
			    	String typepatientcode="";
			    	// The type check runs before the split below, because the split keeps only the
			    	// text before the first ^^^.
			    	if (sourcePatientId.contains("2.16.840.1.113883.2.9.4.3.2")){
			    		typepatientcode="CF";
			    	}
			   
			    	try {
						// X99^^^&y&ISO becomes X99; a value with no ^^^ is kept whole.
						sourcePatientId = sourcePatientId.split("\\^\\^\\^")[0];
					} catch (ArrayIndexOutOfBoundsException e) {
						logger.error(e,e);						
					}
			    	elem.codicePaziente=sourcePatientId;
			    	elem.tipocodice=typepatientcode;
			    	
			    	lista.add(elem);
			}
			    		    	
			logger.debug("parse :fine");
		}catch(Exception e){
			
			throw e;
		}
		return lista;
		
	}
	
	/**
	 * Parses the fault namespace-aware and maps the soapenv prefix to the SOAP 1.2 envelope
	 * namespace, so the path matches only a Fault root element in that namespace.
	 */
	private String estraiMessaggioErrore(String xmlstring) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(xmlstring));
		Document xmlDocument = db.parse(inStream);
		XPathFactory xfactory = XPathFactory.newInstance();
		XPath xpath = xfactory.newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				// Any other prefix resolves to null, so the XPath used here may only use the
				// soapenv prefix.
				if (prefix.equals("soapenv"))
					return "http://www.w3.org/2003/05/soap-envelope";
				else
					return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				if (namespaceURI.equals("soapenv"))
					return "http://www.w3.org/2003/05/soap-envelope";
				else
					return null;
			}

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				ArrayList list = new ArrayList();
				if (namespaceURI.equals("http://www.w3.org/2003/05/soap-envelope"))
					list.add("soapenv");
				return list.iterator();
			}
		});
		String tag = "/soapenv:Fault/soapenv:Reason/soapenv:Text";
		String errore=xpathutils.getStringExpression(xmlDocument, xpath, tag);
		return errore;
	}
		
	/**
	 * Scans the Classification children of fixpath in order and returns the nodeRepresentation of
	 * the first one whose Slot/ValueList/Value equals in_value ignoring case, e.g. in_value LOINC
	 * matches a value loinc. With no match, or no Classification, the empty string is returned.
	 */
	private String findnodeRepresentation(
			Document xmlDocument, 
			XPath xpath,
			String fixpath, 
			String in_value) throws Exception{
		
		StringBuffer sbEx=new StringBuffer();
		
		// cerca la classificazione il cui Slot/ValueList/Value coincide con in_value
		// e ne restituisce il nodeRepresentation
		String nodeRepresentation="";
		
		String expression=fixpath+"/Classification";
		int inumber=xpathutils.getCount(xmlDocument, xpath, expression);
		String value=null;
		logger.trace(new StringBuilder(" findnodeRepresentation in classificazioni = ").append(inumber).toString());
		for (int i=1;i<=inumber;i++){
			sbEx.delete(0, sbEx.length());
			sbEx.append(fixpath);
			sbEx.append("/Classification[");
			sbEx.append(i);
			sbEx.append("]/Slot/ValueList/Value");
			
		    value=xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
			logger.trace(new StringBuilder(" letto value= ").append(value).toString());
			
		    if (value.toUpperCase().equals(in_value.toUpperCase()) ){
		    	sbEx.delete(0, sbEx.length());
				sbEx.append(fixpath);
				sbEx.append("/Classification[");
				sbEx.append(i);
				sbEx.append("]/@nodeRepresentation");
				nodeRepresentation=xpathutils.getStringExpression (xmlDocument,xpath,sbEx.toString());
				logger.debug(new StringBuilder(" trovata classificazione Loinc  nodeRepresentation= ").append(nodeRepresentation).toString());
				break;
				
			}
		}

		return nodeRepresentation;
	}
	
	
	/**
	 * Legge un documento dal repository.
	 */
	public AritDocument getDocument(String operazione, String dataxml,Boolean ifprint)throws Exception{
		AritDocument aritdocument=null;
		
		try {
			logger.debug("getDocument.init ");
			String stringXML = aritServices.sendMsg(operazione,dataxml,null);
			// se la risposta non inizia con '<' non e' XML: errore
			logger.debug(new StringBuilder("getDocument documento letto = \n").append(stringXML ).append("\n").toString());
			// Only the first character is checked; an empty reply makes substring(0, 1) throw
			// StringIndexOutOfBoundsException, which the catch below rethrows like the explicit
			// error.
			if ( !stringXML.substring(0, 1).equals("<") ){
				logger.debug(new StringBuilder("errore inaspettato = ").append(stringXML).toString());
				throw new Exception(new StringBuilder("Errore inaspettato in getDocument! ").append(stringXML ).toString());
			}
			
			// The status is checked before decoding, so a failed retrieval yields an AritDocument
			// holding only the text Errore <error codes> in <operazione> rather than an exception.
			AritRequestReturnStamp stamp=readReturnFromRequest(stringXML);
			
			if (stamp.ok){
				// Prende il documento e accede al nodo del documento
				aritdocument = getDecodedDocument(stringXML);
				// ifprint is a Boolean unboxed here, so it must not be null once the status is ok.
				if (ifprint){
			   		WriteAritDocument(aritdocument);
				}
			}else{
				aritdocument=new AritDocument();
				aritdocument.error="Errore  "+stamp.error+" in "+operazione;
			}
		  
		}catch(Exception e){
			throw e;
		}
		return aritdocument;
	}
	
	/**
	 * Invia una richiesta al repository.
	 */
	public AritDocument getRequest(String operazione, String dataxml,Boolean ifprint)throws Exception{
		// Unlike getDocument, this skips the '<' and status checks and decodes the reply directly;
		// a null or empty reply returns null.
		AritDocument aritdocument=null;
		
		try {
			logger.debug("getDocument.init ");
			String nativebase64XML = aritServices.sendMsg(operazione,dataxml,null);
			if (nativebase64XML!=null && nativebase64XML.length()>0) {
				aritdocument = getDecodedDocument(nativebase64XML);
				if (ifprint){
					WriteAritDocument(aritdocument);
				}	
			}
		}catch(Exception e){
			throw e;
		}
		return aritdocument;
	}
	
	
	
	/**
	 * Returns true whenever it returns, since a false result from aritServices.login becomes an
	 * exception carrying the username and the last login error; that error is fetched even when
	 * login succeeds.
	 */
	public boolean login(String _username, String _password) throws Exception{
		
		
		boolean ok=aritServices.login(_username, _password);
		String error= aritServices.getLastLoginError();
		if (!ok){		
			throw new Exception(new StringBuilder("Errore login : username=").append(_username).append("\n").append(error).toString());
		}	
		
		return ok;
	}
	

	
	public void stop(){
		aritServices.stop();
	}
	
	/**
	 * Reads Document, DocumentUniqueId and mimeType under a RetrieveDocumentSetResponse root with
	 * a parser that is not namespace aware; the document text is stored exactly as read, with no
	 * decoding in this method.
	 */
	private AritDocument getDecodedDocument(String xmlstring) throws Exception{
		try{
			String document = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlstring));
		    Document doc = db.parse(inStream);
		    XPathFactory xfactory = XPathFactory.newInstance();
		    XPath xpath = xfactory.newXPath();
		    
		    document = xpathutils.getStringExpression(doc, xpath,"/RetrieveDocumentSetResponse/DocumentResponse/Document");
		    
		    String document_id = xpathutils.getTextFromTag(doc, xpath, "/RetrieveDocumentSetResponse/DocumentResponse/DocumentUniqueId");
		    String mimetype = xpathutils.getTextFromTag(doc, xpath, "/RetrieveDocumentSetResponse/DocumentResponse/mimeType");
		    AritDocument aritdocument = new AritDocument();
		    aritdocument.document=document;
		    aritdocument.documentid=document_id;
		    // sostituisce i caratteri non ammessi nei nomi di file Windows
		    aritdocument.windocumentid = document_id.replaceAll("[:,*,?,\\\",<,>,|,\\\\,/]", "_");
		    aritdocument.mimetype = mimetype;
		    
		    logger.trace(new StringBuilder("documentid ").append(aritdocument.documentid).toString());
		    
		    return aritdocument;
		}catch(Exception e){
			throw e;
		}
		
	}
	

	
	/**
	 * Unlike most parsers here this one is namespace aware and uses
	 * RetrieveDocumentSetResponseNamespaceResolver, so its XPath steps must carry the ns4 and ns3
	 * prefixes.
	 */
	private AritRequestReturnStamp readReturnFromRequest(String actualReturn) throws Exception{
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(actualReturn));
	    Document doc = db.parse(inStream);
	    XPathFactory xfactory = XPathFactory.newInstance();
	    XPath xpath = xfactory.newXPath();
	    
	    xpath.setNamespaceContext(new RetrieveDocumentSetResponseNamespaceResolver());
	    
	    AritRequestReturnStamp stamp = new AritRequestReturnStamp();
	    String status = xpath.evaluate("/ns4:RetrieveDocumentSetResponse/ns3:RegistryResponse/@status",doc);
	    //status=urn:ihe:iti:2007:ResponseStatusType:Success
	    Boolean success = status.toUpperCase().contains(":SUCCESS");
	    if (!success){
	    	stamp.ok = false;
	    	StringBuffer error = new StringBuffer();
	    	//prima di generalizzare l'errore controlla se c'e un faultstring diretto
        	String faultstring = xpathutils.getStringExpression(doc, xpath, "/Fault/faultstring");
        	if (faultstring!=null && faultstring.length()>0){
        		error.append(faultstring);
        		error.append(System.getProperty("line.separator"));
        		
        	}
	    	
	    	// Each RegistryError adds its errorCode followed by a line separator after any
	    	// faultstring line, so errors E1 and E2 give E1, newline, E2, newline.
	    	NodeList errorlist= (NodeList)xpath.evaluate("/ns4:RetrieveDocumentSetResponse/ns3:RegistryResponse/ns3:RegistryErrorList/ns3:RegistryError", doc,XPathConstants.NODESET);
	    	int quantierrori=errorlist.getLength();
	    	for (int i = 0; i < quantierrori; i++) {
	    		Node node = errorlist.item(i);
		    	NamedNodeMap attri=node.getAttributes();
		    	Node attributo=attri.getNamedItem("errorCode");
		    	String errore = attributo.getNodeValue();
		    	error.append(errore);
		    	error.append(System.getProperty("line.separator"));
	    			
	    	}
	    	stamp.error=error.toString();
	    	
	    }else{
	    	stamp.ok=true;
	    }
	    // status is stored for both outcomes, so callers can read the raw value even when ok is
	    // true.
	    stamp.status = status;
	    return stamp;
	}
		
	/**
	 * Resolves the fixed prefixes used by readReturnFromRequest; an unknown prefix maps to the
	 * empty string, meaning no namespace, and a null prefix throws IllegalArgumentException.
	 */
	private class RetrieveDocumentSetResponseNamespaceResolver implements NamespaceContext{
    	
		@Override
		public String getNamespaceURI(String prefix) {
		    if (prefix == null) throw new IllegalArgumentException("No prefix provided!");
		    if (prefix.equals("soapenv")) 
		        return "http://www.w3.org/2003/05/soap-envelope";
		   if (prefix.equals("ns4"))
		        return "urn:ihe:iti:xds-b:2007";
		   if (prefix.equals("ns3"))
		        return "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
		   if (prefix.equals("ns2"))
		        return "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
		   if (prefix.equals("ns5"))
			   return "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
		   if (prefix.equals("soapenv"))
		        return "http://www.w3.org/2003/05/soap-envelope";
		   return "";
		}

		@Override
		public String getPrefix(String namespaceURI) {
		    // Not needed in this context.
		    return null;
		}

		@Override
		public Iterator getPrefixes(String namespaceURI) {
		    // Not needed in this context.
		    return null;
		}
    	
    }// RetrieveDocumentSetResponseNamespaceResolver
	
	/**
	 * Walks siblings from n to DocumentResponse, then its children to Document, and returns the
	 * value of Document's first child, its text. The search never descends below n's level, so n
	 * must be DocumentResponse or one of its earlier siblings.
	 */
	private String findDocument(Node n,boolean debug){
	
		// cerca il nodo contente il <Document>
		while (n!= null && !n.getNodeName().equals("DocumentResponse") ){
			n=n.getNextSibling();
			if (debug){
				logger.debug(new StringBuilder("letto nodo di nome =").append(n.getNodeName()).toString());
			}
		}
		
		n=n.getFirstChild();
		while (n!= null && !n.getNodeName().equals("Document") ){
			n=n.getNextSibling();
			if (debug){
				logger.debug(new StringBuilder("letto nodo di nome =").append(n.getNodeName()).toString());
			}
		}
		n=n.getFirstChild();
		
		if (debug){
			logger.debug(new StringBuilder("letto valore =").append(n.getNodeValue()).toString());
		}
		
		return n.getNodeValue();
		
		
	}
	
	
	
	/**
	 * The temp directory must already exist, because FileOutputStream does not create it. The
	 * bytes come from getBytes() with the platform default charset, not DEFAULT_ENCODING.
	 */
	private void WriteAritDocument(AritDocument aritdoc) throws Exception{
		// The path is relative to the working directory, and windocumentid already has the
		// characters listed in getDecodedDocument replaced.
		StringBuffer filename=new StringBuffer("./temp/");
		filename.append(aritdoc.windocumentid);
		filename.append(".xml");
		
		byte[] buf=aritdoc.document.getBytes();
		
		// FileOutputStream truncates an existing file of the same name, so a repeated document id
		// overwrites the earlier copy.
		OutputStream out = new FileOutputStream( filename.toString() );
		for (int i=0; i<buf.length; i++){
			out.write (buf[i]);
		}
		out.close();                           
		out = null;
		
		buf=null;
		
	}
	
	/**
	 * Writes ResultDocumentList.xml in the working directory, not under temp, replacing the
	 * previous list each time.
	 */
	private void WriteResultDocumentList(String xmlfile) throws Exception{
		StringBuffer filename=new StringBuffer();
		filename.append("ResultDocumentList");
		filename.append(".xml");
		
		byte[] buf=xmlfile.getBytes();
		
		OutputStream out = new FileOutputStream( filename.toString() );
		for (int i=0; i<buf.length; i++){
			out.write (buf[i]);
		}
		out.close();                           
		out = null;
		
		buf=null;
		
	}
	
	/**
	 * Writes ./temp/submittemplate<name>.xml; putDocument passes the submission-set UUID as the
	 * name, so each submission gets its own file.
	 */
	private void WriteSubmitTemplate(String filecontent,String name) throws Exception{
		StringBuffer filename=new StringBuffer();
		filename.append("./temp/submittemplate");
		filename.append(name);
		filename.append(".xml");
		
		byte[] buf=filecontent.getBytes();
		
		OutputStream out = new FileOutputStream( filename.toString() );
		for (int i=0; i<buf.length; i++){
			out.write (buf[i]);
		}
		out.close();                           
		out = null;
		
		buf=null;		
	}
	
	/**
	 * Writes ./temp/<name>.xml with the platform default charset; the name is used as given, with
	 * no replacement of characters that are not allowed in file names.
	 */
	private void WriteFile(String content,String name) throws Exception{
		StringBuffer filename=new StringBuffer();
		filename.append("./temp/"+name);
		filename.append(".xml");
		
		byte[] buf=content.getBytes();
		
		OutputStream out = new FileOutputStream( filename.toString() );
		for (int i=0; i<buf.length; i++){
			out.write (buf[i]);
		}
		out.close();                           
		out = null;
		
		buf=null;		
	}
	
	/**
	 * Analizza la risposta al post del documento alla ricerca:
	 * <p> <b><i>di status che termina con "Success"</i></b></p>
	 * <br>In caso di errore in codeContext si dovrebbe trovare l'eventuale error
	 * 
	 * @throws Exception
	 */
	private AritSubmitReturnStamp readReturn(String actualReturn) throws Exception{
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(actualReturn));
	    Document doc = db.parse(inStream);
	    XPathFactory xfactory = XPathFactory.newInstance();
	    XPath xpath = xfactory.newXPath();
	    
		AritSubmitReturnStamp stamp = new AritSubmitReturnStamp();
	    String status = xpathutils.getTextFromTag(doc, xpath, "/RegistryResponse/@status");
	    // Success needs a status longer than seven characters ending in Success: urn:x:Success
	    // passes, while a null status, the bare word Success (exactly seven characters) or a value
	    // ending in SUCCESS fail, because this comparison is case-sensitive.
	    if (status==null || status.length()<=7 ||  !status.substring(status.length() -7).equals("Success") ){
	    	stamp.ok = false;
	    	// The error is the codeContext of the RegistryError path; when that is null or empty
	    	// the SOAP Reason text is tried instead, so stamp.error can still end up empty.
	    	stamp.error = xpathutils.getTextFromTag(doc, xpath, "/RegistryResponse/RegistryErrorList/RegistryError/@codeContext");
	    	if (stamp.error==null || stamp.error.length()==0 ){
	    		//possibile errore di nodo: legge il fault soap
				stamp.error = xpathutils.getTextFromTag(doc, xpath, "/Body/Fault/Reason/Text");
	    	}
	    }else{
	    	stamp.ok=true;
	    }
	    
	    stamp.status = status;
	    return stamp;
	}
	
	/**
	 * sottopone il template compilato ed il referto alla repository
	 *  
	 * @throws Exception
	 */
	public AritSubmitReturnStamp putDocument(
			String xmlreferto, 
			User user, 
			Calendar calCreationTime,
			Paziente paziente,
			String submitDocumentTemplate
	)throws Exception{
		
		// The template is filled by one replaceAll per placeholder, switching between
		// sbLocTemplate and sbTemp so each step reads the previous result. A placeholder that is
		// absent has no effect, and one that occurs several times is replaced everywhere.
		try{
			logger.debug("putDocument.init ");
			
			StringBuffer sbLocTemplate=new StringBuffer(submitDocumentTemplate);
			StringBuffer sbTemp = new StringBuffer();
		
			// autori        
			// i dati dell' utente devono essere indicati in quest'ordine:CodiceFiscale,cognome,nome
	        String caret="^";
	        // With codicefiscale X, cognome Y and nome Z the author string is X^Y^Z.
	        StringBuffer authorPerson = new StringBuffer();
	        authorPerson.append(user.codicefiscale);
	        authorPerson.append(caret);
	        authorPerson.append(user.cognome);
	        authorPerson.append(caret);
	        authorPerson.append(user.nome);
	        
	        Calendar cal = Calendar.getInstance();
			// The pattern gives 17 digits with no separators: year, month, day, hour, minute,
			// second and milliseconds. Submission time is taken now, while creation time comes
			// from calCreationTime.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String submitTime = sdf.format(cal.getTime());
	        String creationTime = sdf.format(calCreationTime.getTime());
	        	
	        	// Four independent random UUIDs, so every call gets fresh submission-set and
	        	// document identifiers.
	        	String sSUBMISSION_SET = UUID.randomUUID().toString();
	            String sDOCUMENT_ID    = UUID.randomUUID().toString();
	            String sDOCUMENT_UUID    = UUID.randomUUID().toString();
	            String sSUBMISSIONSET_UUID    = UUID.randomUUID().toString();
	        
	            // sostituisce i segnaposto ${...} del template
	            sbTemp.append(sbLocTemplate.toString().replaceAll("\\$\\{AUTHORPERSON\\}",authorPerson.toString()) );
	            sbLocTemplate.delete(0, sbLocTemplate.length());
	            sbLocTemplate.append(sbTemp.toString().replaceAll("\\$\\{SUBMISSION_TIME\\}",submitTime) );
	            
	            sbTemp.delete(0, sbTemp.length());
	            sbTemp.append(sbLocTemplate.toString().replaceAll("\\$\\{CREATION_TIME\\}",creationTime) );
	            
	            sbLocTemplate.delete(0, sbLocTemplate.length());
	            sbLocTemplate.append(sbTemp.toString().replaceAll("\\$\\{SUBMISSION_SET\\}",sSUBMISSION_SET) );
	            
	            sbTemp.delete(0, sbTemp.length());
	            sbTemp.append(sbLocTemplate.toString().replaceAll("\\$\\{DOCUMENT_ID\\}",sDOCUMENT_ID) );
	            
	            sbLocTemplate.delete(0, sbLocTemplate.length());
	            sbLocTemplate.append(sbTemp.toString().replaceAll("\\$\\{DOCUMENT_UUID\\}",sDOCUMENT_UUID) );
	            
	            sbTemp.delete(0, sbTemp.length());
	            sbTemp.append(sbLocTemplate.toString().replaceAll("\\$\\{SUBMISSIONSET_UUID\\}",sSUBMISSIONSET_UUID) );
	            // The patient's codiceregionale is the value that fills the
	            // ${CODICE_FISCALE_PAZIENTE} placeholder.
	            String codice =		paziente.codiceregionale;
	            
	            sbLocTemplate.delete(0, sbTemp.length());
	            sbLocTemplate.append(sbTemp.toString().replaceAll("\\$\\{CODICE_FISCALE_PAZIENTE\\}",codice) );
	            
	        	// The filled template is written before sending, with no print flag involved, so a
	        	// file exists even if the send then fails, and a failing write stops the
	        	// submission.
	        	WriteSubmitTemplate(sbLocTemplate.toString(),sSUBMISSIONSET_UUID);
			
			// The filled metadata and the report go as the second and third sendMsg arguments;
			// this is the only call in the class with a non-null third argument.
			String actualReturn = aritServices.sendMsg(operazionePutDocument, sbLocTemplate.toString(), xmlreferto);
			
			// The reply is judged by readReturn and returned as is, so an unsuccessful submission
			// comes back as a stamp with ok false rather than as an exception.
			AritSubmitReturnStamp stamp = readReturn(actualReturn);
			return stamp;
			
		}catch(Exception e){
			throw e;
		}
	
	}

}
