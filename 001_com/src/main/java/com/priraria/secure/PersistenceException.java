/*
 * Checked exception that carries only a message.
 */
package com.priraria.secure;

public class PersistenceException extends Exception
{
        public PersistenceException(String msg){
                super(msg);
        }

}
