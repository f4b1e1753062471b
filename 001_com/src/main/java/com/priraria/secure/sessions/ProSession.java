/*
 * Manages the local file side of a session driven by incoming mail. It sorts incoming messages by
 * subject into per-kind tables and flags. It saves report content to an export folder as numbered
 * files, and falls back to a spool folder when that save fails. Spooled files are tracked by
 * message ID in mFileHash and mTimeHash, which are loaded from a store file at construction and
 * written back by writeFileHash. Progress goes through updateOutput and failures through
 * updateError, each appending to a log under the base folder and to an in-memory string. The
 * constructor builds every path and table, and checkSubject fills the tables that the status
 * getters and exportQueued read.
 */
package com.priraria.secure.sessions;

import com.priraria.secure.Database;
import com.priraria.secure.DirTree;
import com.priraria.secure.IMessageSubscriber;
import com.priraria.secure.encryption.BouncyCastleCrypt;
import com.priraria.secure.helpers.HL7Parser;
import com.priraria.secure.helpers.PCIdentifier;
import com.priraria.secure.helpers.PitParser;
import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Keeps per-run state for one user. Paths are derived once in the constructor, and the tables
 * checkSubject fills are keyed by message number, while mFileHash and mTimeHash are keyed by
 * message ID.
 */
public class ProSession 
{

  /**
   * After the constructor this always ends with the platform separator, so other paths are built
   * from it by plain concatenation.
   */
  protected String mBaseDir;
  private String mQueueDir;
  private String mExportDir;
  private String mPatchDirName;
  private String mOutBox;
  private String mHL7AckDir;
  /**
   * Store file inside the spool folder, with one line per spooled message: ID, file name and store
   * time in epoch seconds, separated by char 7.
   */
  private String mStoreHashFileName;
  private String mPGPDir;
  private String mSecRingName;
  protected String mPubRingName;
  private String mDirSeparator;
  private String mReceiptDir;
  private String username;
  /**
   * Time-of-day stamp for each lastrun.log line; S prints milliseconds without padding, so 7 ms
   * shows as 14:05:09.7.
   */
  public static SimpleDateFormat sdfLog = new SimpleDateFormat("HH:mm:ss.S");

  /**
   * Created on first use by loadCryptKeys or encrypt; decrypt needs one of them to have run first.
   */
  private BouncyCastleCrypt mCryptSession;

  /**
   * Numbers exported files, spooled files and MDN files; it advances after each successful export,
   * each queue attempt and each MDN written.
   */
  private int mSequenceNum;

  /**
   * Counts report and address-book-update messages that checkSubject marked for download during
   * this session.
   */
  protected int mNumReports;

  /**
   * Verbosity threshold: updateOutput shows a message only when its level is at most this value.
   * It starts at 0, so only level-0 messages are shown until setDebugLevel is called.
   */
  private int mDebug;
  private String mOutput;
  protected String mError;
  private String mWhoamiString;

  /**
   * Each flag is set only by checkSubject when a message of the matching kind is seen, and read
   * through the public status getters.
   */
  protected boolean mDnldReg;
  protected boolean mWhoamiReg;
  protected boolean mReportSenderUpdateReg;
  protected boolean mDnldPatchReg;
  protected boolean mNewCfgReg;
  protected boolean mCheckFileReg;
  protected boolean mRcvFileReg;
  protected boolean mUpdaterReg;
  protected boolean mIsError;
  private boolean mIsMac;

  /**
   * While this is false, every flag getter below returns false whatever its flag holds.
   */
  protected boolean okayToContinue=true;

  /**
   * Set on the Swing event thread by timerThreadLauncher once mTimeOut seconds have passed.
   */
  protected boolean mTimeOutReached=false;
  protected int mTimeOut=SecureInfo.DEF_TIMEOUT;
  protected boolean mConnectionMade=false;
  /**
   * While true, exported and spooled reports use mForcedExt in place of the extension derived from
   * their content; receipts keep the receipt extension.
   */
  private boolean mUseForcedExt=SecureInfo.DEF_USE_FORCED_EXTENSION;
  private String mForcedExt=SecureInfo.DEF_FORCED_EXTENSION;

  /**
   * Guards loadCryptKeys so the key rings are read at most once per session.
   */
  private boolean keysLoaded=false;
  protected boolean blUseSenderReceipts=false;
  protected boolean blUseSenderLogging=false;

  protected boolean triedTheBackupServer=false;

  /**
   * When true, a parsed report is exported under a name built from patient, date and test rather
   * than a bare sequence number.
   */
  protected Boolean mPatDetailsAsFileName=false;
  /*
   * let's work out if formal patient details should be in filename
   */
  public void setPatientInfoAsFileName(Boolean usePatInfo) 
  {
    mPatDetailsAsFileName = usePatInfo;
  }

  protected Properties mProp;
  /**
   * Maps a message ID to its spooled file name relative to mQueueDir; mTimeHash holds that entry's
   * store time, in epoch seconds as a string, under the same key.
   */
  protected Hashtable mFileHash;
  protected Hashtable mTimeHash;
  /**
   * Maps a message number to its message ID for report, HL7 and receipt subjects; queueMessage
   * uses it to turn a number into the key for the spool tables.
   */
  protected Hashtable mMessageIDHash;
  protected Hashtable mWhoamiHash;
  protected Hashtable mReportSenderUpdateHash;
  protected Hashtable mExportedHash;
  protected Hashtable mBounceHash;
  protected Hashtable mQueuedHash;
  protected Hashtable mPatchHash;
  protected Hashtable mNewCfgHash;
  protected Hashtable mReportHash;
  protected Hashtable mFailedHash;
  protected Hashtable mCheckFileHash;
  protected Hashtable mRcvFileHash;
  protected Hashtable mUpdaterHash;
  protected Hashtable mDeleteHash; // disable/enable messages to delete

  /**
   * Seconds in seven days (7 * 24 * 3600); writeFileHash expires spool entries at least this old.
   */
  private static final int WEEK=604800;
 
  private ArrayList<IMessageSubscriber> messageSubscribers = new ArrayList<IMessageSubscriber>();

  public boolean disabled =false;
  /**
   * Hardware ID that disable and enable subjects must name, compared in lower case.
   */
  private String machineID = PCIdentifier.getHardwareID();

