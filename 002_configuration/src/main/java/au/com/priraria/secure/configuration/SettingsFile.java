/*
 * Keeps key=value settings from a text file in the inherited Hashtable, which is the state every
 * method shares. load fills the table from the file, checkSettings confirms that required keys
 * have non-empty values, dumpSettings renders the entries with proxy credentials masked, and save
 * rewrites the file from the table. save also writes a Version entry built from the constructor's
 * values.
 */
package au.com.priraria.secure.configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SettingsFile extends Hashtable
{
   private File mFile;

   /**
    * Joined with build as major.build in the Version line that save writes; both stay "Unknown"
    * with the one-argument constructor.
    */
   private String majorVersion = "Unknown";
   private String build = "Unknown";
   private static final String DELIMITER = "=";
   private static final String COMMENT = "#";

   public SettingsFile(String fileName)
   {
      mFile = new File(fileName);
   }

   public SettingsFile(String fileName, String majorVersion, String build) {
      mFile = new File(fileName);
      this.majorVersion = majorVersion;
      this.build = build;
  }

   public void load() throws IOException, UnstoredSettingException
   {
      String      inputLine;
      BufferedReader      in;

      in = new BufferedReader(new FileReader(mFile));

      try
      {
         while ((inputLine = in.readLine()) != null)
         {
            // Lines whose first character is the comment marker are skipped, and so are lines with
            // no delimiter or with it at position 0, so every stored key is non-empty; a line with
            // a space before # is read as a setting.
            if ((inputLine.indexOf(COMMENT) != 0) &&
                (inputLine.indexOf(DELIMITER) > 0))
            {
               // Splitting at the first delimiter keeps any later ones in the value: "a=b=c"
               // stores key "a" with value "b=c". Keys and values are not trimmed.
               int delimiterPos = inputLine.indexOf(DELIMITER);
               String key, value;

               try
               {
                  key = inputLine.substring(0,delimiterPos);
               }
               catch(NoSuchElementException nsee)
               {
                  key = "";
               }

               try
               {
                  value = inputLine.substring(delimiterPos+1,inputLine.length());
               }
               catch(NoSuchElementException nsee)
               {
                  value = "";
               }

               // A repeated key keeps the last value read.
               this.put(key,value);
            }
         }
      }
      finally
      {
         in.close();
      }

      // The table is not cleared before reading, so this throws only if nothing was stored before
      // or during this load.
      if (this.isEmpty())
      {
         throw new UnstoredSettingException("Settings File Empty");
      }
   }

   public void save(String comment) throws Exception
   {
      FileWriter      out;
      String         key, value;
      Enumeration      keys;
      StringTokenizer   tok;

      // FileWriter truncates the file, so anything not in the table is lost.
      out = new FileWriter(mFile);

      try
      {
         // Write comments to file.
         tok = new StringTokenizer(comment,"\n\r");
         // StringTokenizer skips empty tokens, so blank comment lines are dropped, and each
         // remaining line becomes "# text" with a CRLF ending.
         while (tok.hasMoreTokens())
         {
            String commentLine = COMMENT+" "+tok.nextToken()+"\r\n";
            out.write(commentLine);
         }

         // Add a blank newline.
         out.write("\r\n");

         // Write all the entries to the file.
         keys = this.keys();
         // Entries come out in Hashtable enumeration order, not in load order; a non-String key or
         // value fails the casts.
         while (keys.hasMoreElements())
         {
            key = (String)keys.nextElement();
            value = (String)this.get(key);
            // don't overwrite the version with some junk from the settings file
            if (key.equals ("Version")) {
                continue;
            } else {
                out.write(key+DELIMITER+value+"\r\n");
            }
         }
         // force the Version to the latest that we're writing with.
         out.write("Version="+this.majorVersion + "." + this.build + "\r\n");
      }
      finally
      {
         out.close();
      }
   }

   public void checkSettings(String list) throws UnstoredSettingException
   {
      StringTokenizer   tok = new StringTokenizer(list,"|");
      String         setting;
      String         noSettingList = new String();

      while (tok.hasMoreTokens())
      {
         setting = tok.nextToken();

         // A key counts as missing when it is absent or mapped to an empty string; for list
         // "a|b|c" with only b set, the message ends "a c " with a trailing space.
         if (this.containsKey(setting) == false ||
             ((String)this.get(setting)).length() < 1)
         {
            noSettingList += (setting+" ");
         }
      }

      if (noSettingList.length() > 0)
      {
         throw new UnstoredSettingException(noSettingList);
      }
   }

   public String dumpSettings()
   {
      String output = new String();
      Enumeration keys = this.keys();
      while (keys.hasMoreElements())
      {
         String key = (String)keys.nextElement();
         String value = (String)this.get(key);
         // pad the key to 16 characters
         while (key.length () < 16) {
            key += " ";
         }

         // sanitise sensitive stuff
         if ( key.toLowerCase ().startsWith ("proxyhost") &&
                 value.indexOf ("@") != -1 ) {
                    // Only the text after the first @ is kept: "u:p@host:80" becomes "[hidden auth
                    // info]@host:80".
                    String stProxyHostInfo = value.substring (value.indexOf ("@") + 1);
                    value = "[hidden auth info]@" + stProxyHostInfo;

         }
         // Matching uses the lowercased, padded key, so any key that starts with these names in
         // any case is masked; empty values are shown as they are.
         if ( key.toLowerCase ().startsWith ("proxyusername") && value.length () > 0 ) {
                       value = "[shhhhhh - it's a secret]";
         }
         if ( key.toLowerCase ().startsWith ("proxypassword") && value.length () > 0 ) {
                                value = "[shhhhhh - it's a secret]";
         }
         output += key+": "+value + "\n";
      }
      return output;
   }

   public String getFileName()
   {
      // A relative name is resolved against the working directory.
      return mFile.getAbsolutePath();
   }
}
