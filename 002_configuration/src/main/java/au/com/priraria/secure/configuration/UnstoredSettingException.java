/*
 * Signals missing settings; every message starts with "This SettingsFile does not contain ".
 */
package au.com.priraria.secure.configuration;

public class UnstoredSettingException extends Exception
{
   public UnstoredSettingException()
   {
      this("<null>");
   }

   public UnstoredSettingException(String msg)
   {
      super("This SettingsFile does not contain "+msg);
   }
}