  /**
   * Requires non-null baseDir and exportDir. For example, baseDir "/data/app" becomes
   * "/data/app/", and the spool path becomes that plus SPOOLDIR and a separator.
   */
  public ProSession(String baseDir, 
                    String exportDir,
                    String hl7AckDir, 
                    int sequenceNum,
                    String username)
  {
    mBaseDir=baseDir;
    // lastIndexOf + 1 equals the length only when the string already ends with a separator. For
    // "/data" it is 1 against 5, so one is appended; an empty string gives 0 against 0 and is left
    // empty.
    if (mBaseDir.lastIndexOf(File.separator)+1 != mBaseDir.length()){
      mBaseDir+=File.separator;
    }
    mQueueDir=mBaseDir+SecureInfo.SPOOLDIR+File.separator;
    mExportDir=exportDir;
    if (mExportDir.lastIndexOf(File.separator)+1 != mExportDir.length()){
      mExportDir+=File.separator;
    }
    // create the export path in case it doesn't exist yet
    try {
      File exportFL = new File(mExportDir);
      exportFL.mkdirs();
    }
    catch (SecurityException ex){
      ex.printStackTrace();
    }
    //reports are in mExportDir
    mStoreHashFileName=mQueueDir+SecureInfo.STOREFILE;
    mPatchDirName=mBaseDir+SecureInfo.PATCHDIR+File.separator;
    mOutBox=mBaseDir+SecureInfo.OUTBOXDIR+File.separator;
    // A null or empty value falls back to a folder under the base; a supplied value is used as
    // given, with no trailing separator added.
    if (hl7AckDir != null && hl7AckDir.length() != 0) {
      mHL7AckDir=hl7AckDir;
    } else {
      mHL7AckDir=mBaseDir+SecureInfo.HL7_ACK_DIR_NAME+File.separator;
    }   
    mPGPDir=mBaseDir+SecureInfo.CRYPTODIR+File.separator;
    // The session writes into these folders, so a fresh install folder gets them here
    for (String dir : new String[] {mQueueDir, mPatchDirName, mOutBox, mHL7AckDir, mPGPDir,
        System.getProperty("popper.BaseDir") + File.separator + SecureInfo.BACKUPDIR})
    {
      // mkdirs returns false when a folder already exists or cannot be made. The result is
      // ignored, so failures surface later when files are written. If popper.BaseDir is unset,
      // concatenation makes the last path start with "null".
      new File(dir).mkdirs();
    }
    mSecRingName=mPGPDir+SecureInfo.SECRINGNAME(username);
    mPubRingName=mPGPDir+SecureInfo.PUBRINGNAME(username);

    this.username = username;

    mSequenceNum=sequenceNum;
    mNumReports=0;
    mDnldReg=false;
    mWhoamiReg=false;
    mCheckFileReg=false;
    mRcvFileReg=false;
    mUpdaterReg=false;
    mDnldPatchReg=false;
    mNewCfgReg=false;
    mIsError=false;          
    mWhoamiString=new String();

    // Runs before resetErr. An error while writing the logs sets mIsError, and its text is then
    // cleared from mError by resetErr while mIsError stays true.
    createLogFiles();
    resetOutput();
    resetErr();

    /* is it a mac? */
    mProp=System.getProperties();

    // The tables must exist before the getFileHash call at the end of the constructor fills
    // mFileHash and mTimeHash.
    mFileHash = new Hashtable();
    mTimeHash = new Hashtable();
    mMessageIDHash = new Hashtable();
    // Any os.name containing "mac", in any case, turns on the Mac byte filtering in exportFile.
    if (mProp.getProperty("os.name").toLowerCase().indexOf("mac") != -1)
    {
      mIsMac=true;
    } 
    else 
    {
     mIsMac=false;
    }

    mWhoamiHash= new Hashtable();
    mReportSenderUpdateHash = new Hashtable();
    mCheckFileHash= new Hashtable();
    mRcvFileHash= new Hashtable();
    mUpdaterHash= new Hashtable();
    mExportedHash= new Hashtable();
    mDeleteHash= new Hashtable();
    mBounceHash= new Hashtable();
    mQueuedHash= new Hashtable();
    mPatchHash= new Hashtable();
    mNewCfgHash= new Hashtable();
    mReportHash= new Hashtable();
    mFailedHash= new Hashtable();
    // Reloads spool entries saved by an earlier run; a missing store file leaves both tables
    // empty.
    getFileHash(new File(mStoreHashFileName));
  }

  /**
   * Must be called before a receipt is exported or a spooled receipt is moved; until then
   * mReceiptDir is null and such paths begin with "null".
   */
  public void setReceiptDir(String stRcptDir)
  {
    if (stRcptDir.lastIndexOf(File.separator)+1 != stRcptDir.length())
    {
      stRcptDir+=File.separator;
    }
    mReceiptDir = stRcptDir;
  }


  public String getUsername()
  {
    return username;
  }
  
  public void setSenderReceipts(boolean useSenderReceipts)
  {
    blUseSenderReceipts=useSenderReceipts; 
  }

  public void setSenderLogging(boolean useSenderLogging)
  {
    blUseSenderLogging=useSenderLogging; 
  }

  /**
   * Rewrites the store file from mFileHash, truncating it first. Entries that expire and are
   * deleted here stop being written, but they remain in the in-memory tables.
   */
  protected void writeFileHash()
  {
    try (FileWriter out=new FileWriter(mStoreHashFileName))
    {
      Enumeration hashKeys=mFileHash.keys();
      Date timeNow=new Date();
      // Ages are compared in whole seconds, the same unit that getTimeString stores.
      Long secondsSinceEpoch=new Long(timeNow.getTime()/1000);

      // entries older than a week are removed along with their queued file
      while (hashKeys.hasMoreElements())
      {
        String key = hashKeys.nextElement().toString();
        // Expects a time for every file entry; getFileHash and queueMessage always add the two
        // together. A missing time would throw, end the loop, and leave only the lines already
        // written.
        Long hashSeconds = new Long(mTimeHash.get(key).toString());
        // Example: stored at 1000000 and now 1604800 gives an age of 604800, which is not below
        // WEEK, so the entry is expired.
        if (secondsSinceEpoch-hashSeconds<WEEK)
        {
          // Line format that getFileHash reads back: ID, char 7, file name, char 7, seconds,
          // newline.
          out.write(key + ((char) 7) + mFileHash.get(key) + ((char) 7) + mTimeHash.get(key)+"\n");
        }
        else // its been sitting in the queue for a week
        {
          // remove it; keep the entry if the file can't be deleted
          File staleFile= new File(mQueueDir + mFileHash.get(key).toString());
          // Only a successful delete drops the entry. Otherwise it is written back unchanged and
          // checked again on the next save.
          if (staleFile.delete())
          {
            updateError("File ("+mFileHash.get(key)+") and message-id ("+key+") are stale (haven't been in mailbox for over one week). Removed(this just means that if they DO appear in mailbox in future they will treated like a new report)");
          }
          else
          {
            out.write(key + ((char) 7) + mFileHash.get(key) + ((char) 7) + mTimeHash.get(key)+"\n");
          }
        }
      }
    }
    catch (Exception doh)
    {
      updateError(doh.toString());
    }
  }


