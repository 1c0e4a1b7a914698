package com.calnodex.sarr.test;

public class TestPatientDocumentQueryUniqueId extends GenericTest
{
	public void testPatientDocumentQuery () throws Exception
	{
        logger.debug("Inizio ");

		String operazione = "PatientDocumentQueryUniqueId";
		String dataxml = "richiestamail";
        String cda = "cda";
		// Replaces the initial value with the unique id query read from the configured template
		// file.
		dataxml = fsutils.readFile(templatePatientDocumentUniqueIdQuery);
		String returnedXML = aritServices.sendMsg(operazione,dataxml,cda);
	    fsutils.WriteTemplate(returnedXML,"./temp/SARR_response_server2.xml");
        logger.debug("Fine ");
	}

}
