/*
 * Callback interface with separate handlers for ordinary messages and error messages.
 */
package com.priraria.secure;

public interface IMessageSubscriber
{
	public void HandleMessage(String message);
	public void HandleError(String message);
}