  /**
   * Each subscriber gets every message updateOutput shows, on the caller's thread, in subscription
   * order.
   */
  public void subscribeToMessage(IMessageSubscriber callback)
  {
    this.messageSubscribers.add(callback);
  }

  public void unSubscribeToMessage(IMessageSubscriber callback)
  {
    this.messageSubscribers.remove(callback);
  }

  /**
   * Parses the store file written by writeFileHash and skips lines with no char 7. StringTokenizer
   * drops empty fields, so a line with too few tokens throws, which ends loading with only the
   * earlier lines kept.
   */
  private void getFileHash(File serialHashFile)
  {
    if (serialHashFile.exists())
    {
      try (BufferedReader in = new BufferedReader(new FileReader(serialHashFile)))
      {
        String inLine;
        while ((inLine = in.readLine()) != null)
        {
          if (inLine.indexOf((char) 7)!=-1)
          {
            StringTokenizer token = new StringTokenizer(inLine, ((char) 7)+"");
            String messageID = token.nextToken();
            String fileName = token.nextToken();
            String storeDate = token.nextToken();
            mFileHash.put(messageID, fileName);
            mTimeHash.put(messageID, storeDate);
          }
        }
      }
      catch (Exception doh)
      {
        updateError(doh.toString());
      }
    }
  }

