package com.priraria.secure;

import java.util.StringTokenizer;

/**
 * Receipt object used to store email receipt information
 */
public class ReportReceipt {
	
	private String stRcpt = new String();
	private String stUniqueID = null;
	private String stDateDisplayed = null;
	private String stDisposition = null;
	private String stOriginalMsgID = null;
	private String stDateStamp = null;
	
	public static String RCPT_LOOKUP = "content-type: message/disposition-notification";
	public static String DATE_DISPLAYED_LOOKUP = "date-displayed:";
	public static String DISPOSITION_LOOKUP = "disposition:";
	public static String ORIGINAL_MSG_ID_LOOKUP = "original-message-id:";
	
	public static String ORIGINAL_ID_DISPLAY = "Original-Id:";
	public static String DISPOSITION_DISPLAY = "Status:";
	public static String DATE_DISPLAYED_DISPLAY = "Date-Displayed:";
	
	
	/**
	 * Constructor that accepts a receipt
	 * @param stNewRcpt The message-disposition receipt
	 * @throws ReceiptParseException
	 */
	public ReportReceipt(String stNewRcpt) throws ReceiptParseException {
		// Parsing happens at once. Any instance that is constructed has a non-null unique ID, date
		// displayed and disposition; otherwise the constructor throws.
		stRcpt = stNewRcpt;
		parseReceipt(stRcpt);
	}
	
	/**
	 * Static method used to check a body of text to see if it is a receipt
	 * @param stPotRcpt Potential receipt
	 * @return true if the body is a receipt
	 */
	public static boolean isReceipt(String stPotRcpt) {
		// The match ignores case and may occur anywhere in the text, so RCPT_LOOKUP must stay
		// lowercase. Null input throws NullPointerException.
		if(stPotRcpt.toLowerCase().indexOf(RCPT_LOOKUP) != -1)
			return true;
		else
			return false;
	}
	
	/**
	 * @return The original message message ID
	 */
	public String getOriginalMsgId() {
		return stOriginalMsgID;
	}
	
	/**
	 * @param rcpt The receipt to parse
	 * @throws ReceiptParseException
	 */
	private void parseReceipt(String rcpt) throws ReceiptParseException {
		try {
			StringTokenizer st = new StringTokenizer(rcpt, "\r\n");
			String rcptLine = new String();

			// Splitting on both CR and LF drops empty lines. Keys are compared in lowercase, so
			// the LOOKUP constants must stay lowercase. The +1 skips one character after the
			// colon, and a repeated key overwrites the earlier value.
			while(st.hasMoreTokens()) {
				rcptLine = st.nextToken();
				if(rcptLine.toLowerCase().startsWith(DATE_DISPLAYED_LOOKUP))
					stDateDisplayed = rcptLine.substring(DATE_DISPLAYED_LOOKUP.length() + 1);
				else if(rcptLine.toLowerCase().startsWith(DISPOSITION_LOOKUP))
					stDisposition = rcptLine.substring(DISPOSITION_LOOKUP.length() + 1);
				else if(rcptLine.toLowerCase().startsWith(ORIGINAL_MSG_ID_LOOKUP)) {
					// For an ID of "<x.u7.ts9@h>", the unique ID is "u7" and the date stamp is
					// "ts9".
					stOriginalMsgID = rcptLine.substring(ORIGINAL_MSG_ID_LOOKUP.length() + 1);
					stUniqueID = extractUniqueID(stOriginalMsgID);
					stDateStamp = extractDateStamp(stOriginalMsgID);
				}
			}

			String missingFields = "";
			// This checks the unique ID rather than the raw message ID. A message ID with fewer
			// than two dots before '@' is therefore reported as missing.
			if(stUniqueID == null)
				missingFields += ORIGINAL_MSG_ID_LOOKUP + " ";
			if(stDateDisplayed == null)
				missingFields += DATE_DISPLAYED_LOOKUP + " ";
			if(stDisposition == null)
				missingFields += DISPOSITION_LOOKUP + " ";
			if(missingFields.length() > 0)
				throw new ReceiptParseException(missingFields);
		} catch(NullPointerException | StringIndexOutOfBoundsException npe) {
			throw new ReceiptParseException();
		}
	}
	
  	/**
  	 * Extracts the unique ID from the Original message ID 
  	 * @param msgID Original message ID to parse
  	 * @return The unique ID portion of the original message ID
  	 */
  	private String extractUniqueID(String msgID) {
  		// Needs an '@' with at least two dots before it, and returns the segment between the last
  		// two of those dots.
  		if(msgID != null)
  			if(msgID.lastIndexOf('@') != -1) {
				String stTmp = msgID.substring(0, msgID.lastIndexOf('@'));
				if(stTmp.lastIndexOf('.') == -1)
					return null;
				stTmp = stTmp.substring(0, stTmp.lastIndexOf('.'));
				if(stTmp.lastIndexOf('.') == -1)
					return null;

				stTmp = stTmp.substring(stTmp.lastIndexOf('.') + 1);
				return stTmp;
  			}		
  		return null;
  	}

  	/**
	 * Extracts the date stamp portion from the Original message ID 
  	 * @param msgID Original message ID to parse
  	 * @return The date stamp portion of the original message ID
  	 */
  	private String extractDateStamp(String msgID) {
  		// Needs an '@' and one dot before it, and returns the text after the last such dot.
  		if(msgID != null)
  			if(msgID.lastIndexOf('@') != -1) {
				String stTmp = msgID.substring(0, msgID.lastIndexOf('@'));
				if(stTmp.lastIndexOf('.') == -1)
					return null;
				
				stTmp = stTmp.substring(stTmp.lastIndexOf('.') + 1);
				return stTmp;
  			}		
  		return null;
  	}

  	/**
  	 * @return The unique id portion of the message id
  	 */
  	public String getUniqueID() {
  		return stUniqueID;
  	}

  	/**
  	 * @return The date when the message was displayed
  	 */
  	public String getDateDisplayed() {
  		return stDateDisplayed;
  	}

  	/**
  	 * @return The disposition (acknowledgement) sent
  	 */
  	public String getDisposition() {
  		return stDisposition;
  	}
  	
  	/**
  	 * @return The disposition
  	 */
  	public String getStatus() {
  		return stDisposition;
  	}

  	/**
  	 * @return The date stamp (timestamp) from the original message ID
  	 */
  	public String getDateStamp() {
  		return stDateStamp;
  	}

  	/**
  	 * @return A string containing unique ID, disposition and date displayed
  	 */
  	public String getReceiptInfo() {
  		String stRcptInfo = new String();
  		
		stRcptInfo = ORIGINAL_ID_DISPLAY + " " + stUniqueID + "\r\n";
		stRcptInfo += DISPOSITION_DISPLAY  + " " + stDisposition + "\r\n";
		stRcptInfo += DATE_DISPLAYED_DISPLAY + " " + stDateDisplayed + "\r\n";
		
		return stRcptInfo;  		
  	}
}
