package com.priraria.secure;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**************
 * HashFile A Hashtable persisted to a delimited key/value file on disk.
 *
 */
public class HashFile extends Hashtable
{
	private String stDelimiter; // The key/value hashmapping delimiter
	private String stHashFileName; // The key/value hashSource File
	
	public HashFile(String hashFileName, String delim) throws IOException
	{
		this.stHashFileName = hashFileName; // Load the filename up
		this.stDelimiter = delim; // The key/value mapping delimiter
		try
		{
			loadHashtable(); // Load the existing entries
		}
		catch(FileNotFoundException e)
		{
			// swallow this because it means no keys are saved to it yet.
		}
	} // end constructor method

	
	private void loadHashtable() throws FileNotFoundException, IOException
 	{
		try (BufferedReader br = new BufferedReader(new FileReader(stHashFileName)))
		{
			String stReadLine = new String();
		
			while ((stReadLine = br.readLine()) != null)
			{
				// Sort out the key and value strings
				int iDelimPos = stReadLine.indexOf(stDelimiter);
				if(iDelimPos != -1)
				{
					String stKey = stReadLine.substring(0,iDelimPos);
					String stValue = stReadLine.substring(iDelimPos+1,stReadLine.length());
					put(stKey,stValue);
				} // end if		
			} // end while
		}
	} // end loadHashtable method
	
	// writes the hashtable back to disk
	public void persist() throws IOException
	{
		Enumeration hashKeyEnum = keys();
		try (FileWriter fw = new FileWriter(stHashFileName))
		{
			while(hashKeyEnum.hasMoreElements())
			{
				String stKey = (String)hashKeyEnum.nextElement();
				String stValue = (String)get(stKey);
				fw.write(stKey+stDelimiter+stValue+"\n");
			} // end while
		}
	} // end persist method
	
	public void close() throws IOException
	{
		persist();
	} // end close method
	
	public synchronized void delay(long timeout)
	{
		try 
		{
			wait(timeout);
		} catch (InterruptedException ie)
		{
			ie.printStackTrace();
		} // end try
	} // end delay method
	
	public static void main(String[] args)
	{
		try
		{
			SimpleDateFormat sdfBig = new SimpleDateFormat("");
			System.out.println("Genesis: "+sdfBig.format(new Date()));
			HashFile hf = new HashFile("hf.idx","|");
			String needle = "";
			System.out.println("Start: "+sdfBig.format(new Date()));
			System.out.println(needle +" => "+(String)hf.get(needle));
			System.out.println("Middle: "+sdfBig.format(new Date()));
			if(hf.containsValue("number4321"))
			{
				System.out.println("I found "+"number4321");
			} // end if
			else
			{
				System.out.println("number4321"+" not found");
			} // end else
			System.out.println("End: "+sdfBig.format(new Date()));
			
			hf.close();
			System.out.println("Wrap: "+sdfBig.format(new Date()));
			
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();	
		}
	} // end main method
}
