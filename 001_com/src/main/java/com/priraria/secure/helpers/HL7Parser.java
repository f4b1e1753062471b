/*
 * Pulls summary fields out of an HL7 message by counting '|' separators. The constructor finds the
 * MSH start and the PID, PV1 and OBR segments by text search. walk then returns the field a given
 * number of separators past each start, and the results go into the fields that PitParser's
 * getters read.
 */
package com.priraria.secure.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HL7Parser extends PitParser
{

	public HL7Parser(String hl7Content)
	{
		int end = -1;
		// Offset 14 suits a four-character sending application and gives SendFac in the sample
		// header.
		end = hl7Content.indexOf("|", 14);
		
		if (end > 0)
			provider = hl7Content.substring(14, end);

		// Starting from the '|' at offset 3 after MSH, four more separators reach the receiving
		// facility, which is RecvFac in the sample.
		receiver = walk(hl7Content, 3, 4);
		
		end = hl7Content.indexOf("PID|");
		if (end > 0)
			patient = walk(hl7Content, end, 5);
		
		end = hl7Content.indexOf("PV1|");
		if (end > 0)
			referrer = walk(hl7Content, end, 8);

		end = hl7Content.indexOf("OBR|");
		if (end > 0)
			performedDate = walk(hl7Content, end, 7);
		
		end = hl7Content.indexOf("OBR|");
		if (end > 0)
			testName = walk(hl7Content, end, 4);

		end = hl7Content.indexOf("OBR|");
		if (end > 0)
			author = walk(hl7Content, end, 32);

		// end still holds the OBR position here, so runNumber stays empty when the message has no
		// OBR segment.
		if (end >= 0)
			runNumber = walk(hl7Content, 10, 7);		
	}

	// Returns the field following the num-th '|' counted from position i
	private String walk(String st, int i, int num)
	{
		int j   = 0;

		for(; (i>0) && (j < num); i = st.indexOf("|", i+1), j++);

		// The result is empty when fewer separators remain or when the field has no closing '|'.
		if (i<0) 
			return(new String());

		int end = st.indexOf("|", i+1);
		if (end<0) 
			return(new String());

		return(st.substring(i+1, end));
	} 

	public static void main(String[] args)
	{
		String stTest = "MSH|^~\\&|SIRJ|SendFac|RecvApp|RecvFac|20120328162151|0007|ORU^R01^ORU_R01|42629|P|2.3.1|\rPID|1||43.01453401^^^^PROMED||DOE^Jane||19680806|F|||1/10 Sample St^SAMPLETOWN^^^2000||5550 0101|5550 0102|\rPV1||S||||||34826346^Test^Test^^^Dr||||||||||||||||||||||||||||||||||||20120328162151|\rORC|||43.511560||||^^^20120328103000||20120328162151|||34826346^Test^Test^^^Dr|||20120328162151|\rOBR|1||43.511560|ASPIRAT^ASPIRATION UNDER CT GUIDANCE^^^BODY||20120328103000|20120328103000|||||||||34826346^Test^Test^^^Dr||43.511560|43.511560_1|||20120328162151|||||^^^20120328103000^20120328103000|||||SMITH^J^Dr^0000000X|\rOBX||FT|||Page";

		String   content       = "";
		
		try
		{
			content = new String( Files.readAllBytes( Paths.get("BP.ORM")) );
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		System.out.println(new HL7Parser(content).toString());	
	}
}