  /**
   * Classifies one message by a substring test of each subject constant against the lowercased
   * subject; the first matching branch wins, in the order below. A report, HL7 result or receipt
   * that was spooled in an earlier run is moved straight to export instead of being marked for
   * download.
   */
  protected void checkSubject(String messageNumber, String subject, String messageID)
  {
    String dirTree = null;

    if (subject.toLowerCase().indexOf(SecureInfo.REPORT_SUBJECT) != -1 || subject.toLowerCase().indexOf(SecureInfo.HL7_SUBJECT) != -1 || subject.toLowerCase().indexOf(SecureInfo.RECEIPT_SUBJECT) != -1) 
    {

      // Recorded for every report, HL7 result or receipt, so that queueMessage can later find the
      // message ID from the number.
      mMessageIDHash.put(messageNumber, messageID);
      if (subject.toLowerCase().indexOf(SecureInfo.REPORT_SUBJECT) != -1 || subject.toLowerCase().indexOf(SecureInfo.HL7_SUBJECT) != -1) 
      {
        updateOutput(0, messageNumber + " is a REPORT");
      } 
      else 
      {
        updateOutput(0, messageNumber + " is a RECEIPT");
      }
      // A message whose ID is still in mFileHash with its file present is moved from the spool,
      // not downloaded again.
      if (isQueued(messageID)) 
      {
        updateOutput(1, "We already have " + messageNumber + ". I'll try and move it");
        String reason = exportQueued(messageID);
        // exportQueued returns an empty string on success and a reason otherwise.
        if (reason.length() < 1) 
        {
          updateOutput(0, "Moved previously spooled report ("+ messageNumber + ") to "+ (new File(mExportDir)).getAbsolutePath());
          mExportedHash.put(messageNumber, messageID);
        } 
        else 
        {
          updateOutput(0, "Couldn't save previously spooled message " + messageNumber);
          updateError("Error exporting previously spooled report (" + messageNumber + ") on " + reason);
          // Keeps the failure reason under the message number; the file stays in the spool.
          mQueuedHash.put(messageNumber, reason);
        }
      } 
      else 
      {
        // New messages go into mReportHash, whose size getRemainingReportCount reports.
        mReportHash.put(messageNumber, messageID);
        mDnldReg = true;
        mNumReports += 1;
      }
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.REPORT_SENDER_UPDATE_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a Report Sender Address Book Update");
      // Address-book updates are also counted as reports and added to mReportHash, so they
      // download together with them.
      mReportSenderUpdateReg = true;
      mReportSenderUpdateHash.put(messageNumber, messageID);
      mDnldReg = true;
      mReportHash.put(messageNumber, messageID);
      mNumReports += 1;
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.WHOAMI_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a WHO AM I");
      mWhoamiReg = true;
      mWhoamiHash.put(messageNumber,messageID); 
    }
    else if (subject.toLowerCase().indexOf(SecureInfo.LISTDIR_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a STATUS MESSAGE");
      // Listing requests reuse the who-am-I flag and table. They also write the base folder's tree
      // into the outbox.
      mWhoamiReg = true;
      mWhoamiHash.put(messageNumber,messageID);
      // put the directory tree in the outbox
      dirTree = (new DirTree(mBaseDir)).getTree();
      try 
      {
        // Overwrites any earlier listing in the outbox. A write failure is only printed, and the
        // message stays recorded.
        FileWriter fw = new FileWriter(mOutBox+SecureInfo.LISTDIR_FILENAME);
        fw.write(dirTree);
        fw.close();
      } 
      catch (IOException ioex) 
      {
        ioex.printStackTrace();
      }
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.PATCH_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a SOFTWARE UPDATE");
      mDnldPatchReg=true;
      mPatchHash.put(messageNumber, messageID);
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.NEWCFG_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a SETTINGS UPDATE");
      mNewCfgReg=true;
      mNewCfgHash.put(messageNumber, messageID);
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.CHECKFILE_SUBJECT) != -1 && subject.length() > SecureInfo.CHECKFILE_SUBJECT.length()+1 ) 
    {
      updateOutput(0, messageNumber + " is a STATUS MESSAGE");

      mCheckFileReg=true;

      // The length test needs the subject to be at least two characters longer than the keyword.
      // The name is whatever follows the keyword and one separator, trimmed, in its original case.
      // For example, if the keyword were "checkfile", "CheckFile conf/app.ini" gives
      // "conf/app.ini".
      String stFilename = subject.substring(subject.toLowerCase().indexOf(SecureInfo.CHECKFILE_SUBJECT) + SecureInfo.CHECKFILE_SUBJECT.length()+1).trim();
      updateOutput(10, "I have been asked to check if "+stFilename+" exists");

      // Stores the requested file name rather than the message ID; getCheckFileData reads it back
      // by message number.
      mCheckFileHash.put(messageNumber, stFilename);
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.SENDFILE_SUBJECT) != -1 && subject.length() > SecureInfo.SENDFILE_SUBJECT.length()+1 ) 
    {

      updateOutput(0, messageNumber + " is a CONFIG UPDATE");

      mRcvFileReg=true;

      String stFilename = subject.substring(subject.toLowerCase().indexOf(SecureInfo.SENDFILE_SUBJECT) + SecureInfo.SENDFILE_SUBJECT.length()+1).trim();
      updateOutput(10, "I have been asked to receive "+stFilename+".");

      mRcvFileHash.put(messageNumber, stFilename);
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.CLINICALUPDATE_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is a "+SecureInfo.PMCLINICAL_PRODUCT_NAME+" UPDATE");
      mRcvFileReg=true;
      // Stores a fixed folder constant in place of a file name.
      mRcvFileHash.put(messageNumber, SecureInfo.CLINICAL_UPDATE_DIR);
    } 
    else if (subject.toLowerCase().indexOf(SecureInfo.UPDATER_SUBJECT) != -1) 
    {
      updateOutput(0, messageNumber + " is an UPDATER UPDATE ");
      mUpdaterReg=true;
      mUpdaterHash.put(messageNumber, messageID);
    } 
    else if(subject.toLowerCase().startsWith(SecureInfo.DISABLE_SUBJECT))
    {
      updateOutput(1, messageNumber + " is an Disable Message");
      // The keyword must begin the subject and the second space-separated word must equal this
      // machine's ID. Subjects naming another machine are logged but not recorded.
      String[] disableWords = subject.toLowerCase().split(" ");
      if (disableWords.length > 1 && disableWords[1].equals(machineID.toLowerCase()) )
      {
        mDeleteHash.put(messageNumber, messageID);
        // Plain public field that holds its value only for the life of this object; nothing here
        // saves it.
        disabled =true;
      }     
    }
    else if(subject.toLowerCase().startsWith(SecureInfo.ENABLE_SUBJECT))
    {
      updateOutput(1, messageNumber + " is an Enable Message");
      String[] enableWords = subject.toLowerCase().split(" ");
      if (enableWords.length > 1 && enableWords[1].equals(machineID.toLowerCase()) )
      {
        mDeleteHash.put(messageNumber, messageID);
        disabled =false;
      }
    }
    else 
    {
      // Unknown subjects are logged as errors, recorded in mBounceHash and set the download flag,
      // but are not counted in mNumReports.
      updateOutput(1, messageNumber + " is not a known message type!");
      mBounceHash.put(messageNumber, messageID);
      updateError("Message " + messageID + " in my mailbox has wrong subject: '" + subject + "'.");
      mDnldReg=true;
    }
  }


  /**
   * Truncates lastrun.log and error.log and writes a header line to each, so both logs cover only
   * the current run.
   */
  private void createLogFiles()
  {
    try
    {
      FileWriter lastRun= new FileWriter(mBaseDir + "lastrun.log");
      lastRun.write("Last run on: " + (new Date()).toString()+"\r\n");
      lastRun.close();
      FileWriter errorLog= new FileWriter(mBaseDir + "error.log");
      errorLog.write("Errors from: " + (new Date()).toString()+"\r\n");
      errorLog.close();
    }
    catch (Exception doh)
    {
      updateError(doh.toString());
    }
  }

  public void resetOutput()
  {
    mOutput = "";
  }

  private void resetErr()
  {
    mError = "";
  }

  /**
   * Every call sets mIsError, appends to mError, and opens, appends to and closes error.log. If
   * that write fails it reports to standard output instead of calling itself again.
   */
  public void updateError(String outputMessage)
  {
    mIsError = true;
    mError = mError + outputMessage + "\r\n";
    System.err.println(outputMessage);
    try
    {
      FileWriter errorLog = new FileWriter(mBaseDir + "error.log", true);
      errorLog.write(outputMessage+"\r\n");
      errorLog.close();
    }
    catch (Exception doh)
    {
      System.out.println(doh.toString() + " while trying to notify the following error:\r\n" + outputMessage);
      doh.printStackTrace();
    }
  }

  /**
   * Exports as a report. The three-argument form treats a non-null name as a receipt.
   */
  protected String exportFile(String uid, String content) 
  {
    return exportFile(uid, content, null);
  }
  
  /**
   * Writes content to its export path and returns "" on success. On failure it tries the spool and
   * returns a reason starting "client: " when spooling worked or "server: " when it did not. The
   * name comes from the receipt name, the parsed patient details, or the next free sequence
   * number.
   */
  protected String exportFile(String uid, String content, String myName) 
  {

    PitParser pp=null;
    String fileExtension;

    // Content starting with "001 " is parsed as a PIT report and logged to the report log before
    // it is saved.
    if (content.startsWith("001 ")) 
    {
      fileExtension = SecureInfo.PIT_EXTENSION;
      pp=new PitParser(content);
      updateOutput(0, "Received report from " + pp.getProvider());
      reportLogEntry(pp.getReferrer(),pp.getPatient(),pp.getTestName(),pp.getPerformedDate(),pp.getProvider(),pp.getRunNumber(), username);
    } 
    else if(content.startsWith("MSH|"))
    {
      fileExtension= SecureInfo.HL7_EXTENSION;
      // HL7Parser is held in the PitParser variable, so both formats share the getters used below.
      pp= new HL7Parser(content);
      reportLogEntry(pp.getReferrer(),pp.getPatient(),pp.getTestName(),pp.getPerformedDate(),pp.getProvider(),pp.getRunNumber(), username);
      updateOutput(0, "Received HL7 result from " + pp.getProvider());
    } 
    else 
    {
      // Any other content is saved as text with no report-log entry; pp stays null, so patient
      // naming is skipped.
      fileExtension = SecureInfo.TXT_EXTENSION;
    }

    if (mUseForcedExt)
      fileExtension = mForcedExt;

    String fileName=new String();

    if (myName != null)
    {
      // it's a receipt!
      if (!blUseSenderReceipts)
        return "";
    
      fileName = new String(mReceiptDir + myName + "." + SecureInfo.RECEIPT_EXTENSION);
    }
    else if (mPatDetailsAsFileName && pp!=null) 
    {

      // Each character other than letters, digits, dot and hyphen becomes an underscore, so
      // "Smith, J" becomes "Smith__J".
      String sanitisedPatient=pp.getPatient().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
      String sanitisedTest=pp.getTestName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
      String sanitisedDate=pp.getPerformedDate().replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

      // Patient-based names do not search for a free number; a name already taken reaches the
      // exists check below and is spooled.
      fileName = mExportDir + SecureInfo.REPORT_PREFIX + mSequenceNum + " " + 
                 sanitisedPatient + " " +
                 sanitisedDate + " " +
                 sanitisedTest + "." + fileExtension;
    } 
    else 
    {
      fileName = new String(mExportDir + SecureInfo.REPORT_PREFIX + mSequenceNum + "." + fileExtension);
      // The loop below advances the number until a name is free, stopping at 10000. With
      // mSequenceNum 5 and files 5 and 6 present, the report is written as 7.
      File reportExistsCheck= new File(fileName);

      // avoid overwriting reports
      while (reportExistsCheck.exists() && mSequenceNum<10000)
      {
        mSequenceNum++;
        fileName = mExportDir + SecureInfo.REPORT_PREFIX + mSequenceNum + "." + fileExtension;
        reportExistsCheck= new File(fileName);
      }
    }

    File checkFile = new File(fileName);
    if (checkFile.exists()) 
    {
      // An existing target is never overwritten; the content is spooled and a reason returned
      // instead.
      if (queueMessage(uid, content, myName)) 
      {
        updateOutput(0, "Queuing message locally");
        updateError("Error saving message " + uid + ": " + checkFile.getAbsolutePath() + " already exists");
        return "client: " + checkFile.getAbsolutePath() + " already exists [haven't imported for a while?]";
      } 
      else 
      {
        updateOutput(0, "Error saving message");
        updateError("Error trying to queue message " + uid + ": a " + checkFile.getName() + " already lives in the queue");
        File queueDir = new File(mQueueDir);
        String errString = null;
        if (!queueDir.exists()) 
        {
          errString = mQueueDir + " is not present!";
        } 
        else if (!queueDir.canWrite()) 
        {
          errString = mQueueDir + " exists but I can't write to it!";
        } 
        else 
        {
          errString =  "a report named " + checkFile.getName() + " is already in the queue";
        }
        return "server: " + errString;
      }
    }

    try 
    {
      FileOutputStream outFile = new FileOutputStream(fileName);
      // Encoded with the platform default charset.
      byte[] baContent = content.getBytes();

      // Copies bytes with three changes: the first of two consecutive CRs is skipped, NUL bytes
      // are dropped, and on Mac LF bytes are dropped. For example, CR CR LF becomes CR LF, or just
      // CR on Mac.
      for (int i=0;i<baContent.length;i++)
      {
        if (i < (baContent.length - 1) && baContent[i]==13 && baContent[i+1]==13)
        {
          i++;
        }
        if (baContent[i] != 0 && (baContent[i] != 10 || !mIsMac))
        {
          outFile.write(baContent[i]);
        }
      }
      outFile.close();
    }
    catch (Exception doh)
    {
      // Any failure while opening or writing falls back to the spool. The reason reports the
      // export folder as missing or unwritable, based only on whether it exists.
      String errString = null;

      doh.printStackTrace();

      if (queueMessage(uid, content, myName))
      {
        File exportDir = new File(mExportDir);
        if (!exportDir.exists())
        {
          errString = mExportDir + " does not exist";
        } 
        else
        {
          errString = mExportDir + " exists but can not be written to by current user";
        }
        updateOutput(0, "Queuing message locally");
        updateError("Error saving message " + uid + ": " + errString);
        return "client: " + errString;
      } 
      else 
      {
        updateOutput(0, "Error saving message");
        updateError("Error trying to queue message " + uid + ": a " + checkFile.getName() + " already lives in the queue");
        File queueDir = new File(mQueueDir);
        if (!queueDir.exists()) 
        {
          errString = mQueueDir + " is not present!";
        } 
        else if (!queueDir.canWrite()) 
        {
          errString = mQueueDir + " exists but I can't write to it!";
        } 
        else 
        {
          errString = "a file named " + checkFile.getName() + " is already in the queue";
        }
        return "server: " + errString;
      }
    }

    // The number advances only after a successful write, so the next report takes the following
    // number.
    mSequenceNum++;
    updateOutput(0, "Report saved");
    return "";
  }

  private boolean queueMessage(String uid, String content)
  {
    return queueMessage(uid, content, null);
  }

  /**
   * Writes the raw content, without exportFile's byte filtering, into the spool and records it
   * under the ID that mMessageIDHash maps uid to. Returns false when the spool name is taken or
   * any step throws.
   */
  private boolean queueMessage(String uid, String content, String myName)
  {
    try
    {
      String fileExtension;
      if (content.indexOf("001 ") == 0) 
      {
        fileExtension = SecureInfo.PIT_EXTENSION;
      } 
      else if (content.startsWith("MSH|"))
      {
        fileExtension= SecureInfo.HL7_EXTENSION;
      }
      else 
      {
        fileExtension = SecureInfo.TXT_EXTENSION;
      }
  
      if (mUseForcedExt)
        fileExtension = mForcedExt;
      String tempPath = null;
      if (myName == null)
      {
        // Reports take the current sequence number; receipts take their own name with the receipt
        // extension.
        tempPath = mQueueDir + SecureInfo.REPORT_PREFIX + mSequenceNum + "." + fileExtension;
      }
      else
      {
        tempPath = mQueueDir + myName + "." + SecureInfo.RECEIPT_EXTENSION;
      }
      // The number advances before the existence check, so each call moves it on by one even when
      // it returns false.
      mSequenceNum++;
      File tempCheck = new File(tempPath);
      if (tempCheck.exists())
      {
        return false;
      }
      FileOutputStream tempFile = new FileOutputStream(tempPath);
      tempFile.write(content.getBytes());
      tempFile.close();
      updateOutput(0, "Message " + uid + " queued locally (can't write to save path)");
      updateError("Message " + uid + " queued locally");
      // Stored without the folder, because isQueued, exportQueued and writeFileHash prepend
      // mQueueDir.
      mFileHash.put(mMessageIDHash.get(uid), tempCheck.getName());
      mTimeHash.put(mMessageIDHash.get(uid), getTimeString(new Date()));
      return true;
    }
    catch (Exception argh)
    {
      return false;
    }
  }

  /**
   * A message is shown when level is at most mDebug: it is printed, appended to mOutput and passed
   * to each subscriber. Every message, shown or not, goes to lastrun.log with its level and time,
   * for example "10: 14:05:09.123: text".
   */
  public void updateOutput (int level, String outputMessage)
  {
    if (mDebug >= level)
    {
      System.out.println(outputMessage);
      mOutput = mOutput + outputMessage + "\r\n";
      
      for(IMessageSubscriber subscriber: messageSubscribers)
      {
        subscriber.HandleMessage(outputMessage);
      }
    }
    try
    {
      FileWriter lastRun = new FileWriter(mBaseDir + "lastrun.log", true);
      String stLogtime = sdfLog.format(new Date());
      lastRun.write(level+": " +stLogtime+": "+outputMessage+"\r\n");
      lastRun.close();
    }
    catch (Exception doh)
    {
      updateError(doh.toString());
    }
  }

  /**
   * Whole epoch seconds as a decimal string, the form mTimeHash and the store file use;
   * 1500000000123 ms gives "1500000000".
   */
  private String getTimeString(Date date)
  {
    return (new Long(date.getTime()/1000)).toString();
  }

  public boolean isError()
  {
    return mIsError;
  }

  public String getErr()
  {
    return mError;
  }

  public String getOutput()
  {
    return mOutput;
  }

  public int getSequenceNum()
  {
    return mSequenceNum;
  }

  public String getPatchDirName()
  {
    return mPatchDirName;
  }

  public String getTmpPatchDirName()
  {
    return mBaseDir+SecureInfo.TMPPATCHDIR+File.separator;
  }

  // overwrite controls replacing an existing target, createDirs creating its parent directory
  public static boolean moveFile(File flOld, File flNew, boolean overwrite, boolean createDirs) throws IOException
  {
    // Either returns true or throws, never false; callers treat an exception as the only failure.
    if (flNew.exists()) {
      if (!overwrite)
        throw new IOException("Overwriting disabled, and " + flNew.getAbsolutePath() + " already exists");   
      flNew.delete();
    }

    if (createDirs) {
      String stParentDir = flNew.getParent();
      File flParent = new File(stParentDir);
      if (!flParent.exists()) {
        flParent.mkdirs();
        if (!flParent.exists()) {
          throw new IOException("Unable to create destination directory: " + stParentDir);
        }
      }
    }

    // renameTo can fail, for example across file systems; the fallback copies 256 bytes at a time
    // and then deletes the source.
    if(!flOld.renameTo(flNew))
    {
      byte[] buf = new byte[256];
      try (FileInputStream fis = new FileInputStream(flOld);
           FileOutputStream fos = new FileOutputStream(flNew))
      {
        int readBytes = -1;
        while ((readBytes = fis.read(buf)) != -1)
        {
          fos.write(buf, 0, readBytes);
        }
      }
      flOld.delete();
    }
    return true;
  }

  public static boolean moveFile(String stOld, String stNew, boolean overwrite, boolean createDirs) throws IOException
  {
    File flOld = new File(stOld);
    File flNew = new File(stNew);
    return moveFile(flOld, flNew, overwrite, createDirs);
  }


  /**
   * Returns false when nothing was deleted, including when the file does not exist.
   */
  public static boolean delFile(String stFileName)
  {
    return (new File(stFileName)).delete();
  }

  public String getOutBoxName()
  {
    return mOutBox;
  }

  public String getHL7AckDir()
  {
    return mHL7AckDir;
  }
  public String getBaseDirName()
  {
    return mBaseDir;
  }

  public boolean getWhoamiStatus()
  {
    if(!okayToContinue)
      return false;
    return mWhoamiReg;
  }

  public boolean getCheckFileStatus()
  {
    if(!okayToContinue)
      return false;
    return mCheckFileReg;
  }

  public boolean getUpdaterStatus()
  {
    if(!okayToContinue)
      return false;
    return mUpdaterReg;
  }

  public boolean getRcvFileStatus()
  {
    if(!okayToContinue)
      return false;
    return mRcvFileReg;
  }

  public boolean getDnldStatus()
  {
    if(!okayToContinue)
      return false;
    return mDnldReg;
  }

  /**
   * Counts the messages checkSubject put into mReportHash, including address-book updates.
   */
  public int getRemainingReportCount()
  {
    return mReportHash.size();
  }

  /**
   * Counts the spooled messages that checkSubject moved to export during this session.
   */
  public int getReceiptRequestCount()
  {
    return mExportedHash.size();
  }

  public boolean getDnldPatchStatus()
  {
    if(!okayToContinue)
      return false;
    return mDnldPatchReg;
  }

  public boolean getNewCfgStatus()
  {
    if(!okayToContinue)
      return false;
    return mNewCfgReg;
  }
 
  public int getNumReports()
  {
    return this.mNumReports;
  }

  /**
   * Also drops an entry whose spool file has gone, so the message counts as new; its mTimeHash
   * entry is kept.
   */
  private boolean isQueued(String messageID)
  {
    if(mFileHash.containsKey(messageID))
    {
      if(!(new File(mQueueDir + mFileHash.get(messageID))).exists())
      {
        mFileHash.remove(messageID);
        return false;
      }
      return true;     
    }
    return false;
  }

  /**
   * Requires an mFileHash entry for messageID. Keeps the spool file name and moves the file
   * without overwriting or creating folders.
   */
  private String exportQueued(String messageID)
  {
    File queuedFile = new File(mQueueDir + mFileHash.get(messageID));
    File exportedFile = null;

    // The upper-cased name is compared with the constant as it stands; a match sends the file to
    // the receipt folder.
    if (((String) mFileHash.get(messageID)).toUpperCase().endsWith(SecureInfo.RECEIPT_EXTENSION))
    {
      exportedFile = new File(mReceiptDir + mFileHash.get(messageID));
    } 
    else 
    {
      exportedFile = new File(mExportDir + mFileHash.get(messageID));
    }

    boolean blMoved = false;

    try
    {
      // don't overwrite and don't create missing directories
      blMoved = moveFile(queuedFile, exportedFile, false, false);
    }
    catch (IOException ioex)
    {
      blMoved = false;
    }
    if (blMoved)
    {
      mFileHash.remove(messageID);    
      return "";
    } 
    else 
    {
      File exportDir = new File(mExportDir);
      // A failed move refreshes the store time, so the week-long expiry in writeFileHash starts
      // again from now.
      mTimeHash.put(messageID, getTimeString(new Date()));
      if (exportedFile.exists())
      {
        return "client: " + exportedFile.getAbsolutePath() + " already exists [haven't imported for a while?]";
      } 
      else if (!exportDir.exists())
      {
        return "client: Cannot access " + exportDir.getAbsolutePath() + " [does it exist? Is it connected?]";
      } 
      else 
      {
        return "client: Cannot copy file for " + messageID + " [" + exportDir.getAbsolutePath() + " is there, I just can't write to it!]";
      }
    }
  }

  public void setDebugLevel(int level)
  {
    mDebug = level;
  }

  public void setWhoamiString(String whoamiString, boolean append)
  {
    // With append false the earlier text is replaced; with true the new text is added to it.
    if (! append)
      mWhoamiString="";
    
    mWhoamiString = mWhoamiString+whoamiString;
  }

  public String getWhoamiString()
  {
    return mWhoamiString;
  }

  protected String decrypt(String cipherText) throws Exception
  {
    // Needs mCryptSession created first by loadCryptKeys or encrypt.
    return mCryptSession.decrypt(cipherText);
  }

  protected String encrypt(String stPubKey, String stText) throws Exception
  {
    if(mCryptSession == null)
    {
      // Builds the key-ring session on first use and marks the keys loaded, so a later
      // loadCryptKeys does not build a second one.
      mCryptSession=new BouncyCastleCrypt(mSecRingName, mPubRingName);
      keysLoaded=true;
    }
    return mCryptSession.encrypt(stPubKey, stText);
  }

  protected void loadCryptKeys() throws FileNotFoundException, IOException
  {
    // If construction throws, keysLoaded stays false, so a later call tries again.
    if(!keysLoaded)
    {
      mCryptSession=new BouncyCastleCrypt(mSecRingName, mPubRingName);
      keysLoaded=true;
    }
  }

