/*
 * Reads the patient document query template from disk, sends it through the shared services
 * instance as a PatientDocumentQuery, and writes the raw reply to a file under the relative temp
 * folder.
 */
package com.calnodex.sarr.test;

public class TestPatientDocumentQuery extends GenericTest {
	
	public void testPatientDocumentQuery() throws Exception{
		
		logger.debug("Inizio ");
		String operazione="PatientDocumentQuery";
		String cda ="cda";
		String dataxml=fsutils.readFile(templatePatientDocumentQuery);
		String returnedXML = aritServices.sendMsg(operazione, dataxml, cda);
		
		fsutils.WriteTemplate(returnedXML, "./temp/SARR_response_server2.xml");
		
		logger.debug("Fine ");
	
	}

}
