/*
 * Reads two identifiers out of a signed XML manifest and builds an XDS.b
 * RetrieveDocumentSetRequest from a pair of identifiers. parse stores the reference URI, without
 * its first 8 characters, as the document id and the SignatureProperty text as the repository id;
 * the getters return these fields and stay null until parse succeeds. composeRequest is
 * independent of that state and uses only its arguments.
 */
package com.calnodex.sarr.xmlparser;

import com.calnodex.sarr.utils.XpathUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class RetDocRequestManager {

	private Log log;
	private XpathUtils xpathutils;
	private XPathFactory xfactory;
	private XPath xpath;
	private String document_id = null,repository_id=null,homecommunity_id=null;
	public RetDocRequestManager() {
		this(LogFactory.getLog(RetDocRequestManager.class));
	}

	/**
	 * One XPath object is built here and reused by every parse call on this instance.
	 */
	public RetDocRequestManager(Log in_logger) {
		
		log = in_logger;
		xpathutils = XpathUtils.getInstance(in_logger);
		xfactory = XPathFactory.newInstance();
		xpath = xfactory.newXPath();
		
	}

	/**
	 * Both fields are overwritten on each call. If parsing fails, the exception is thrown before
	 * the fields are assigned, so they keep the values from the previous call.
	 */
	public void parse(String xmlstring) throws Exception{
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			/* do not resolve external entities; no DOCTYPE, so no external DTD is fetched */
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With the DOCTYPE, external entities and XInclude turned off, the input string cannot
			// pull in outside content during parsing.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder  db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlstring));
			Document doc = db.parse(inStream);
			
			document_id = xpathfindReferenceUri(doc, false);
			repository_id = xpathfindSignatureProperties(doc,false);
			homecommunity_id = xpathutils.getTextFromTag(doc,xpath,"/Signature/Object/SignatureProperties/SignatureProperty/@Target");
			
			log.debug("RequestMaker.DomParser :  from address ="+document_id);
		}
		 catch (Exception e) {
			 throw e;
		 }
	}
	
	/**
	 * The repository_id parameter shadows the field of the same name, so the value stored by parse
	 * is never used here; callers must pass both ids.
	 */
	public String composeRequest(String doc_id,String repository_id) throws Exception{
		return composeRequest(null, doc_id, repository_id);
	}

	/**
	 * A home community id, when given, is written in the DocumentRequest for an XCA retrieve.
	 */
	public String composeRequest(String homecommunity_id,String doc_id,String repository_id) throws Exception{
		String returnedXML="";
		try {
			log.debug("composeRequest :  repository_id="+repository_id+" document_id="+doc_id);
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		    
			Document doc = docBuilder.newDocument();
		    Element root = doc.createElement("RetrieveDocumentSetRequest");
		    doc.appendChild(root);
		    // This sets the default namespace, which the unprefixed child elements inherit in the
		    // serialized output.
		    root.setAttribute("xmlns", "urn:ihe:iti:xds-b:2007");
		    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

			Element documentRequest = doc.createElement("DocumentRequest");
		    root.appendChild(documentRequest);

			Element child;
			if (homecommunity_id != null && homecommunity_id.length() > 0) {
				child = doc.createElement("HomeCommunityId");
				child.appendChild(doc.createTextNode(homecommunity_id));
				documentRequest.appendChild(child);
			}
			child = doc.createElement("RepositoryUniqueId");
			Text text = doc.createTextNode(repository_id);
			child.appendChild(text);
			documentRequest.appendChild(child);

			child = doc.createElement("DocumentUniqueId");
			text = doc.createTextNode(doc_id);
			child.appendChild(text);
			documentRequest.appendChild(child);
			
			TransformerFactory transfac = TransformerFactory.newInstance();
		    Transformer trans = transfac.newTransformer();
		    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    trans.setOutputProperty(OutputKeys.INDENT, "yes");
		    /* serialize into String*/
		    StringWriter sw = new StringWriter();
		    StreamResult result = new StreamResult(sw);
		    DOMSource source = new DOMSource(doc);
		    // Serializes with no declaration and with indentation, as the query builder does.
		    trans.transform(source,  result);
		   
		    returnedXML= sw.toString();
		   
		} 
		catch (Exception e) {
		
			throw e;
		}

		
		return returnedXML;
	}


	

	/**
	 * The XPath is absolute, so it matches only when Signature is the document's root element.
	 */
	private String xpathfindReferenceUri(Document doc, boolean debug) throws Exception {
		String referenceuri =  xpathutils.getTextFromTag(doc,xpath,"/Signature/Object/Manifest/Reference/@URI");
		if (debug){
			log.debug("RequestMaker.xpathfindReferenceUri :  letto nodo di nome ="+referenceuri);	
		}

		// Drops the first 8 characters, so a URI of 8 characters gives "" and a shorter one throws
		// StringIndexOutOfBoundsException.
		return referenceuri.substring(8);
	}

	/**
	 * Returns the whole text of SignatureProperty with no trimming; parse stores it as the
	 * repository id.
	 */
	private String xpathfindSignatureProperties(Document doc,boolean debug) throws Exception {
	    String signatureproperties =  xpathutils.getTextFromTag(doc,xpath,"/Signature/Object/SignatureProperties/SignatureProperty");
		if (debug){
			log.debug("  letto nodo di nome ="+signatureproperties);	
		}

		return signatureproperties;
	}

	
	public String version() {
		return("1.0.0");
	}
	
	/**
	 * Returns the value stored by the last successful parse, or null if parse never succeeded.
	 */
	public String getReferenceUri(){
		return document_id;
	}
	
	public String getSignatureProperties(){
		return repository_id;
	}

	public String getRepositoryId(){
		return getSignatureProperties();
	}

	/**
	 * The Target attribute of SignatureProperty, read by the last successful parse.
	 */
	public String getHomeCommunityId(){
		return homecommunity_id;
	}


}
