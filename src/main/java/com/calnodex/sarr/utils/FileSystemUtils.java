package com.calnodex.sarr.utils;

import com.calnodex.sarr.xmlparser.RegStoRequestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * 
 *  gestione file system access 
 */
public class FileSystemUtils 
{
	private StringBuffer rc4key = new StringBuffer("RC4_KEY_PLACEHOLDER");

	public static FileSystemUtils instance = null;
	private Logger logger = null;
	
	/**
	 * The logger is registered under RegStoRequestManager's class name, so this class's messages
	 * appear under that category.
	 */
	private FileSystemUtils()
	{
		logger=Logger.getLogger(RegStoRequestManager.class.getName());
	}
	
	public static FileSystemUtils getInstance()
	{
		// Created on the first call; the public field stays null until then.
		if (instance == null)
				instance = new FileSystemUtils();
		return instance;
		
	}
	
	/**
	 *  createDir - cretea diretcory a partire dal path completo 
	 */
	public  void createDir( String foldername ) throws Exception 
	{
	  // creared directory
	  File folder = new File( foldername );
	  boolean success = true;
	  // An existing directory is left as it is. File.mkdir creates only the last path element, so
	  // a missing parent makes it return false and the exception is thrown.
	  if( folder.isDirectory() == false ) 
	  {
		  success = new File( foldername ). mkdir();
		  if( success == true ) 
		    {
		    }
		    else
		    {
	    	  	throw new Exception( "Errore creazione cartella " + foldername );
		    }
	  }
	
	}

	
	/**
	 * makeDir - cretea la directory rimuovendola in caso preesistesse  
	 * makeDir - create a directory  and delete existing one
	 * @param foldername
	 * @throws Exception
	 *
	 */
	public  void makeDir( String foldername ) throws Exception 
	{
	  // creared directory
	  File folder = new File( foldername );
	  boolean success = true;
	  // An existing directory is removed with all its contents first, so a successful call always
	  // leaves an empty directory. If foldername names a plain file, mkdir fails and the exception
	  // is thrown.
	  if( folder.isDirectory() == true ) 
	  {
		  success = delDir( folder );
	  }
	  if( success == true )
	  {
		  logger.debug("cancellazione cartella  ="+foldername);
		  success = new File( foldername ). mkdir();
		  
		    if( success == true ) 
		    {
		    }
		    else
		    {
	    	  	throw new Exception( "Errore creazione cartella " + foldername );
		    }
	  }
	  else
	  {
		  logger.debug("errore cancellazione cartella  ="+foldername);
		  throw new Exception( "Errore cancellazione cartella  =" + foldername  );
	  }
	}

	/**
	 * delDir - cancella ricorsivamente i contenuti di una directory e la directory stessa
	 * @param File dir
	 * @return
	 */
	private static boolean delDir( File dir ) 
	{
	  // Children are removed depth-first because File.delete fails on a non-empty directory. It
	  // stops at the first failure, and entries already removed stay deleted.
	  if( dir.isDirectory() ) 
	  { 
	    String[] contenuto = dir.list(); 
	    for( int i=0; i<contenuto.length; i++)
	    { 
	      boolean success = delDir( new File( dir, contenuto[i] ) ); 
	      if( success == false ) 
	      	{ 
	        	return false; 
	      	} 
	    } 
	  }
	  return dir.delete(); 
	}
	
	/**
	 * Reads input template file - caricamento del file di input, restituito come stringa
	 *
	 */
	public String readFile(String templatepath) throws Exception
	{
		logger.info( "caricamento  template :"+templatepath );
		String sTemp = null;
		File f = new File(templatepath);
		FileInputStream fis = new FileInputStream( f );
		InputStreamReader isr = new InputStreamReader(fis); 
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sRetrieve = new StringBuffer();
		// A "\n" is added after each line, so CRLF endings become "\n" and non-empty output ends
		// with "\n". The bytes are decoded with the platform default charset.
		sTemp = br.readLine();
		while (sTemp != null) 
		{
			sRetrieve.append( sTemp );
			sRetrieve.append( "\n" );
			sTemp = br.readLine();
		}
		br.close();
	    isr.close();
		fis.close();
		return sRetrieve.toString();
	}	
	
	
	/**
	 * WriteTemplate - scrive su disco un file , filecontent è il contenuto da scrivere name è nome del file opzionalmente completo del path, 
	 * @param filecontent
	 * @param name
	 * @throws Exception
	 */
	public void WriteTemplate( String filecontent, String name  ) throws Exception 
	{
	
		StringBuffer filename = new StringBuffer(  );
		filename.append( name );
		// The platform default charset is used, and an existing file at that name is overwritten.
		byte []buf = filecontent.getBytes();
	
		OutputStream fileOutput = new FileOutputStream ( filename.toString() );
		for ( int i = 0; i < buf.length; i++)
			fileOutput.write( buf[i] );
		
		fileOutput.close();
		buf=null;
		
	}
}
