/*
 * Runs one client session against an HTTP message server. Each operation opens a fresh
 * HttpURLConnection, writes one form-encoded POST line made of the stored credential string plus
 * an action parameter, and reads the plain-text reply line by line. listMessages has to run first,
 * because it learns the field delimiter and session ID that later requests and reply parsing
 * depend on. The inherited hashtables keyed by message ID (reports, bounces, patches, exported,
 * queued, failed and others) carry work from listing through downloading to the closing status
 * report. Downloaded reports are decrypted or parsed as receipts and exported, outbound files are
 * encrypted with keys fetched from the server, three HashFile stores track sent reports and
 * receipts, and static helpers send one-off requests without a session object.
 */
package com.priraria.secure.sessions;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.DUNAuthDialog;
import com.priraria.secure.Database;
import com.priraria.secure.HashFile;
import com.priraria.secure.PersistenceException;
import com.priraria.secure.ReceiptParseException;
import com.priraria.secure.ReportReceipt;
import com.priraria.secure.SenderSettings;
import com.priraria.secure.TemplateStamper;
import com.priraria.secure.encryption.Base64;
import com.priraria.secure.helpers.HL7Parser;
import com.priraria.secure.helpers.MultiUserParser;
import com.priraria.secure.helpers.PCIdentifier;
import com.priraria.secure.helpers.PitParser;
import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class HttPopSession extends ProSession {

    /**
     * Credential fragment placed in front of every session request. It starts as the user and pass
     * parameters, already URL-encoded, and listMessages appends a session parameter once the
     * server reports one, so every later request also carries the session.
     */
    private String mAuthString;
    /**
     * Session token copied from the "session=" reply line in listMessages; it is null until that
     * line has been read.
     */
    private String mSessionID;
    /**
     * Field separator announced by the server in the "delimiter=" reply line. listMessages splits
     * listing lines on it, dnldMessages matches report markers with it, and populatePostStrings
     * uses it to join an ID to its reason, so nearly every step after listing needs it to be set.
     */
    private String mDelimiter;
    
    /**
     * Level passed to updateOutput for "connection lost" messages. It starts at 0, and every I/O
     * failure handler sets it to 1, so only the first loss in a session is reported at level 0.
     */
    private int mHostLostLevel=0;

    // HTTP commands
    public String mlString=new String("&action=ml");

    /**
     * Download action. dnldMessages overwrites it on each call with the output of
     * getDnldMessageNumbers, which itself starts with the download action.
     */
    public String mdString=new String("&action=md");

    /**
     * Whoami action. sendWhoami appends the whoami text and IDs to this field in place, not to a
     * copy.
     */
    public String mwString=new String("&action=mw");

    /**
     * Check-file action. sendCheckFiles adds a cuid and a checkfiledata parameter to it for each
     * request and does not change the field.
     */
    public String mcString=new String("&action=mc");

    /**
     * Updater action. dnldUpdater appends the updater IDs from getUpdaterNumbers to it before its
     * download loop.
     */
    public String muString=new String("&action=mu");

    /**
     * Patch action. dnldPatches appends the patch IDs from getPatchNumbers to it before it
     * requests the numbered pieces.
     */
    public String mpString=new String("&action=mp");

    /**
     * New-configuration action. dnldNewCfg appends the IDs from getNewCfgNumbers to it before its
     * download loop.
     */
    public String mnString=new String("&action=mn");

    /**
     * Status action. sendStatus appends the exported, queued and failed IDs to it, plus a baderror
     * parameter when an error has been recorded.
     */
    public String msString=new String("&action=ms");

    /**
     * Send-message action. It is static so that the static sendMessage overload can build its
     * request without a session object.
     */
    public static String mmString=new String("&action=mm");

    /**
     * Receipt action. sendExportedReceipts resets it to the bare action before appending IDs, so
     * repeated calls do not stack earlier IDs.
     */
    public String mrString=new String("&action=mr");

    /**
     * Delete action. deleteMessages combines it with one duid[] parameter per key of mDeleteHash.
     */
    public String dmString=new String("&action=dm");

    /**
     * Collects readable "Send Failed" texts for failed outbound sends in sendExports and
     * sendEncrypts: missing keys and exceptions.
     */
    private Vector vcDisplayErrors=new Vector();

    /**
     * Server endpoint. Because it is static, the constructor and the backup switch in listMessages
     * change it for every session object in the JVM.
     */
    private static URL mHttPopURL;

    /**
     * Proxy host last passed to setProxyServer. listMessages rewrites it when it switches to the
     * backup server.
     */
    private static String mProxyHost;

    /**
     * Proxy port last passed to setProxyServer. It is kept when switching to the backup server.
     */
    private static int mProxyPort;

    /**
     * Full Proxy-Authorization header value built by setProxyAuth. While it is null, setHttpAuth
     * adds no header.
     */
    private String stHttpBasicAuth=null;

    /**
     * Account name used in the User-Agent, in error texts and for the SenderSettings checks that
     * decide whether the sender-only steps run.
     */
    private String mUsername;

    /**
     * Account address made from the username and the configured domain. sendWhoami passes it to
     * resendAsciiKey.
     */
    private String mEmailAddress;

    /**
     * Cache from username to public key text, filled only by getKey. Entries are never removed in
     * this class, so a key is fetched at most once per session object.
     */
    private Hashtable mPGPKeyHash;

    /**
     * Cache from provider name to account name, filled only by getProviderUser. A "Provider not
     * found" reply is not cached, so a later lookup asks the server again.
     */
    private Hashtable mProviderCache;

    /**
     * hfRcpt maps a sent report's unique ID to the date stamp it was sent with. hfSum maps the
     * same ID to its stored checksum text. hfLogReceipt maps a receipt's date stamp to its
     * displayed date. persistLogElements writes all three back.
     */
    private HashFile hfRcpt,hfSum,hfLogReceipt;
    
    /**
     * Both values keep "Unknown" when the local host lookup in the constructor fails;
     * generateUserAgent adds both to every session request.
     */
    private String hostname="Unknown";
    private String localIP="Unknown";

    /**
     * Settings store read for the Disabled, RSNotifyPort, HL7ExportDir, OutboundDir, KeepSent and
     * SentDir keys. dnldMessages also writes the Disabled key back to it.
     */
    private SettingsFile mSettingsFile;

    /**
     * Sets up a session in a fixed order: base ProSession values first, then the shared URL, the
     * disabled flag, the credential string and proxy, the caches, the three HashFiles and finally
     * the host lookup.
     */
    public HttPopSession(URL httPopURL,String username,String password,
            String proxyHost,int proxyPort,String baseDir,
            String exportDir,String hl7AckDir,int sequenceNum,
            SettingsFile settingsFile) {
        //set up base ProSession values
        super(baseDir,exportDir,hl7AckDir,sequenceNum,username);

        // Writes the static field, so constructing any session replaces the endpoint for all
        // existing ones.
        mHttPopURL=httPopURL;
        mSettingsFile=settingsFile;
        // Only the exact text "1" disables the client. Any exception while reading the key, such
        // as a missing value or a null settings file, leaves it enabled.
        try {
            if (settingsFile.get("Disabled").toString().equals("1")) {
                this.disabled=true;
            }
        }
        catch (Exception e) {
            this.disabled=false;
        }

        // URLEncoder.encode without a charset uses the platform default encoding. The leading '&'
        // lets action strings be appended directly, giving for example
        // "&user=u&pass=p&action=ml&".
        mAuthString="&user=" + URLEncoder.encode(username) + "&pass="
                + URLEncoder.encode(password);

        // Must follow the assignment of mHttPopURL only for ordering of log output. setProxyServer
        // lower-cases the host, so a null proxyHost throws here.
        setProxyServer(proxyHost,proxyPort);

        mUsername=username;
        mEmailAddress=username + "@" + SecureInfo.DOMAIN;

        mPGPKeyHash=new Hashtable();
        mProviderCache=new Hashtable();

        // The three stores sit in the base directory under fixed names. An IOException only prints
        // a stack trace, so construction still completes.
        try {
            hfRcpt=new HashFile(getBaseDirName() + SecureInfo.RECEIPT_FILE_NAME,
                    SecureInfo.HASH_FILE_DELIMITER);
            hfSum=new HashFile(getBaseDirName() + SecureInfo.SUM_FILE_NAME,
                    SecureInfo.HASH_FILE_DELIMITER);
            hfLogReceipt=new HashFile(getBaseDirName()
                    + SecureInfo.RECEIPTLOG_HF_NAME,
                    SecureInfo.HASH_FILE_DELIMITER);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        
        try
        {
            // A failed lookup is ignored on purpose by the empty catch, so the "Unknown" defaults
            // go into the User-Agent.
            InetAddress addr = InetAddress.getLocalHost();
            // Get hostname
            hostname = addr.getHostName();
            localIP = addr.getHostAddress();
        }
        catch (Exception e)
        {
           
        }
        
    }

    /**
     * Records the proxy in the static fields and then chooses between two cases. When the
     * lower-cased host equals SecureInfo.DEF_PROXYHOST and the port equals
     * SecureInfo.DEF_PROXYPORT, it only logs a direct connection. Otherwise it stores the standard
     * http.proxyHost and http.proxyPort keys in the inherited mProp.
     */
    public void setProxyServer(String proxyHost,int proxyPort) {
        mProxyHost=proxyHost;
        mProxyPort=proxyPort;

        // Only the given host is lower-cased before compareTo, so the match is case-insensitive
        // only if the configured default is itself lower case.
        if (mProxyHost.toLowerCase().compareTo(SecureInfo.DEF_PROXYHOST) == 0
                && mProxyPort == SecureInfo.DEF_PROXYPORT) {
            //set direct connection - no proxy settings
            updateOutput(3,"Using direct HTTP connection to "
                    + mProxyHost + ":" + mProxyPort);
        }
        else {
            // The port goes in as a string because these proxy keys hold text values.
            mProp.put("http.proxyHost",mProxyHost);
            mProp.put("http.proxyPort",String.valueOf(mProxyPort));
            updateOutput(3,"Proxy set to " + mProxyHost + ":"
                    + mProxyPort);
        }
    }

    /**
     * Only the "Basic" scheme, in any letter case, sets the header. Any other scheme leaves
     * stHttpBasicAuth as it was, so a header set earlier stays in effect.
     */
    public void setProxyAuth(String stAuthType,String stProxyUsername,
            String stEncPassword) {

        if (stAuthType.equalsIgnoreCase("Basic")) {
            // The stored password is first run through DUNAuthDialog.scramble in UNSCRAMBLE mode
            // and then joined as "user:password", the layout Basic proxy authentication expects.
            String stTmp=stProxyUsername + ":"
                    + DUNAuthDialog.scramble(stEncPassword,DUNAuthDialog.UNSCRAMBLE);
            // getBytes uses the platform default charset before Base64 encoding.
            stHttpBasicAuth="Basic " + Base64.encode(stTmp.getBytes());
        }
    }
    /**
     * Builds the User-Agent sent on every session request from the username, VERSION.BUILD, the
     * hardware ID, the host name and the local IP, each after a fixed label.
     */
    private String generateUserAgent(){
        String userAgent = "Username: " + mUsername + " Version: " + SecureInfo.VERSION + "." + SecureInfo.BUILD + " " + PCIdentifier.getHardwareID() + " Hostname: " + hostname + " LocalIP: " + localIP;
        return userAgent;
    }
    /**
     * Retries the list request until a reply stream opens or mTimeOutReached turns true. It reads
     * the delimiter, session ID, listing lines and error lines from the reply. After a timeout
     * with no connection it may switch once to the backup server and call itself. It returns false
     * when an error line arrived or the last attempt failed.
     */
    public boolean listMessages() {
        // The flag is cleared here and is only tested in this method, so the timer launched below
        // has to set it to end the retries.
        mTimeOutReached=false;
        int retryDelay=0;
        boolean soFarSoGood=true;

        updateOutput(0,"Connecting to mailhost...");
        updateOutput(10,"Username: " + mUsername);
        updateOutput(10,"Base URL: " + mHttPopURL.toString());

        timerThreadLauncher();

        // Each pass either connects and reads the full reply, which sets mConnectionMade and ends
        // the loop, or fails and goes round again with a longer delay.
        while (!mConnectionMade && !mTimeOutReached) {
            // retryDelay grows by one each pass, so the waits before attempts are 0, 1, 2, 3
            // seconds and so on. The first attempt never waits.
            if (retryDelay > 0) {
                try {
                    // wait needs this object's monitor, hence the synchronized block. Any notify
                    // on this object ends the delay early.
                    synchronized (this) {
                        this.wait(retryDelay * 1000);
                    }
                }
                catch (Exception doh) {
                    doh.printStackTrace();
                }
            }

            try {
                // A new connection is opened on every attempt, so a failed one leaves no state
                // behind.
                HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                setHttpAuth(httPopConnection);
                // setDoOutput(true) makes HttpURLConnection send the request as a POST with the
                // written line as its body.
                httPopConnection.setDoOutput(true);
                // A failure while writing is only logged here. The code then still calls
                // getInputStream, and if that also fails, the outer IOException handler below
                // deals with it.
                try {
                    PrintWriter httPopOut=new PrintWriter(
                            httPopConnection.getOutputStream());
                    // The trailing '&' ends the last parameter, giving for example
                    // "&user=u&pass=p&action=ml&".
                    String postString=mAuthString + mlString + "&";
                    updateOutput(10,"OUT : " + postString);
                    httPopOut.println(postString);
                    httPopOut.flush();
                    httPopOut.close();
                    
                    
                }
                catch (IOException foo) {
                    updateOutput(0,"Error connecting to proxy server");
                    updateOutput(2,foo.toString());
                    foo.printStackTrace();
                }

                // Opening the input stream completes the exchange. If the server cannot be
                // reached, this throws before mConnectionMade is set, so the loop retries.
                BufferedReader httPopIn=new BufferedReader(
                        new InputStreamReader(
                                httPopConnection.getInputStream()));

                String inputLine;
                // Set as soon as a reply stream exists, before any line is read, so the retry loop
                // ends even if the reply holds only an error line.
                mConnectionMade=true;
                okayToContinue=true;

                updateOutput(0,"Connected");
                updateOutput(0,"Checking for new messages");

                // The order of the tests matters. The delimiter line has to arrive before any
                // listing line, because the third test calls indexOf with mDelimiter, and while it
                // is still null that throws a NullPointerException into the generic handler below.
                while ((inputLine=httPopIn.readLine()) != null) {
                    if (inputLine.indexOf("delimiter=") == 0) {
                        // Keeps everything after the first '=': "delimiter=|" gives "|", and
                        // "delimiter=a=b" gives "a=b".
                        int delimiterIndex=inputLine.indexOf("=") + 1;
                        mDelimiter=new String(inputLine.toCharArray(),
                                delimiterIndex,
                                inputLine.length() - delimiterIndex);
                        updateOutput(2,"Using '" + mDelimiter
                                + "' as delimiter");
                    }
                    else if (inputLine.indexOf("session=") == 0) {
                        int delimiterIndex=inputLine.indexOf("=") + 1;
                        mSessionID=new String(inputLine.toCharArray(),
                                delimiterIndex,
                                inputLine.length() - delimiterIndex);
                        // Appending to the shared credential string is what makes every later
                        // request in this session carry the session ID.
                        mAuthString+="&session=" + mSessionID;
                        updateOutput(2,"Session ID: "
                                + mSessionID);
                    }
                    else if (inputLine.indexOf(mDelimiter) != -1) {
                        // StringTokenizer treats each character of the delimiter as a separator
                        // and skips empty fields. With "|", the line "12|Report|abc" gives number
                        // "12", subject "Report" and ID "abc". A line with fewer than three fields
                        // throws NoSuchElementException into the generic handler.
                        StringTokenizer token=new StringTokenizer(inputLine,
                                mDelimiter);
                        String messageNumber=token.nextToken();
                        String messageSubject=token.nextToken();
                        String messageID=token.nextToken();

                        updateOutput(10,"IN  : " + inputLine);

                        // Each listing line's number, subject and ID go to the inherited
                        // checkSubject one at a time.
                        checkSubject(messageNumber,messageSubject,messageID);
                    }
                    else if (inputLine.indexOf("error=") == 0) {
                        // This test comes after the delimiter test, so an error line that contains
                        // the delimiter is parsed as a listing line instead.
                        int delimiterIndex=inputLine.indexOf("=") + 1;
                        String serverError=new String(inputLine.toCharArray(),
                                delimiterIndex,
                                inputLine.length() - delimiterIndex);
                        updateError("Download error: " + serverError
                                + "\nUsing username: " + mUsername);
                        updateOutput(0,"Error: " + serverError);
                        // The error is recorded but reading goes on, so later listing lines are
                        // still handed to checkSubject.
                        soFarSoGood=false;
                    }
                    else {
                        updateOutput(1,"SERVER MSG: "
                                + inputLine);
                    }
                }

                httPopIn.close();
                // The report count is printed only when no error line and no exception has
                // occurred.
                if (soFarSoGood) {
                    updateOutput(0,getNumReports()
                            + " new report(s) found");
                }
            }
            catch (IOException ioe) {
            	// An I/O failure records no error text, because a retry will follow. It also
            	// raises the level of later "connection lost" messages.
            	mHostLostLevel=1;
                soFarSoGood=false;
                okayToContinue=false;
            }
            catch (Exception doh) {
                updateError(doh.toString());
                okayToContinue=false;
                soFarSoGood=false;
                doh.printStackTrace();
            }

            retryDelay++;
        }
        // The backup is tried only after a timeout with no successful connection, only when backup
        // support is on, and only once per session object because triedTheBackupServer stays set.
        if (!mConnectionMade && mTimeOutReached) {
            // try the other server
            if (SecureInfo.BACKUP_SERVER_SUPPORT && !triedTheBackupServer) {
                updateOutput(0,
                        "Error connecting to Primary Server.  Attempting connection to Secondary Server");

                try {
                    // A malformed backup URL is ignored, so the retry goes to the same URL as
                    // before.
                    mHttPopURL=new URL(SecureInfo.BACKUP_HTTPOP_URL);
                }
                catch (MalformedURLException e) {
                }

                // Only a proxy host equal to the default host is swapped for the backup proxy
                // host; a custom proxy is kept. setProxyServer then re-applies it with the
                // unchanged port.
                mProxyHost=simpleSubstitute(mProxyHost,SecureInfo.DEF_PROXYHOST,
                        SecureInfo.BACKUP_PROXYHOST);

                setProxyServer(mProxyHost,mProxyPort);

                triedTheBackupServer=true;

                // The recursive call clears mTimeOutReached and starts a new timer, and its result
                // becomes this call's result.
                return listMessages();
            }
            else {
                updateError("I/O Error while listing messages [problem with proxy server access?]");
                updateOutput(mHostLostLevel,"Error connecting to proxy server");
                updateOutput(0,
                        "You either have no access to your proxy server or an application error has occurred.");
                updateOutput(0,SecureInfo.CONTACT_SUPPORT_MSG);
            }
        }

        // True only when every pass that ran completed without an exception and no error line was
        // received.
        return soFarSoGood;
    }

    /**
     * Asks the server to delete every message whose key is in the inherited mDeleteHash, for
     * example "&action=dm&duid[]=7&duid[]=9". It echoes each reply line at level 1. Any exception
     * is recorded and returns false. The hash itself is not cleared here.
     */
    public boolean deleteMessages() {
        try {
            HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

            httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
            setHttpAuth(httPopConnection);
            httPopConnection.setDoOutput(true);

            PrintWriter httPopOut=new PrintWriter(
                    httPopConnection.getOutputStream());

            String params = dmString;
            // Only the keys are sent, because the element flag is false. Hashtable enumeration
            // order is unspecified, so the ID order in the request may vary.
            String stTmp=populatePostStrings("duid[]",mDeleteHash,false);
            params+=stTmp;
            String postString=mAuthString + params + "&";
            httPopOut.println(postString);
            httPopOut.flush();
            httPopOut.close();

            String inputLine;
            BufferedReader httPopIn=new BufferedReader(new InputStreamReader(
                    httPopConnection.getInputStream()));

            while ((inputLine=httPopIn.readLine()) != null) {
                updateOutput(1,inputLine);
            }
            httPopIn.close();
        }
        catch (Exception e) {
            updateError(e.toString());
            return false;
        }

        return true;
    }

    /**
     * Downloads the reports chosen by batchSize and firstBatch and reads the reply as a stream of
     * marked blocks. Each report block is exported as a sender update, a receipt or a decrypted
     * report, and its UID goes into the exported, queued or failed hash. A disabled client
     * downloads nothing and returns false. I/O and other top-level failures also return false.
     */
    public boolean dnldMessages(int batchSize,boolean firstBatch) {

        // The stored Disabled setting is brought in line with the in-memory flag on each call, and
        // the file is saved only when the value actually changes. A failed save is ignored.
        if (disabled) {
        	updateOutput(0, "This client has been marked as disabled will not download results");
        	if (mSettingsFile.getOrDefault("Disabled", "0").toString().equals("0")) {
        		mSettingsFile.put("Disabled", "1");
        		try {
        			mSettingsFile.save("Carelink Secure Mail Client\n Saved by SecureMailWizard on " + new Date().toString());
        		} catch (Exception e){
        			
        		}
        	}
        	return false;
        } else {
        	if (mSettingsFile.getOrDefault("Disabled", "0").toString().equals("1")) {
        		mSettingsFile.put("Disabled", "0");
        		try {
        			mSettingsFile.save("Carelink Secure Mail Client\n Saved by SecureMailWizard on " + new Date().toString());
        		} catch (Exception e){
        			
        		}
        	}
        }

        // Nothing is requested unless the inherited download status says there are reports, and in
        // that case the method returns true.
        if (getDnldStatus()) {
            // Builds the ID list and, for batched runs, removes the chosen IDs from mReportHash,
            // so calling again fetches the next batch.
            mdString = getDnldMessageNumbers(batchSize,firstBatch);

            try {
                HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();
                httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                setHttpAuth(httPopConnection);
                httPopConnection.setDoOutput(true);
                httPopConnection.setDoInput(true);

                PrintWriter httPopOut=new PrintWriter(
                        httPopConnection.getOutputStream());

                String postString=mAuthString + mdString + "&";

                updateOutput(10,"OUT : " + postString);
                httPopOut.println(postString);
                httPopOut.flush();
                httPopOut.close();

                boolean isReport=false;
                boolean isInfo=false;
                String messageUID=new String();
                String reportMaterial=new String();

                BufferedReader httPopIn=new BufferedReader(
                        new InputStreamReader(
                                httPopConnection.getInputStream()));

                String inputLine;

                try {
                    // Keys are loaded after the request is sent but before the reply is read. A
                    // key failure returns false and leaves the reply unread.
                    loadCryptKeys();
                }
                catch (Exception keyEx) {
                    updateError(keyEx.toString());
                    updateOutput(0,
                            "Error loading encryption keys! Please re-run wizard");
                    keyEx.printStackTrace();
                    return false;
                }

                String decryptedReport=new String();

                if (getNumReports() > 0) {
                    updateOutput(0,"Downloading reports");
                }

                boolean isReportSenderUpdate;
                // Within each line the order of the checks matters. END closes a report before the
                // append step, and START opens one after it. So neither marker line ends up in
                // reportMaterial; only the lines in between do.
                while ((inputLine=httPopIn.readLine()) != null) {
                    isReportSenderUpdate=false;
                    // An END marker with no open report falls through here and is handled by the
                    // info-block check further down.
                    if (inputLine.indexOf("----- END UID" + mDelimiter) == 0
                            && isReport) {
                        isReport=false;
                        try {
                            String myFileName=null;
                            // Sender-update UIDs are handled only by saveReportSenderUpdate.
                            // isReportSenderUpdate then skips the shared export step below.
                            if (mReportSenderUpdateHash
                                    .containsKey(messageUID)) {
                                isReportSenderUpdate=true;
                                if (saveReportSenderUpdate(reportMaterial)) {
                                    mExportedHash.put(messageUID,"Exported");
                                }
                                else {
                                    mFailedHash.put(messageUID,"Failed decryption");
                                    updateOutput(0,"Message "
                                            + messageUID + " failed to save");
                                }
                            }
                            else if (ReportReceipt.isReceipt(reportMaterial)) {
                                try {
                                    ReportReceipt rr=new ReportReceipt(reportMaterial);
                                    decryptedReport=rr.getReceiptInfo();
                                    // For receipts the exported file is named after the receipt's
                                    // unique ID. For decrypted reports myFileName stays null, and
                                    // the naming is left to exportFile.
                                    myFileName=rr.getUniqueID();

                                    // check for receipts for HL7 messages
                                    boolean isHl7Receipt=rr.getOriginalMsgId()
                                            .indexOf("<~H") == 0;

                                    // The receipt's unique ID is removed from both sent-report
                                    // stores. If it was already missing from hfRcpt, hfSum is left
                                    // untouched, because || stops after the first null.
                                    if (hfRcpt.remove(myFileName) == null
                                            || hfSum.remove(myFileName) == null) {
                                        System.err
                                                .println("Failed removing receipt");
                                    }

                                    // log receipts, only for non HL7 messages
                                    if (blUseSenderLogging && !isHl7Receipt) {
                                        hfLogReceipt.put(rr.getDateStamp(),
                                                rr.getDateDisplayed());
                                        // persistLogElements writes all three stores, so the
                                        // removals above are saved too, but only when this logging
                                        // branch runs.
                                        persistLogElements();
                                    }

                                    if (isHl7Receipt) {
                                        // record this receipt
                                        Database db=new Database(mBaseDir
                                                + File.separator
                                                + SecureInfo.SENT_HL7_LOG_DB);
                                        // Rebuilds the "~H.<unique ID>.<date stamp>" form that
                                        // sendExports uses as the message ID, so the receipt
                                        // matches the logged send.
                                        String uniqueID="~H."
                                                + rr.getUniqueID() + "."
                                                + rr.getDateStamp();
                                        System.out.println(uniqueID);

                                        long receivedTime;
                                        try { // see if trailing time is there
                                            // A numeric displayed date is used directly as the
                                            // received time. Any other text falls back to the
                                            // current time.
                                            receivedTime=Long.parseLong(rr.getDateDisplayed());
                                        }
                                        catch (java.lang.NumberFormatException ex) { // use current date
                                            // SS in SimpleDateFormat pads milliseconds to at least
                                            // two digits, so the number has 16 digits below 100 ms
                                            // and 17 from 100 ms on. Both fit easily in a long.
                                            receivedTime=Long.parseLong(new SimpleDateFormat(
                                                    "yyyyMMddHHmmssSS")
                                                    .format(new Date()));
                                        }

                                        db.setReceived(uniqueID,receivedTime);
                                        db.close();
                                    }
                                }
                                catch (ReceiptParseException rpe) {
                                    // A receipt that cannot be parsed or recorded leaves
                                    // decryptedReport null, which sends the UID to mFailedHash
                                    // below.
                                    decryptedReport=null;
                                }
                                catch (PersistenceException pex) {
                                    decryptedReport=null;
                                }

                            }
                            else {
                                // Any report that is neither a sender update nor a receipt is
                                // treated as encrypted and decrypted.
                                decryptedReport=decrypt(reportMaterial);
                            }

                            if (!isReportSenderUpdate) {
                                if (decryptedReport != null
                                        && decryptedReport.length() > 0) {
                                    String reason=exportFile(messageUID,
                                            decryptedReport,myFileName);
                                    // exportFile signals success with an empty reason. Any other
                                    // text is kept as the queued reason and later sent in the
                                    // quid[] status list.
                                    if (reason.length() < 1) {
                                        mExportedHash.put(messageUID,"Exported");
                                        updateOutput(1,
                                                "Saving message (uid: "
                                                        + messageUID + ")");
                                    }
                                    else {
                                        mQueuedHash.put(messageUID,reason);
                                        updateOutput(1,
                                                "Save failed: " + reason);
                                    }
                                }
                                else {
                                    // Covers a null or empty result from either the receipt path
                                    // or decryption.
                                    mFailedHash.put(messageUID,"Failed decryption");
                                    updateOutput(0,"Message "
                                            + messageUID + " failed decryption");
                                }
                            }
                        }
                        catch (Exception decryptEx) {
                            // A failure in one report is recorded against its UID, and the loop
                            // goes on with the next block.
                            mFailedHash.put(messageUID,"Failed decryption");
                            updateOutput(0,"Message "
                                    + messageUID + " failed decryption");

                            updateError(decryptEx.toString()
                                    + " - while trying to decrypt msg_id "
                                    + mMessageIDHash.get(messageUID));

                            decryptEx.printStackTrace();
                        }
                    }

                    if (isReport) {
                        // Lines are rejoined with CRLF, so the report text does not depend on the
                        // line endings the server used.
                        reportMaterial+=inputLine + "\r\n";
                        updateOutput(10,"IN  : " + inputLine);
                    }

                    if (inputLine.indexOf("----- START UID" + mDelimiter) == 0) {
                        isReport=true;
                        reportMaterial="";
                        // The UID lies between the first and last delimiter. With "|", the line
                        // "----- START UID|123|" gives "123".
                        messageUID=inputLine.substring(
                                inputLine.indexOf(mDelimiter) + 1,
                                inputLine.lastIndexOf(mDelimiter));
                    }

                    // Placed after the START check: an END line that has already closed a report
                    // above does not reach the info test with isInfo still set unless an info
                    // block was open.
                    if (inputLine.indexOf("----- END UID" + mDelimiter) == 0
                            && isInfo) {
                        isInfo=false;
                    }

                    if (isInfo) {
                        updateOutput(1,"SERVER MSG: "
                                + inputLine);
                    }

                    // The INFO marker is checked after the print step, so the marker line itself
                    // is not printed, and neither is the END line that closes the block.
                    if (inputLine.indexOf("----- INFO UID" + mDelimiter) == 0) {
                        isInfo=true;
                    }
                }
            }
            catch (IOException ioe) {
                // Covers failures both while sending and while reading the reply. Blocks already
                // processed keep their exported or failed state.
                updateError("I/O Error while downloading messages");
                updateOutput(mHostLostLevel,"Connection to host lost");
                mHostLostLevel=1;

                okayToContinue=false;

                return false;
            }
            catch (Exception doh) {
                updateError(doh.toString());
                okayToContinue=false;

                return false;
            }
        }

        return true;
    }

    /**
     * Downloads the pieces of a patch into a temporary directory, one sequence number per request.
     * It then moves all of them into the patch directory, and if one move throws, it deletes the
     * files already moved. It returns false only for a non-I/O exception during download.
     */
    public boolean dnldPatches() {
        if (getDnldPatchStatus()) {
            Vector vecAttachmentNames=new Vector();

            File flTmpPatchDirName=new File(getTmpPatchDirName());
            if (!flTmpPatchDirName.exists()) {
                flTmpPatchDirName.mkdirs();
            }

            int patchNum=1;
            boolean stillMorePatches=true;
            // The patch IDs are appended to the field itself, so they stay in mpString after this
            // call.
            mpString+=getPatchNumbers();
            while (stillMorePatches) {
                // The first request asks for piece 1. After that, each request asks for the number
                // the server returned in X-Sequence on the previous reply.
                String patchString="&seq=" + patchNum;

                try {
                    HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                    httPopConnection.setRequestProperty("User-Agent",generateUserAgent());

                    setHttpAuth(httPopConnection);
                    httPopConnection.setDoOutput(true);

                    PrintWriter httPopOut=new PrintWriter(
                            httPopConnection.getOutputStream());

                    String postString=mAuthString + mpString + patchString + "&";

                    updateOutput(10,"OUT : " + postString);
                    httPopOut.println(postString);
                    httPopOut.flush();
                    httPopOut.close();

                    // Reading the headers completes the exchange. The file name and the next
                    // sequence number come from the response headers, not the body.
                    String attachmentName=httPopConnection.getHeaderField("X-Filename");
                    String patchNumber=httPopConnection.getHeaderField("X-Sequence");

                    try {
                        // A missing or non-numeric X-Sequence becomes 0, so the next request asks
                        // for piece 0. Only -1 ends the loop normally.
                        patchNum=(new Integer(patchNumber)).intValue();
                    }
                    catch (Exception ex) {
                        patchNum=0;
                    }

                    // Keeps only the last path component, so a header such as "dir/sub/p.jar"
                    // saves as "p.jar". A null or empty result, or "." or "..", becomes
                    // "unknown.dat".
                    attachmentName=stripDirectories(attachmentName);
                    if (attachmentName == null
                            || attachmentName.compareTo("") == 0) {
                        attachmentName="unknown.dat";
                    }

                    InputStream httPopIn=httPopConnection.getInputStream();
                    byte[] buffer=new byte[1024];
                    int readBytes;
                    // try-with-resources closes the file even if copying fails part way. The reply
                    // body is copied in 1024-byte chunks until end of stream.
                    try (FileOutputStream patchFileStream=new FileOutputStream(
                            getTmpPatchDirName() + attachmentName)) {
                        while ((readBytes=httPopIn.read(buffer)) != -1) {
                            patchFileStream.write(buffer,0,readBytes);
                        }
                    }

                    updateOutput(1,"Downloaded "
                            + attachmentName + " to " + getTmpPatchDirName()
                            + attachmentName);

                    // The names are kept so that the move step handles exactly the files
                    // downloaded in this call.
                    vecAttachmentNames.addElement(attachmentName);
                }
                catch (IOException ioe) {
                    // An I/O failure stops the loop but does not return. okayToContinue is set
                    // false, so the move step below is skipped and the pieces stay in the
                    // temporary directory.
                    updateError("I/O Error while downloading patches");
                    updateOutput(mHostLostLevel,"Connection to host lost");
                    mHostLostLevel=1;
                    okayToContinue=false;
                    stillMorePatches=false;
                }
                catch (Exception doh) {
                    updateError(doh.toString());
                    okayToContinue=false;

                    return false;
                }

                // Example: requests for 1 and 2 get X-Sequence 2 and then -1, so both pieces are
                // saved and the loop ends after the second.
                if (patchNum == -1) {
                    stillMorePatches=false;
                }
            }

            // okayToContinue is inherited state, so a failure recorded by an earlier step also
            // skips the move.
            if (okayToContinue) {
                Vector vecMoved=new Vector();
                try {
                    for (int i=0;i < vecAttachmentNames.size();i++) {
                        String stFileName=(String) vecAttachmentNames.elementAt(i);

                        String stOldFile=getTmpPatchDirName() + stFileName;
                        String stNewFile=getPatchDirName() + stFileName;

                        // Files that moveFile reports as not moved, without throwing, are left out
                        // of the rollback list.
                        if (moveFile(stOldFile,stNewFile,true,false)) {
                            vecMoved.addElement(stNewFile);
                        }
                    }
                }
                catch (IOException ioex) {
                    updateOutput(0,
                            "Failed moving all patch files.  SOFTWARE UPDATE ABORTED!");
                    updateError(ioex.getMessage()
                            + " while patching. Patch Aborted");
                    sendMessage(SecureInfo.KEYMASTER,"Patch Failed",
                            ioex.getMessage() + " while patching. Patch Aborted");

                    // The rollback deletes only the files already moved in this call, so the patch
                    // directory does not end up with part of a patch.
                    for (int i=0;i < vecMoved.size();i++) {
                        delFile((String) vecMoved.elementAt(i));
                    }
                }
            }
        }

        return true;
    }
    /**
     * Downloads new configuration pieces into the backup directory under popper.BaseDir, using the
     * same sequence loop as dnldPatches but with no temporary directory or move step. A missing
     * file name is saved as "temp.tmp". It returns false only for non-I/O exceptions.
     */
    public boolean dnldNewCfg() {
        if (getNewCfgStatus()) {
            int patchNum=1;
            boolean stillMorePatches=true;
            // The configuration IDs are appended to the field itself before the loop, so every
            // request in the sequence carries them.
            mnString+=getNewCfgNumbers();
            while (stillMorePatches) {
                String patchString="&seq=" + patchNum;

                try {
                    HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                    httPopConnection.setRequestProperty("User-Agent",generateUserAgent());

                    setHttpAuth(httPopConnection);
                    httPopConnection.setDoOutput(true);

                    PrintWriter httPopOut=new PrintWriter(
                            httPopConnection.getOutputStream());

                    String postString=mAuthString + mnString + patchString + "&";

                    updateOutput(10,"OUT : " + postString);
                    httPopOut.println(postString);
                    httPopOut.flush();
                    httPopOut.close();

                    // stripDirectories passes null through, so the check below covers both a
                    // missing header and one that strips to an empty name.
                    String attachmentName=stripDirectories(httPopConnection.getHeaderField("X-Filename"));
                    String patchNumber=httPopConnection.getHeaderField("X-Sequence");

                    try {
                        // As in dnldPatches, a missing or unreadable sequence header becomes 0,
                        // and only -1 ends the loop.
                        patchNum=(new Integer(patchNumber)).intValue();
                    }
                    catch (Exception ex) {
                        patchNum=0;
                    }

                    if (attachmentName == null
                            || attachmentName.compareTo("") == 0) {
                        attachmentName="temp.tmp";
                    }

                    InputStream httPopIn=httPopConnection.getInputStream();
                    byte[] buffer=new byte[1024];
                    int readBytes;
                    // Files go directly into the backup directory, so a piece with the same name
                    // as an earlier one overwrites it.
                    try (FileOutputStream patchFileStream=new FileOutputStream(
                            System.getProperty("popper.BaseDir")
                                    + File.separator + SecureInfo.BACKUPDIR
                                    + File.separator + attachmentName)) {
                        while ((readBytes=httPopIn.read(buffer)) != -1) {
                            patchFileStream.write(buffer,0,readBytes);
                        }
                    }

                    updateOutput(1,"Downloaded "
                            + attachmentName + " to " + attachmentName);
                }
                catch (IOException ioe) {
                    // An I/O failure stops the sequence and marks the session, but the method
                    // still returns true.
                    updateError("I/O Error while downloading patches");
                    updateOutput(mHostLostLevel,"Connection to host lost");
                    mHostLostLevel=1;
                    okayToContinue=false;
                    stillMorePatches=false;
                }
                catch (Exception doh) {
                    updateError(doh.toString());
                    okayToContinue=false;

                    return false;
                }

                if (patchNum == -1) {
                    stillMorePatches=false;
                }
            }
        }

        return true;
    }

    /**
     * Downloads updater pieces into the updater download directory under popper.BaseDir, using the
     * same sequence loop as the other download methods. If an I/O failure happens and the updater
     * jar cannot be deleted, it writes a failure marker and reports to KEYMASTER.
     */
    public boolean dnldUpdater() {
        if (getUpdaterStatus()) {
            int patchNum=1;
            boolean stillMorePatches=true;
            // The updater IDs are appended to the field itself before the loop starts.
            muString+=getUpdaterNumbers();
            while (stillMorePatches) {
                String patchString="&seq=" + patchNum;

                try {
                    HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                    httPopConnection.setRequestProperty("User-Agent",generateUserAgent());

                    setHttpAuth(httPopConnection);
                    httPopConnection.setDoOutput(true);

                    PrintWriter httPopOut=new PrintWriter(
                            httPopConnection.getOutputStream());

                    String postString=mAuthString + muString + patchString + "&";

                    updateOutput(10,"OUT : " + postString);
                    httPopOut.println(postString);
                    httPopOut.flush();
                    httPopOut.close();

                    // A header that strips to nothing, or a missing header, is saved under
                    // "temp.tmp".
                    String attachmentName=stripDirectories(httPopConnection.getHeaderField("X-Filename"));
                    String patchNumber=httPopConnection.getHeaderField("X-Sequence");

                    try {
                        patchNum=(new Integer(patchNumber)).intValue();
                    }
                    catch (Exception ex) {
                        patchNum=0;
                    }

                    if (attachmentName == null
                            || attachmentName.compareTo("") == 0) {
                        attachmentName="temp.tmp";
                    }

                    InputStream httPopIn=httPopConnection.getInputStream();
                    byte[] buffer=new byte[1024];
                    int readBytes;
                    /* Create the updater file directory if necessary */
                    File flUpdaterDir=new File(System.getProperty("popper.BaseDir")
                            + File.separator + SecureInfo.UPDATER_DNLD_DIR);
                    // If the directory is missing and mkdirs fails, an IOException is thrown on
                    // purpose so that the cleanup in the I/O handler below runs.
                    if (!flUpdaterDir.exists() && !flUpdaterDir.mkdirs()) {
                        updateError("Error creating Updater Directory!");
                        throw new IOException(
                                "Failed to create updater directory!");
                    }

                    // The path is built from the absolute directory path, so a relative
                    // popper.BaseDir still resolves from the working directory.
                    try (FileOutputStream patchFileStream=new FileOutputStream(
                            flUpdaterDir.getAbsolutePath() + File.separator
                                    + attachmentName)) {
                        while ((readBytes=httPopIn.read(buffer)) != -1) {
                            patchFileStream.write(buffer,0,readBytes);
                        }
                    }

                    updateOutput(1,"Downloaded "
                            + attachmentName + " to " + attachmentName);
                }
                catch (IOException ioe) {
                    // Any I/O failure in this loop, including a failed directory creation, ends
                    // the sequence and tries to remove the fixed-name updater jar.
                    updateError("I/O Error while downloading updater patch");
                    updateOutput(mHostLostLevel,"Connection to host lost");
                    mHostLostLevel=1;
                    okayToContinue=false;
                    stillMorePatches=false;

                    /*
                     * Should not leave a corrupt jar file sitting around
                     */
                    File flUpdaterJar=new File(System.getProperty("popper.BaseDir")
                            + File.separator + SecureInfo.UPDATER_DNLD_DIR
                            + File.separator + SecureInfo.UPDATER_JAR_NAME);

                    // try to delete the file
                    if (flUpdaterJar.exists() && !flUpdaterJar.delete()) {
                        // The marker is written only when the jar exists and cannot be deleted. A
                        // failure while writing it or sending the notice is only recorded as an
                        // error.
                        try {
                            /*
                             * create a failure marker
                             */
                            FileOutputStream fosFailure=new FileOutputStream(
                                    System.getProperty("popper.BaseDir")
                                            + File.separator
                                            + SecureInfo.UPDATER_DNLD_DIR
                                            + File.separator
                                            + SecureInfo.UPDATER_FAILURE_NAME);
                            // The marker holds a fixed text; the notice to KEYMASTER is sent
                            // before the marker stream is closed.
                            fosFailure.write(new String(
                                    "failed updating").getBytes());
                            sendMessage(
                                    SecureInfo.KEYMASTER,
                                    "Download Error",
                                    "Updater update failed (most likely file permissions)");
                            fosFailure.close();
                        }
                        catch (Exception ex) {
                            updateError("Issues trying to delete a corrupt updater patch: "
                                    + ex.toString());
                        }
                    }
                }
                catch (Exception doh) {
                    updateError(doh.toString());
                    okayToContinue=false;

                    return false;
                }

                if (patchNum == -1) {
                    stillMorePatches=false;
                }
            }
        }

        return true;
    }

    /**
     * For each message number in mRcvFileHash, downloads the numbered pieces of its attachment
     * into the backup directory. It then moves each piece into that message's destination
     * directory and reports each result to KEYMASTER. An I/O failure ends only the current
     * message's sequence. Any other exception returns false at once.
     */
    public boolean dnldRcvdFiles() {
        if (getRcvFileStatus()) {
            Enumeration keys=mRcvFileHash.keys();
            while (keys.hasMoreElements()) {
                String stMessageNumber=(String) keys.nextElement();
                String stDestDirectory=(String) mRcvFileHash.get(stMessageNumber);

                int patchNum=1;
                boolean stillMorePatches=true;
                while (stillMorePatches) {
                    String patchString="&seq=" + patchNum;
                    // Uses the patch action with the message number as puid, so pieces are fetched
                    // the same way as in dnldPatches.
                    String mfString="&action=mp&puid=" + stMessageNumber;

                    try {
                        HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                        httPopConnection.setRequestProperty("User-Agent",generateUserAgent());

                        setHttpAuth(httPopConnection);
                        httPopConnection.setDoOutput(true);

                        PrintWriter httPopOut=new PrintWriter(
                                httPopConnection.getOutputStream());

                        String postString=mAuthString + mfString + patchString
                                + "&";

                        updateOutput(10,"OUT : " + postString);
                        httPopOut.println(postString);
                        httPopOut.flush();
                        httPopOut.close();

                        String attachmentName=httPopConnection.getHeaderField("X-Filename");
                        // The check ignores letter case: "setup._x_" and "SETUP._X_" both lose
                        // their last extension and get "exe", giving "setup.exe" and "SETUP.exe".
                        if (attachmentName != null
                                && attachmentName.toLowerCase().endsWith("._x_")) { // restore the .exe extension
                            String attch8=attachmentName.substring(
                                    0,attachmentName.lastIndexOf("."));
                            String attch3="exe";
                            attachmentName=attch8 + "." + attch3;
                        }
                        // Runs after the extension is restored, so any directory parts sent with
                        // the name are dropped from the final name.
                        attachmentName=stripDirectories(attachmentName);

                        String patchNumber=httPopConnection.getHeaderField("X-Sequence");

                        try {
                            patchNum=(new Integer(patchNumber)).intValue();
                        }
                        catch (Exception ex) {
                            patchNum=0;
                        }

                        boolean blInvalidName=false;
                        // A missing or empty name is saved as "__txt_body_.txt".
                        if (attachmentName == null
                                || attachmentName.compareTo("") == 0) {
                            blInvalidName=true;
                            attachmentName="__txt_body_.txt";
                        }

                        InputStream httPopIn=httPopConnection.getInputStream();
                        byte[] buffer=new byte[1024];
                        int readBytes;
                        // Each piece is first written to the backup directory and only then moved,
                        // so an incomplete download never reaches the destination directory.
                        String stTmpFileName=System.getProperty("popper.BaseDir")
                                + File.separator + SecureInfo.BACKUPDIR
                                + File.separator + attachmentName;
                        try (FileOutputStream patchFileStream=new FileOutputStream(
                                stTmpFileName)) {
                            while ((readBytes=httPopIn.read(buffer)) != -1) {
                                patchFileStream.write(buffer,0,readBytes);
                            }
                        }

                        if (stDestDirectory != null) {
                            String stDestFile=stDestDirectory + File.separator
                                    + attachmentName;

                            // getCheckedFileName returns null for a destination it rejects. The
                            // piece then stays in the backup directory and the "Unsafe file path"
                            // notice is sent instead.
                            stDestFile=getCheckedFileName(stDestFile);

                            if (stDestFile != null) {
                                // The two true flags are passed to the inherited moveFile. Its
                                // boolean result picks which status notice goes to KEYMASTER.
                                if (moveFile(stTmpFileName,stDestFile,true,true)) {
                                    sendMessage(
                                            SecureInfo.KEYMASTER,
                                            "File Update Status",
                                            "File " + attachmentName
                                                    + " successfully saved to "
                                                    + stDestDirectory);
                                }
                                else {
                                    sendMessage(
                                            SecureInfo.KEYMASTER,
                                            "File Update Status",
                                            "Unable to move " + attachmentName
                                                    + " to " + stDestDirectory);
                                }
                            }
                            else {
                                sendMessage(
                                        SecureInfo.KEYMASTER,
                                        "File Update Status",
                                        "Unable to move "
                                                + attachmentName
                                                + " to "
                                                + stDestDirectory
                                                + ". Unsafe file path");
                            }
                        }

                        updateOutput(1,"Downloaded "
                                + attachmentName + " to " + stDestDirectory);
                    }
                    catch (IOException ioe) {
                        updateError("I/O Error while downloading patches");
                        updateOutput(mHostLostLevel,
                                "Connection to host lost");
                        // An I/O failure ends only this message's loop. The outer enumeration then
                        // goes on with the next message number.
                        mHostLostLevel=1;
                        okayToContinue=false;
                        stillMorePatches=false;
                    }
                    catch (Exception doh) {
                        updateError(doh.toString());
                        okayToContinue=false;

                        return false;
                    }

                    if (patchNum == -1) {
                        stillMorePatches=false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Pushes the account's key to the server through resendAsciiKey, then posts the whoami text
     * with the inherited whoami IDs and echoes each reply line. A key upload failure is printed
     * and ignored. An I/O failure marks the session, and any other exception returns false.
     */
    public boolean sendWhoami() {
        if (getWhoamiStatus()) {
            try {
                // update the server
                resendAsciiKey(mEmailAddress);
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
            // The whoami text is URL-encoded because it goes straight into the form body. The IDs
            // follow as wuid[] parameters.
            mwString=mwString + "&whoami="
                    + URLEncoder.encode(getWhoamiString()) + getWhoamiNumbers();

            try {
                HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                setHttpAuth(httPopConnection);
                httPopConnection.setDoOutput(true);

                PrintWriter httPopOut=new PrintWriter(
                        httPopConnection.getOutputStream());

                String postString=mAuthString + mwString + "&";

                updateOutput(10,"OUT : " + postString);
                httPopOut.println(postString);
                httPopOut.flush();
                httPopOut.close();

                String inputLine;
                BufferedReader httPopIn=new BufferedReader(
                        new InputStreamReader(
                                httPopConnection.getInputStream()));

                while ((inputLine=httPopIn.readLine()) != null) {
                    updateOutput(1,"SERVER MSG: " + inputLine);
                }
            }
            catch (IOException ioe) {
                updateError("I/O Error while sending whoami");
                updateOutput(mHostLostLevel,"Connection to host lost");
                mHostLostLevel=1;
                okayToContinue=false;
            }
            catch (Exception doh) {
                updateError(doh.toString());
                okayToContinue=false;

                return false;
            }
        }

        return true;
    }

    /**
     * Sends one request per message in mCheckFileHash, each with that message's cuid and its
     * URL-encoded check-file data, and echoes each reply line. An I/O failure marks the session
     * and goes on with the next message. Any other exception returns false.
     */
    public boolean sendCheckFiles() {
        if (getCheckFileStatus()) {
            Enumeration keys=mCheckFileHash.keys();
            while (keys.hasMoreElements()) {
                String stMsgNumber=(String) keys.nextElement();
                String cfPost=mcString + "&cuid=" + stMsgNumber
                        + "&checkfiledata="
                        + URLEncoder.encode(getCheckFileData(stMsgNumber));

                try {
                    HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                    httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                    setHttpAuth(httPopConnection);
                    httPopConnection.setDoOutput(true);

                    PrintWriter httPopOut=new PrintWriter(
                            httPopConnection.getOutputStream());

                    String postString=mAuthString + cfPost + "&";

                    updateOutput(10,"OUT : " + postString);
                    httPopOut.println(postString);
                    httPopOut.flush();
                    httPopOut.close();

                    String inputLine;
                    BufferedReader httPopIn=new BufferedReader(
                            new InputStreamReader(
                                    httPopConnection.getInputStream()));

                    while ((inputLine=httPopIn.readLine()) != null) {
                        updateOutput(1,"SERVER MSG: "
                                + inputLine);
                    }
                }
                catch (IOException ioe) {
                    updateError("I/O Error while sending check file response");
                    updateOutput(mHostLostLevel,"Connection to host lost");
                    mHostLostLevel=1;
                    okayToContinue=false;
                }
                catch (Exception doh) {
                    updateError(doh.toString());
                    okayToContinue=false;

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends the closing status: the exported IDs, plus the queued and failed IDs with their
     * reasons, and the recorded error when there is one. Reply lines starting with "Error" trigger
     * a "Download Error" notice to KEYMASTER. After the whole reply has been read, it signals the
     * report sender.
     */
    public boolean sendStatus() {
        // writeFileHash runs before the status string is built, ahead of the failure notice and
        // the request.
        writeFileHash();
        
        // With delimiter "|", a failed UID 15 adds "&fuid[]=15%7CFailed+decryption", because the
        // delimiter and the reason are URL-encoded together after the ID.
        msString+=getStatusNumbers();

        // Notify Keymaster if we have failed hashes
        if (mFailedHash.size() > 0) {
            // Any failed download marks the session as in error. The text of the public key ring
            // file is appended to mError so it goes out in the baderror parameter below.
            mIsError=true;
            String encryptionKey="Failed to decode encryption key!!";
            try {
                // Any read failure keeps the fixed "Failed to decode" text in its place.
                encryptionKey=FileUtils.readFileToString(new File(mPubRingName), StandardCharsets.UTF_8);
            } catch (Exception ignored){
                
            }
            mError+="Encryption key used: " + encryptionKey;
        }

        if (isError()) {
            // getErr is encoded because it can contain spaces and line breaks.
            msString+="&baderror=" + URLEncoder.encode(getErr());
        }

        try {
            HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

            httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
            setHttpAuth(httPopConnection);
            httPopConnection.setDoOutput(true);

            PrintWriter httPopOut=new PrintWriter(
                    httPopConnection.getOutputStream());

            String postString=mAuthString + msString + "&";

            updateOutput(10,"OUT : " + postString);
            httPopOut.println(postString);
            httPopOut.flush();
            httPopOut.close();

            String inputLine;
            updateOutput(0,"Cleaning up.");

            BufferedReader httPopIn=new BufferedReader(
                    new InputStreamReader(httPopConnection.getInputStream()));

            while ((inputLine=httPopIn.readLine()) != null) {
                if (inputLine.indexOf("Error") == 0) {
                    sendMessage(SecureInfo.KEYMASTER,"Download Error",
                            getErr());
                }
                else {
                    updateOutput(0,inputLine);
                }
            }

            // notify the report sender proxy that we have finished
            notifyReportSender();
            
            updateOutput(0,"Session finished");
        }
        catch (IOException ioe) {
            updateError("I/O Error while sending status");
            updateOutput(mHostLostLevel,"Connection to host lost");
            mHostLostLevel=1;
            // The notice is sent even though the connection just failed, using the same endpoint
            // through sendMessage.
            sendMessage(SecureInfo.KEYMASTER,"Download Error",getErr());
            okayToContinue=false;
        }
        catch (Exception doh) {
            updateError(doh.toString());
            sendMessage(SecureInfo.KEYMASTER,"Download Error",getErr());

            return false;
        }

        return true;
    }

    /**
     * Writes the three HashFiles back in a fixed order. The first IOException stops the rest and
     * is rethrown as a PersistenceException with the same message.
     */
    public void persistLogElements() throws PersistenceException {
        try {
            hfRcpt.persist();
            hfSum.persist();
            hfLogReceipt.persist();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw new PersistenceException(ioe.getMessage());
        }
    }

    /**
     * Lets a report-sender account signal that the session is over. It opens a TCP connection to
     * the notify host on the port in the RSNotifyPort setting and closes it at once, without
     * sending data. Any failure, such as a missing or non-numeric port or a refused connection, is
     * only logged at level 10.
     */
    private void notifyReportSender() {
        // Check if we even need to notify the sender
        if (SenderSettings.checkSenderStatus(mUsername)) {
            try {
                Socket sockNotifyReportSender=new Socket(
                        SecureInfo.REPORT_SENDER_NOTIFY_HOST,
                        Integer.parseInt((String) mSettingsFile
                                .get("RSNotifyPort")));
                updateOutput(1,
                        "Notified Report Sender that we have finished.");
                sockNotifyReportSender.close();
            }
            catch (Exception ex) {
                updateOutput(10,
                        "Exception notifying Report Sender: " + ex.getMessage());
            }
        }
    }

    /**
     * Posts the exported UIDs as suid[] receipt IDs and echoes the reply. mExportedHash is cleared
     * only after the whole reply has been read, so on failure the IDs stay for a later attempt.
     * Because sendStatus also sends mExportedHash, calling this first leaves sendStatus with no
     * exported IDs.
     */
    public boolean sendExportedReceipts() {

        mrString="&action=mr";
        mrString+=getReceiptNumbers();

        try {
            HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

            httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
            setHttpAuth(httPopConnection);
            httPopConnection.setDoOutput(true);

            PrintWriter httPopOut=new PrintWriter(
                    httPopConnection.getOutputStream());

            String postString=mAuthString + mrString + "&";

            updateOutput(10,"OUT : " + postString);
            httPopOut.println(postString);
            httPopOut.flush();
            httPopOut.close();

            String inputLine;

            BufferedReader httPopIn=new BufferedReader(
                    new InputStreamReader(httPopConnection.getInputStream()));

            while ((inputLine=httPopIn.readLine()) != null) {
                // Reply lines starting with "Error" send the recorded error to KEYMASTER. Other
                // lines are printed at level 0.
                if (inputLine.indexOf("Error") == 0) {
                    sendMessage(SecureInfo.KEYMASTER,"Download Error",
                            getErr());
                }
                else {
                    updateOutput(0,inputLine);
                }
            }

            mExportedHash.clear();
        }
        catch (IOException ioe) {
            updateError("I/O Error while sending status");
            updateOutput(mHostLostLevel,"Connection to host lost");
            mHostLostLevel=1;
            sendMessage(SecureInfo.KEYMASTER,"Download Error",getErr());
            okayToContinue=false;
        }
        catch (Exception doh) {
            updateError(doh.toString());
            sendMessage(SecureInfo.KEYMASTER,"Download Error",getErr());

            return false;
        }

        return true;
    }

    /**
     * Sends each file in the out box to KEYMASTER as a message whose body is the file text with
     * CRLF line endings. A file is deleted only after its send succeeds. A missing out box makes
     * list() return null, which throws into the handler and gives false. An exception on one file
     * stops the remaining files.
     */
    public boolean sendOutBoxMsgs() {
        boolean soFarSoGood=true;

        try {

            String[] outBoxFileNames=new File(getOutBoxName()).list();

            for (int i=0;i < outBoxFileNames.length;i++) {
                File outBoxFile=new File(getOutBoxName() + File.separator
                        + outBoxFileNames[i]);
                String msgSubject="OutBox Message - " + outBoxFile.getName();

                BufferedReader in=new BufferedReader(new FileReader(outBoxFile));

                String msgRecipient=SecureInfo.KEYMASTER;
                String msgBody=new String();
                String inputLine=new String();

                while ((inputLine=in.readLine()) != null) {
                    msgBody+=inputLine + "\r\n";
                }
                in.close();

                updateOutput(1,"Sending "
                        + outBoxFile.getName() + " to " + msgRecipient);

                // A failed send keeps the file, so it is tried again on the next run.
                if (sendMessage(msgRecipient,msgSubject,msgBody)) {
                    if (!outBoxFile.delete()) {
                        updateError("Error removing " + outBoxFile.getName()
                                + " from OutBox");
                    }
                }
                else {
                    soFarSoGood=false;
                }
            }
        }
        catch (Exception doh) {
            updateError(doh.toString());
            soFarSoGood=false;
        }

        return soFarSoGood;
    }

    /**
     * Same flow as sendOutBoxMsgs for the HL7 acknowledgement directory. Each file goes to
     * KEYMASTER with an "HL7 ACK" subject and is deleted only after its send succeeds. A missing
     * directory or an exception stops the run and gives false.
     */
    public boolean sendHL7Acks() {

        boolean soFarSoGood=true;

        try {

            String[] hl7AckFiles=new File(getHL7AckDir()).list();
            for (int i=0;i < hl7AckFiles.length;i++) {
                File hl7AckFile=new File(getHL7AckDir() + File.separator
                        + hl7AckFiles[i]);
                String msgSubject="HL7 ACK - " + hl7AckFile.getName();

                BufferedReader in=new BufferedReader(new FileReader(hl7AckFile));

                String msgRecipient=SecureInfo.KEYMASTER;
                String msgBody=new String();
                String inputLine=new String();

                while ((inputLine=in.readLine()) != null) {
                    msgBody+=inputLine + "\r\n";
                }
                in.close();

                updateOutput(1,"Sending "
                        + hl7AckFile.getName() + " to " + msgRecipient);

                if (sendMessage(msgRecipient,msgSubject,msgBody)) {
                    if (!hl7AckFile.delete()) {
                        updateError("Error removing " + hl7AckFile.getName()
                                + " from HL7Ack");
                    }
                }
                else {
                    soFarSoGood=false;
                }
            }
        }
        catch (Exception doh) {
            updateError(doh.toString());
            soFarSoGood=false;
        }
        return soFarSoGood;
    }

    /**
     * Only report-sender accounts stamp files; others return true at once. The CSV directory is
     * processed before the XML directory, and each is skipped when it does not exist. It always
     * returns true.
     */
    public boolean parseFile() {
        // Only report senders process template files
        if (!SenderSettings.checkSenderStatus(mUsername)) {
            return true;
        }
        File csvDir=new File(System.getProperty("popper.BaseDir")
                + File.separator + SecureInfo.CSV_DIR_NAME);
        String extension="";
        if (csvDir.exists()) {
            extension=".CSV";
            processFile(csvDir,extension);
        }

        File xmlDir=new File(System.getProperty("popper.BaseDir")
                + File.separator + SecureInfo.XML_DIR_NAME);
        if (xmlDir.exists()) {
            extension=".xml";
            processFile(xmlDir,extension);
        }
        return true;
    }

    /**
     * Stamps each file whose name ends with ext, a case-sensitive test, using the template named
     * by getTemplateName. If the TemplateStamper cannot be built, the file is skipped silently. An
     * exception from stamping, or a directory that cannot be listed, stops the loop and is only
     * printed.
     */
    private void processFile(File fileDir,String ext) {
        try {
            String[] saFiles=fileDir.list();
            for (int i=0;i < saFiles.length;i++) {
                if (saFiles[i].endsWith(ext)) {
                    System.out.println("Processing " + saFiles[i]);
                    String stTemplateName=getTemplateName(saFiles[i],ext);

                    TemplateStamper templateStamper=null;
                    try {
                        templateStamper=new TemplateStamper(this,
                                stTemplateName);
                        System.out.println("successfully created stamper");
                    }
                    catch (Exception e) {

                    }

                    if (templateStamper != null) {
                        System.out.println("about to go to stamper for filetype "
                                + ext + " array size " + saFiles.length);
                        // Prints every name in the directory each time a file is stamped, not only
                        // the files with the matching extension.
                        for (int j=0;j < saFiles.length;j++) {
                            System.out.println("file is "
                                    + saFiles[j].toString());
                        }
                        // The extension passed in by parseFile picks the stamping method. Any
                        // other extension matches neither branch.
                        if (ext.equals(".CSV")) {
                            templateStamper.stampCSV(saFiles[i]);
                        }
                        else if (ext.equals(".xml")) {
                            templateStamper.stampXML(saFiles[i]);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Derives a template name by removing every digit and then replacing the extension with
     * ".PIT". Example: "LAB12.CSV" becomes "LAB.CSV" and then "LAB.PIT". Dropping four characters
     * fits ".CSV" and ".xml", the only extensions parseFile uses.
     */
    public String getTemplateName(String st,String extension) {
        String stRes="";
        for (int i=0;i < st.length();i++) {
            if (!Character.isDigit(st.charAt(i))) {
                stRes+=st.charAt(i);
            }
        }

        // A name that does not end with the extension once the digits are gone is returned with
        // only the digits removed.
        if (stRes.endsWith(extension)) {
            stRes=stRes.substring(0,stRes.length() - 4);
            stRes+=".PIT";
        }

        return stRes;
    }

    /**
     * Sends every file in the HL7 export directory. Each file's receiver is looked up as a
     * provider and then as an account, and the file is encrypted with that account's key, sent,
     * logged and deleted. A file that fails is reported and kept. A failure to list the directory
     * is ignored, and the method always returns true.
     */
    public boolean sendExports() {
        SimpleDateFormat sdfBig=new SimpleDateFormat("yyyyMMddHHmmssSS");
        
        
        String exportPath = (String) mSettingsFile.get("HL7ExportDir");
        File exportDir;
        // An empty setting or the default directory name both map to the encrypt directory under
        // popper.BaseDir, the same default sendEncrypts uses.
        if (exportPath.equals("")||exportPath.equals(SecureInfo.HL7_EXPORT_DIR_NAME)){
            exportDir = new File(System.getProperty("popper.BaseDir")
                    + File.separator + SecureInfo.ENCRYPT_DIR_NAME);
        }
        else {
            exportDir = new File(exportPath);
        }
        
        try{
            String[] hl7Exports = exportDir.list();
            for (String hl7Export : hl7Exports) {
                try {
                    File hl7File = new File(exportDir.getAbsolutePath()
                            + File.separator +
                            hl7Export);
                    //parse message for receiver
                    String content = new String(Files.readAllBytes(hl7File.toPath()));
                    HL7Parser hl7Parser = new HL7Parser(content);

                    String radiologyProvider = hl7Parser.getReceiver();
                    String msgSubject = "PGP Encrypted HL7 Message";
                    String stMessageID = new String();
                    String stDateStamp = new String();
                    String stUniqueID = new String();

                    // The unique ID is the file name without its last extension. A name with no
                    // '.' makes substring throw, and the per-file handler reports it and moves on.
                    stUniqueID = hl7File.getName().substring(0,hl7File.getName().lastIndexOf("."));
                    stDateStamp = sdfBig.format(new Date());
                    // The ID has the form "~H.<name>.<timestamp>". dnldMessages rebuilds the same
                    // form from HL7 receipts to mark them received in the sent-HL7 log.
                    stMessageID = "~H." + stUniqueID + "." + stDateStamp;
                    updateOutput(1,"Receiving public key for " + radiologyProvider);
                    updateOutput(0,"Sending Encrypted HL7 Message To: " + radiologyProvider);

                    //get user from provider
                    String stUser = getProviderUser(radiologyProvider);
                    // An unknown provider is reported and the file is kept for a later run.
                    if (stUser == null) {
                        updateOutput(0,
                                "Unable to find provider: " + radiologyProvider + " for HL7 Message: " + hl7File.getName()
                        );
                        updateError( "Unable to find provider: " + radiologyProvider + "for HL7 Message: " + hl7File.getName());
                    
                    }
                    else {
                        String stPub = getKey(stUser);
                        if (stPub != null) {
                            String stEncrypted = encrypt(stPub,
                                    content);
                            if (sendMessage(stUser + "@securemail.example",msgSubject,
                                    stEncrypted, stMessageID)) {
                                // Logged only after a successful send, and the file is deleted
                                // only then, so a failed send leaves it for the next run.
                                logSentHl7(stMessageID,hl7Parser.getPerformedDate(), 
                                        hl7Parser.getProvider(), hl7Parser.getPatient(),
                                        hl7Parser.getTestName(), hl7Parser.getReferrer());
                                if (!hl7File.delete()) {
                                    updateError("Error removing " + hl7File.getName());
                                }
                            }

                        }
                        else {
                            // A missing key is shown to the user and reported to KEYMASTER, and
                            // the file is kept.
                            vcDisplayErrors.add("Send Failed: Error retrieving key for " + radiologyProvider);

                            updateOutput(0,
                                    "Error retrieving encryption key for " + radiologyProvider + " while sending "
                                            + hl7File.getName());

                            sendMessage(SecureInfo.KEYMASTER,
                                    "Failed to send an encrypted report",
                                    "Unable to find a valid key for " + radiologyProvider + " on the securemail.example server while sending "
                                            + hl7File.getAbsolutePath());
                        }
                    }
                }
                catch (Exception e) {
                    updateError("Error sending " + hl7Export + ": " + e.toString());
                }
            }
            
        } catch (Exception e) {
            
        }
        return true;
    }
    /**
     * Encrypts and sends each report file in the outbound directory. The recipient and author come
     * from marked lines, and the remaining lines form the body. Sent files are moved to the sent
     * directory or deleted, and blank reports are moved to a failed directory. It returns false
     * when any file could not be handled, but returns true without work for non-sender accounts or
     * unwritable directories.
     */
    public boolean sendEncrypts() {
        boolean soFarSoGood=true;
        
        if (!SenderSettings.checkSenderStatus(mUsername)) {
            return true;
        }
        SimpleDateFormat sdfBig=new SimpleDateFormat("yyyyMMddHHmmssSS");
        //first check if we should be using a different path
        String outboundPath = mSettingsFile.get("OutboundDir").toString();
        Boolean keepSent = false;
        String sentPath = SecureInfo.SENT_DIR_NAME; 
        // Sent files are kept only when KeepSent is exactly "1". SentDir is read only in that
        // case, and the default sent directory name applies otherwise.
        if (mSettingsFile.containsKey("KeepSent")&&mSettingsFile.get("KeepSent").toString().equals("1")) {
            keepSent = true;
            if (mSettingsFile.containsKey("SentDir")) {
                sentPath = mSettingsFile.get("SentDir").toString();
            }            
        }
        
        File approvalDir;
        if (outboundPath.equals("")||outboundPath.equals(SecureInfo.ENCRYPT_DIR_NAME)){
            approvalDir = new File(System.getProperty("popper.BaseDir")
                    + File.separator + SecureInfo.ENCRYPT_DIR_NAME);
        }
        else {
            approvalDir = new File(outboundPath);
        }
        
        File sentDir;
        if (sentPath.equals("")||sentPath.equals(SecureInfo.SENT_DIR_NAME)){
            sentDir = new File(System.getProperty("popper.BaseDir")
                    + File.separator + SecureInfo.SENT_DIR_NAME);
        }
        else {
            sentDir = new File(sentPath);
        }
        
        
        // Both directories are created if needed. If either is still not writable, the method
        // returns true without sending anything.
        approvalDir.mkdirs();
        sentDir.mkdirs();
        if (!approvalDir.canWrite()) {
            return true;
        }
        if (!sentDir.canWrite()) {
            return true;
        }
        try {
            String[] approvalFileNames=approvalDir.list();
            
            for (int i=0;i < approvalFileNames.length;i++) {
                File approvalFile=new File(approvalDir.getAbsolutePath()
                        + File.separator + approvalFileNames[i]);
                String msgSubject=new String("PGP Encrypted Patient Report");
                BufferedReader in=new BufferedReader(new FileReader(
                        approvalFile));

                String msgRecipient=new String();
                String msgAuthor=new String();
                String msgBody=new String();
                String inputLine=new String();

                boolean foundMsgRecipient=false;

                while ((inputLine=in.readLine()) != null) {
                    String lowerCaseLine=inputLine.toLowerCase();

                    // The marker may appear anywhere in the line and in any letter case, and only
                    // the first such line counts. A later marker line falls through to the author
                    // test and then into the body.
                    int indexMsgRecipient=lowerCaseLine.indexOf("msgrecipient=");
                    if (indexMsgRecipient >= 0 && !foundMsgRecipient) {
                        // 13 is the length of "msgrecipient=", so the value starts right after it
                        // and is trimmed and lower-cased: "MsgRecipient= User1@Host" gives
                        // "user1@host".
                        msgRecipient=inputLine.substring(13+indexMsgRecipient).trim()
                                .toLowerCase();
                        foundMsgRecipient=true;
                    }
                    else if (lowerCaseLine.indexOf("author=") == 0) {
                        msgAuthor=inputLine.substring(7).trim();
                    }
                    else {
                        msgBody+=inputLine + "\r\n";
                    }
                }
                in.close();

                // The recipient must contain the fixed mail domain. Without it, the file is left
                // in place and KEYMASTER is told what was found.
                if (msgRecipient == null
                        || msgRecipient.indexOf("@securemail.example") == -1) // must be a valid recipient
                {
                    soFarSoGood=false;

                    updateOutput(0,
                            "Error getting securemail.example recipient from file: "
                                    + approvalFile.getName());

                    sendMessage(
                            SecureInfo.KEYMASTER,
                            "Failed to send an encrypted report",
                            "Could not find a valid recipient in "
                                    + approvalFile.getAbsolutePath()
                                    + ". All I ended up with was "
                                    + msgRecipient);
                }
                else if (msgBody.trim().length() == 0) { // report is blank
                    soFarSoGood=false;
                    String stFailureMsg="The report (file: "
                            + approvalFile.getAbsolutePath()
                            + ") destined for "
                            + msgRecipient
                            + " contains no data.  Please contact the software provider or Carelink to resolve the problem.  ";

                    File drFailed=new File(System.getProperty("popper.BaseDir")
                            + File.separator
                            + SecureInfo.FAILED_ENCRYPT_DIR_NAME);
                    if (!drFailed.exists()) {
                        drFailed.mkdirs();
                    }
                    File flFailed=new File(drFailed.getAbsolutePath()
                            + File.separator + approvalFile.getName());

                    if (approvalFile.renameTo(flFailed)) {
                        stFailureMsg+="The file has been moved out of the way to "
                                + flFailed.getAbsolutePath() + ".  ";
                    }
                    else {
                        stFailureMsg+="We were unable to move the file out of the way due to a permissions problem.  It is still located at "
                                + approvalFile.getAbsolutePath()
                                + " and an attempt will be made to send it next time.  ";
                    }

                    updateError(stFailureMsg);

                    updateOutput(0,stFailureMsg);
                    stFailureMsg+="Please contact the client and/or their software vendor to resolve the issue.";
                    sendMessage(SecureInfo.KEYMASTER,
                            "Failed to send an encrypted report",stFailureMsg);
                }
                else {
                    String stResend="R";
                    String stMessageID=new String();
                    String stDateStamp=new String();
                    String stUniqueID=new String();

                    String stFilename=approvalFile.getName();
                    stUniqueID=stFilename.substring(
                            0,stFilename.lastIndexOf("."));

                    PitParser pp;
                    // A body starting with "MSH|", the HL7 message header segment, is parsed as
                    // HL7. Any other body goes to the generic report parser. Both supply the
                    // patient, date, test, referrer and run number used for logging.
                    if (msgBody.startsWith("MSH|"))
                        pp=new HL7Parser(msgBody);
                    else
                        pp=new PitParser(msgBody);
                    String stPitPatient=pp.getPatient();
                    String stPitDate=pp.getPerformedDate();
                    String stPitTest=pp.getTestName();
                    String stPitReferrer=pp.getReferrer();
                    int runNumber=pp.getRunNumber();
                    String stPitID=msgRecipient + ":" + stPitDate + ":"
                            + stPitPatient + ":" + stPitTest;

                    String stPitMD5="";

                    String stCheck=(String) hfSum.get(stUniqueID);

                    // A report counts as a resend when hfSum already holds a value for its unique
                    // ID equal to stPitMD5. It then reuses the date stamp stored in hfRcpt and is
                    // marked "X" instead of "R".
                    if (stCheck == null || stPitMD5.compareTo(stCheck) != 0) { // not a resend
                        stDateStamp=sdfBig.format(new Date());
                        // New stamps are 100 ms or coarser in practice. Waiting 10 ms and
                        // reformatting repeats until the stamp differs from every stamp already
                        // recorded in hfRcpt.
                        while (hfRcpt.containsValue(stDateStamp) == true) {
                            System.out
                                    .println("duplicate key in hfRcpt: " + stDateStamp);
                            try {
                                synchronized (this) {
                                    this.wait(10);
                                }
                            }
                            catch (InterruptedException e) {
                            }
                            stDateStamp=sdfBig.format(new Date());
                        }
                    }
                    else { // is a resend
                        stResend="X";
                        stDateStamp=(String) hfRcpt.get(stUniqueID);
                    }

                    // The ID has the form "~R.<name>.<stamp>", or "~X.<name>.<stamp>" for a
                    // resend. The name is the file name without its last extension.
                    stMessageID="~" + stResend + "." + stUniqueID + "."
                            + stDateStamp;

                    // The key is looked up by the part of the recipient before '@'. The domain
                    // check above guarantees that an '@' is present.
                    String stKeyUser=msgRecipient.substring(
                            0,msgRecipient.indexOf("@"));
                    updateOutput(1,
                            "Retrieving encryption key for " + msgRecipient);

                    String stPub=getKey(stKeyUser);

                    if (stPub != null) // have valid public key
                    {
                        updateOutput(1,"Encrypting.");

                        String stEncrypted=encrypt(stPub,msgBody);

                        updateOutput(0,
                                "Sending Encrypted Report to " + msgRecipient);

                        if (sendMessage(msgRecipient,msgSubject,
                                stEncrypted, stMessageID)) {
                            // Only first sends record the checksum and stamp. A resend keeps the
                            // entries it was matched against.
                            if (stResend.compareTo("R") == 0) {
                                hfSum.put(stUniqueID,stPitMD5);
                                hfRcpt.put(stUniqueID,stDateStamp);
                            }

                            if (blUseSenderLogging) {
                                logSentReport(stDateStamp,msgRecipient,
                                        stPitReferrer, stPitPatient,
                                        stPitTest, stPitDate, msgAuthor,
                                        runNumber);
                            }

                            // Kept files get a "yyyy-MM-dd-HHmmss." prefix so that repeated sends
                            // of the same name do not collide in the sent directory.
                            if (keepSent) {
                                DateFormat dateFormat=new SimpleDateFormat(
                                        "yyyy-MM-dd-HHmmss");
                                String newFileName=sentDir
                                        .getAbsolutePath()
                                        + File.separator
                                        + dateFormat.format(new Date())
                                        + "." + approvalFile.getName();
                                // A failed move is recorded, but it does not change the result.
                                if (!approvalFile.renameTo(new File(newFileName))) {
                                    updateError("Error moving "
                                            + approvalFile.getName());
                                }
                            }
                            else {
                                if (!approvalFile.delete()) {
                                    updateError("Error removing "
                                            + approvalFile.getName());
                                    soFarSoGood=false;
                                }
                            }
                        }
                    }
                    else {
                        vcDisplayErrors.add("Send Failed: Error retrieving key for " + msgRecipient);

                        updateOutput(0,
                                "Error retrieving encryption key for " + msgRecipient + " while sending "
                                        + approvalFile.getName());

                        sendMessage(SecureInfo.KEYMASTER,
                                "Failed to send an encrypted report",
                                "Unable to find a valid key for " + msgRecipient + " on the securemail.example server while sending "
                                        + approvalFile.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception doh) {
            vcDisplayErrors.add("Send Failed: " + doh.toString());
            updateError(doh.toString());
            doh.printStackTrace();
            soFarSoGood=false;
        }

        return soFarSoGood;
    }

    /**
     * Resolves a provider name to an account name by posting the provider lookup action. The reply
     * lines are joined with no separators and trimmed. Successful answers are cached for the life
     * of the object. "Provider not found" and any exception both give null, and neither is cached.
     */
    public String getProviderUser(String provider) {
        // Get the user
        String stProviderUser=(String) mProviderCache.get(provider);

        if (stProviderUser == null) {
            try {

                updateOutput(9,"Looking up provider " + provider);

                HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                setHttpAuth(httPopConnection);
                httPopConnection.setDoOutput(true);

                PrintWriter httPopOut=new PrintWriter(
                        httPopConnection.getOutputStream());

                String postString=mAuthString + "&action=pl&provider="
                        + URLEncoder.encode(provider) + "&";

                updateOutput(10,"OUT : " + postString);
                httPopOut.println(postString);
                httPopOut.flush();
                httPopOut.close();

                String inputLine;
                BufferedReader httPopIn=new BufferedReader(
                        new InputStreamReader(
                                httPopConnection.getInputStream()));
                StringBuilder stTmp = new StringBuilder();
                while ((inputLine=httPopIn.readLine()) != null) {
                    stTmp.append(inputLine);
                }
                httPopIn.close();

                // Joining without separators means a multi-line reply becomes one string. For
                // example, "user" followed by "1" gives "user1".
                stProviderUser=stTmp.toString().trim();
                if (stProviderUser.equals("Provider not found")) {
                    return null;
                }
                // Cache this so we only have to request it once!
                mProviderCache.put(provider,stProviderUser);

                updateOutput(9,"Got User: " + stProviderUser
                        + " for provider: " + provider);
            }
            catch (Exception ex) {
                updateError(ex.toString());
                ex.printStackTrace();
                return null;
            }

            return stProviderUser;
        }
        else {
            updateOutput(9,"Found cached user: "
                    + stProviderUser + " for provider: " + provider);

            return stProviderUser;
        }
    }

    /**
     * Fetches an account's public key by posting the key action with that username. Each reply
     * line is kept with a CRLF ending and the text is cached. On any exception the method returns
     * null and caches nothing, which callers treat as a missing key.
     */
    public String getKey(String stUsername) {
        String stPGPKey=null;

        // Use cache if we have it
        updateOutput(9,"Check hash for " + stUsername);
        stPGPKey=(String) mPGPKeyHash.get(stUsername);

        if (stPGPKey == null) {
            try {
                updateOutput(9,"Doing keyfetch for "
                        + stUsername);

                HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

                httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
                setHttpAuth(httPopConnection);
                httPopConnection.setDoOutput(true);

                PrintWriter httPopOut=new PrintWriter(
                        httPopConnection.getOutputStream());

                String postString=mAuthString + "&action=mk&kid="
                        + URLEncoder.encode(stUsername) + "&";

                updateOutput(10,"OUT : " + postString);
                httPopOut.println(postString);
                httPopOut.flush();
                httPopOut.close();

                String inputLine;
                BufferedReader httPopIn=new BufferedReader(
                        new InputStreamReader(
                                httPopConnection.getInputStream()));
                String stTmp="";
                while ((inputLine=httPopIn.readLine()) != null) {
                    updateOutput(10,"RCVD: " + inputLine);
                    // Each line is kept with CRLF, including the last one, so the cached key text
                    // ends with a line break.
                    stTmp+=inputLine + "\r\n";
                }
                httPopIn.close();

                stPGPKey=stTmp;
                mPGPKeyHash.put(stUsername,stPGPKey);

                updateOutput(9,"Got .NET key for " + stUsername);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            updateOutput(9,"Got cached key for " + stUsername);
        }

        return stPGPKey;
    }

    /**
     * Convenience form that sends with no message ID, so no msg_id parameter is added.
     */
    public boolean sendMessage(String recipient,String subject,String body) {
        return sendMessage(recipient, subject, body, null);
    }

    /**
     * Posts the send-message action with the recipient, subject, body and optional message ID,
     * each URL-encoded, and echoes the reply at level 1. It returns true once the reply has been
     * read, whatever the reply says. It returns false on any exception, and an I/O failure also
     * raises mHostLostLevel.
     */
    public boolean sendMessage(String recipient,String subject,String body, String msgId) {
        try {
            updateOutput(9,"Sending message (" + subject + ") to: "
                    + recipient);

            HttpURLConnection httPopConnection=(HttpURLConnection) mHttPopURL.openConnection();

            httPopConnection.setRequestProperty("User-Agent",generateUserAgent());
            setHttpAuth(httPopConnection);
            httPopConnection.setDoOutput(true);

            PrintWriter httPopOut=new PrintWriter(
                    httPopConnection.getOutputStream());

            String params = mmString;
            params+="&recipient=" + URLEncoder.encode(recipient);
            params+="&subject=" + URLEncoder.encode(subject);
            params+="&body=" + URLEncoder.encode(body);
            if (msgId!=null)
                params+= "&msg_id=" + URLEncoder.encode(msgId);
            String postString=mAuthString + params + "&";

            httPopOut.println(postString);
            httPopOut.flush();
            httPopOut.close();

            String inputLine;
            BufferedReader httPopIn=new BufferedReader(new InputStreamReader(
                    httPopConnection.getInputStream()));

            while ((inputLine=httPopIn.readLine()) != null) {
                updateOutput(1,inputLine);
            }
            httPopIn.close();
        }
        catch (IOException ioe) {
            updateError("I/O Error while sending message");
            updateOutput(mHostLostLevel,"Connection to host lost");
            mHostLostLevel=1;
            return false;
        }
        catch (Exception doh) {
            updateError(doh.toString());
            return false;
        }

        updateOutput(9,"Finished sending message to: " + recipient);

        return true;
    }

    /**
     * Builds the download parameter list. A batchSize of 0 takes every key in mReportHash and
     * clears it. A positive batchSize takes and removes up to that many keys. Example: with three
     * report IDs and batchSize 2, two are sent now and one stays for the next call. The first run
     * also adds every bounce ID as buid[].
     */
    private String getDnldMessageNumbers(int batchSize,boolean firstRun) {
        String stTmp="&action=md";

        if (batchSize == 0) {
            stTmp+=populatePostStrings("guid[]",mReportHash,false);
            mReportHash.clear();
        }
        else {
            updateOutput(2,"Downloading batch of " + batchSize
                    + " message(s)");
            stTmp+=populateDnldPostStrings("guid[]",mReportHash,batchSize);
        }

        if (firstRun) {
            stTmp+=populatePostStrings("buid[]",mBounceHash,false);
        }

        return stTmp;
    }

    /**
     * Adds at most batchSize keys as idName parameters and removes each one from the hash after
     * adding it, so the hash keeps only the IDs not yet requested. A batchSize of 0 or less adds
     * nothing.
     */
    private String populateDnldPostStrings(String idName,Hashtable hash,
            int batchSize) {
        Enumeration keys=hash.keys();

        String popString=new String();
        String key=new String();
        int counter=0;

        while (keys.hasMoreElements() && counter < batchSize) {
            key=(String) keys.nextElement();
            popString+="&" + idName + "=" + URLEncoder.encode(key);

            // increment hash counter
            counter++;

            // remove from hash
            hash.remove(key);
        }

        return popString;
    }

    /**
     * Patch IDs go out as plain puid parameters, with no [] suffix.
     */
    private String getPatchNumbers() {
        return populatePostStrings("puid",mPatchHash,false);
    }

    /**
     * New-configuration IDs go out as plain nuid parameters, with no [] suffix.
     */
    private String getNewCfgNumbers() {
        return populatePostStrings("nuid",mNewCfgHash,false);
    }

    /**
     * Updater IDs go out as plain uuid parameters, with no [] suffix.
     */
    private String getUpdaterNumbers() {
        return populatePostStrings("uuid",mUpdaterHash,false);
    }

    private String getWhoamiNumbers() {
        return populatePostStrings("wuid[]",mWhoamiHash,false);
    }

    /**
     * Exported IDs are sent alone. Queued and failed IDs carry their reason, joined with the
     * delimiter, so the server can show why each one was not exported.
     */
    private String getStatusNumbers() {
        return populatePostStrings("suid[]",mExportedHash,false)
                + populatePostStrings("quid[]",mQueuedHash,true)
                + populatePostStrings("fuid[]",mFailedHash,true);
    }

    /**
     * Sends the same exported IDs as sendStatus under the same suid[] name.
     */
    private String getReceiptNumbers() {
        return populatePostStrings("suid[]",mExportedHash,false);
    }

    /**
     * Turns every key of the hash into an "&idName=key" pair. When element is true, the encoded
     * delimiter and value follow the key. Example with "|": key 15 and value "Queued" give
     * "&quid[]=15%7CQueued". An empty hash gives an empty string.
     */
    private String populatePostStrings(String idName,Hashtable hash,
            boolean element) {
        Enumeration keys=hash.keys();

        String popString=new String();
        String key=new String();
        while (keys.hasMoreElements()) {
            key=(String) keys.nextElement();
            popString+="&" + idName + "=" + URLEncoder.encode(key);
            if (element) {
                popString+=URLEncoder.encode(mDelimiter + hash.get(key));
            }
        }

        return popString;
    }

    /**
     * Reduces a server-supplied name to its last path component: "a/b/c.txt" gives "c.txt".
     * File.getName splits only on the platform separator. "." and ".." become an empty string,
     * which callers replace with their default names. null passes through.
     */
    private static String stripDirectories(String name) {
        if (name == null) {
            return null;
        }
        String base=new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * Adds the Proxy-Authorization header only after setProxyAuth has built a Basic value.
     */
    private void setHttpAuth(HttpURLConnection httpURLCon) {
        if (stHttpBasicAuth != null) {
            httpURLCon.setRequestProperty("Proxy-Authorization",
                    stHttpBasicAuth);
        }
    }
    
    /*
     * Returns an object listing users for the specified provider
     */
    public static MultiUserParser sync_other_users(String username,String password,String proxyHost, int proxyPort,String proxyUser, String proxyPass) throws Exception{        
        // Changes the JVM-wide proxy system properties whenever a non-default host is given, so
        // all later connections in the process use it. A port of 0 becomes "80".
        if (proxyHost != null && !proxyHost.equals("") && !proxyHost.equals(SecureInfo.DEF_PROXYHOST)) {
            System.setProperty("http.proxyHost", proxyHost);
            if (proxyPort != 0) {
                System.setProperty("http.proxyPort", String.valueOf(proxyPort));    
            } else {
                System.setProperty("http.proxyPort", "80");
            }
        }

        // Always uses the primary server URL, not the session's possibly switched endpoint.
        URL popURL=new URL(SecureInfo.HTTPOP_URL);
        HttpURLConnection con = (HttpURLConnection) popURL.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", username + " - Version: " + SecureInfo.VERSION  + "." + SecureInfo.BUILD);
        
        // Basic proxy credentials are sent only when a proxy user is given. A null password is
        // treated as empty.
        if (proxyUser != null && !proxyUser.equals("")) {
            if (proxyPass == null) {
                proxyPass = "";
            }
            String encodedAuth = new String(Base64.encode((proxyUser + ":" + proxyPass).getBytes()));
            con.setRequestProperty ( "Proxy-Authorization", "Basic " + encodedAuth);
        }
        
        // Unlike session requests, this form body starts without '&', and the values are encoded
        // explicitly as UTF-8.
        String urlParms = "action=sync";
        urlParms += "&user=" + URLEncoder.encode(username, "UTF-8");
        urlParms += "&pass=" + URLEncoder.encode(password, "UTF-8");
        urlParms+="&";
        
        // Send post request
        con.setDoOutput(true);
        PrintWriter httPopOut=new PrintWriter(con.getOutputStream());
        httPopOut.println(urlParms);
        httPopOut.flush();
        httPopOut.close();
        // wrap up the input stream
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        // All reply lines are joined with no separators before MultiUserParser reads them.
        String code = response.toString();
        return new MultiUserParser(code);
    }
    
    /**
     * Posts the install-notify action with the URL-encoded token and prints each reply line. It
     * sets no User-Agent or proxy settings of its own, so any JVM-wide proxy set earlier applies.
     * It returns true unless an exception is thrown.
     */
    public static boolean notifyInstall(String token) throws Exception {
        URL popURL=new URL(SecureInfo.HTTPOP_URL);
        
        HttpURLConnection con = (HttpURLConnection) popURL.openConnection();
        con.setRequestMethod("POST");

        String urlParms = "action=ni";
        urlParms += "&token=" + URLEncoder.encode(token, "UTF-8");
        // Send post request
        con.setDoOutput(true);
        PrintWriter httPopOut=new PrintWriter(con.getOutputStream());
        httPopOut.println(urlParms);
        httPopOut.flush();
        httPopOut.close();
        // wrap up the input stream
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            System.out.println(inputLine);
            response.append(inputLine);
        }
        in.close();
        return true;
    }
    
    /**
     * Checks credentials with the password-check action, using the same proxy and header setup as
     * sync_other_users. The reply lines are joined, and only a reply of exactly "0" counts as
     * valid; anything else returns false.
     */
    public static boolean validatePassword(String username,String password,String proxyHost, int proxyPort,String proxyUser, String proxyPass) throws Exception{
        
        if (proxyHost != null && !proxyHost.equals("") && !proxyHost.equals(SecureInfo.DEF_PROXYHOST)) {
            System.setProperty("http.proxyHost", proxyHost);
            if (proxyPort != 0) {
                System.setProperty("http.proxyPort", String.valueOf(proxyPort));    
            } else {
                System.setProperty("http.proxyPort", "80");
            }
        }

        URL popURL=new URL(SecureInfo.HTTPOP_URL);
        HttpURLConnection con = (HttpURLConnection) popURL.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", username + " - Version: " + SecureInfo.VERSION  + "." + SecureInfo.BUILD);
        
        if (proxyUser != null && !proxyUser.equals("")) {
            if (proxyPass == null) {
                proxyPass = "";
            }
            String encodedAuth = new String(Base64.encode((proxyUser + ":" + proxyPass).getBytes()));
            con.setRequestProperty ( "Proxy-Authorization", "Basic " + encodedAuth);
        }
        String urlParms = "action=vp";
        urlParms += "&user=" + URLEncoder.encode(username, "UTF-8");
        urlParms += "&pass=" + URLEncoder.encode(password, "UTF-8");
        urlParms+="&";
        // Send post request
        con.setDoOutput(true);
        PrintWriter httPopOut=new PrintWriter(con.getOutputStream());
        httPopOut.println(urlParms);
        httPopOut.flush();
        httPopOut.close();
        // wrap up the input stream
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        String code = response.toString();

        if (code.equals("0")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Sends one message without a session object. It combines the static send action with explicit
     * credentials, and its User-Agent also carries the hardware ID. It returns the raw reply text,
     * with lines joined without separators, and leaves interpreting it to the caller.
     */
    public static String sendMessage(String recipient,String subject,String body, String msgId, String username,String password,String proxyHost, int proxyPort,String proxyUser, String proxyPass) throws Exception {
        
        if (proxyHost != null && !proxyHost.equals("") && !proxyHost.equals(SecureInfo.DEF_PROXYHOST)) {
            System.setProperty("http.proxyHost", proxyHost);
            if (proxyPort != 0) {
                System.setProperty("http.proxyPort", String.valueOf(proxyPort));    
            } else {
                System.setProperty("http.proxyPort", "80");
            }
        }
        URL popURL=new URL(SecureInfo.HTTPOP_URL);
        HttpURLConnection con = (HttpURLConnection) popURL.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", username + " - Version: " + SecureInfo.VERSION  + "." + SecureInfo.BUILD +" " + PCIdentifier.getHardwareID()) ;

        if (proxyUser != null && !proxyUser.equals("")) {
            if (proxyPass == null) {
                proxyPass = "";
            }
            String encodedAuth = new String(Base64.encode((proxyUser + ":" + proxyPass).getBytes()));
            con.setRequestProperty ( "Proxy-Authorization", "Basic " + encodedAuth);
        }

        // Because mmString is static, this request starts with '&' just like the session form, for
        // example "&action=mm&user=...".
        String urlParms = mmString;
        urlParms += "&user=" + URLEncoder.encode(username, "UTF-8");
        urlParms += "&pass=" + URLEncoder.encode(password, "UTF-8");
        urlParms += "&recipient=" + URLEncoder.encode(recipient, "UTF-8");
        urlParms += "&subject=" + URLEncoder.encode(subject, "UTF-8");
        urlParms += "&body=" + URLEncoder.encode(body, "UTF-8");
        if (msgId!=null)
            urlParms += "&msg_id=" + URLEncoder.encode(msgId, "UTF-8");
        // Send post request
        con.setDoOutput(true);
        PrintWriter httPopOut=new PrintWriter(con.getOutputStream());
        httPopOut.println(urlParms);
        httPopOut.flush();
        httPopOut.close();
        // wrap up the input stream
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }
    
    /**
     * Entry point that builds a session from fixed literal arguments, with a null URL and a null
     * settings file, and runs only parseFile. The null settings file is survivable because the
     * constructor catches the exception from the Disabled check.
     */
    public static void main(String[] args){
        
        
        try {
            HttPopSession htt = new HttPopSession(null,"string","proxyhost",
"host",1,"njcdb","cdjhfvu","",9,  null );
            htt.parseFile();
        }catch (Exception ex){
        ex.printStackTrace();
        }
    }
}
