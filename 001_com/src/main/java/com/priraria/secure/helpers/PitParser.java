/*
 * Reads a line-oriented report in which the start of each line selects the record. The constructor
 * splits the text on CR and LF, skipping blank lines, and feeds each line to parseLine. parseLine
 * copies a fixed-column slice into one of the shared string fields, and a later matching line
 * overwrites an earlier one. The getters substitute unknown for an empty field, and getRunNumber
 * converts to int. HL7Parser reuses the same fields through the no-argument constructor.
 */
package com.priraria.secure.helpers;

import java.util.StringTokenizer;

public class PitParser
{
	String receiver = new String();
	String provider = new String();
	String patient = new String();
	String referrer = new String();
	String performedDate = new String();
	String testName = new String();
	String author = new String();
	String runNumber = new String();
	
	public PitParser()
	{
	}

	public PitParser(String pitContent)
	{
		StringTokenizer st = new StringTokenizer(pitContent, "\r\n");

		while (st.hasMoreTokens())
			parseLine(st.nextToken());
	}

	@Override
	public String toString()
	{
		// Prints the raw fields, so an empty one shows blank rather than unknown.
		return("provider:" + provider + "\n" + "patient:" + patient + "\n" + "referrer:" + referrer + "\n" + "receiver:" + receiver + "\n" + "performedDate:" + performedDate + "\n" + "testName:" + testName + "\n" + "author:" + author + "\n" + "runNumber:" + runNumber + "\n");
	}
	
	public void parseLine(String pitLine)
	{
		if (pitLine.startsWith("001"))
		{
			try
			{
				provider = pitLine.substring(4, 60).trim();
			}
			catch (Exception ex)
			{
			}
			// Provider is left unchanged when the line is under 60 characters. These fallbacks
			// therefore run only if no earlier 001 line set it: first the text up to a double
			// space, then everything after column 4.
			if ((provider == null) || (provider.length() < 1))
			{
				try
				{
					provider = pitLine.substring(4, pitLine.indexOf("  "));
				}
				catch (Exception ex)
				{
				}
			}
			if ((provider == null) || (provider.length() < 1))
			{
				try
				{
					provider = pitLine.substring(4);
				}
				catch (Exception ex)
				{
				}
			}
			if ((provider == null) || (provider.length() < 1))
				provider = "unknown";

			return;
		}
		else if (pitLine.startsWith("100"))
		{
			try
			{
				// Lines shorter than 26 characters throw here and record unknown.
				patient = pitLine.substring(26).trim();
			}
			catch (Exception ex)
			{
				patient = "unknown";
			}

			return;
		}
		else if (pitLine.startsWith("121"))
		{
			try
			{
				referrer = pitLine.substring(26).trim();
			}
			catch (Exception ex)
			{
				referrer = "unknown";
			}

			return;
		}
		else if (pitLine.startsWith("204"))
		{
			try
			{
				performedDate = pitLine.substring(26).trim();
			}
			catch (Exception ex)
			{
				performedDate = "unknown";
			}

			return;
		}
		else if (pitLine.startsWith("205"))
		{
			try
			{
				testName = pitLine.substring(26).trim();
			}
			catch (Exception ex)
			{
				testName = "unknown";
			}

			return;
		}
		else if (pitLine.startsWith("003"))
		{
			try
			{
				// Takes columns 23 to 27; a line under 27 characters records 0 instead.
				runNumber = (pitLine.substring(23, 27)).trim();
			}
			catch (Exception ex)
			{
				runNumber = "0";
			}
		}
		else if (pitLine.startsWith("Author="))
		{
			try
			{
				author = pitLine.substring(7).trim();
			}
			catch (Exception ex)
			{
				author = "unknown";
			}

			return;
		}
	}

	public String getProvider()
	{
		if (provider.length() > 0)
			return (provider);
		else 
			return ("unknown");
	}

	public String getAuthor()
	{
		if (author.length() > 0)
			return (author);
		else 
			return ("unknown");
	}

	public String getPatient()
	{
		if (patient.length() > 0)
			return (patient);
		else 
			return ("unknown");
	}

	public String getReceiver()
	{
		if (receiver.length() > 0)
			return (receiver);
		else 
			return ("unknown");
	}

	public String getReferrer()
	{
		if (referrer.length() > 0)
			return (referrer);
		else 
			return ("unknown");
	}

	public String getPerformedDate()
	{
		if (performedDate.length() > 0)
			return (performedDate);
		else 
			return ("unknown");
	}

	public String getTestName()
	{
		if (testName.length() > 0)
			return (testName);
		else 
			return ("unknown");
	}

	public int getRunNumber()
	{
		int nRet=0;
		
		if (runNumber.length() > 0)
		{
			try
			{		
				// Non-numeric text such as 12a gives 0, as does an empty field.
				nRet = Integer.parseInt(runNumber);
			}
			catch (Exception ex)
			{		
				nRet=0;
			}
		}
			
		return (nRet);
	}
}
