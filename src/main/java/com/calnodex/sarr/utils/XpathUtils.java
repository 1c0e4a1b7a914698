package com.calnodex.sarr.utils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Gets and Sets Values String  from/to node in a DOM Document
 *
 */

public class XpathUtils {
	private static 	XpathUtils instance = null;
	private Logger log = Logger.getLogger(XpathUtils.class.getName());
	
	private XpathUtils()
	{
		
	}
	
	
	public static XpathUtils getInstance(org.apache.commons.logging.Log in_logger)
	{
		return getInstance();
	}

	public static XpathUtils getInstance()
	{
		if ( instance == null )
			instance = new XpathUtils();
		return instance;
	}
	
	

	/**
	 * Restituisce il testo dell'ultimo nodo individuato da path, stringa vuota se nessuno
	 * 
	 * @param doc
	 * @param xpath
	 * @param path
	 * @return
	 * @throws XPathExpressionException
	 * @throws DOMException
	 */
	public  String getTextFromTag(Document doc,XPath xpath, String path )
	throws XPathExpressionException, DOMException
	{
		String sResult = "";
		log.debug("getTextFromTag : path ="+path);
		XPathExpression expr = xpath.compile(path);
	
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	
		Node node =null;
		
		// The loop only logs. Afterwards node holds the last match, so with several matches only
		// the last one's text is returned. With no match the result is "".
		for (int i = 0; i < nodes.getLength(); i++) 
		{
		    node =nodes.item(i);
		   	  log.debug("getNodeName() ="+node.getNodeName()+" getTextContent() ="+node.getTextContent());
		}
		if (node != null)
			sResult = node.getTextContent();
			
		return sResult;
	}

	

	
	
	/**
	 * 
	 * @param doc
	 * @param xpath
	 * @param path
	 * @param value
	 * @return 				the old Value of the node
	 * @throws XPathExpressionException
	 * @throws DOMException
	 */
	public  String setTextFromTag(Document doc,XPath xpath, String path, String value)
	throws XPathExpressionException, DOMException
	{		
		log.debug(" path ="+path+ " valore =" + value );

		XPathExpression expr = xpath.compile(path);
	
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	
		Node node =null;
		String previous = null;
		// Every matching node gets the value. The text of the last match before overwriting is
		// returned, or null when nothing matched.
		for (int i = 0; i < nodes.getLength(); i++) 
		{
		    node =nodes.item(i);
	
		    log.debug(" getNodeName() ="+node.getNodeName()+" getTextContent() ="+node.getTextContent());
		    previous = node.getTextContent();
		    // On an element this replaces all children with a single text node.
		    node.setTextContent( value );
		}
		return previous;
	}
	
	
	
	
	/**
	 * Aggiunge all'ultimo nodo individuato da path l'attributo attr_name con valore attr_value;
	 * restituisce un nuovo elemento di nome attr_name, non inserito nel documento
	 * @param doc
	 * @param xpath
	 * @param path
	 * @param attr_name
	 * @param attr_value
	 * @throws Exception
	 */
	public Node addAttribute(Document doc, XPath xpath,String path,String attr_name,String attr_value) throws Exception
	{
		log.debug( "RefertoBuilder.appendNome ");

		XPathExpression expr = xpath.compile(path);
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		
		Node node =null;
		
		// path must match at least one node, and the last match must be an element. The attribute
		// goes on that last node.
		for (int i = 0; i < nodes.getLength(); i++) 
		{
		    node =nodes.item(i);
		    log.debug("RefertoBuilder.appendnome getNodeName() ="+node.getNodeName()+" getTextContent() ="+node.getTextContent());
		}
	
		// This element is created detached and only returned; it is never added to the document.
		Element elemento = doc.createElement( attr_name );
		NamedNodeMap pNamedNodeMap = node.getAttributes();
		Attr attr = doc.createAttribute(attr_name);
		attr.setValue(attr_value);
		// Replaces any existing attribute with the same name.
		pNamedNodeMap.setNamedItem(attr);
		
		return elemento;
	}


	
	
	/**
	 * Conta il numero di elementi di cui è funzione xpath
	 * @param doc
	 * @param xpath
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public int getCount(Document doc, XPath xpath,String path)throws Exception
	{
		   
		// path must be a node-set expression. count() yields a Double, truncated here: three
		// matches give 3.0, returned as 3.
		XPathExpression xPathExpression = xpath.compile( "count(" + path + ")" );
	    Object onumber = xPathExpression.evaluate( doc, XPathConstants.NUMBER );
	    return ( (Double)onumber).intValue();
	       
    } 
	
	
	/**
	 * Scrive su string l'xml di un documento
	 * @param doc - Documento 
	 * @throws Exception
	 */
	public String writeXmlDocToString (Document doc) throws Exception 
	{
	
	    TransformerFactory transfac = TransformerFactory.newInstance();
	    Transformer trans = transfac.newTransformer();
	    StringWriter sw = new StringWriter();
	    StreamResult result = new StreamResult( sw );		
		DOMSource source = new DOMSource(doc);
		trans.transform(source, result);
		
		String xmlString = sw.toString();
		return xmlString;
	}
	
		
	/**
	 * Costruisce una stringa da un espressione xpath 
	 * @param xmlDocument - documento xml da esplorare
	 * @param expression - espressione xpath 
	 * @return
	 * @throws XPathExpressionException
	 */
		public String getStringExpression( Document xmlDocument, XPath xpath, String expression ) throws XPathExpressionException
		{
		
			XPathExpression xPathExpression = xpath.compile( expression );
		    // For a node-set, an XPath string result is the text of the first node in document
		    // order, or "" when nothing matches. getTextFromTag returns the last match instead.
		    Object value = xPathExpression.evaluate( xmlDocument, XPathConstants.STRING );
			return (String) value;
		}
		
	
}