/*
 * Launches a thread that waits *mTimeOut* seconds and then
 * sets mTimeOutReached.
 */
  protected void timerThreadLauncher()
  {
    // The wait uses the Runnable's own monitor and nothing here notifies it, so it lasts the full
    // timeout unless the thread is interrupted. Any exception ends the wait early, and the flag is
    // then set.
    Runnable timerRunner = new Runnable()
    {
     public void run()
     {
       synchronized (this)
       {
        try
        {
          updateOutput(6, "Timeout set to " + mTimeOut + " seconds");
          // The timeout is given in seconds. A value of 0 becomes wait(0), which waits until
          // notified, and a negative value throws and so sets the flag at once.
          wait(mTimeOut * 1000);
        }
        catch(Exception done) { }
      } 
        // The flag is set through the Swing event queue, in order with other work on that thread.
        SwingUtilities.invokeLater(new Runnable()
        {
         public void run()
         {
           mTimeOutReached=true;
         }
        });
     }
    };
    // Each call starts a new thread. It inherits the daemon status of the calling thread, so it
    // may keep the JVM running until the wait ends.
    Thread timerThread=new Thread(timerRunner, "Timer Thread");
    timerThread.start();
  }

  public void setTimeOut(int timeoutValue)
  {
    mTimeOut=timeoutValue;
  }

  /**
   * Saves data as the next numbered file in the address-book update folder and returns true if
   * that file exists afterwards.
   */
  protected boolean saveReportSenderUpdate(String stData)
  {
    File flReportSenderUpdateDir = new File(mBaseDir + SecureInfo.REPORTSENDERUPDATEDIR);
    if(!flReportSenderUpdateDir.exists())
    {
      if (!flReportSenderUpdateDir.mkdirs())
      {
        updateOutput(0,"Unable to create the Report Sender Address Book Update entry (permissions problem?!)");
        updateError("Unable to create the Report Sender Address Book Update entry (permissions problem?!)");
        return false;
      }
    }
    if(!flReportSenderUpdateDir.isDirectory())
    {
      updateOutput(0, flReportSenderUpdateDir.getAbsolutePath()+" exists but is not a directory.  Cannot save Report Sender Address Book Update");
      updateError(flReportSenderUpdateDir.getAbsolutePath()+" exists but is not a directory.  Cannot save Report Sender Address Book Update");
      return false;
    }

    FilenameFilter myFilter = new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        return name.toLowerCase().startsWith(SecureInfo.SENDER_UPDATE_PREFIX.toLowerCase()) && name.toLowerCase().endsWith(SecureInfo.SENDER_UPDATE_SUFFIX.toLowerCase());
      }
    };

    // Lists only names with the update prefix and suffix, compared ignoring case.
    String [] stFlNames = flReportSenderUpdateDir.list(myFilter);
    int maxNum = -1;
    for(int i = 0; i < stFlNames.length; i++)
    {
      String stName = stFlNames[i];
      try
      {
        String stNumStart = stName.substring(SecureInfo.SENDER_UPDATE_PREFIX.length());
        // Strips the prefix and suffix by length. A name too short for both, or with a non-integer
        // middle, throws and is skipped by the catch.
        String stNum = stNumStart.substring(0, stNumStart.length() - SecureInfo.SENDER_UPDATE_SUFFIX.length());
        int iNum = Integer.parseInt(stNum);
        if (iNum > maxNum)
        {
          maxNum = iNum;
        }
      }
      catch (Exception done) {  }
    }
    // One above the highest number found, starting at 0 in an empty folder; with files 0 and 3
    // present, the new file gets 4.
    int myNum = maxNum + 1;

    File flSaveFile = new File(flReportSenderUpdateDir.getAbsolutePath() + File.separator + SecureInfo.SENDER_UPDATE_PREFIX + myNum +  SecureInfo.SENDER_UPDATE_SUFFIX);
    try
    {
      PrintStream ps = new PrintStream(new FileOutputStream(flSaveFile));
      ps.print(stData);
      ps.flush();
      ps.close();
    }
    catch (Exception ex)
    {
      updateOutput(0, flReportSenderUpdateDir.getAbsolutePath()+" could not be created");
      updateError(flReportSenderUpdateDir.getAbsolutePath()+" could not be created");
      return false;
    }
    if (flSaveFile.exists())
    {
      return true;
    }
    return false;
  }
  public void setForcedExtension(String forcedExt)
  {
    mForcedExt = forcedExt;
    // Only a non-empty value turns forcing on; null or empty leaves mUseForcedExt as it was.
    if (mForcedExt != null && mForcedExt.length() > 0)
      mUseForcedExt = true;
  }

  /**
   * Writes three key=value lines to a file named "mdn" plus the next sequence number; with
   * mSequenceNum 12 the file is mdn12 and the number becomes 13.
   */
  protected void queueMDN(String dnt, String messageID, String stDateNow)
  {
    String mdnInfo = "OriginalMessageID="+messageID+"\n"+
    "DispositionNotificationTo="+dnt+"\n" +
    "DateDisplayed="+stDateNow+"\n";
    try {
      File mdnDir= new File(mBaseDir+File.separator+"mdn");
      if(!mdnDir.exists())
      {
        System.out.println("Creating directory");
        // mkdir is enough because the constructor's mkdirs calls for its subfolders already create
        // the base folder.
        mdnDir.mkdir();
      }

      String filename= "mdn"+(mSequenceNum++);
      ByteArrayInputStream bais = new ByteArrayInputStream(mdnInfo.getBytes());
      FileOutputStream out=new FileOutputStream(mdnDir.getAbsolutePath()+File.separator+filename);
      byte[] buffer = new byte[1024];
      int bytesRead;

      while ((bytesRead = bais.read(buffer)) != -1)
      {
        out.write(buffer, 0, bytesRead);
      }

      bais.close();
      out.close();
    } catch (IOException ioex) {
      ioex.printStackTrace();
      updateOutput(0, "Internal Error! "+SecureInfo.CONTACT_SUPPORT_MSG);
      updateError("FATAL ERROR: can't send MDN and can't queue it locally!\nPlease update manually:\n"+mdnInfo);
    }
  }

  /**
   * Appends one line per received report to the report log: the current time, then labelled
   * fields, each followed by the delimiter, including the last.
   */
  protected void reportLogEntry(String referrer, String patient, String testName, String performedDate, String provider, int runNumber, String username)
  {
    String logString = new String ();
    SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    logString= sdf.format(new Date())+ SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Referrer: "+referrer+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Patient: "+patient+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Test: "+testName+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Performed: "+performedDate+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Provider: "+provider+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "RunNumber: "+runNumber+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Username: "+username+SecureInfo.REPORT_LOG_DELIMITER;

    try 
    {
      FileWriter reportLog = new FileWriter(mBaseDir + SecureInfo.REPORT_LOG_NAME, true);
      reportLog.write(logString+"\r\n");
      reportLog.close();
    }
    catch (Exception doh)
    {
      updateError(doh.toString());
    }
  }

  protected void resendAsciiKey(String keyName) throws IOException
  {
    // Loads the key rings first if needed. The key is written to the outbox under the public
    // ring's file name, overwriting any earlier copy.
    loadCryptKeys();
    String asciiFilename = mOutBox+File.separator+SecureInfo.PUBRINGNAME(username);
    System.out.println("Ascii saved to: "+mOutBox);
    FileWriter fw = new FileWriter(asciiFilename);
    fw.write(mCryptSession.extractAsciiKey());
    fw.close();
  }

  protected void logSentHl7(String identifier, String performedDate, String provider, String patient, String exams, String requester)
  {
    // Opens the sent-HL7 database on each call and closes it after adding one record.
    Database db = new Database(mBaseDir+File.separator+SecureInfo.SENT_HL7_LOG_DB);
    db.createRecord(identifier, performedDate, provider, patient, exams, requester);
    db.close();
  }
  
  protected void logSentReport(String dateStamp, String email, String referrer, String patient, String testName, String performedDate, String author, int runNumber)
  {
    // A null author is logged as "[Not Recorded]". Unlike reportLogEntry, the caller supplies the
    // timestamp and the line is echoed to standard output.
    if (author == null)
    {
      author = "[Not Recorded]";
    }

    String logString = new String ();
    logString= dateStamp + SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Email: "+email+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Referrer: "+referrer+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Patient: "+patient+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Test: "+testName+SecureInfo.REPORT_LOG_DELIMITER;
    logString=logString + "Performed: "+performedDate+SecureInfo.REPORT_LOG_DELIMITER;

    logString=logString + "Author: "+author+SecureInfo.REPORT_LOG_DELIMITER;

    logString=logString + "RunNumber: "+runNumber+SecureInfo.REPORT_LOG_DELIMITER;

    try 
    {
      FileWriter reportLog = new FileWriter(mBaseDir + SecureInfo.SENTREPORT_LOG_NAME, true);
      reportLog.write(logString+"\r\n");
      reportLog.close();
      System.out.println("Logging: "+logString);
    }
    catch (Exception doh)
    {
      updateError(doh.toString());
    }
  }

  protected String getCheckedFileName(String stOrig)
  {
    String stCheckedFileName = null;

    // Forward slashes in the request become the platform separator, so on Windows "conf/a.ini"
    // becomes "conf\a.ini".
    stOrig = stOrig.replace('/', File.separatorChar);
    String stAbsName = System.getProperty("popper.BaseDir") + File.separator + stOrig;
    File flCheckFile = new File(stAbsName);
    String stCheckRealName = null;
    String stBaseDir = System.getProperty("popper.BaseDir");

    // only accept paths that resolve inside the base directory
    try
    {
      stCheckRealName = flCheckFile.getCanonicalPath();
      stBaseDir = new File(stBaseDir).getCanonicalPath();
    }
    catch (IOException ioex)
    {
      stCheckRealName = flCheckFile.getAbsolutePath();
    }
    // A name is accepted only if its canonical path lies inside the canonical popper.BaseDir
    // folder (its path plus a separator) and contains no ".."; otherwise null is returned. If
    // canonicalisation fails, the absolute path is checked instead.
    if (stCheckRealName.startsWith(stBaseDir + File.separator) && stCheckRealName.indexOf("..") == -1)
    {
      stCheckedFileName = stCheckRealName;
    } 
    else 
    {
      stCheckedFileName = null;
    }
    return stCheckedFileName;
  }

  /**
   * Returns a text block with the contents of the file a check-file message asked for, using the
   * same inside-base rule as getCheckedFileName. A rejected name or a read error becomes
   * placeholder text in the block; only a missing table entry returns null.
   */
  protected String getCheckFileData(String stMsgNum)
  {
    String stRet = null;
    String stFileData = null;
    String stFilename = (String)mCheckFileHash.get(stMsgNum);

    if (stFilename == null || stFilename.length() < 1)
    {
      updateError("Error getting filename to check");
      return null;
    }
    updateOutput(10, "Requested to look for file: "+stFilename);
    stFilename = stFilename.replace('/', File.separatorChar);
    updateOutput(10, "Filename formatted for this OS: "+stFilename);
    String stAbsFile=(System.getProperty("popper.BaseDir"))+File.separator+stFilename;
    File flCheckFile = new File(stAbsFile);
    String stCheckRealName = null;
    String stBaseDir = System.getProperty("popper.BaseDir");

    try
    {
      stCheckRealName = flCheckFile.getCanonicalPath();
      stBaseDir = new File(stBaseDir).getCanonicalPath();
    }
    catch (IOException ioex)
    {
      stCheckRealName = flCheckFile.getAbsolutePath();
    }
    if (stCheckRealName.startsWith(stBaseDir + File.separator) && stCheckRealName.indexOf("..") == -1)
    {
      StringBuffer sbOut = new StringBuffer("");
      try
      {
        // Lines are joined with "\n" whatever their original ending, and decoded with the platform
        // default charset.
        BufferedReader brIn = new BufferedReader(new InputStreamReader(new FileInputStream(flCheckFile)));
        String stLine = null;
        while ((stLine = brIn.readLine()) != null)
        {
          sbOut.append(stLine+"\n");
        }
        brIn.close();
        stFileData = sbOut.toString();
      }
      catch (FileNotFoundException fnfex)
      {
        fnfex.printStackTrace();
        updateError("While checking file got: FileNotFound "+stFilename);
        stFileData = "<Check File not found!>\n";
      }
      catch (IOException ioex)
      {
        ioex.printStackTrace();
        updateError("While checking file got: "+ioex.toString());
        stFileData = "<Error reading from Check File!>\n";
      }
    }
    else
    {
      stFileData =  "<Illegal Check File name!>\n";
    }

    stRet = "=== Contents of File: "+stFilename+" ===\n\n"+stFileData+"\n================\n\n";
    return stRet;
  }

  /**
   * Replaces only the first occurrence of stBefore, and a null stAfter deletes it; ("a-b-c", "-",
   * "+") gives "a+b-c".
   */
  public static String simpleSubstitute(String stOrig, String stBefore, String stAfter)
  {
    if (stAfter == null)
    {
      stAfter = "";
    }
    String stTmp = stOrig;
    int index = stTmp.indexOf(stBefore);
    if (index == -1)
    {
      return stTmp;
    }
    String stStart = stTmp.substring(0,index);
    String stEnd = stTmp.substring(index+stBefore.length());
    return stStart+stAfter+stEnd;
  }

  
}
