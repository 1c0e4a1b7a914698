/*
 * Shared JUnit 3 fixture for the ARIT tests. setUp configures log4j from sarr.properties, then
 * getProperties fills the protected fields with credentials and template paths. It then obtains
 * the AritServices and AritClient singletons, starts the client and logs in with the regular
 * credentials. tearDown stops the client again. Subclasses read their template paths from these
 * fields, and setUp must finish before any test method uses aritClient or aritServices.
 */
package com.calnodex.sarr.test;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.utils.FileSystemUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class GenericTest extends TestCase
{
	
    protected  AritServices aritServices;
    protected Log logger ;
    protected AritClient aritClient;
	/**
	 * Read from the AritServicesHomeDir key and passed to AritClient.getInstance.
	 */
	protected String aritServicesHomedir;
	protected String aritpassword;
	protected String aritlogin;
    protected String templateRequestMailMessageList;
    protected FileSystemUtils fsutils;
    protected String templateRequestMailMessage;
    protected String templateRequestMailMessageRemove;
    protected String templatePatientDocumentListQuery;
    protected String templatePatientDocumentQuery;
    protected String templatePatientDocumentInsert;
    protected String patientDocumentToBeInserted;
    /**
     * The insert credentials are used only by subclasses that log in to submit documents.
     */
    protected String aritinsertlogin;
    protected String aritinsertpassword;
    protected String templatePatientDocumentUniqueIdQuery;
    

	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
        PropertyConfigurator.configure("sarr.properties");
        logger = LogFactory.getLog(this.getClass());
        logger.debug("Inizio ");
        logger.info("questo e' un logger di info ");
        // Logged in whole megabytes by integer division; for example, 268435456 bytes / 1048576
        // gives 256.
        long heapSize = Runtime.getRuntime().maxMemory();
		int mb = 1024*1024;
		logger.debug("Heap Size = " + heapSize/mb); 
		
		// This call must come before AritClient.getInstance and login, because it fills
		// aritServicesHomedir, aritlogin and aritpassword.
		getProperties();
        fsutils =  FileSystemUtils.getInstance();
        aritServices  = AritServices.getInstance();
        logger.debug(" AritClient.getInstance");
        aritClient = AritClient.getInstance(aritServicesHomedir);
        aritClient.start();
        aritClient.login(aritlogin,aritpassword);
        logger.debug("Fine ");
	}
	
	@Override
	protected void tearDown() throws Exception 
	{
        // Stops the client started in setUp, so each test runs against a freshly started and
        // logged-in client.
        aritClient.stop();
        aritServices = null;
		super.tearDown();
	}
	
	/**
	 * Loads sarr.properties from the working directory into the protected fields; a missing key
	 * leaves its field null.
	 */
	protected void getProperties () throws Exception
	{
		try
		{
		    Properties properties = new Properties();
		    // The path is relative, so the tests must run from the directory that holds
		    // sarr.properties; FileInputStream reports a missing file by throwing
		    // FileNotFoundException.
		    InputStream file = new FileInputStream("sarr.properties");
		    if (file == null)	
		    {
		    	throw new Exception ("File di configurazione sarr.properties non trovato");
		    }
		    properties.load(file);
		    file.close();
		    aritServicesHomedir  = properties.getProperty("AritServicesHomeDir");
		    aritlogin = properties.getProperty("aritlogin");
		    aritinsertlogin = properties.getProperty("aritinsertlogin");
		    aritpassword = properties.getProperty("aritpassword");
		    aritinsertpassword = properties.getProperty("aritinsertpassword");
		    templateRequestMailMessageList = properties.getProperty("templateRequestMailMessageList");
		    templateRequestMailMessage = properties.getProperty("templateRequestMailMessage");
		    templateRequestMailMessageRemove = properties.getProperty("templateRequestMailMessageRemove");
		    templatePatientDocumentListQuery = properties.getProperty("templatePatientDocumentListQuery");
		    templatePatientDocumentQuery = properties.getProperty("templatePatientDocumentQuery");
		    templatePatientDocumentInsert = properties.getProperty("templatePatientDocumentInsert");
		    patientDocumentToBeInserted = properties.getProperty("patientDocumentToBeInserted");
		    templatePatientDocumentUniqueIdQuery =properties.getProperty("templatePatientDocumentUniqueIdQuery");
		    logger.trace(" AritServicesHomeDir ="+aritServicesHomedir);
		    logger.trace(" aritlogin ="+aritlogin);
		    logger.trace(" aritinsertlogin ="+aritinsertlogin);
		    // Only a mask is written for the passwords, so no secret reaches the trace log.
		    logger.trace(" aritpassword =****");
		    logger.trace(" aritinsertpassword =****");
		    logger.trace(" templateMailMessageList ="+templateRequestMailMessageList);
		    logger.trace(" templateMailMessage ="+templateRequestMailMessage);
		    logger.trace(" templateRequestMailMessageRemove ="+templateRequestMailMessageRemove);
		    logger.trace(" templatePatientDocumentListQuery ="+templatePatientDocumentListQuery);
		    logger.trace(" templatePatientDocumentQuery ="+templatePatientDocumentQuery);
		    logger.trace(" templatePatientDocumentUniqueIdQuery ="+templatePatientDocumentUniqueIdQuery);
		    logger.trace(" templatePatientDocumentInsert ="+templatePatientDocumentInsert);
		    logger.trace(" templatePatientDocumentInsert ="+patientDocumentToBeInserted);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
    

}
