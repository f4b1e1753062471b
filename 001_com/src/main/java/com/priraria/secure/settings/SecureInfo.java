package com.priraria.secure.settings;

import java.io.File;

/**
 * Class that initialised & contains all constants.
 */

public abstract class SecureInfo
{
    //
    // Version Information
    //
    public static String PRODUCT_NAME = "Acmehealth.net Secure Mail Client";
    /**
     * The Copyright message
     */
    public static String COPYRIGHT_MSG = "Copyright 2009 Acme Health Ltd";
    /**
     * Primary business URL (without http://)
     */
    public static String BUSINESS_URL = "www.acmehealth.example";
    /**
     * Version string
     */
    public static String VERSION = "5.5";
    /**
     * Build version
     */
    public static String BUILD = "0";
    public static String SUPPORT_PHONE = "(03) 5550 0100";
    /**
     * Built once from SUPPORT_PHONE when the class loads, so SUPPORT_PHONE must stay declared
     * above it, and reassigning SUPPORT_PHONE later does not change this message.
     */
    public static String CONTACT_SUPPORT_MSG = "Please contact Acmehealth.net Support on " + SUPPORT_PHONE + " if this problem continues";

    public static String PMCLINICAL_PRODUCT_NAME = "Acme Clinical";

    //
    // Application Defaults/Constants
    //

    /**
     * Primary network domain that this package deals with
     */
    public static String DOMAIN = "acmehealth.example";
    /**
     * Email address for sending encryption keys
     */
    public static String KEYMASTER = "keymaster@acmehealth.example";
    /**
     * Report file prefix
     */
    public static String REPORT_PREFIX = "PM";
    /**
     * Report file extension
     */
    public static String PIT_EXTENSION = "PIT";
    /**
     * Extensions are stored without a leading dot, unlike SENDER_UPDATE_SUFFIX, which includes it.
     */
    public static String TXT_EXTENSION = "TXT";
    public static String HL7_EXTENSION = "HL7";
    /**
     * Report receipt file extenstion
     */
    public static String RECEIPT_EXTENSION = "PMR";

    public static String SENDER_UPDATE_PREFIX = "rsup";
    public static String SENDER_UPDATE_SUFFIX = ".txt";

    //
    // Selected default settings
    //

    /**
     * Default URL for use as HTTP/POP
     */
    public static String HTTPOP_URL = System.getProperty("popper.HttPopURL", "https://mail.acmehealth.example/pop.php");

    /**
     * Default URL for use as update downloads
     */
    public static String DNLD_SCHED_URL = "http://www.acmehealth.example/ehealth/downloads/";

    public static int SPLASH_DELAY = 2500;

    public static boolean USE_AUTHDUN = false;

    public static boolean TEST_VALUES_SET = false;

    public static boolean PROXY_HELPER_READY = false;

