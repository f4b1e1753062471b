/*
 * Callback contract for receiving progress text and error text as plain strings.
 */
package au.com.priraria.updater;

public interface IMessageSubscriber {
	
	public void HandleMessage(String outputMessage);
	public void HandleError(String outputMessage);

}
