/*
 * Queues a file for an address in SecureInfo.DOMAIN by copying it into SecureInfo.ENCRYPT_DIR_NAME
 * under the install directory, with a leading "MsgRecipient=" line and CRLF line endings, then
 * launches bin/UpdateQ.exe from that directory. The install directory comes from the
 * lax.root.install.dir system property, or the current directory when it is unset. Exit codes are
 * 1 for usage, 2 for wrong domain, 3 for unreadable input, 4 for already queued, 6 for an I/O
 * error, 9 for a failed launch, and 0 for success.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PMSend
{
        public static void main(String[] args)
        {
                String stInstallDir=System.getProperty("lax.root.install.dir");
                if(stInstallDir== null)
                        stInstallDir=".";
                if(!stInstallDir.endsWith(File.separator))
                        stInstallDir=stInstallDir+File.separator;

                String stEmail=null;
                String stFileName=null;

                if(args.length !=2){
                        System.err.println("Usage: PMSend <address> <filename>");
                        System.exit(1);
                }
                else{
                        stEmail=args[0];
                        stFileName=args[1];
                }

                File flIn=new File(stFileName);
                File flOut=new File(stInstallDir+SecureInfo.ENCRYPT_DIR_NAME+File.separator+flIn.getName());

                if(!stEmail.endsWith("@"+SecureInfo.DOMAIN)){
                        System.err.println("This utility can only be used to send emails to Medmail.example clients");
                        System.exit(2);
                }

                if(!flIn.canRead()){
                        System.err.println("Cannot read "+flIn.getAbsolutePath());
                        System.exit(3);
                }

                // A file of the same name already in the folder stops the run with 4 rather than
                // being overwritten.
                if(!flOut.exists()){
                        try
                        {
                                flOut.getParentFile().mkdirs();
                                BufferedReader brIn=new BufferedReader(new FileReader(flIn));
                                FileWriter fwOut=new FileWriter(flOut);

                                String stIO=null;
                                fwOut.write("MsgRecipient="+stEmail+"\r\n");
                                while((stIO=brIn.readLine()) !=null)
                                        fwOut.write(stIO+"\r\n");

                                brIn.close();
                                fwOut.close();
                        }
                        catch(IOException ioex){
                        System.err.println("I/O Error while writing file");
                        System.exit(6);
                        }
                }
                else{
                        System.err.println("File already exists in sending directory!");
                        System.exit(4);
                }

                String stExe=stInstallDir+"bin"+File.separator+"UpdateQ.exe";
                try{
                        // exec returns once the process has started and it is not waited for, so
                        // exit 0 means only that the launch succeeded.
                        Runtime.getRuntime().exec(stExe);
                }
                catch(IOException ioex){
                        System.err.println("Error executing Medmail.example");
                        System.err.println("File queued for next run");
                        System.exit(9);
                }
                System.exit(0);
        }
}
