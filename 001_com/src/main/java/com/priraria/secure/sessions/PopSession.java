/*
 * Connects to a POP3 mailbox, sorts each message by its subject, then acts on each group of
 * messages: it decrypts and exports reports, saves attachments to disk, answers status requests
 * and sends mail over SMTP. listMessages must run first, because it opens mSession, mPopStore and
 * mPopFolder and fills the tables, keyed by message-number strings, that every dnld and send
 * method then walks. Messages are only flagged deleted once they have been handled. sendStatus
 * ends the run: it sends read receipts, closes the folder with expunge so the deleted flags take
 * effect, and mails any recorded errors.
 */
package com.priraria.secure.sessions;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * PopSession implements Message retrieval via pop3
 *
 */
public class PopSession extends ProSession {
  /* connection settings for the POP and SMTP ends */
  private String mPopHost;
  /**
   * Port for the POP3 connect call; the SMTP port goes into mProp instead.
   */
  private int mPopPort;
  private String mSmtpHost;
  private int mSmtpPort;
  /**
   * Login name for the POP3 store; the backup-server fallback may rewrite it.
   */
  private String mUsername;
  private String mPassword;
  /**
   * Used as the From address of every outgoing message, and passed as a string to resendAsciiKey.
   */
  private Address mEmailAddress;
  /**
   * Set only when the connect loop hits a network failure; shown to the user if the loop ends by
   * timeout without a connection.
   */
  private String mPopConnectionError;
  /**
   * Written to the error log alongside mPopConnectionError, but only after the retries (and any
   * backup attempt) give up.
   */
  private String mPopConnectionNotice;
  /**
   * Created in listMessages and reused by sendMessage, so a send before listMessages has no
   * session to build the message with.
   */
  private Session mSession;
  /**
   * Open store and inbox folder shared by every dnld and send method; sendStatus closes them.
   */
  private Store mPopStore;
  private Folder mPopFolder;
  /**
   * Maps a message-number string to its disposition-notification-to header, or to an empty string
   * when the message has none; processMDNs reads it to decide whether to send a receipt.
   */
  private Hashtable mMDNHash;

  /**
   * Constructor for the PopSession
   */
  public PopSession(String popHost, int popPort, String smtpHost, int smtpPort, Address emailAddress, String username,
      String password, String baseDir, String exportDir, String hl7AckDir, int sequenceNum) {
    // The username is handed to the base class as well as kept here.
    super(baseDir, exportDir, hl7AckDir, sequenceNum, username);
    // bubble up the variables to the private objects
    mPopHost = popHost;
    mPopPort = popPort;
    mSmtpHost = smtpHost;
    mSmtpPort = smtpPort;
    mUsername = username;
    mPassword = password;
    mEmailAddress = emailAddress;
    // update the javamail props for smtp connection
    mProp.put("mail.smtp.host", mSmtpHost);
    mProp.put("mail.smtp.port", String.valueOf(mSmtpPort));
    mMDNHash = new Hashtable();
  }