    //
    // Constants for the settings file
    // This section is mostly composed of default values
    //
    public static String DEF_SAVEPATH = File.separator + "PMEmail";
    public static String DEF_PROXYHOST = "mail.acmehealth.example";
    /**
     * Ports 80, 110 and 25 are the standard HTTP, POP3 and SMTP ports; the BACKUP_ group below
     * repeats this host and port layout one for one.
     */
    public static int DEF_PROXYPORT = 80;
    public static String DEF_POPHOST = "mail.acmehealth.example";
    public static int DEF_POPPORT = 110;
    public static String DEF_SMTPHOST = "mail.acmehealth.example";
    public static int DEF_SMTPPORT = 25;
    public static int DEF_LAG = 5;
    public static int DEF_DEBUG = 0;
    public static int DEF_CHUNK_SIZE = 0;
    public static int DEF_TIMEOUT = 30;
    public static String DEF_TRANSPORT = "HttPop";
    public static String DEF_CONNECTION = "LAN";
    /**
     * Changeable settings only applicable to Windows
     */
    public static String DEF_DISPLAY_STATE = "Restored";
    /**
     * Held as the text "False", not a boolean, unlike the boolean defaults below.
     */
    public static String DEF_SHOW_ERRORS_DIALOG = "False";
    /**
     * Changeable settings to initialise/reinitialise the sequence number
     */
    public static int DEF_SEQUENCE_NUMBER = 0;
    /**
     * With DEF_SEQUENCE_NUMBER at 0, sequence numbers span 0 to 999999, which always fits in six
     * digits.
     */
    public static int MAX_SEQUENCE_NUMBER = 999999;
    /**
     * Normally a file is in an email message based on the filename, this will
     * force it to use an extension instead
     */
    public static boolean DEF_USE_FORCED_EXTENSION = false;
    public static String DEF_FORCED_EXTENSION = "";
    /**
     * Where to save the receipts
     */
    public static String DEF_RECEIPT_PATH = File.separator + "PMRcpts";
    /**
     * Whether to send xml receipts
     */
    public static boolean DEF_SENDER_RECEIPTS = false;
    /**
     * Whether to use xml logging
     */
    public static boolean DEF_SENDER_LOGGING = false;
    /**
     * Default port to use
     */
    public static int DEF_RS_NOTIFY_PORT = 1705;
    /**
     * Use polling
     */
    public static boolean DEF_USE_POLLING = false;
    /**
     * Default polling interval
     */
    public static int DEF_POLL_MINUTES = 5;
    /**
     * Backup Servers Settings
     */
    public static boolean BACKUP_SERVER_SUPPORT = false;
    public static String BACKUP_HTTPOP_URL = "https://mail-backup.acmehealth.example/pop.php";
    public static String BACKUP_PROXYHOST = "mail-backup.acmehealth.example";
    public static int BACKUP_PROXYPORT = 80;
    public static String BACKUP_POPHOST = "mail-backup.acmehealth.example";
    public static int BACKUP_POPPORT = 110;
    public static String BACKUP_SMTPHOST = "mail-backup.acmehealth.example";
    public static int BACKUP_SMTPPORT = 25;

    //
    // Constant directory structure names
    //
    public static String SPOOLDIR = "spool";
    /**
     * The leading dot makes this a hidden file on Unix-like systems.
     */
    public static String STOREFILE = ".store";
    public static String PATCHDIR = "patch";
    public static String CLINICAL_UPDATE_DIR = "clinical";
    public static String TMPPATCHDIR = "patchtmp";
    public static String OUTBOXDIR = "outbox";
    /**
     * Copied into NEWCONFIG_NAME when the class loads; reassigning it later does not change that
     * path.
     */
    public static String BACKUPDIR = "backup";
    /**
     * RemoveOldApp reads this each time it runs, but SCHEDULER_INI copies it when the class loads,
     * so a later reassignment reaches only the former.
     */
    public static String BINDIR = "bin";
    public static String LIBDIR = "lib";
    public static String CRYPTODIR = "pgp";
    public static String REPORTSENDERUPDATEDIR = "sender";

    /**
     * For example "user1" gives "user1_secret.asc"; a null username gives "null_secret.asc".
     */
    public static String SECRINGNAME(String username) {
      return String.format("%s_secret.asc", username);
    }
    /**
     * For example "user1" gives "user1_public.asc".
     */
    public static String PUBRINGNAME(String username) {
      return String.format("%s_public.asc", username);
    }

    //
    // Constant filenames
    //
    /**
     * Settings file name
     */
    public static String SETTINGS_FILE_NAME = "secure.cfg";
    public static String SEQUENCE_FILE_NAME = "sequence.cfg";
    /**
     * Filename that stores dun settings
     */
    public static String DUNSETTINGSFILE = "dunset.cfg";

    /**
     * Gives "backup/newconfig.cfg" on Unix-like systems and "backup\newconfig.cfg" on Windows;
     * must stay declared below BACKUPDIR.
     */
    public static String NEWCONFIG_NAME = BACKUPDIR + File.separator + "newconfig.cfg";
    /**
     * Install log filename
     */
    public static String INSTALL_LOG_NAME = "install.log";
    /**
     * Report log filename
     */
    public static String REPORT_LOG_NAME = "report.log";
    /**
     * Delimiter used in storing the action & time in log entries (should
     * be unique)
     */
    public static String REPORT_LOG_DELIMITER = "~";

