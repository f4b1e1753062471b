/*
 * Reads a settings file and an optional per-user sequence file, builds one mail session per
 * configured account over either an HTTP-based transport or POP/SMTP, and runs each session
 * through a fixed cycle of download, upload, report and housekeeping steps. The constructor loads
 * both files and calls setTransport, which fills one of the two session lists; initiate then walks
 * that list in order and writes each session's sequence number back into the sequence file. After
 * the sessions, initiate merges any downloaded config and, on Windows, runs the clinical patcher,
 * then saves the sequence file. Updater replacement and the proxy helper are handled with file
 * renames and external processes, all placed under the popper.BaseDir system property.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;
import au.com.priraria.secure.configuration.UnstoredSettingException;

import com.priraria.secure.helpers.MultiUserParser;
import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.sessions.PopSession;
import com.priraria.secure.settings.SecureInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SecureMailSession {
	/** 
	 * Main Entry point which manages the connection timing
	 * and housekeeping of the settings and communication file
	 * <br>
	 * SecureInfo holds all the constant values
	 * used directly or indirectly in this class 
	 * @see SecureInfo
	 */  
	private static final int HTTPOP = 1;
	/**
	 * Transport codes stored in mTransport and switched on by initiate; any other value, such as
	 * the default zero left when no Transport key exists, matches no case and runs no session.
	 */
	private static final int POP = 2; 
	/**
	 * Pipe-separated key names passed to checkSettings joined with a transport-specific group,
	 * e.g. HttPop checks "Username|...|Timeout|ProxyHost|ProxyPort".
	 */
	private static final String DEFSET = "Username|BaseDir|Password|SavePath|Lag|Debug|SequenceNumber|Timeout";
	private static final String HTTPOPSET = "ProxyHost|ProxyPort";
	private static final String POPSET = "SmtpHost|SmtpPort|PopHost|PopPort";
	/**
	 * Stays zero when the settings have no Transport key, because setTransport is then never
	 * called.
	 */
	private int					  mTransport;
	/**
	 * Set true by the first initiate call; later calls use it to decide whether to rebuild the
	 * sessions.
	 */
	private boolean				  mInitiated; 
	private PopSession            mPopSession;
	/**
	 * Index 0 holds the primary Username account and each later entry one MultipleUsers account;
	 * setTransport fills only the list for the chosen transport.
	 */
	private ArrayList<HttPopSession>  multiHttPopSession = new ArrayList<HttPopSession>();
	private ArrayList<PopSession>     multiPopSession = new ArrayList<PopSession>();
	private HttPopSession         mHttPopSession;
	private SettingsFile          mSettingsFile;
    /**
     * Holds SequenceNumber_<username> keys; initiate updates one per session and saves the file at
     * the end of the run.
     */
    private SettingsFile          mSequenceFile;
	/**
	 * Set true in setTransport when ProxyAuthType is "ProxyHelper" and not reset anywhere in this
	 * class, so it persists across rebuilds.
	 */
	private boolean				 blUseProxyHelper=false;
	/**
	 * Message produced by updateUpdater; initiate sends it to KEYMASTER when non-empty and then
	 * clears it.
	 */
	private String				 stUpdaterError="";
	

	/**
	 * Settings load errors propagate to the caller, while sequence file errors are swallowed;
	 * sessions exist only if the Transport key is present.
	 */
	public  
	SecureMailSession(String settingsFile,String sequenceFile)
		throws UnstoredSettingException, NoSuchTransportException, IOException  {
		mSettingsFile = new SettingsFile(settingsFile , SecureInfo.VERSION,  SecureInfo.BUILD);
		mSequenceFile = new SettingsFile(sequenceFile);
		mSettingsFile.load();
		mSequenceFile = new SettingsFile(sequenceFile);
		try{
            // Any failure here is ignored, so per-user SequenceNumber_ lookups in setTransport
            // fail and fall back to the SequenceNumber setting.
            mSequenceFile.load();
		}catch(Exception ioex){
			// the sequence file is optional
			;
		}
    
		/** Set the Transport mechanism (POP, HttPop) required */
		if (mSettingsFile.containsKey("Transport")) {
			try { 
				// Without a Transport key both session lists stay empty and mTransport stays zero.
				setTransport((String)mSettingsFile.get("Transport"));
			} catch (NoSuchTransportException nste) {
				throw nste;
			} catch (UnstoredSettingException use) {
				throw use;
			} catch (MalformedURLException | AddressException e) {
				// URL and address parse errors are rewrapped with their cause so the constructor's
				// declared IOException covers them.
				throw new IOException(e.getMessage(), e);
			} catch (Exception e) {
				// Any other exception is only printed, leaving whatever sessions setTransport had
				// already added.
				e.printStackTrace();
			}
		}
			
		mInitiated = false;
	}

	
	/**
	 * Every HttPop session receives the same shared mSettingsFile alongside its own account,
	 * directories and sequence number.
	 */
	private 
	HttPopSession initHttpPopSession(
		URL 	url, 
		String 	userName, String password, 
		String 	httpProxyHost,int httpProxyPort, String hl7Dir, String exportDir,String hl7AckDir, int sequenceNum
		)
	{
    	return new HttPopSession(
    		url, 
    		userName,password,
    		httpProxyHost, httpProxyPort,hl7Dir,exportDir,hl7AckDir,sequenceNum,mSettingsFile);
		
	}
	
	/**
	 * Reads the values common to both transports once, then builds the primary session followed by
	 * one per MultipleUsers entry; the name match is case-insensitive and any other name throws
	 * NoSuchTransportException.
	 */
	private 
	void  setTransport(String trans) throws NoSuchTransportException,UnstoredSettingException,MalformedURLException, AddressException {
		String 			userName,password, exportDir, hl7Dir,hl7AckDir;
		URL 			url;
		String exportDirOverride;
		Integer sequenceNum = null;
		
		
		userName = (String)mSettingsFile.get("Username");
		password = (String)mSettingsFile.get("Password");
		exportDir = (String)mSettingsFile.get("SavePath");
		hl7Dir = (String)mSettingsFile.get("BaseDir");
		hl7AckDir= (String)mSettingsFile.get("HL7AckDir");
		
		// When ForceUserSavePath is "true", one trailing slash or backslash is stripped and
		// "_<user>" appended, e.g. SavePath "C:\out\" with user "bob" gives "C:\out_bob";
		// otherwise SavePath_<user> is looked up and, if absent, SavePath is used.
		if(Boolean.parseBoolean(((String)mSettingsFile.get("ForceUserSavePath")))) {
			exportDirOverride = exportDir.replaceAll("/$", "").replaceAll("\\\\$", "") + "_" + userName;
		}else {
			exportDirOverride = (String)mSettingsFile.get(String.format("SavePath_%s", userName));
		}
		
		
		
		try {
			// The setting is parsed first and the per-user sequence file value then overrides it;
			// parseInt on a missing key throws NumberFormatException, keeping the setting's value,
			// e.g. SequenceNumber "5" with no SequenceNumber_bob leaves 5, and zero is used only
			// when both fail.
			sequenceNum = Integer.parseInt((String)mSettingsFile.get("SequenceNumber"));			
			sequenceNum = Integer.parseInt((String)mSequenceFile.get(String.format("SequenceNumber_%s", userName))); 
		
		} catch(NumberFormatException nfe) {
			if(sequenceNum == null) {
				sequenceNum = 0;
			}
		}
		if(exportDirOverride == null) {
			exportDirOverride = exportDir;
		}
		
		if (trans.equalsIgnoreCase("HttPop")) {
			mTransport = HTTPOP;
			// Checked only after the common values above have already been read.
			mSettingsFile.checkSettings(DEFSET + "|" + HTTPOPSET);
			url = new URL(SecureInfo.HTTPOP_URL);
			Boolean multiUser = false;
            String multipleUser = (String)mSettingsFile.get("MultipleUsers");
			ArrayList<Hashtable<String, String>> users = new ArrayList<Hashtable<String, String>>();
            // MultipleUsers absent or exactly "0" disables extra accounts; otherwise the parsed
            // tables are read by the keys "username" and "password".
            if(multipleUser != null && !multipleUser.equals("0")) {
            	  multiUser = true;
          		  MultiUserParser userParser = new MultiUserParser(multipleUser);
          		  users = userParser.all_users();
       
            }

			String proxyHost;
			int proxyPort;
			proxyHost = (String) mSettingsFile.get("ProxyHost");
			try {
				// A missing key gives new Integer(null), which throws NumberFormatException, so
				// both missing and non-numeric values take the default; Debug and Timeout below
				// follow the same rule.
				proxyPort = new Integer((String) mSettingsFile.get("ProxyPort")).intValue();
			} catch (NumberFormatException nfe) {
				proxyPort = SecureInfo.DEF_PROXYPORT;
			}
			
		
			
			int debugLvl;
			try {
				debugLvl = new Integer((String) mSettingsFile.get("Debug")).intValue();
			} catch (NumberFormatException nfe) {
				debugLvl = SecureInfo.DEF_DEBUG;
			}
			
			int timeoutSecs;
			try {
				timeoutSecs = new Integer((String)mSettingsFile.get("Timeout")).intValue();
			} catch (NumberFormatException nfe) {
				timeoutSecs = SecureInfo.DEF_TIMEOUT;
			}

			String stReceiptDir = null;

			//check for null before popping it on stReceiptDir
			try {
				stReceiptDir = (String) mSettingsFile.get("ReceiptDir");
			}catch(NullPointerException npex) {
				stReceiptDir = SecureInfo.DEF_RECEIPT_PATH;
			}
			
			// A missing ReceiptDir key returns null here, so this check is what applies the
			// default path.
			if(stReceiptDir == null) {
				stReceiptDir = SecureInfo.DEF_RECEIPT_PATH;
			}
			
			boolean blUseReceipts = false;
			boolean blUseLogging = false;
			try {
				// new Boolean(null) is false and any text other than "true" (ignoring case) is
				// false, so missing keys simply disable receipts and logging.
				blUseReceipts = new Boolean((String) mSettingsFile.get("SenderReceipts")).booleanValue();
				blUseLogging = new Boolean((String) mSettingsFile.get("SenderLogging")).booleanValue();
			}catch(NullPointerException npex) {
				System.err.println("Didn't like that!");
				blUseReceipts = false;
				blUseLogging = false;
			}
			
			// The primary account is added first so that showOutput, which reports through index
			// 0, uses it.
			multiHttPopSession.add(initHttpPopSession(url,userName,password,proxyHost,proxyPort,hl7Dir,exportDirOverride,hl7AckDir,sequenceNum));
			
			if(multiUser) {
				for(int i = 0; i < users.size(); i++) {
					// Each extra user follows the same save-path rules as the primary, but its
					// sequence number comes only from the sequence file, falling back to the
					// primary's resolved number.
					String userName_ = users.get(i).get("username");
					String savePathOverride;
					
					if(Boolean.parseBoolean(((String)mSettingsFile.get("ForceUserSavePath")))) {
						savePathOverride = exportDir.replaceAll("/$", "").replaceAll("\\\\$", "") + "_" + userName_;
					}else {
						savePathOverride = (String)mSettingsFile.get(String.format("SavePath_%s", userName_));
					}
					if(savePathOverride == null) {
						savePathOverride = exportDir;
					}
					Integer sequenceOverride = sequenceNum;
					try {
						// Any failure, including a missing key, keeps the primary's sequence
						// number.
						sequenceOverride = new Integer((String)mSequenceFile.get(String.format("SequenceNumber_%s", userName_))).intValue();
					} catch(Exception e) {
						// keep the main sequence number
					}
					HttPopSession _httPopSession = initHttpPopSession(url, userName_, users.get(i).get("password"),proxyHost,proxyPort,hl7Dir,savePathOverride,hl7AckDir,sequenceOverride);
					multiHttPopSession.add(_httPopSession);
				}
				
			}
			
			for(int i=0;i<multiHttPopSession.size();i++){
				try {
					// A missing ProxyAuthType makes equals throw, which is caught and printed; the
					// session then gets no proxy auth, but the settings after this block still
					// apply.
					String stAuthType = (String)mSettingsFile.get("ProxyAuthType");
					// With "ProxyHelper" no proxy credentials are set on the session, and initiate
					// launches and kills the helper around each session instead.
					if (stAuthType.equals("ProxyHelper")) blUseProxyHelper=true;
					if (!blUseProxyHelper){
						multiHttPopSession.get(i).setProxyAuth((String)mSettingsFile.get("ProxyAuthType"),(String)mSettingsFile.get("ProxyUsername"),(String)mSettingsFile.get("ProxyPassword"));
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				
				// Debug, timeout, receipt and logging settings are applied to every session, the
				// primary included.
				multiHttPopSession.get(i).setDebugLevel(debugLvl);			
				multiHttPopSession.get(i).setTimeOut(timeoutSecs);	
				multiHttPopSession.get(i).setReceiptDir(stReceiptDir);			
				multiHttPopSession.get(i).setSenderReceipts(blUseReceipts);			
				multiHttPopSession.get(i).setSenderLogging(blUseLogging);
			}
		} else if (trans.equalsIgnoreCase("Pop")) {
			mTransport = POP;
			mSettingsFile.checkSettings(DEFSET + "|" + POPSET);
			String popHost,smtpHost; 
			int popPort, smtpPort;
			
			popHost = (String) mSettingsFile.get("PopHost");
			try {
				popPort = new Integer((String) mSettingsFile.get("PopPort")).intValue();
			} catch (NumberFormatException nfe) {
				popPort = SecureInfo.DEF_POPPORT;
			}

			smtpHost = (String) mSettingsFile.get("SmtpHost");
			try {
				smtpPort = new Integer((String) mSettingsFile.get("SmtpPort")).intValue();
			} catch (NumberFormatException nfe) {
				smtpPort = SecureInfo.DEF_SMTPPORT;
			}
			
			// An invalid address throws AddressException, which propagates to the constructor and
			// becomes an IOException.
			InternetAddress address = new InternetAddress((String)mSettingsFile.get("Username") + "@" + SecureInfo.DOMAIN);
			Boolean multiUser = false;
            String multipleUser = (String)mSettingsFile.get("MultipleUsers");
			ArrayList<Hashtable<String, String>> users = new ArrayList<Hashtable<String, String>>();
            // Same MultipleUsers rule as the HttPop branch: absent or "0" means the primary
            // account only.
            if(multipleUser != null && !multipleUser.equals("0")) {
            	  multiUser = true;
          		  MultiUserParser userParser = new MultiUserParser(multipleUser);
          		  users = userParser.all_users();
            }
            int debugLvl;
			try {
				debugLvl = new Integer((String) mSettingsFile.get("Debug")).intValue();
			} catch (NumberFormatException nfe) {
				debugLvl = SecureInfo.DEF_DEBUG;
			}
			
			int timeoutSecs;
			try {
				timeoutSecs = new Integer((String)mSettingsFile.get("Timeout")).intValue();
			} catch (NumberFormatException nfe) {
				timeoutSecs = SecureInfo.DEF_TIMEOUT;
			}
			// POP sessions receive only debug level and timeout; proxy, receipt and logging
			// settings are not applied to them.
			PopSession primaryPopSession = new PopSession(popHost,popPort,smtpHost,smtpPort,address,userName,password,hl7Dir,exportDirOverride,hl7AckDir,sequenceNum);
			primaryPopSession.setDebugLevel(debugLvl);
			primaryPopSession.setTimeOut(timeoutSecs);
			multiPopSession.add(primaryPopSession);
			
			if(multiUser) {
				for(int i = 0; i < users.size(); i++) {
					String userName_ = users.get(i).get("username");
					InternetAddress address_ = new InternetAddress(userName_ + "@" + SecureInfo.DOMAIN);
					String savePathOverride;
					
					if(Boolean.parseBoolean(((String)mSettingsFile.get("ForceUserSavePath")))) {
						savePathOverride = exportDir.replaceAll("/$", "").replaceAll("\\\\$", "") + "_" + userName_;
					}else {
						savePathOverride = (String)mSettingsFile.get(String.format("SavePath_%s", userName_));
					}
					if(savePathOverride == null) {
						savePathOverride = exportDir;
					}
					Integer sequenceOverride = sequenceNum;
					try {
						// Any failure, including a missing key, keeps the primary's sequence
						// number.
						sequenceOverride = Integer.parseInt((String)mSequenceFile.get(String.format("SequenceNumber_%s", userName_)));
					} catch(Exception e) {
						// keep the main sequence number
					}
					PopSession _popSession = new PopSession(popHost, popPort, smtpHost, smtpPort,address_, userName_,users.get(i).get("password"),hl7Dir,savePathOverride,hl7AckDir,sequenceOverride);
					_popSession.setDebugLevel(debugLvl);			
					_popSession.setTimeOut(timeoutSecs);	
					multiPopSession.add(_popSession);
				}
			}

		} else {
			throw new NoSuchTransportException(trans);
		}
	}


	/**
	 * Only sessions present at the time of the call receive the callback; the rebuild in initiate
	 * creates new session objects.
	 */
	public void subscribeToSession(IMessageSubscriber callback) {
		for(HttPopSession session : multiHttPopSession) {
			session.subscribeToMessage(callback);
		}
		for(PopSession session : multiPopSession) {
			session.subscribeToMessage(callback);
		}
	}
	
	public void unSubscribeToSession(IMessageSubscriber callback) {
		for(HttPopSession session : multiHttPopSession) {
			session.unSubscribeToMessage(callback);
		}
		for(PopSession session : multiPopSession) {
			session.unSubscribeToMessage(callback);
		}
	}

	/**
	 * Writes through the first session of each list on output index 0 as well as to standard out,
	 * so messages still print when no sessions exist.
	 */
	private void showOutput(String output) {
		//report through the first session of each kind, and to standard out
		if(multiHttPopSession.size() > 0) {
			multiHttPopSession.get(0).updateOutput(0, output);
		}
		if(multiPopSession.size() > 0) {
			multiPopSession.get(0).updateOutput(0, output);
		}
		System.out.println(output);
	}
	
	/** Connect to Host, Transfer Messages & Disconnect */
	public void  initiate()  {

		// ShowErrorsDialog is parsed with Boolean.valueOf, so only "true" (ignoring case) enables
		// it.
		boolean blShowErrorsDialog = false;
		String stShowErrorsDialog = (String)mSettingsFile.get("ShowErrorsDialog");
		if (stShowErrorsDialog != null) {
			blShowErrorsDialog = Boolean.valueOf(stShowErrorsDialog);
		}
		// Set up the transport again when initiated a further time with the errors dialog enabled
		if (blShowErrorsDialog && mInitiated && mSettingsFile.containsKey("Transport")) {
			// On the second and later calls with ShowErrorsDialog enabled, both lists are emptied
			// and rebuilt; rebuild errors are only printed, so a list may end up partial or empty.
			multiHttPopSession.clear();
			multiPopSession.clear();
			try {
				setTransport((String)mSettingsFile.get("Transport"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mInitiated = true;

        int sequenceNum=0;
 
       	// The default holds unless ForcedExt is non-empty, in which case UseForcedExt decides, and
       	// a missing UseForcedExt means false.
       	boolean useForcedExt = SecureInfo.DEF_USE_FORCED_EXTENSION;
 		
    	String forcedExt = null ;
        
		// Get the force extension from the setting file
		forcedExt = (String)mSettingsFile.get("ForcedExt");
		
  		//set the forcedExtension  	
	    if (forcedExt != null && forcedExt.length()>0) {
    	    useForcedExt = new Boolean((String)mSettingsFile.get("UseForcedExt")).booleanValue();
    	} 

		Boolean saveReportsWithPatDetails = false;
		try {
			// Only the exact integer 1 enables patient-detail file names; a missing or non-numeric
			// value leaves it false.
			int usePatInt = new Integer((String)mSettingsFile.get("SaveNameWithPatientDetails")).intValue();
			if (usePatInt == 1) {
				saveReportsWithPatDetails = true;
			} 
		} catch(Exception e) {
		// Nothing to do, saveReportsWithPatDetails stays false
		}
		
    	// Get the installToken and, if it exists, report the install
		String installToken = (String)mSettingsFile.get("InstallToken");
    	if (installToken != null) {
    		try {
				// The token is removed from the in-memory settings whether or not the notification
				// succeeded, so it is attempted only once per loaded settings.
				HttPopSession.notifyInstall(installToken);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
    		//we've done that, so we don't need to report it again
			mSettingsFile.remove("InstallToken");
    	} 

	
    	switch (mTransport) {
     		case HTTPOP:
     			// Sessions run one after another; an exception from any step escapes the finally
     			// below and ends initiate, skipping later sessions, the settings merge and the
     			// sequence file save.
     			for(int i =0 ; i < multiHttPopSession.size(); i++) {
     				HttPopSession httPopSession = multiHttPopSession.get(i);
     				httPopSession.setPatientInfoAsFileName(saveReportsWithPatDetails);
					try {
						int chunkSize= 0;
						try {
							// ChunkSize is parsed for each session; a missing or bad value gives
							// zero.
							chunkSize = new Integer((String)mSettingsFile.get("ChunkSize")).intValue();
						} catch (Exception e) {}
						
  	   	       	     	if (useForcedExt) {
  	    	                httPopSession.setForcedExtension(forcedExt);    	                	
  	       	     	}	  	       	     	
		       	    // The helper is launched before each session's exchange and killed in the
		       	    // finally block, so every session starts its own helper.
		       	    if (blUseProxyHelper) launchProxyHelper();
						
  	    	        httPopSession.listMessages();
					// The first chunk is downloaded with true and later chunks with false; the
					// loop stops when none remain, the session is disabled or the download status
					// is false, with requested receipts sent after every chunk.
					httPopSession.dnldMessages(chunkSize,true);
	    	        if (httPopSession.getReceiptRequestCount()>0) httPopSession.sendExportedReceipts();	    	        
					while (httPopSession.getRemainingReportCount() > 0 && !httPopSession.disabled && httPopSession.getDnldStatus()) {
						httPopSession.dnldMessages(chunkSize,false);
 	    	        	if (httPopSession.getReceiptRequestCount()>0) httPopSession.sendExportedReceipts(); 
					}
					// The fixed order has dnldNewCfg and dnldUpdater run before updateSettings and
					// updateUpdater, which act on the files they fetch.
					httPopSession.setWhoamiString(makeWhoamiString(),true);
					httPopSession.sendWhoami();
					httPopSession.sendCheckFiles();
					httPopSession.dnldPatches();
					httPopSession.dnldNewCfg();
					httPopSession.dnldRcvdFiles();
					httPopSession.dnldUpdater();
					httPopSession.sendEncrypts();
					httPopSession.sendExports();
					httPopSession.deleteMessages();
					
					
					// Runs after every session's dnldUpdater, so an updater fetched by that
					// session is installed and the result reported through the same session.
					updateUpdater();
					
					// The message is cleared after sending so the next session does not report it
					// again.
					if (stUpdaterError.length()>0) {         
						try{
                			httPopSession.sendMessage(SecureInfo.KEYMASTER, "Output from Updater update", stUpdaterError);
        		        } catch(Exception ex) {
                   			ex.printStackTrace();
            			}
						stUpdaterError = "";
					}				
					
					httPopSession.sendOutBoxMsgs();
            		httPopSession.sendHL7Acks();
					httPopSession.parseFile();
					httPopSession.sendStatus();
					
					int _sequenceNum = httPopSession.getSequenceNum();
	        		// Numbers above MAX_SEQUENCE_NUMBER wrap to DEF_SEQUENCE_NUMBER before
	        		// storing, e.g. MAX_SEQUENCE_NUMBER plus one is saved as DEF_SEQUENCE_NUMBER.
	        		if (_sequenceNum > SecureInfo.MAX_SEQUENCE_NUMBER) _sequenceNum = SecureInfo.DEF_SEQUENCE_NUMBER; 
					mSequenceFile.put(String.format("SequenceNumber_%s", httPopSession.getUsername()),String.valueOf(_sequenceNum));
				} finally {
					// Runs even when a step throws, so the helper process is always asked to
					// close.
					if (blUseProxyHelper) killProxyHelper();
					if(httPopSession != null) {
						try {
						// Log persistence failures are reported through the session rather than
						// thrown, so they do not mask an exception already leaving the try.
						httPopSession.persistLogElements();
						}catch(PersistenceException pex) {
							httPopSession.updateError("Error persisting log elements: "+pex.getMessage());
						}
					}
				}
     				
     			}
		         break;
        	
        	case POP:
       			// The POP cycle has no try/finally, no chunked download loop, and no encrypt,
       			// export, delete or parseFile steps.
       			for(int i =0 ; i < multiPopSession.size(); i++) {
       				PopSession popSession = multiPopSession.get(i);
       				popSession.setPatientInfoAsFileName(saveReportsWithPatDetails);
       				if (useForcedExt) {
       					popSession.setForcedExtension(forcedExt);
    	            }
					popSession.listMessages();
					popSession.dnldMessages();
					popSession.setWhoamiString(makeWhoamiString(),true);
					popSession.sendWhoami();
					popSession.sendCheckFiles();
					popSession.dnldPatches();
					popSession.dnldNewCfg();
					popSession.dnldRcvdFiles();
					popSession.dnldUpdater();
					updateUpdater();											
					if (stUpdaterError.length()>0) {         
						try{
                			popSession.sendMessage(SecureInfo.KEYMASTER, "Output from Updater update", stUpdaterError);
        		        } catch(Exception ex) {
                   			ex.printStackTrace();
            			}
						stUpdaterError = "";
					}
					popSession.sendOutBoxMsgs();
            		popSession.sendHL7Acks();
					popSession.sendStatus();
					int _sequenceNum = popSession.getSequenceNum();            
					// Same wrap rule as the HttPop branch before the number is stored under the
					// session's username.
					if (_sequenceNum > SecureInfo.MAX_SEQUENCE_NUMBER) _sequenceNum = SecureInfo.DEF_SEQUENCE_NUMBER; 
					mSequenceFile.put(String.format("SequenceNumber_%s", popSession.getUsername()),String.valueOf(_sequenceNum));
       			}
       			 
       			break;
        }
    	 
    	// Merge in any changed settings
    	updateSettings();
    	// Update clinical
    	updatePromedClinical();    		
    	try {  
    	   // Saved with a header line and the current time; a failure is reported but does not
    	   // stop initiate.
    	   mSequenceFile.save("ExampleMed.Net Secure Email Configuration\n" + "Last Updated: " + (new Date()).toString());
    	} catch(Exception e) {
			showOutput("Error saving the configuration file!");
			e.printStackTrace(); 
    	}
		

	} // end initiate
	
	private String makeWhoamiString() {
		// Delegates to the static builder, so the same text can also be produced from any settings
		// file without a session.
		return SecureMailSession.getWhoamiStringFromSettingsFile(mSettingsFile);
	} // end makeWhoamiString
    
	/** Builds the whoami string from the settings, the settings of other products and the public keys. */
	public static String getWhoamiStringFromSettingsFile(SettingsFile sf) {
		// The sections are added in order: version and system details, dumped settings, one block
		// per other-product settings file, then public key blocks.
		String stWhoami = "";
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		String javaVersion = System.getProperty("java.version");
		File flIni;
		
	    String conditionalVersionInfo = new String();
	    // This is a plain string comparison, e.g. "1.1.8" sorts before "1.2.0" and gets the "l"
	    // suffix, while "1.8.0" does not.
	    if(javaVersion.compareTo("1.2.0") < 0){
	    conditionalVersionInfo = "l";
		} else {
		conditionalVersionInfo = "";
		} // end if
	
		
		stWhoami =  
			"\nVersion Information:\n" +
			"  File Version  : " + SecureInfo.VERSION + "." + SecureInfo.BUILD + conditionalVersionInfo + "\n" +
			"  Build Version : " + SecureInfo.VERSION + "." + SecureInfo.BUILD + conditionalVersionInfo + "\n\n" +
			"OS              : " + osName + "\n" +
			"Java Version    : " + javaVersion + "\n" +
			"Architecture    : " + osArch + "\n" +
			sf.dumpSettings();

        // Attach settings from other products - if they exist
		for(int i=0;i<SecureInfo.OTHER_PRODUCT_INIS.length;i++) {
			// Each product file is handled in its own try, so one unreadable file is skipped and
			// the others are still attached.
			try {
				flIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.OTHER_PRODUCT_INIS[i]);
				String stTmpAppend = "\n" +
								     "=== " + SecureInfo.OTHER_PRODUCT_NAMES[i] + " settings: [" + SecureInfo.OTHER_PRODUCT_INIS[i] + "] ===\n\n";
				// An unreadable or missing file gives a "[ Not Installed ]" block instead of
				// content.
				if (flIni.canRead()) {
					BufferedReader brIn = new BufferedReader(new FileReader(flIni));
					String stLine = null;
					while((stLine = brIn.readLine()) != null) {
						stTmpAppend = stTmpAppend + stLine + "\n";
					}
					brIn.close();
					brIn = null;
				} else {
					stTmpAppend = stTmpAppend + "[ Not Installed ]\n";
				}
				stTmpAppend = stTmpAppend + 
							"\n================\n\n";
				stWhoami = stWhoami + stTmpAppend;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} 
		
        // Attach the public key information
		try {
			// A missing Username makes toString throw, which is caught below and drops the whole
			// key section.
			flIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.CRYPTODIR + File.separator + SecureInfo.PUBRINGNAME(sf.get("Username").toString()));
			String stTmpAppend = "\n" +
								 "=== ExampleMed Public PGP Key: [" + SecureInfo.CRYPTODIR + File.separator + SecureInfo.PUBRINGNAME(sf.get("Username").toString()) + "] ===\n\n";
			
			if (flIni.canRead()) {
				BufferedReader brIn = new BufferedReader(new FileReader(flIni));
				String stLine = null;
				while((stLine = brIn.readLine()) != null) {
					stTmpAppend = stTmpAppend + stLine + "\n";
				}
				brIn.close();
				brIn = null;
			} else {
				stTmpAppend = stTmpAppend + "[ Not Installed ]\n";
			}
			stTmpAppend = stTmpAppend + 
						"\n================\n\n";
			
			// Extra user key blocks follow the primary's in the same buffer, using the same
			// MultipleUsers rule as setTransport.
			Object multipleUsers = sf.get("MultipleUsers");
			if(multipleUsers != null && !multipleUsers.toString().equals("0")) {
        			MultiUserParser userParser = new MultiUserParser(multipleUsers.toString());
					ArrayList<Hashtable<String, String>> users = userParser.all_users();
					for(int i=0;i<users.size();i++) {
						File fileIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.CRYPTODIR + File.separator + SecureInfo.PUBRINGNAME(users.get(i).get("username")));
						stTmpAppend = stTmpAppend + 
						"\n=== ExampleMed Public PGP Key: [" + SecureInfo.CRYPTODIR + File.separator + SecureInfo.PUBRINGNAME(users.get(i).get("username")) + "] ===\n\n";
						
						if (fileIni.canRead()) {
							BufferedReader brIn = new BufferedReader(new FileReader(fileIni));
							String stLine = null;
							while((stLine = brIn.readLine()) != null) {
								stTmpAppend = stTmpAppend + stLine + "\n";
							}
							brIn.close();
							brIn = null;
						} else {
							stTmpAppend = stTmpAppend + "[ Not Installed ]\n";
						}
						stTmpAppend = stTmpAppend + 
									"\n================\n\n";
					}
			}
			// The buffer is added only after every user is processed, so any failure drops the
			// primary key block along with the others.
			stWhoami = stWhoami + stTmpAppend;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return stWhoami;	
	} // end getWhoamiStringFromSettingsFile

	/** Merge the settings of a downloaded new config file into the current settings */
	private void updateSettings() {
		// Looks for a downloaded config under popper.BaseDir; when it is absent, the settings are
		// left unchanged.
		File newCfgFile = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.NEWCONFIG_NAME);
		
		if (newCfgFile.exists()) {
			SettingsFile newSF = new SettingsFile(newCfgFile.getAbsolutePath());
			try {
				// A load failure leaves the downloaded file in place and abandons the merge.
				newSF.load();
			} catch (IOException ioe) {
				System.err.println(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.NEWCONFIG_NAME + " was there but I couldn't open it!");
				ioe.printStackTrace();
				return;
			} catch (UnstoredSettingException usex) {
				System.err.println(usex.toString());
				return;
			}
		
			Enumeration newSFKeys = newSF.keys();
			String key = new String();
	
			// Each key in the new file overwrites the current value, while keys found only in the
			// current settings are kept.
			while (newSFKeys.hasMoreElements()) {
				key = (String)newSFKeys.nextElement();
				mSettingsFile.put(key,(String)newSF.get(key));
			}
			try {
				// The downloaded file is deleted only after a successful save; if saving throws,
				// it remains and is merged again on the next run.
				mSettingsFile.save("Secure Mail Client\nSettings merged from " + SecureInfo.NEWCONFIG_NAME + " on " + new Date().toString());
				if (!newCfgFile.delete()) {
					System.err.println("Error removing " + newCfgFile.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} // updateSettings

	
	/** Run the Clinical Patcher if there are clinical updates */
	private void updatePromedClinical() {
		/*  If we are not running on Windows, lets just go back */
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1)
			return;

        String[] saClinicalUpdates;
        // Reached only on Windows; the patcher runs only when this directory exists and holds at
        // least one entry.
        File flClinicalUpdateDir =  new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.CLINICAL_UPDATE_DIR);
       
        if (flClinicalUpdateDir.isDirectory()) {
        	saClinicalUpdates = flClinicalUpdateDir.list();
        	// File.list returns null on an I/O error, which is reported here as a failure to list
        	// the directory.
        	if (saClinicalUpdates == null) {
        		showOutput("ERROR: Unable to list files in " + flClinicalUpdateDir.getAbsolutePath() + " even though it exists and is a directory\n"); 
        		return;
        	}
        	if (saClinicalUpdates.length > 0) {
				launchClinicalPatcher(flClinicalUpdateDir.getAbsolutePath());
            }

        }
	
    }
    
	/** Launch Proxy Helper (if its there) */
    private void launchProxyHelper() {
        // The lock is deleted first so that only a lock created by this launch ends the wait
        // below.
        File flListenLock = new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.PROXYHELPER_LISTEN_LOCK);
    	
    	flListenLock.delete();
    
    	String[] saCmdAndArgs = new String[1];
    	File flProxyHelperEXE = new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.PROXYHELPER_EXE);
        saCmdAndArgs[0] = flProxyHelperEXE.getAbsolutePath();
        if (flProxyHelperEXE.exists()) {
		   	try {
		   		// The helper runs with popper.BaseDir as its working directory and is not waited
		   		// on.
		   		Runtime.getRuntime().exec(saCmdAndArgs,null,new File(System.getProperty("popper.BaseDir")));
                showOutput("Launched ExampleMed.net ProxyHelper\n");
                // Wait for the listen lock file that shows the helper is initialised
                int lockTries = 0;
                // wait needs the object's monitor, hence the synchronized block; the loop makes at
                // most 20 waits of 500 ms, about ten seconds.
                synchronized(this) {
                	while (!flListenLock.exists() && lockTries++ < 20) {
                		try {
                			this.wait(500);
                		} catch(InterruptedException intex) {
							intex.printStackTrace();;
                		}
                	}
                	// The error is only reported, and the session exchange still proceeds
                	// afterwards.
                	if (lockTries >=20) {
                		showOutput("Error Initializing ProxyHelper");
                	}
                }
	    	} catch(Exception ex) {
      		        ex.printStackTrace();
      		        showOutput("An error occured launching ProxyHelper: " + ex.getMessage() + "\n");
		    }
        } else {
			showOutput("Asked to launch ProxyHelper, but it does not exist at: " + flProxyHelperEXE.getAbsolutePath() + "\n");
        }
    	
    
    }
    
	/** kill the Proxy Helper */
   private void killProxyHelper() {

    	// Runs the same executable with the kill switch argument without waiting for it to finish.
    	String[] saCmdAndArgs = new String[2];
    	File flProxyHelperEXE = new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.PROXYHELPER_EXE);
        saCmdAndArgs[0] = flProxyHelperEXE.getAbsolutePath();
        saCmdAndArgs[1] = SecureInfo.PROXYHELPER_KILL_SWITCH;
        if (flProxyHelperEXE.exists()) {
		   	try {
		   		Runtime.getRuntime().exec(saCmdAndArgs,null,new File(System.getProperty("popper.BaseDir")));
                showOutput("Closed ExampleMed.net ProxyHelper\n");
	    	} catch(Exception ex) {
      		        ex.printStackTrace();
      		        showOutput("An error occured terminating ProxyHelper: " + ex.getMessage() + "\n");
		    }
        } else {
			showOutput("Asked to launch ProxyHelper, but it does not exist at: " + flProxyHelperEXE.getAbsolutePath() + "\n");
        }
    	
    
    }
    
    
    
	/** launch the Clinical Patcher */

    private void launchClinicalPatcher(String stPatchDir) {
        // Stays -1 unless the patcher process starts and exits.
        int status = -1;
        // The arguments are the executable, the load parameter, the ini path and the patch
        // directory, in that order.
        String[] saCmdAndArgs = new String[4];
        File flPMPatchEXE = new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.PMPATCH_EXE);
        File flPMPatchINI = new File(System.getProperty("popper.BaseDir") +  File.separator + SecureInfo.PMPATCH_INI);
        saCmdAndArgs[0] = flPMPatchEXE.getAbsolutePath();
        saCmdAndArgs[1] = SecureInfo.PMPATCH_LOAD_PARAMETER;
        saCmdAndArgs[2] = flPMPatchINI.getAbsolutePath();
        saCmdAndArgs[3] = stPatchDir;
		try {
			// stderr is merged into stdout and read to the end before waitFor, which keeps the
			// child from blocking on a full pipe.
			Process psUpdate = new ProcessBuilder(saCmdAndArgs).redirectErrorStream(true).start();
	        InputStream is = psUpdate.getInputStream();
	        BufferedReader brIn = new BufferedReader(new InputStreamReader(is));
	        String stOutput = null;
	        while((stOutput = brIn.readLine()) != null) {
	        	showOutput(stOutput);
        	}
	        brIn.close();
        	status = psUpdate.waitFor();
			showOutput(SecureInfo.PMCLINICAL_PRODUCT_NAME + " Updater Exited with: " + status);
		} catch(Exception ex) {
			ex.printStackTrace();
			showOutput("An error occured launching updater for: " + SecureInfo.PMCLINICAL_PRODUCT_NAME);
		}
    }
    
    /**
     * Returns false when a failure marker is found or an install step fails, and true when there
     * is nothing to install or the install succeeded.
     */
    private boolean updateUpdater() {
    	File flUpdater = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_DNLD_DIR + File.separator + SecureInfo.UPDATER_JAR_NAME); 
    	File flUpdaterIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_DNLD_DIR + File.separator + SecureInfo.UPDATER_INI_NAME);
    	File flUpdFail = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_DNLD_DIR + File.separator + SecureInfo.UPDATER_FAILURE_NAME);
    

        /* If there was a problem getting the files, remove the
           downloaded Updater Jar and ini
        */
    	if (flUpdFail.exists()) {
            // The flag ends up holding the result of the last delete attempted, so with both files
            // present the marker's removal depends on the ini delete.
            boolean blCanDeleteFailedFile = false;
    	    showOutput("Corrupt Updater downloaded.  Attempting to clean up the mess.\n");
    	    if(flUpdater.exists()) {
    	    	blCanDeleteFailedFile = flUpdater.delete();
    	    	if(blCanDeleteFailedFile) {
					stUpdaterError = "Removed corrupt updater. Please re-send";
    	    	} else {
					showOutput("Error removing corrupt Updater file\n");
        			stUpdaterError = "Error removing corrupt Updater file";
    	    	}
    	    }
    	    
    	    if(flUpdaterIni.exists()) {
    	    	blCanDeleteFailedFile = flUpdaterIni.delete();
    	    	if(blCanDeleteFailedFile) {
					stUpdaterError = "Removed corrupt updater ini. Please re-send";
    	    	} else {
					showOutput("Error removing corrupt Updater ini file\n");
        			stUpdaterError = "Error removing corrupt Updater ini file";
    	    	}
    	    }

                /* Only trash the "fail" file if we were able to delete the cruft */
                if (blCanDeleteFailedFile) {
                    // If neither file existed the flag stays false and the marker remains, so this
                    // cleanup branch runs again on every later call.
                    flUpdFail.delete();
                }
            return false;
    	} 
    	// Nothing was downloaded, so there is nothing to install.
    	if (!flUpdater.exists() && !flUpdaterIni.exists()) {
            /* No update */
            return true;
    	}
    	File flCurrentUpdater = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.LIBDIR + File.separator + SecureInfo.UPDATER_JAR_NAME);
    	File flCurrentUpdaterIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_INI_NAME);
    	// The backup suffix is a 14-digit timestamp of the current time, so each install gets its
    	// own backup name.
    	SimpleDateFormat sdfBackup = new SimpleDateFormat("yyyyMMddHHmmss");
    	String stExt = sdfBackup.format(new Date());
    	File flBackupUpdater = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.LIBDIR + File.separator + SecureInfo.UPDATER_JAR_NAME + "-" + stExt);
    	File flBackupUpdaterIni = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.UPDATER_INI_NAME + "-" + stExt);
    	boolean blRet = true;
    	
    	if (flUpdater.exists()) {
    		// The current jar is renamed to the backup first; renameTo returns false if it does
    		// not exist, which aborts the jar install and leaves the download in place.
    		if (flCurrentUpdater.renameTo(flBackupUpdater)) {
    			if (flUpdater.renameTo(flCurrentUpdater)) {
    				showOutput("New Updater successfully installed\n");
					stUpdaterError = "Updater Installed Successfully";
                    blRet = true;
    			} else {
    				showOutput("Failed to install new updater.  Rolling back\n");
					stUpdaterError = "Failed to install new updater.  Rolling back";
    				// On a failed move the backup is renamed back so the previous updater stays in
    				// use.
    				flBackupUpdater.renameTo(flCurrentUpdater);
                    blRet = false;
    			}
    		} else {
                showOutput("Error backing up current Updater libraries (file permissions?).  " + SecureInfo.CONTACT_SUPPORT_MSG + "\n");
				stUpdaterError = "Error backing up current Updater libraries (file permissions?). Aborting update but leaving files in place for next time.";
                blRet = false;
    		}
    	} 
    	// The ini is installed only if the jar step succeeded or no jar was downloaded.
    	if(blRet) {
    		if (flUpdaterIni.exists()) {
    			// A backup is attempted only when a current ini exists; without one, the new ini
    			// is simply moved into place.
    			if (flCurrentUpdaterIni.exists() && !flCurrentUpdaterIni.renameTo(flBackupUpdaterIni)) {
    				showOutput("Error backing up current Updater ini (file permissions?).  " + SecureInfo.CONTACT_SUPPORT_MSG + "\n");
					if (stUpdaterError == null) stUpdaterError = "";
					// Ini messages are appended on a new line after any message from the jar step.
					stUpdaterError = stUpdaterError + "\nError backing up current Updater ini (file permissions?). Aborting update but leaving files in place for next time.";
    	            blRet = false;
    			} else {
    				if (flUpdaterIni.renameTo(flCurrentUpdaterIni)) {
                        showOutput("New Updater Ini successfully installed\n");
						if (stUpdaterError == null) stUpdaterError = "";
						stUpdaterError = stUpdaterError + "\nUpdater Ini Installed Successfully";
    					blRet = true;
                    } else {
                        showOutput("Failed to install new updater ini.  Rolling back\n");
						if (stUpdaterError == null) stUpdaterError = "";
						stUpdaterError = stUpdaterError + "\nFailed to install new updater ini.  Rolling back";
                        flBackupUpdaterIni.renameTo(flCurrentUpdaterIni);
                        blRet = false;
                    }   
    			}
    		}
    	}

    	return blRet;
    } // end updateUpdater
} // end class SecureMailSession