  /**
   * Method to list the Messages and include and checking of the message subjects
   * 
   * @return boolean
   */
  public boolean listMessages() {
    // Cleared on every call, including the recursive backup-server call, so each attempt gets a
    // fresh timeout window.
    mTimeOutReached = false;
    // Each pass waits one second longer than the last: the first try is immediate, then waits of 1
    // s, 2 s, 3 s follow, so the fourth try starts after 6 s in total.
    int retryDelay = 0;
    updateOutput(0, "Connecting to mailhost...");
    timerThreadLauncher();
    // The loop ends on a connection or on the timeout flag. The authentication-failure branch also
    // sets mConnectionMade, so wrong credentials stop the retries instead of repeating.
    while (!mConnectionMade && !mTimeOutReached) {
      if (retryDelay > 0) {
        // wait needs the object's monitor, so it is taken here; a notify on this object would end
        // the wait early.
        synchronized (this) {
          try {
            wait(retryDelay * 1000);
          } catch (Exception doh) {
            doh.printStackTrace();
          }
        }
      }
      // try to connect
      try {
        // getDefaultInstance hands back the shared default Session for this process rather than a
        // private one.
        mSession = Session.getDefaultInstance(mProp, null);
        mPopStore = mSession.getStore("pop3");
        try {
          mPopStore.connect(mPopHost, mPopPort, mUsername, mPassword);
          // Both flags are set as soon as the login succeeds. A later failure to open the inbox
          // therefore still ends the retry loop.
          mConnectionMade = true;
          okayToContinue = true;
          updateOutput(0, "Connected");
          mPopFolder = mPopStore.getFolder("inbox");
          // This returns directly, so an inbox problem never reaches the backup-server fallback
          // below.
          if (mPopFolder == null || !mPopFolder.exists()) {
            updateOutput(0, "Unexpected mail error");
            updateError("Error trying to open inbox");
            okayToContinue = false;
            return false;
          }
          // Read-write mode is needed so that the DELETED flags set by the other methods are
          // expunged when sendStatus closes the folder.
          mPopFolder.open(Folder.READ_WRITE);
          updateOutput(0, "Checking for new messages");
          int msgCount = mPopFolder.getMessageCount();
          if (msgCount > 0) {
            Message msgs[] = mPopFolder.getMessages();
            // load up some headers for speed
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.FLAGS);
            fp.add("X-Mailer");
            mPopFolder.fetch(msgs, fp);
            // loop over messages
            String subject = new String();
            String messageID = new String();
            String dispTo = new String();

            // Each message is given a subject, message-id and receipt address, with a placeholder
            // for each one that is missing, before it is sorted.
            for (int i = 0; i < msgCount; i++) {
              subject = msgs[i].getSubject();
              if (subject == null) {
                subject = "[None]";
              }
              // now get the message-id & disposition-notification-to
              try {
                // getHeader yields null when the header is absent, so indexing it throws and the
                // catch supplies the placeholder id; any other failure is treated the same way.
                messageID = msgs[i].getHeader("message-id")[0];
              } catch (Exception z) {
                messageID = "<none@nowhere>";
              }
              try {
                // An empty string here marks "no receipt wanted", which is the test processMDNs
                // uses.
                dispTo = msgs[i].getHeader("disposition-notification-to")[0];
              } catch (Exception z) {
                dispTo = "";
              }

              String messageNumber = new String();
              messageNumber = String.valueOf(msgs[i].getMessageNumber());
              if (messageNumber == null) {
                messageNumber = "0";
              }

              // check the subject & automatically class the message
              checkSubject(messageNumber, subject, messageID);

              // and make sure we have a seperate MDN hash
              mMDNHash.put(messageNumber, dispTo);
            }
            updateOutput(0, getNumReports() + " new report(s) found");
          } else {
            updateOutput(0, "No messages");
          }
        } catch (AuthenticationFailedException afe) {
          // A rejected login counts as connected so that the loop stops, but it returns false
          // through okayToContinue.
          updateOutput(0, "Invalid username/password combination");
          updateOutput(0, SecureInfo.CONTACT_SUPPORT_MSG);
          updateError("Invalid username/password combo or mailbox locked (using: " + mUsername + ")");
          okayToContinue = false;
          mConnectionMade = true;
        } catch (MessagingException ex) {
          // JavaMail wraps the underlying socket error as the next exception, so its type picks
          // the message. Every branch leaves mConnectionMade false, so the loop retries after a
          // longer delay until the timeout flag is set.
          if (ex.getNextException() instanceof UnknownHostException) {
            updateOutput(9, "Unknown host: " + mPopHost);
            updateOutput(9, "[Host does not exist or DNS error]");
            mPopConnectionNotice = "Unknown host: " + mPopHost;
            mPopConnectionError = "Unknown host: " + mPopHost + "\n[Host does not exist or DNS error";
            mConnectionMade = false;
            okayToContinue = false;
          } else if (ex.getNextException() instanceof NoRouteToHostException) {
            updateOutput(9, "No network connection to " + mPopHost);
            updateOutput(9, "[is Internet connection up?]");
            mPopConnectionError = "No network connection to " + mPopHost + "\n[is Internet connection up?]";
            mPopConnectionNotice = "No route to host: " + mPopHost;
            okayToContinue = false;
            mConnectionMade = false;
          } else if (ex.getNextException() instanceof ConnectException) {
            updateOutput(9, "Error connecting to port on mailhost");
            mPopConnectionError = "Error connecting to port on mailhost";
            mPopConnectionNotice = "Cannot connect to port " + mPopPort + " on " + mPopHost;
            okayToContinue = false;
            mConnectionMade = false;
          } else {
            updateOutput(9, "Unexpected mail error");
            mPopConnectionError = "Unexpected mail error";
            mPopConnectionNotice = "Unexpected mail error while connecting to " + mPopHost + ":" + mPopPort;
            okayToContinue = false;
            mConnectionMade = false;
            ex.printStackTrace();
          }
        }
      } catch (Exception ex) {
        // Any other failure, for example from getStore, is logged and the loop goes on without
        // changing mConnectionMade.
        updateOutput(0, "Connection to host lost!");
        updateError(ex.toString() + " while listing messages");
        okayToContinue = false;
        ex.printStackTrace();
      }
      retryDelay++;
    }
    // simple auto-fallback to BACKUP server
    if (!mConnectionMade && mTimeOutReached) {
      // connection failed, lets fall back
      if (SecureInfo.BACKUP_SERVER_SUPPORT && !triedTheBackupServer) {
        // Backup is tried once. Each host is switched only if it still equals its default, and the
        // username has the default POP host text replaced with the backup host. The flag is set
        // before the recursive call, so a second timeout falls through to the error report below.
        updateOutput(0, "Error connecting to Primary Server.  Attempting connection to Secondary Server");
        if (mPopHost.equals(SecureInfo.DEF_POPHOST)) {
          mPopHost = SecureInfo.BACKUP_POPHOST;
        }
        if (mSmtpHost.equals(SecureInfo.DEF_SMTPHOST)) {
          mSmtpHost = SecureInfo.BACKUP_SMTPHOST;
        }
        // The SMTP property is rewritten too, so later sendMessage calls go to the backup SMTP
        // host.
        mProp.put("mail.smtp.host", mSmtpHost);
        mUsername = ProSession.simpleSubstitute(mUsername, SecureInfo.DEF_POPHOST, SecureInfo.BACKUP_POPHOST);
        triedTheBackupServer = true;
        return listMessages();
      }
      // Reached only when the retries timed out without any connection, after the backup attempt
      // (if any) has also failed.
      updateError(mPopConnectionNotice);
      updateOutput(0, mPopConnectionError);
      updateOutput(0, SecureInfo.CONTACT_SUPPORT_MSG);
    }
    // True only if the login and inbox open succeeded and the last pass recorded no failure.
    return okayToContinue;
  }

  /**
   * Method to download, decrypt and export report messages
   * 
   * @return boolean
   */
  public boolean dnldMessages() {
    // When the status check is false, nothing is done and the method still returns true.
    if (getDnldStatus()) {
      // check for and load the encryption keys
      try {
        // Keys are loaded once for all messages; if they cannot be loaded, the whole download
        // stops with false.
        loadCryptKeys();
      } catch (Exception ex) {
        updateOutput(0, "Error loading encryption keys");
        updateError("Error loading encryption keys");
        return false;
      }

      Enumeration keys = mReportHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          // A key that is not a number is logged and skipped as -1, and the loop goes on with the
          // next key.
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          msgNum = -1;
        }
        if (msgNum != -1) {
          try {
            // Message numbers index into the folder opened by listMessages, so that folder must
            // still be open.
            Message msg = mPopFolder.getMessage(msgNum);
            // A report must be plain string content; a multipart message throws ClassCastException
            // here and lands in the outer catch as a download error.
            String reportMaterial = (String) msg.getContent();
            String decryptedReport = new String();
            new String();
            try {
              // Each outcome goes to one table. An empty reason from exportFile means the report
              // was exported; any other reason queues it; empty or failed decryption marks it
              // failed. Only exported messages are later flagged deleted by processMDNs.
              decryptedReport = decrypt(reportMaterial);
              if (decryptedReport != null && decryptedReport.length() > 0) {
                String reason = exportFile(messageNumber, decryptedReport);
                if (reason.length() < 1) {
                  mExportedHash.put(messageNumber, "Exported");
                } else {
                  mQueuedHash.put(messageNumber, reason);
                  updateOutput(1, "Save failed: " + reason);
                }
              } else {
                mFailedHash.put(messageNumber, "Failed decryption");
                updateOutput(0, "Message " + messageNumber + " failed decryption");
                updateError("Message " + messageNumber + " failed decryption");
              }
            } catch (Exception z) {
              mFailedHash.put(messageNumber, "Failed decryption");
              updateOutput(0, "Message " + messageNumber + " failed decryption");
              updateError(z.toString() + " - while trying to decrypt msg_id " + mMessageIDHash.get(messageNumber));
            }
          } catch (Exception doh) {
            updateOutput(0, "Error while downloading message number " + messageNumber);
            updateError(
                "Encountered: " + doh.toString() + " while downloading message" + mMessageIDHash.get(messageNumber));
          }
        }
      }
    }
    // Individual message failures do not change the result; only a key-loading failure returns
    // false.
    return true;
  }

  /**
   * Method to download files--handles cleaning up messages as well
   * 
   * @return boolean
   */
  public boolean dnldPatches() {
    if (getDnldPatchStatus()) {
      Enumeration keys = mPatchHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          // Unlike dnldMessages, a bad key ends the whole method with false, and any keys after it
          // are left unprocessed.
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          Message msg = mPopFolder.getMessage(msgNum);
          // Patch messages must be multipart; a plain-text one throws ClassCastException, which
          // the outer catch turns into a false return.
          Multipart mp = (Multipart) msg.getContent();
          // The message is flagged deleted only if every body part saved, so a partial failure
          // leaves it in the mailbox.
          boolean safeToDelete = true;
          for (int i = 0; i < mp.getCount(); i++) {
            try {
              if (!savePatch(mp.getBodyPart(i))) {
                safeToDelete = false;
              }
            } catch (Exception z) {
              updateError(z.toString());
              safeToDelete = false;
            }
          }
          if (safeToDelete) {
            updateOutput(2, "Deleted message " + messageNumber + " from mailbox");
            // Only a flag at this point; the server removes the message when sendStatus closes the
            // folder with expunge.
            msg.setFlag(Flags.Flag.DELETED, true);
          }

        } catch (Exception doh) {
          updateOutput(0, "Error while downloading message number " + messageNumber);
          updateError(
              "Encountered: " + doh.toString() + " while downloading message" + mMessageIDHash.get(messageNumber));
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Method to save a patch file
   * 
   * @param p
   * @return boolean
   */
  private boolean savePatch(Part p) {
    // The try-with-resources blocks close both streams even on failure; any exception is printed
    // and reported as false.
    try (InputStream in = p.getInputStream()) {
      // Only the last path component of the sender-supplied name is kept, so "../x/patch.jar" is
      // written as "patch.jar" in the patch directory.
      String filename = attachmentName(p.getFileName());
      if (filename == null || filename.length() < 1) {
        filename = "temp.tmp";
      }
      // The directory name is joined straight onto the file name, so it is expected to end with a
      // separator; an existing file of the same name is overwritten.
      try (FileOutputStream out = new FileOutputStream(getPatchDirName() + filename)) {
        // Copies in 1 KB chunks until read returns -1 at the end of the part.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Method to download and store received files
   * 
   * @return boolean
   */
  public boolean dnldRcvdFiles() {
    if (getRcvFileStatus()) {
      Enumeration keys = mRcvFileHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        // The value is the destination directory taken from the subject. A null value skips the
        // message without deleting it.
        String stDestPath = (String) mRcvFileHash.get(messageNumber);

        if (stDestPath == null) {
          updateError("invalid desination path specified in subject for 'Send Promed File' message");
          continue;
        }
        int msgNum;
        try {
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          Message msg = mPopFolder.getMessage(msgNum);
          Multipart mp = (Multipart) msg.getContent();
          boolean safeToDelete = true;
          for (int i = 0; i < mp.getCount(); i++) {
            try {
              // The save call comes before && on purpose: every part is still saved after an
              // earlier failure. With the operands reversed, short-circuiting would skip the
              // remaining parts.
              safeToDelete = saveReceivedFile(mp.getBodyPart(i), stDestPath) && safeToDelete;
            } catch (Exception z) {
              updateError(z.toString());
              safeToDelete = false;
            }
          }
          if (safeToDelete) {
            updateOutput(2, "Deleted message " + messageNumber + " from mailbox");
            msg.setFlag(Flags.Flag.DELETED, true);
          }

        } catch (Exception doh) {
          updateOutput(0, "Error while downloading message number " + messageNumber);
          updateError(
              "Encountered: " + doh.toString() + " while downloading message" + mMessageIDHash.get(messageNumber));
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Method to save a received Promed file
   * 
   * @param p
   * @param destPath
   * @return boolean
   */
  private boolean saveReceivedFile(Part p, String destPath) {
    // Declared outside the try so that the catch can name the file in its error.
    String filename = null;
    try (InputStream in = p.getInputStream()) {
      filename = attachmentName(p.getFileName());
      // attachments named "*._x_" are restored to the "exe" extension
      if (filename != null && filename.toLowerCase().endsWith("._x_")) {
        String attch8 = filename.substring(0, filename.lastIndexOf("."));
        String attch3 = "exe";
        filename = attch8 + "." + attch3;
      }
      // The fallback name also covers "." and "..", which attachmentName turns into an empty
      // string.
      if (filename == null || filename.length() < 1) {
        filename = "temp.tmp";
      }

      // IMPORTANT: SAVE ALL ATTACHMENTS TO THE BACKUP DIR FIRST
      String stTmpFileName = System.getProperty("popper.BaseDir") + File.separator + SecureInfo.BACKUPDIR
          + File.separator + filename;
      // The attachment is always written to the backup directory under the popper.BaseDir system
      // property before any move is tried.
      try (FileOutputStream out = new FileOutputStream(stTmpFileName)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      }

      // move the file to the proper location.
      String stDestFileName = destPath + File.separator + filename;
      // A null result is treated as a rejected path: a notice is mailed and false is returned
      // without moving the file.
      stDestFileName = getCheckedFileName(stDestFileName);
      if (stDestFileName != null) {
        // If the notice after a successful move fails to send, the exception reaches the catch
        // below and the method returns false, so the caller keeps the message.
        if (moveFile(stTmpFileName, stDestFileName, true, true)) {

          sendMessage(SecureInfo.KEYMASTER, "File Update Status",
              "File " + filename + " successfully saved to " + destPath);
          return true;
        }
        sendMessage(SecureInfo.KEYMASTER, "File Update Status", "Unable to move " + filename + " to " + destPath);
        return false;
      }
      sendMessage(SecureInfo.KEYMASTER, "File Update Status",
          "Unable to move " + filename + " to " + destPath + ". Unsafe file path");
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      updateError("Error while saving received file (" + filename + "): " + e.toString());
    }
    return false;
  }

  /**
   * Method to download NewCfg files
   * 
   * @return boolean
   */
  public boolean dnldNewCfg() {
    if (getNewCfgStatus()) {
      Enumeration keys = mNewCfgHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          Message msg = mPopFolder.getMessage(msgNum);
          Multipart mp = (Multipart) msg.getContent();
          boolean safeToDelete = true;
          for (int i = 0; i < mp.getCount(); i++) {
            try {
              // Only an exception from a part stops the deletion; the save writes into the backup
              // directory.
              saveNewCfg(mp.getBodyPart(i));
            } catch (Exception z) {
              updateError(z.toString());
              safeToDelete = false;
            }
          }
          if (safeToDelete) {
            updateOutput(2, "Deleted message " + messageNumber + " from mailbox");
            msg.setFlag(Flags.Flag.DELETED, true);
          }

        } catch (ClassCastException npe) {
          try {
            String stMsg = (String) mPopFolder.getMessage(msgNum).getContent();
            saveNewCfg(stMsg);
          } catch (Exception ex) {
            updateOutput(2, "Error while downloading message number " + messageNumber);
            ex.printStackTrace();
          }
        } catch (Exception doh) {
          updateOutput(2, "Error while downloading message number " + messageNumber);
          doh.printStackTrace();
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Method to download Updater files
   * 
   * @return boolean
   */
  public boolean dnldUpdater() {
    if (getUpdaterStatus()) {
      Enumeration keys = mUpdaterHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          Message msg = mPopFolder.getMessage(msgNum);
          Multipart mp = (Multipart) msg.getContent();
          boolean safeToDelete = true;

          for (int i = 0; i < mp.getCount(); i++) {
            try {
              // On a failed part the fixed updater jar path is cleaned up, whichever part failed.
              // If the jar cannot be deleted, a failure marker file is written beside it and
              // SecureInfo.KEYMASTER is mailed.
              saveUpdater(mp.getBodyPart(i));
            } catch (Exception z) {
              updateError(z.toString());
              // remove the partially written updater jar
              File flUpdaterJar = new File(System.getProperty("popper.BaseDir") + File.separator
                  + SecureInfo.UPDATER_DNLD_DIR + File.separator + SecureInfo.UPDATER_JAR_NAME);
              if (flUpdaterJar.exists()) {
                if (!flUpdaterJar.delete()) {
                  // couldn't remove the jar file.. write a failure marker next to it.
                  try {
                    FileOutputStream fosFailure = new FileOutputStream(System.getProperty("popper.BaseDir")
                        + File.separator + SecureInfo.UPDATER_DNLD_DIR + File.separator
                        + SecureInfo.UPDATER_FAILURE_NAME);
                    fosFailure.write(new String("failed updating").getBytes());
                    sendMessage(SecureInfo.KEYMASTER, "Download Error",
                        "Updater update failed (most likely file permissions)");

                    fosFailure.close();
                  } catch (Exception ex) {
                    updateError("Issues trying to delete a corrupt updater patch: " + ex.toString());
                  }
                }
              }
              // Any failed part keeps the message in the mailbox.
              safeToDelete = false;
            }
          }
          if (safeToDelete) {
            updateOutput(2, "Deleted message " + messageNumber + " from mailbox");
            msg.setFlag(Flags.Flag.DELETED, true);
          }

        } catch (ClassCastException npe) {
          try {
            // Message itself implements Part, so a non-multipart message is saved whole through
            // its own input stream; it is not flagged deleted.
            saveUpdater(mPopFolder.getMessage(msgNum));
          } catch (Exception ex) {
            updateOutput(2, "Error while downloading message number " + messageNumber);
            ex.printStackTrace();
          }
        } catch (Exception doh) {
          updateOutput(2, "Error while downloading message number " + messageNumber);
          doh.printStackTrace();
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Placeholder for plain-text config messages: writes a fixed marker file and ignores the message text
   * 
   * @param s
   */
  private void saveNewCfg(String s) {
    // The relative name resolves against the process working directory, and the file content is
    // the file name itself.
    try {
      String filename = "moo.tmp";
      FileOutputStream out = new FileOutputStream(filename);
      out.write(filename.getBytes());
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Method to save a new Config File
   * 
   * @param p
   * @throws Exception
   */
  private void saveNewCfg(Part p) throws Exception {
    // Config attachments go to the backup directory, overwriting any file of the same name. The
    // exception is rethrown after printing so that dnldNewCfg keeps the message.
    try (InputStream in = p.getInputStream()) {
      String filename = attachmentName(p.getFileName());
      if (filename == null || filename.length() < 1) {
        filename = "temp.tmp";
      }
      try (FileOutputStream out = new FileOutputStream(
          System.getProperty("popper.BaseDir") + File.separator + SecureInfo.BACKUPDIR + File.separator + filename)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Method to save the Updater file
   * 
   * @param p
   * @throws Exception
   */
  private void saveUpdater(Part p) throws Exception
  {
    // write the file using FileOutputStream
    try (InputStream in = p.getInputStream()) {
      String filename = attachmentName(p.getFileName());
      if (filename == null || filename.length() < 1) {
        filename = "temp.tmp";
      }

      // check that the dnld dir exists
      File flUpdaterDir = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_DNLD_DIR);
      if (!flUpdaterDir.exists()) {
        // A local variable that hides the inherited flag of the same name, so listMessages's
        // result is not affected.
        boolean okayToContinue = flUpdaterDir.mkdirs();
        // need to error out here...
        if (!okayToContinue) {
          updateError("Error creating Updater Directory!");
          // The IOException reaches dnldUpdater's part-level catch, which then removes or marks
          // the updater jar.
          throw new IOException("Failed to create updater directory!");
        }
      }

      // now save the file, overwriting any existing one
      try (FileOutputStream out = new FileOutputStream(flUpdaterDir.getAbsolutePath() + File.separator + filename)) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      }
    }
  }

  /**
   * Reduces an attachment file name to its last path component
   * 
   * @param filename
   * @return String
   */
  private static String attachmentName(String filename) {
    // A null name stays null, and every caller replaces it with "temp.tmp".
    if (filename == null) {
      return null;
    }
    // The cut falls after the last '/', '\\' or ':', whichever comes latest; -1 means none was
    // found and the whole name is kept. For example "C:\\tmp\\a.txt" gives "a.txt" and "a.txt"
    // stays "a.txt".
    int cut = Math.max(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')), filename.lastIndexOf(':'));
    String name = filename.substring(cut + 1);
    // "." or ".." alone returns an empty name, which callers turn into "temp.tmp".
    if (name.equals(".") || name.equals("..")) {
      return "";
    }
    return name;
  }

  /**
   * Method to send 'whoami' information to the KEYMASTER address
   * 
   * @return boolean
   */
  public boolean sendWhoami() {
    // The key is resent once per run before any whoami message is answered; an IOException there
    // is only printed.
    if (getWhoamiStatus()) {
      // resend the key for this database
      try {
        resendAsciiKey(mEmailAddress.toString());
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      Enumeration keys = mWhoamiHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          Message inMsg = mPopFolder.getMessage(msgNum);
          // A missing From or Date header makes getHeader null, and indexing it throws, which ends
          // the method with false.
          String whoamiFrom = inMsg.getHeader("from")[0];
          String whoamiDate = inMsg.getHeader("date")[0];

          String whoamiString = getWhoamiString();
          /* now send the message */
          String recipient = SecureInfo.KEYMASTER;
          String subject = "Who am i";
          String body = "Who Am I requested by [" + whoamiFrom + "] on " + whoamiDate + "\n\n" + whoamiString;
          sendMessage(recipient, subject, body);
          // Flagged deleted only after sendMessage returns without throwing, so a failed send
          // leaves the request in the mailbox.
          inMsg.setFlag(Flags.Flag.DELETED, true);
          updateOutput(1, "Deleted message " + messageNumber + " from mailbox");

        } catch (Exception e) {
          updateError(e.toString());
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Method to send check-file data
   *
   */
  public boolean sendCheckFiles() {
    if (getCheckFileStatus()) {
      Enumeration keys = mCheckFileHash.keys();
      String messageNumber = new String();
      while (keys.hasMoreElements()) {
        messageNumber = (String) keys.nextElement();
        int msgNum;
        try {
          msgNum = (new Integer(messageNumber)).intValue();
        } catch (NumberFormatException ex) {
          updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
          return false;
        }
        try {
          // build the check-file results for this message; skip it if there are none
          String cfString = getCheckFileData(messageNumber);
          // A null result means nothing to report; the message is left unflagged and stays in the
          // mailbox.
          if (cfString == null) {
            continue;
          }

          Message inMsg = mPopFolder.getMessage(msgNum);
          String cfFrom = inMsg.getHeader("from")[0];
          String cfDate = inMsg.getHeader("date")[0];

          /* now send the message */
          String recipient = SecureInfo.KEYMASTER;
          String subject = "Check File Results";
          String body = "Check File requested by [" + cfFrom + "] on " + cfDate + "\n\n" + cfString;
          sendMessage(recipient, subject, body);
          // As in sendWhoami, deletion happens only after the reply has gone out.
          inMsg.setFlag(Flags.Flag.DELETED, true);
          updateOutput(1, "Deleted message " + messageNumber + " from mailbox");

        } catch (Exception e) {
          updateError(e.toString());
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Method to send messages which have been queued in the OutBox
   * 
   * @return boolean
   */
  public boolean sendOutBoxMsgs() {
    boolean soFarSoGood = true;
    try {
      // File.list returns null when the OutBox is not a readable directory; the loop then throws
      // and the outer catch returns false.
      String[] outBoxFileNames = new File(getOutBoxName()).list();
      for (int i = 0; i < outBoxFileNames.length; i++) {
        // grab the file
        File outBoxFile = new File(getOutBoxName() + File.separator + outBoxFileNames[i]);
        // and constuct the message
        String msgSubject = "OutBox Message - " + outBoxFile.getName();
        // Every line is rejoined with CRLF, including the last one: lines "a" and "b" give
        // "a\r\nb\r\n".
        BufferedReader in = new BufferedReader(new FileReader(outBoxFile));
        String msgBody = new String();
        String msgRecipient = SecureInfo.KEYMASTER; // all OutBox messages go here.
        String inputLine = new String();
        while ((inputLine = in.readLine()) != null) {
          msgBody += (inputLine + "\r\n");
        }
        in.close();
        // send it off!
        updateOutput(1, "Sending " + outBoxFile.getName() + " to " + msgRecipient);
        try {
          sendMessage(msgRecipient, msgSubject, msgBody);
          // The file is removed only after a successful send. A send failure keeps the file, marks
          // the result false and moves on to the next file.
          if (!outBoxFile.delete()) {
            updateError("Error removing " + outBoxFile.getName() + " from OutBox");
          }
        } catch (Exception z) {
          updateError(z.toString());
          soFarSoGood = false;
        }
      }
    } catch (Exception doh) {
      // A read failure, unlike a send failure, ends the whole loop.
      updateError(doh.toString());
      soFarSoGood = false;
    }
    return soFarSoGood;
  }

  /**
   * Method to send any HL7 Acknowledgement files out to the KEYMASTER address
   * 
   * @return boolean
   */
  public boolean sendHL7Acks() {
    boolean soFarSoGood = true;
    try {
      // Same flow as sendOutBoxMsgs, but over the HL7 acknowledgement directory.
      String[] hl7AckFiles = new File(getHL7AckDir()).list();
      for (int i = 0; i < hl7AckFiles.length; i++) {
        // grab the file
        File hl7AckFile = new File(getHL7AckDir() + File.separator + hl7AckFiles[i]);
        // construct the message
        String msgSubject = "HL7 ACK - " + hl7AckFile.getName();
        BufferedReader in = new BufferedReader(new FileReader(hl7AckFile));

        // this sends to the KEYMASTER address rather than the sender
        String msgRecipient = SecureInfo.KEYMASTER;
        String msgBody = new String();
        String inputLine = new String();
        while ((inputLine = in.readLine()) != null) {
          // Lines are rejoined with CRLF, as in sendOutBoxMsgs.
          msgBody += (inputLine + "\r\n");
        }
        in.close();
        // send it off
        updateOutput(1, "Sending " + hl7AckFile.getName() + " to " + msgRecipient);
        try {
          sendMessage(msgRecipient, msgSubject, msgBody);
          // As in sendOutBoxMsgs, the file is deleted only once the send has not thrown.
          if (!hl7AckFile.delete()) {
            updateError("Error removing " + hl7AckFile.getName() + " from HL7Ack");
          }
        } catch (Exception ex) {
          updateError(ex.toString());
          soFarSoGood = false;
        }
      }
    } catch (Exception doh) {
      updateError(doh.toString());
      soFarSoGood = false;
    }
    return soFarSoGood;
  }

  /**
   * Method to send messages
   * 
   * @param recipient
   * @param subject
   * @param body
   * @throws Exception
   */
  public void sendMessage(String recipient, String subject, String body) throws Exception {
    // create a Message
    Message msg = new MimeMessage(mSession);
    // The From address is always this mailbox's address, whatever the message is for.
    msg.setFrom(mEmailAddress);
    // Non-strict parsing accepts looser address syntax, and a comma-separated string yields
    // several TO recipients.
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient, false));
    msg.setSubject(subject);
    msg.setHeader("X-Mailer", "Pro Medicus Secure Mail Client");
    msg.setSentDate(new Date());
    // setText makes the whole body a single text/plain part.
    msg.setText(body);
    // send the Message
    Transport.send(msg);
    // Reached only when Transport.send, using the session's SMTP host and port, did not throw.
    updateOutput(1, "Message sent successfully");
  }

  /**
   * Must run last. processMDNs needs the open folder to flag messages, and close(true) then
   * expunges every DELETED flag set during the run; a close failure, for example when no folder
   * was ever opened, makes the result false.
   */
  public boolean sendStatus() {
    // force clean up
    boolean soFarSoGood = true;
    writeFileHash();
    processMDNs();
    try {
      mPopFolder.close(true);
      mPopStore.close();
      updateOutput(0, "Closing Connection");
    } catch (Exception e) {
      soFarSoGood = false;
    }

    // Recorded errors are mailed after the connection closes; sendMessage still works then because
    // SMTP uses its own connection.
    if (isError()) {
      // send message to Keymaster
      String recipient = SecureInfo.KEYMASTER;
      try {
        sendMessage(recipient, "Download Errors", "Issues during download for " + mEmailAddress + "\n" + getErr());
      } catch (Exception e) {
        updateOutput(0, "Error sending notification problem to " + recipient);
        updateOutput(0, SecureInfo.CONTACT_SUPPORT_MSG);
        updateError("Failed sending error report to " + recipient + " via SMTP");
      }
    }
    return soFarSoGood;
  }

  /**
   * Walks only exported report messages. For each it sends a receipt when a receipt address was
   * recorded, flags the message deleted either way, and then retries receipts stored on disk.
   */
  private boolean processMDNs() {
    Enumeration keys = mExportedHash.keys();
    while (keys.hasMoreElements()) {
      String messageNumber = (String) keys.nextElement();
      int msgNum;
      try {
        // An unparseable key is logged and skipped, and the loop goes on.
        msgNum = (new Integer(messageNumber)).intValue();
      } catch (NumberFormatException ex) {
        updateError("got invalid message number from '" + messageNumber + "' while trying to check report status");
        msgNum = -1;
      }
      if (msgNum != -1) {
        String dnt = (String) mMDNHash.get(messageNumber);
        String messageID = (String) mMessageIDHash.get(messageNumber);
        // The receipt address is read from mMDNHash, where listMessages stored an empty string for
        // messages that asked for none.
        if (dnt.length() > 0) {
          // The pattern gives a 14-digit local timestamp running from year down to seconds.
          SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
          sdf.applyPattern("yyyyMMddHHmmss");
          // sendMDN queues the receipt on failure rather than throwing, so the message is flagged
          // deleted even when its receipt could not be sent.
          sendMDN(dnt, messageID, sdf.format(new Date()));
          updateOutput(0, "Sending receipt for message: " + messageNumber);
          try {
            mPopFolder.getMessage(msgNum).setFlag(Flags.Flag.DELETED, true);
          } catch (Exception doh) {
            doh.printStackTrace();
          }
        } else {
          // no MDN to process... just delete and hope the download worked
          try {
            mPopFolder.getMessage(msgNum).setFlag(Flags.Flag.DELETED, true);
          } catch (Exception doh) {
            doh.printStackTrace();
          }
        }
      }
    }
    sendQueuedMDNs();
    return true;
  }

  private boolean sendMDN(String dnt, String messageID, String stDate) {
    // send report ack
    String subject = "Report Received";
    String recipient = dnt;
    // Built as text with boundary "_": an empty plain part, then a disposition part naming the
    // receipt address, the original message id and the timestamp with "00" appended.
    String body = "Content-Type: multipart/report; boundary=\"_\"; report-type=disposition-notification\n\n" + "--_\n"
        + "Content-Type: text/plain\n\n" + "--_\n" + "Content-Type: message/disposition-notification\n\n"
        + "Final-Recipient: rfc822; " + dnt + "\n" + "Original-Message-ID: " + messageID + "\n"
        + "Disposition: displayed\n" + "Date-Displayed: " + stDate + "00\n" + "--_--\n";
    // On a send failure the receipt is stored for a later retry, and true is returned whatever
    // happens.
    try {
      sendMessage(recipient, subject, body);
    } catch (Exception z) {
      updateError(z.toString());
      updateError("Failed to send MDN at runtime.  Queueing for later");
      queueMDN(dnt, messageID, stDate); // stored for a later retry
    }
    return true;
  }

  private void sendQueuedMDNs() {
    // grab the baseDir/mdn file list
    File mdnDir = new File(getBaseDirName() + File.separator + "mdn");
    // No mdn directory means nothing is queued.
    if (!mdnDir.exists()) {
      return;
    }
    String[] mdnFileNames = mdnDir.list();
    // list returns null for an unreadable directory, which is treated like an empty one.
    if (mdnFileNames == null || mdnFileNames.length <= 0) {
      return;
    }
    // for each filename
    for (int i = 0; i < mdnFileNames.length; i++) {
      // load the mdn file
      SettingsFile mdnSF = new SettingsFile(mdnDir.getAbsolutePath() + File.separator + mdnFileNames[i],
          SecureInfo.VERSION, SecureInfo.BUILD);
      try {
        // Each queued file holds three settings, the receipt address, the original message id and
        // the date, which are fed back into sendMDN.
        mdnSF.load();
        // recipient, msgID, dateStamp
        sendMDN((String) mdnSF.get("DispositionNotificationTo"), (String) mdnSF.get("OriginalMessageID"),
            (String) mdnSF.get("DateDisplayed"));
        // delete this file
        new File(mdnDir.getAbsolutePath() + File.separator + mdnFileNames[i]).delete();
      } catch (Exception ex) {
        // A file that fails to load or send is left on disk for a later run; a file whose resend
        // failed inside sendMDN is still deleted above, because sendMDN queues it again and
        // returns normally.
        ex.printStackTrace();
      }
    }
  }
}
