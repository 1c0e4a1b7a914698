/*
 * Starts the program. It configures log4j and reads the ARIT home directory and credentials from
 * sarr.properties in the working directory, then gets an AritClient for that directory, starts it
 * and logs in. The order matters: the logger must exist before getProperties traces values, and
 * the properties must be loaded before the client is created. Any exception is logged as fatal
 * with its full stack trace, printed to standard output and rethrown.
 */
package com.calnodex.sarr;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class Main {
	/**
	 * Static state shared by the class: getProperties fills the three strings, main creates the
	 * client and mailServerQuery reuses it, so main must run first.
	 */
	static AritClient   aritClient ;
	static String aritServicesHomedir;
	static Log logger = null;
	static String aritpassword;
	static String aritlogin;
	 
	public static void main( String[] args )
	throws Exception
    {	
    	try {

    		PropertyConfigurator.configure("sarr.properties");
			logger = LogFactory.getLog(Main.class.getName());
			logger.info("Inizio");
					 	    	
	    	//----------------------
			// Apertura connessioni
			// ---------------------
    		getProperties();
	    	// Istanzia il client
    		logger.info(" AritClient.getInstance");
	     
    		aritClient = AritClient.getInstance(aritServicesHomedir);
    		// Avvia il client
    		logger.info(" AritClient.start");
    		aritClient.start();
    		// Login uses the credentials loaded by getProperties; a key missing from the file
    		// reaches this call as null.
    		aritClient.login(aritlogin,aritpassword);
    	}
   	    
    	catch (Exception ex)
		{
		  StringWriter wr = new StringWriter();
		  ex.printStackTrace(new PrintWriter(wr));
		  logger.fatal( wr.toString() );
		  System.out.println( " Errore :"+ wr.toString() );
		  throw ex;
		}
    }

    /**
     * Sends a fixed MailServerQuery request through AritServices, then stops the client that main
     * created.
     */
    private static void mailServerQuery() throws AxisFault, IllegalAccessException, InstantiationException  {
		String operazione = "MailServerQuery";
		logger.debug( "init " );
		String dataxml = "richiestamail";
		
    	String cda     = "cda";
    	AritServices aritServices=  AritServices.getInstance();
		aritServices.sendMsg(operazione,dataxml,cda);
		aritClient.stop();
	    logger.debug( "Fine ");
		}
	/*
     * getProprietà 
     */     
    private static void getProperties() throws Exception {
    	 try
         {
             //	Leggi proprietà
        	 // -------------------------------
             Properties properties = new Properties();
             InputStream file=
     	           new FileInputStream( "sarr.properties" );

             if( file == null )
             {
                 throw new Exception( "File di configurazione sarr.properties non trovato"  );
             }
             
             properties.load( file );
             file.close();
             
             aritServicesHomedir              = properties.getProperty("AritServicesHomeDir");
          
             aritlogin                 = properties.getProperty("aritlogin");
 	         aritpassword              = properties.getProperty("aritpassword");
          
             logger.trace( " AritServicesHomeDir ="+         aritServicesHomedir  );
	         logger.trace( " aritlogin ="+         aritlogin   );
	         logger.trace( " aritpassword =****" );
             return;
         }
         catch( Exception ex )
         {
             throw ex;
         }
    } 
}
