/*
 * Command-line setup of an extra user. It checks that the given username and password are
 * alphanumeric and verifies them against the remote service through the configured proxy. It then
 * generates a key pair for the user, copies the public key to the outbox directory, and sends it
 * as a message. Finally it records "username|password;" in the MultipleUsers setting. The settings
 * file is saved only after every earlier step has succeeded, so a failure leaves no new entry.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.encryption.BouncyCastleKeyGen;
import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class NewUserCLI {

    public static boolean isAlphaNumeric(String str)
    {
        // The * also accepts the empty string. Allowing only letters and digits keeps the '|' and
        // ';' separators used in MultipleUsers out of the values.
        String pattern= "^[a-zA-Z0-9]*$";
        return str.matches(pattern);
    }

    public static void main(String[] args) throws Exception{
        String pubKeyDir  = SecureInfo.CRYPTODIR+File.separator;
        String privKeyDir = SecureInfo.CRYPTODIR+File.separator;

        if(args.length != 2){
              System.out.println("Usage: AddUser <username> <password>");
              System.exit(1);
        }else{
            String username=args[0];
            String password=args[1];

            if(!isAlphaNumeric(username) || !isAlphaNumeric(password)){
                System.err.println("Username and/or Password is invalid must be alphanumeric only");
                System.exit(1);
            }else{

                SettingsFile settingsFile;
                boolean validUser=false;

                // Create the settings object
                settingsFile = new SettingsFile(SecureInfo.SETTINGS_FILE_NAME,SecureInfo.VERSION,SecureInfo.BUILD);

                // Load settings from disk
                settingsFile.load();

                // Get the current Multiple User configuration
                String multipleUsers=(String)  settingsFile.get("MultipleUsers");

                // Any failure here, including a missing or non-numeric ProxyPort, is printed and
                // leaves validUser false, which exits with status 1.
                try {
                    System.out.println("Validating User Credentials");
                    validUser = HttPopSession.validatePassword(username,
                            password,
                            (String)  settingsFile.get("ProxyHost"),
                            new Integer((String)  settingsFile.get("ProxyPort")),
                            (String)  settingsFile.get("ProxyUsername"),
                            (String)  settingsFile.get("ProxyPassword"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!validUser){
                    System.err.println("Unable to validate user");
                    System.exit(1);
                }else{

                    System.out.println("User Details valid");

                    // A value of "0" means no users yet, and the setting must exist, since a null
                    // here throws. For example, "0" with user u1 and password p1 becomes "u1|p1;",
                    // and a later user is appended after it.
                    if(multipleUsers.equals("0"))
                        multipleUsers="";

                    multipleUsers+=String.format("%s|%s;",username,password);


                    System.out.println("Generating Keypair for user: "+username);

                    // Generate a new key pair for this user
                    BouncyCastleKeyGen keyGen = new BouncyCastleKeyGen(
                            privKeyDir+SecureInfo.SECRINGNAME(username),
                            pubKeyDir+SecureInfo.PUBRINGNAME(username),
                            username);
                    // Both key rings are written under CRYPTODIR, with file names derived from the
                    // username by SecureInfo.
                    keyGen.generateKeyPair();

                    System.out.println("KeyPair Generated");

                    // Copy public key to the outbox dir
                    FileUtils.copyFile(
                                                new File(pubKeyDir+SecureInfo.PUBRINGNAME(username)),
                                                new File(SecureInfo.OUTBOXDIR+File.separator+SecureInfo.PUBRINGNAME(username)));

                    // Unlike the validation step, failures from here on propagate out of main, so
                    // the setting is not saved.
                    System.out.println("Uploading public key to Medmail");

                    // Public key
                    HttPopSession.sendMessage("keymaster@medmail.example",
                            "OutBox Message - promed.asc",
                            FileUtils.readFileToString(new File(pubKeyDir+SecureInfo.PUBRINGNAME(username))),
                            null,
                            username,
                            password,
                            (String)  settingsFile.get("ProxyHost"),
                            new Integer((String)  settingsFile.get("ProxyPort")).intValue(),
                            (String)  settingsFile.get("ProxyUsername"),
                            (String)  settingsFile.get("ProxyPassword"));

                    settingsFile.put("MultipleUsers",multipleUsers);
                    settingsFile.save("New User Added"+new Date().toString());
                    System.out.println("Done!");
                }

            }
        }
    }
}
