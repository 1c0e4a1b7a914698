/*
 * Builds an ebXML AdhocQueryRequest for the registry stored query GetDocuments, which asks for the
 * document entries named by one id. The slot name tells what the id is ($XDSDocumentEntryUniqueId
 * or $XDSDocumentEntryEntryUUID); a home community id, when given, goes on the AdhocQuery as its
 * home attribute for a cross-community (XCA) query.
 */
package com.calnodex.sarr.xmlparser;

import java.io.StringWriter;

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

public class RegStoRequestManager {

	private Log log;

	public RegStoRequestManager() {
		this(LogFactory.getLog(RegStoRequestManager.class));
	}

	public RegStoRequestManager(Log in_logger) {
		log = in_logger;
	}

	/**
	 * Asks for the document whose unique id is docid.
	 */
	public String composeRequest(String docid) throws Exception {
		return composeRequest(null, docid, "$XDSDocumentEntryUniqueId");
	}

	public String composeRequest(String homecommunityid, String docid, String slotname) throws Exception {
		log.debug("composeRequest : home=" + homecommunityid + " " + slotname + "=" + docid);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("query:AdhocQueryRequest");
		doc.appendChild(root);
		root.setAttribute("xmlns:query", "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0");
		root.setAttribute("xmlns:rim", "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0");

		Element responseOption = doc.createElement("query:ResponseOption");
		responseOption.setAttribute("returnComposedObjects", "true");
		responseOption.setAttribute("returnType", "LeafClass");
		root.appendChild(responseOption);

		Element adhocQuery = doc.createElement("rim:AdhocQuery");
		adhocQuery.setAttribute("id", "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4"); /* GetDocuments query ID */
		if (homecommunityid != null && homecommunityid.length() > 0) {
			adhocQuery.setAttribute("home", homecommunityid);
		}
		root.appendChild(adhocQuery);

		Element slot = doc.createElement("rim:Slot");
		slot.setAttribute("name", slotname);
		Element value = doc.createElement("rim:Value");
		value.appendChild(doc.createTextNode("('" + docid + "')"));
		slot.appendChild(doc.createElement("rim:ValueList")).appendChild(value);
		adhocQuery.appendChild(slot);

		Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		trans.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
