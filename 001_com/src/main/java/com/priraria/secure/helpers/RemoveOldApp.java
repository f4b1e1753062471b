/*
 * Deletes old application bundles, each a directory under the bin folder of the popper.BaseDir
 * system property, and skips any that are missing.
 */
package com.priraria.secure.helpers;

import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class RemoveOldApp
{
  public static void delete_old_app_osx()
  {
    String[] files = new String[]{
            "Update.app",
            "UpdateQ.app",
            "Wizard.app",
            "SecureMailUpdated.app",
            "PMSend.app",
            "PMClientSend.app"};
    for(String file: files)
    {
      File f = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.BINDIR + File.separator + file);
      if(f.exists())
      {
        try {
          // A failed deletion is only printed, and the loop goes on to the next bundle.
          FileUtils.deleteDirectory(f);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
