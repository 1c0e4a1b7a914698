/*
 * Builds an ebXML AdhocQueryRequest that asks a registry for approved document entries of one
 * patient within a creation-time range. The DOM holds a ResponseOption and an AdhocQuery with four
 * Slots in a fixed order: status, patient id, time from and time to. It is serialized to an
 * indented string with no XML declaration.
 */
package com.calnodex.sarr.xmlparser;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ReqPatientDocListManager {

	private Log log;
	
	public ReqPatientDocListManager() {
		this(LogFactory.getLog(ReqPatientDocListManager.class));
	}

	public ReqPatientDocListManager(Log in_logger) {
		log = in_logger;
	}

	/**
	 * The two date strings go into the request as given, with no check of format or order.
	 */
	public String composeRequest(String codice_paziente,String datainizio,String datafine,String identificationschema) throws Exception{
		String returnedXML="";
		
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		    
			Document doc = docBuilder.newDocument();
		    // The builder is not namespace-aware, so the prefixes are just part of the element
		    // names; the xmlns attributes below are the only bindings, and they must stay on the
		    // root for the query: and rim: prefixes in the output to resolve.
		    Element root = doc.createElement("query:AdhocQueryRequest");
		    doc.appendChild(root);
		    root.setAttribute("xmlns:query", "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0");
		    root.setAttribute("xmlns:rim", "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");

			Element responseOption = doc.createElement("query:ResponseOption");
			responseOption.setAttribute("returnComposedObjects",  "true");
			responseOption.setAttribute("returnType",  "LeafClass");		/*  select id as a LeafClass */
			root.appendChild(responseOption);   
			
			Element adhocQuery  = doc.createElement("rim:AdhocQuery");
			adhocQuery.setAttribute("id",  "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d");		/*  Find Documents query ID */
			root.appendChild(adhocQuery);
		
			/* query param 1 - approved document status */

			Element slot = doc.createElement("rim:Slot");
			slot.setAttribute("name",  "$XDSDocumentEntryStatus");
			adhocQuery.appendChild(slot);	
			Element valuelist = doc.createElement("rim:ValueList");
			Element value = doc.createElement("rim:Value");
			// The status is written as a parenthesized, quoted list inside one Value text, not as
			// a bare string.
			Text text = doc.createTextNode("('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')");
			value.appendChild(text);
			valuelist.appendChild(value);
			slot.appendChild(valuelist);	

			/* query param 2 - patient id 
			 *  format is patient id^^^&identification schema&ISO
			 */

			slot = doc.createElement("rim:Slot");
			slot.setAttribute("name",  "$XDSDocumentEntryPatientId");
			adhocQuery.appendChild(slot);	
			valuelist = doc.createElement("rim:ValueList");
			value = doc.createElement("rim:Value");
			// The StringBuffer constructor throws NullPointerException for a null patient code,
			// while append writes a null schema as "null". The value is a quoted string: "ABC"
			// with schema "1.2.3" gives "'ABC^^^&1.2.3&ISO'".
			StringBuffer temp = new StringBuffer(codice_paziente);
			temp.insert(0, '\'');
			temp.append("^^^&");
			temp.append(identificationschema);
			temp.append("&ISO'");
			text = doc.createTextNode(temp.toString());
			value.appendChild(text);
			valuelist.appendChild(value);
			log.debug(" composeRequest temp string: "+temp.toString());
			slot.appendChild(valuelist);		

			/* query param 3 - creation date from */

			slot = doc.createElement("rim:Slot");
			slot.setAttribute("name",  "$XDSDocumentEntryCreationTimeFrom");
			adhocQuery.appendChild(slot);	
			valuelist = doc.createElement("rim:ValueList");
			value = doc.createElement("rim:Value");
			text = doc.createTextNode(datainizio);
			value.appendChild(text);
			valuelist.appendChild(value);
			slot.appendChild(valuelist);		

			/* query param 4 - creation date to */

			slot = doc.createElement("rim:Slot");
			slot.setAttribute("name",  "$XDSDocumentEntryCreationTimeTo");
			adhocQuery.appendChild(slot);	
			valuelist = doc.createElement("rim:ValueList");
			value = doc.createElement("rim:Value");
			text = doc.createTextNode(datafine);
			value.appendChild(text);
			valuelist.appendChild(value);
			slot.appendChild(valuelist);		
						
			TransformerFactory transfac = TransformerFactory.newInstance();
		    Transformer trans = transfac.newTransformer();
		    // The output leaves out the XML declaration and adds indentation, so the result has no
		    // declaration to conflict with the text it is later placed into.
		    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    trans.setOutputProperty(OutputKeys.INDENT, "yes");
		    /* serialize into String*/
		    StringWriter sw = new StringWriter();
		    StreamResult result = new StreamResult(sw);
		    DOMSource source = new DOMSource(doc);
		    trans.transform(source,  result);
		   
		    returnedXML= sw.toString();
		   
		} 
		catch (Exception e) {
			// Any parser, DOM or transformer exception reaches the caller unchanged, and no
			// partial XML is returned.
			throw e;
		}

		
		return returnedXML;
	}

	/**
	 * Asks for the document with the given unique id (stored query GetDocuments).
	 */
	public String composeRequest(String uniqueid) throws Exception{
		return new RegStoRequestManager(log).composeRequest(uniqueid);
	}


	
}
