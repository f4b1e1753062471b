package com.priraria.secure;

/**
 * Exception thrown when a receipt cannot be parsed
 * 
 */
public class ReceiptParseException extends Exception {
	
	/**
	 * Used when the failing fields are unknown, so the message carries an empty field list.
	 */
	public ReceiptParseException() {
		this("");
	}
	
	public ReceiptParseException(String fields) {
		super("Error grabbing fields " + fields + " from receipt");
	}
}