    //
    // Constant directory names
    //
    /**
     * Spool for approval directory
     */
    public static String APPROVAL_DIR_NAME = "approval";
    /**
     * Spool for encrypted emails (always flushed)
     */
    public static String ENCRYPT_DIR_NAME = "outbound";
    /**
     * Spool for hl7 ack directory
     */
    public static String HL7_ACK_DIR_NAME = "hl7acks";
    /**
     * Spool for hl7 export directory
     */
    public static String HL7_EXPORT_DIR_NAME = "hl7exports";
    /**
     * Spool for log directory (optional - based on settings file)
     */
    public static String SENT_DIR_NAME = "sent";
    /**
     * Spool for failed encrypted emails (always flushed)
     */
    public static String FAILED_ENCRYPT_DIR_NAME = "failed";
    /**
     * Spool for CSV directory
     */
    public static String CSV_DIR_NAME = "csv";
    /**
     * Directory to send Report Sender reports (xml files go here)
     */
    public static String XML_DIR_NAME = "xml";
    /**
     * Directory to send Report Sender reports (pit & txt files go here)
     */
    public static String RSSPOOL = "rsspool";
    /**
     * Spool for email receipts
     */
    public static String RECEIPT_DIR_NAME = "receipts";
    public static String LISTDIR_FILENAME = "emaildir.txt";
    public static String RECEIPT_FILE_NAME = "receipt.hf";
    public static String SUM_FILE_NAME = "sums.hf";
    public static String RECEIPTLOG_HF_NAME = "rlrcpt.hf";
    public static String MARKEDOFFLOG_HF_NAME = "mrkd.hf";
    public static String SENTREPORT_LOG_NAME = "sentrpt.log";
    public static String SENT_HL7_LOG_DB = "senthl7.db";
    /**
     * "|" is a regular-expression metacharacter, so String.split needs it escaped, as
     * MultiUserParser does with "\\|".
     */
    public static String HASH_FILE_DELIMITER = "|";
    //
    // The filename of the special file sent inside an email from the
    // mail server and signed by the mail admin (using PGP)
    //
    public static String CHECK_SEND_FILE_NAME = "promed.ssf";
    //
    // Name of directory where latest installer is downloaded
    //
    public static String UPDATER_DNLD_DIR = "nwloader";
    //
    // Name of updater jar file and ini file
    //
    public static String UPDATER_JAR_NAME = "update.jar";
    public static String UPDATER_INI_NAME = "update.ini";
    //
    // ASCII file created when update application next runs, if it doesn't
    // delete this file then it will cause the SecureMail application to
    // not update the update app next run
    //
    public static String UPDATER_FAILURE_NAME = "updfail.txt";
    //
    // File to be used to indicate the presence of an already-running
    // instance.
    //
    public static String LOCK_FILE_NAME = "lockfile";
    /**
     * Watcher updates file lock 30 ticks = 30 seconds between updates of
     * lock time when PMSend running.
     */
    public static long LOCK_FILE_WATCHER_TICKS_PER_LOCK_UPDATE = 30;
    /**
     * Watcher ticks 1s
     */
    public static long LOCK_FILE_WATCHER_TICK_INTERVAL = 1000;
    /**
     * Force terminate watcher && socket listener after 10 ticks following
     * attempting to interrupt watcher/listener. If they don't terminate,
     * not much we can do.
     */
    public static long LOCK_FILE_WATCHER_TICKS_BEFORE_FORCE_TERMINATE = 10;
    /**
     * Abort second run (without doing anything) if first run dates the
     * lock file more recently than this
     */
    public static long LOCK_FILE_WATCHER_ABORT_SECOND_RUN_TIMEOUT = 60000;
    /**
     * Consider lock file "stale" if not been updated in this time limit.
     * Should be longer than the time between lock file updates
     */
    public static long LOCK_FILE_WATCHER_STALE_LOCK_TIMEOUT = 300000;
    //
    // Constants used for image lookups
    //
    /**
     * Small graphics
     */
    public static String IMG_ALERT_ICON = "/com/priraria/images/icons/stop.gif";
    public static String IMG_OPTION_ICON = "/com/priraria/images/icons/question.gif";
    public static String IMG_PROMEDNET_LOGO = "/com/priraria/images/logos/promednet.gif";
    /**
     * Large graphics
     */
    public static String IMG_BUILDING_PIC = "/com/priraria/images/pictures/building.gif";
    public static String IMG_PROMEDSCREEN_PIC = "/com/priraria/images/pictures/promedscreen.jpg";
    public static String IMG_PROMEDLONGSCREEN_PIC = "/com/priraria/images/pictures/promedlongscreen.jpg";
    public static String IMG_SPLASH_PIC = "/com/priraria/images/pictures/splash.jpg";
    /**
     * Icons
     */
    public static String IMG_PROMEDNET_ICON = "/com/priraria/images/icons/secure16x16.gif";
    public static String IMG_SCHED_ICON = "/com/priraria/images/icons/scheduler32x32.gif";
    public static String IMG_SORT_ASC = "/com/priraria/images/icons/sortasc.gif";
    public static String IMG_SORT_DESC = "/com/priraria/images/icons/sortdesc.gif";
    /**
     * Images assigned to main windows
     */
    public static String IMG_SMFMAIN_PIC = IMG_PROMEDSCREEN_PIC;
    /**
     * These copy the picture paths above when the class loads; reassigning IMG_PROMEDSCREEN_PIC
     * afterwards leaves IMG_SMFMAIN_PIC unchanged.
     */
    public static String IMG_WIZMAIN_PIC = IMG_PROMEDLONGSCREEN_PIC;
    public static String IMG_ABOUTMAIN_PIC = IMG_BUILDING_PIC;
    //
    // Constants used for email subjects
    //
    /**
     * For sending reports, contains pgp encrypted PIT/MID file
     */
    public static String REPORT_SUBJECT = "pgp encrypted patient report";
    /**
     * For sending hl7 messages, contains pgp encrypted file
     */
    public static String HL7_SUBJECT = "pgp encrypted hl7 message";
    /**
     * Send by server in response to request from client.
     * Body of email contains username @domain.name
     * (as it appears on the email server)
     */
    public static String WHOAMI_SUBJECT = "who am i";
    /**
     * For sending updates to server
     */
    public static String PATCH_SUBJECT = "priraria update files";
    /**
     * New settings file
     */
    public static String NEWCFG_SUBJECT = "priraria config update";
    /**
     * To list contents of maildir on server
     */
    public static String LISTDIR_SUBJECT = "priraria list maildir";
    /**
     * After receiving an email, send an email with this subject to confirm
     * email reception back to sender.
     */
    public static String RECEIPT_SUBJECT = "report received";
    /**
     * Email with this subject asks keymaster for the check send file
     */
    public static String CHECKFILE_SUBJECT = "priraria check promed file";
    /**
     * For sending updates of the updater to server
     */
    public static String UPDATER_SUBJECT = "priraria updater update";
    /**
     * For temporarily disabling disable email, can be sent with empty body or
     * a message to be included in the "Disabled" response.
     */
    public static String DISABLE_SUBJECT = "disable";
    /**
     * Enabling disabled, can be sent with empty body
     */
    public static String ENABLE_SUBJECT = "enable";
    public static String REPORT_SENDER_UPDATE_SUBJECT = "report sender ref dr notification";
    /**
     * Generic SSFile subject
     */
    public static String SENDFILE_SUBJECT = "priraria send promed file";
    /**
     * Patch files for PM Clinical
     */
    public static String CLINICALUPDATE_SUBJECT = "promed clinical update files";
    //
    // Objects used for menu information
    //
    /**
     * Anything to do with Receipts
     */
    public static String RECEIPT_INFO_TITLE = "[Help] Acmehealth.net Receipts";
    /**
     * The help text names the PIT and PMR extensions literally, so it must be edited if
     * PIT_EXTENSION or RECEIPT_EXTENSION change.
     */
    public static String RECEIPT_INFO_CONTENT = "<h2>Acmehealth.net Receipts</h2><p>This option allows you to receive Acmehealth.net receipt files to a particular directory.  The receipt files will have the same file prefix that the file you sent in the first place had</p><p><i>e.g.</i><br>If the PIT file you sent was called <b>MY000234.PIT</b> the receipt will be named <b>MY000234.PMR</b>.<br>This should allow your clinical software to match receipt information with a patient report.</p><p>Select the directory that you want the receipts to be saved into by clicking on the <b>Browse</b> button or typing in the space provided</p>";
    /**
     * Anything to do with Basic Logging
     */
    public static String LOG_INFO_TITLE = "[Help] Acmehealth.net Basic Logging";
    public static String LOG_INFO_CONTENT = "<h2>Acmehealth.net Basic Logging</h2><p>This option causes Acmehealth.net to log outgoing reports to a file, and marks the entries for arrival once they have been received</p><p>You can view the log by running the Wizard and clicking on <b>Report Log</b> then selecting the <b>Sent</b> option";
    /**
     * Anything to do with Sent Logging
     */
    public static String SENDLOG_INFO_TITLE = "[Help] Sent Reports Log";
    public static String SENDLOG_INFO_CONTENT = "<h2>Sent Reports Log</h2><p>The logging system allows you to view and print a log of all the reports you have sent to a particular Acmehealth.net email address.</p><p>Simply type in a date range and an email address then click on <b>List</b> to list the matching entries.</p><p>Dates must be entered in as <i>dd/mm/yyyy</i><br> (e.g. 02/04/2001)</p>";
    /**
     * Used by encryption services, if the public key can't encrypt this and
     * the private key can't decrypt it, then we're not going to be able to
     * decrypt the emails we need to too
     */
    public static String KEY_CHECK_TEXT = "Munna-munna do doo do doo do";
    //
    // Names of other clients which write to the settings file
    //
    public static String REPORT_VIEWER_NAME = "Pro Medicus Report Viewer";
    //
    // Name of ini file for one-file-per-install applications
    //
    public static String REPORT_VIEWER_INI = "reptman.ini";
    public static String SCHEDULER_NAME = "Pro Medicus Scheduler";
    /**
     * Gives "bin/pmsched.ini" on Unix-like systems; unlike SCHEDULER_NEW_INI it carries the BINDIR
     * prefix.
     */
    public static String SCHEDULER_INI = BINDIR + File.separator + "pmsched.ini";
    public static String SCHEDULER_NEW_NAME = "Pro Medicus Scheduler 2.0";
    public static String SCHEDULER_NEW_INI = "service.cfg";
    /**
     * Parallel arrays: entry i of OTHER_PRODUCT_NAMES belongs with entry i of OTHER_PRODUCT_INIS,
     * so add or remove entries in both at the same position. Both hold values copied at class
     * load.
     */
    public static String[] OTHER_PRODUCT_NAMES = new String[]{REPORT_VIEWER_NAME, SCHEDULER_NAME, SCHEDULER_NEW_NAME};
    public static String[] OTHER_PRODUCT_INIS = new String[]{REPORT_VIEWER_INI, SCHEDULER_INI, SCHEDULER_NEW_INI};
    public static String SERVICE_NOTIFIER_FILE = "service_notifictations.log";

