/*
 * Sends the unique-id query template through AritServices.sendMsg as a
 * PatientDocumentQueryUniqueId operation and saves the returned XML under ./temp for inspection.
 */
package com.calnodex.sarr.test;

public class TestPatientDocumentQueryUniqueId extends GenericTest
{
	public void testPatientDocumentQueryUniqueId () throws Exception
	{
        logger.debug("Inizio ");

		String operazione = "PatientDocumentQueryUniqueId";
        String cda = "cda";
		String dataxml = fsutils.readFile(templatePatientDocumentUniqueIdQuery);
		String returnedXML = aritServices.sendMsg(operazione,dataxml,cda);
	    fsutils.WriteTemplate(returnedXML,"./temp/SARR_response_server2.xml");
        logger.debug("Fine ");
	}

}
