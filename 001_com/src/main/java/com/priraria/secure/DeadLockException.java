/*
 * Checked exception whose message carries the given int type code, such as READ, WRITE or WAIT.
 */
package com.priraria.secure;

public class DeadLockException extends Exception
{
	public static final int READ = 0;
	public static final int WRITE = 1;
	public static final int WAIT = 2;
	
	public DeadLockException(int type)
	{
		super("DeadLocked error type: "+type);
	}
}
