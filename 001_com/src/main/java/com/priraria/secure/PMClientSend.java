/*
 * Queues a file for sending to an address in the fixed domain by copying it into the outbound
 * folder under the secure mail install directory, with a "MsgRecipient=" line first. The install
 * directory comes from a settings file in the user's home directory. On first run, when it is
 * missing, the user picks it in a directory chooser and it is saved. Each failure ends the process
 * with its own exit code: 1 for usage or cancelled setup, 2 for wrong domain, 3 for unreadable
 * input, 4 for a file already queued, 6 for an I/O error, and 0 for success.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class PMClientSend
{
 private static String SETTINGS_FILE_NAME=".pmclientsend";
 private static String SECURE_MAIL_INSTALL_DIR_OPTION="SecureMailInstallDir";
 private static String ENCRYPT_DIR_NAME="outbound";
 private static String PRIRARIA_DOMAIN="medmail.example";


        public static void main(String[] args)
        {
                SettingsFile sf= new SettingsFile(System.getProperty("user.home")+File.separator+SETTINGS_FILE_NAME,SecureInfo.VERSION, SecureInfo.BUILD);

                // A failed load is not fatal; the install directory is then missing and is asked
                // for below.
                try
                {sf.load();
                System.err.println("Loaded "+sf.getFileName());}
                catch(Exception ex)
                { System.err.println("Config file not found, going to ask user to generate one"); }


                String stInstallDir=(String)sf.get(SECURE_MAIL_INSTALL_DIR_OPTION);

                if(stInstallDir == null) {
                        JOptionPane.showMessageDialog(null, "It looks as if this is the first time you have run the report spooler.\n"+
                                                                                                         "Please supply the Medmail.example installation Directory",
                                                                                                         "Settings not found", JOptionPane.INFORMATION_MESSAGE);
                        JFileChooser jfc=new JFileChooser();
                        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
                        // Cancelling the chooser exits with status 1 before anything is saved.
                        if (jfc.showDialog(null, "Choose") != JFileChooser.APPROVE_OPTION)
                                System.exit(1);

                       stInstallDir=jfc.getSelectedFile().getAbsolutePath();
                       sf.put(SECURE_MAIL_INSTALL_DIR_OPTION, stInstallDir);
                        // A failed save only warns; the chosen directory is still used for this
                        // run.
                        try
                       {sf.save("Saved config file at "+new Date());}
                        catch(Exception ex)
                       { JOptionPane.showMessageDialog(null, "Error saving config file", "Error", JOptionPane.ERROR_MESSAGE); }
                }

                // Adds the trailing separator so plain concatenation below forms valid paths.
                if(!stInstallDir.endsWith(File.separator))
                        stInstallDir=stInstallDir+File.separator;

                String stEmail=null;
                String stFileName=null;

                // Arguments are checked only after the first-run setup, so that setup still
                // happens even on a usage error.
                if(args.length !=2){
                        System.err.println("Usage: PMClientSend <address> <filename>");
                        System.exit(1);
                }
                else{
                        stEmail=args[0];
                        stFileName=args[1];
                }

                File flIn=new File(stFileName);
                // The target keeps the input's file name, so /data/report.txt is queued as
                // <install dir>outbound/report.txt.
                File flOut=new File(stInstallDir+ENCRYPT_DIR_NAME+File.separator+flIn.getName());

                if(!stEmail.endsWith("@"+PRIRARIA_DOMAIN)){
                        System.err.println("This utility can only be used to send emails to Medmail.example clients");
                        System.exit(2);
                }

                if(!flIn.canRead()){
                        System.err.println("Cannot read "+flIn.getAbsolutePath());
                        System.exit(3);
                }

                // A file of the same name already in the folder is left as it is, and the run
                // exits with 4.
                if(!flOut.exists()){
                        try
                        {
                                flOut.getParentFile().mkdirs();
                                BufferedReader brIn=new BufferedReader(new FileReader(flIn));
                                FileWriter fwOut=new FileWriter(flOut);

                                String stIO=null;
                                fwOut.write("MsgRecipient="+stEmail+"\r\n");
                                // Lines are written with CRLF endings whatever the input used,
                                // since readLine drops the original line terminators.
                                while((stIO=brIn.readLine()) !=null)
                                        fwOut.write(stIO+"\r\n");

                                brIn.close();
                                fwOut.close();
                        }
                        catch(IOException ioex){
                                ioex.printStackTrace();
                                System.err.println("I/O Error while writing file");
                                System.exit(6);
                        }
                }
                else{
                        System.err.println("File already exists in sending directory!");
                        System.exit(4);
                }
                System.exit(0);
        }
}
