/*
 * Starts the program through Main.main against the host's AritServices, then checks that a service
 * answers and that the login user was recorded; a login without a password must throw.
 */
package com.calnodex.sarr;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.deda.arit.client.AritServices;
import com.deda.arit.client.util.CredentialProvider;

import junit.framework.TestCase;

public class MainTest extends TestCase
{
	@Override
	protected void tearDown() throws Exception
	{
		AritServices.getInstance().stop();
	}

	public void testMainStartsTheServicesAndLogsIn() throws Exception
	{
		Main.main(new String[0]);
		String request = FileSystemUtils.getInstance().readFile("Arit/template/request/patientdocument.xml");
		String answer = AritServices.getInstance().sendMsg("PatientDocumentListQuery", request, null);
		// The template request is answered with an HL7 error, which still shows that Main started
		// the services with a working service bean.
		assertTrue(answer, answer.contains("<MSA.1>AE</MSA.1>"));
		assertEquals("sarr", CredentialProvider.getInstance().getUser());
	}

	public void testFailedLoginThrows() throws Exception
	{
		try
		{
			AritClient.getInstance("Arit").login("sarr", "");
			fail("login without a password");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Errore login : username=sarr"));
		}
	}
}