    //
    // Special socket commands
    //
    /**
     * The remote server will send this as the last line of a document
     * If not, the whole document will be lost
     */
    public static final String END_OF_STREAM = "+ENDOFSTREAM";
    /**
     * Final String constants like this are copied into referencing classes at compile time, so
     * changing one means rebuilding those classes as well.
     */
    public static final String END_OF_FILE = "+ENDOFFILE";
    /**
     * Loopback address, so notification connections never leave the local machine.
     */
    public static final String REPORT_SENDER_NOTIFY_HOST = "127.0.0.1";
    /**
     * Same value as DEF_RS_NOTIFY_PORT, but the two are independent; changing one does not change
     * the other.
     */
    public static final int REPORT_SENDER_NOTIFY_PORT = 1705;

    //
    // Constants used with UpdateQ
    //
    public static final String PMPATCH_EXE = "bin\\pmpatch.exe";
    public static final String PMPATCH_LOAD_PARAMETER = "/load";
    /**
     * Like PMPATCH_EXE and PROXYHELPER_EXE, this uses a literal backslash instead of
     * File.separator, so it is a Windows-style relative path.
     */
    public static final String PMPATCH_INI = "bin\\pmpatch.ini";

    // Constants used with ProxyHelper communication
    public static final String PROXYHELPER_EXE = "bin\\DotNetProxyHelper.exe";
    public static final String PROXYHELPER_KILL_SWITCH = "/KILL";
    public static final String PROXYHELPER_CONFIG_SWITCH = "/CONFIG";
    public static final String PROXYHELPER_TEMP_SETTINGS = "prxyhlpr.cfg";
    public static final String PROXYHELPER_LISTEN_LOCK = "phlp.lsn";


    // Convenience values supporting OSX runtime settings
    public static final double OSX_X_SCALE = .30;
    public static final double OSX_Y_SCALE = .10;

}
