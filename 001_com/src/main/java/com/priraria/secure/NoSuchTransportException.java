/*
 * Checked exception that names an unknown transport in its message; the no-argument form shows
 * "null" as the name.
 */
package com.priraria.secure;

public class NoSuchTransportException
        extends Exception
{
        public NoSuchTransportException(){
                this("null");
        }
        public NoSuchTransportException(String transport){
                super("The transport you specified <"+transport+"> does not exist");
        }
}
