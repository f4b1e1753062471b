/*
 * Runs a modal Swing dialog that edits the secure mail client's configuration and writes it to a
 * settings file. The constructor loads that file; if loading throws, it treats the run as a first
 * run and seeds values from the parent frame's old settings. It then builds the config panel, the
 * advanced-options dialog and the button bar. Save copies values from the config panel's user
 * helpers and the advanced panel into settingsFile through getAllSettings, renames the existing
 * file with a trailing tilde, saves, then asks the config panel to validate. Missing values
 * resolve through getCheckedSetting, which falls back to a lazily built table of defaults.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.gui.AuthWizPanel;
import com.priraria.secure.gui.ConnectionWizPanel;
import com.priraria.secure.gui.HL7LogDialog;
import com.priraria.secure.gui.LogDialog;
import com.priraria.secure.gui.WelcomeWizPanel;
import com.priraria.secure.gui.WizAdvancedOptions;
import com.priraria.secure.gui.WizConfigPanel;
import com.priraria.secure.gui.WizUserCollectionHelper;
import com.priraria.secure.helpers.PCIdentifier;
import com.priraria.secure.helpers.UIScale;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Holds the wizard's widgets and the settingsFile shared with its panels, each of which is
 * constructed with a reference to this dialog.
 */
public class SecureMailWizard
    extends JDialog {
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel picLabel = new JLabel();
  WelcomeWizPanel welcomePanel;
  AuthWizPanel authPanel;
  ConnectionWizPanel connectionPanel;
  WizConfigPanel configPanel;
  JScrollPane jScrollPane;
  JPanel contentPanel = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Loaded in the constructor, filled by getAllSettings and written by the Save button; panels
   * read it through getSetting and getCheckedSetting.
   */
  public SettingsFile settingsFile;
  /**
   * Filled once, by loadDefaults on the first lookupDefault call, and read-only afterwards.
   */
  private Hashtable defaultSettings = new Hashtable();
  private boolean defaultsLoaded = false;
  /**
   * True when settingsFile.load threw; this triggers the old-settings import and suppresses the
   * re-installation note in the install log.
   */
  private boolean mFirstRun = false;
  private SecureMailFrame parentSMF;
  Properties props;
  /**
   * Set when java.version sorts below "1.2.0" as a string, e.g. "1.1.8"; when true, jbInit skips
   * the keyboard bindings.
   */
  private boolean oldJVM = false;
  JPanel bottomPanel = new JPanel();
  JButton exitButton = new JButton();
  JButton advancedButton = new JButton();
  JButton reportLogButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  JPanel buttonPanel = new JPanel();
  JButton saveButton = new JButton();
  GridLayout gridLayout1 = new GridLayout();
  JLabel logoLabel = new JLabel();
  /**
   * Its advancedPanel supplies the transport, proxy, POP/SMTP, directory and numeric tuning values
   * read by getAllSettings.
   */
  WizAdvancedOptions advancedDialog;

  /**
   * confFile names the settings file; justDoInstallLog writes the install log instead of sizing
   * the dialog; newUsername and newPassword must be non-null, since their length() is called.
   */
  public SecureMailWizard(SecureMailFrame smf, String confFile,
                          boolean justDoInstallLog, String newUsername,
                          String newPassword) {
    // A null owner with toolkit modality blocks input to every window of the same toolkit while
    // the wizard is shown.
    super(null, Dialog.ModalityType.TOOLKIT_MODAL);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    parentSMF = smf;
    setIconImage(smf.getIconImage());
    setTitle(smf.getTitle());
    settingsFile = new SettingsFile(confFile, SecureInfo.VERSION,
                                    SecureInfo.BUILD);

    props = System.getProperties();

    if (props.getProperty("java.version").compareTo("1.2.0") < 0) {
      oldJVM = true;
    }

    // Any exception from load, such as a missing or unreadable file, counts as a first run.
    try {
      settingsFile.load();
      mFirstRun = false;
    }
    catch (Exception doh) {
      mFirstRun = true;
    }

    // Old settings are "name=value" strings split at the first '=', so "PopPort=110" stores key
    // "PopPort" with value "110", and "a=b=c" stores "a" with "b=c"; entries without '=' are
    // skipped.
    if (mFirstRun == true) {
      Vector oldSetVec = parentSMF.getOldSettings();
      for (int i = 0; i < oldSetVec.size(); i++) {
        String oldSetting = (String) oldSetVec.elementAt(i);
        if (oldSetting.indexOf("=") != -1) {
          String settingName = oldSetting.substring(0, oldSetting.indexOf("="));
          String settingValue = oldSetting.substring(oldSetting.indexOf("=") + 1);
          settingsFile.put(settingName, settingValue);
        }
      }
    }

    welcomePanel = new WelcomeWizPanel(this);
    authPanel = new AuthWizPanel(this);
    advancedDialog = new WizAdvancedOptions(this);
    // configPanel is created after advancedDialog because it immediately takes its transport from
    // the advanced panel.
    configPanel = new WizConfigPanel(this);
    configPanel.setTransport(advancedDialog.advancedPanel.getTransport());
    configPanel.setPreferredSize(new Dimension( -1, -1));
    jScrollPane = new JScrollPane(configPanel);

    // A user is added only when both name and password are non-empty; the save path comes from the
    // SavePath value currently in the settings file.
    if (newUsername.length() > 0 && newPassword.length() > 0) {
      configPanel.addUser(newUsername, newPassword, getSetting("SavePath"));
    }

    // A failure while building the layout is only printed, so the dialog can still be created with
    // a partial layout.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    JRootPane jRoot = getRootPane();
    // Makes Enter in the dialog trigger Save.
    jRoot.setDefaultButton(saveButton);

    // Install-log mode writes under the directory named by the popper.BaseDir system property and
    // leaves the dialog at its unsized state.
    if (justDoInstallLog == true) {
      doInstallLog(System.getProperty("popper.BaseDir") + File.separator +
                   SecureInfo.OUTBOXDIR + File.separator +
                   SecureInfo.INSTALL_LOG_NAME);
    }
    else {
      // Runs after jbInit, so it overrides the setResizable(false) made there.
      setResizable(true);
      setSize(getDefaultSize());
    }
  }

  /**
   * Base size of 600 by 350, passed through UIScale so it grows with the display scale.
   */
  public Dimension getDefaultSize() {
    return new Dimension(UIScale.x_scale(600), UIScale.y_scale(350));
  }

  /**
   * Intercepts the close request: only choosing "Yes" (index 0) disposes the dialog, while "No" or
   * dismissing the prompt (-1) keeps it open.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      Object[] options = {"Yes", "No"};
      int status = JOptionPane.showOptionDialog(null,
                                                "If you Exit now your settings will not be saved.\nAre you sure you want to Exit?",
                                                "Confirm?",
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.WARNING_MESSAGE, null,
                                                options, options[1]);
      if (status == 0) {
        dispose();
      }
    }
  }

  /**
   * Builds the layout: contentPanel in the center holding the scroll pane around configPanel, and
   * bottomPanel at the south with the logo on the left and the right-aligned button row on the
   * right.
   */
  private void jbInit() throws Exception {
    this.getContentPane().setLayout(borderLayout1);
    picLabel.setIcon(new ImageIcon(this.getClass().getResource(SecureInfo.
        IMG_WIZMAIN_PIC)));
    logoLabel.setIcon(new ImageIcon(this.getClass().getResource(SecureInfo.
        IMG_PROMEDNET_LOGO)));
    this.setResizable(false);
    this.getContentPane().setBackground(new Color(238, 238, 238));
    // The title set here replaces the one copied from the parent frame in the constructor, because
    // jbInit runs later.
    this.setModal(true);
    this.setTitle("Secure Mail Configuration");
    contentPanel.setLayout(gridBagLayout1);
    reportLogButton.setText("Report Log");
    reportLogButton.addActionListener(new
                                      SecureMailWizard_reportLogButton_actionAdapter(this));
    exitButton.setText("Exit");
    exitButton.addActionListener(new
                                 SecureMailWizard_exitButton_actionAdapter(this));
    advancedButton.setText("Advanced");
    advancedButton.addActionListener(new
        SecureMailWizard_advancedButton_actionAdapter(this));
    flowLayout1.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout1);
    saveButton.setText("Save");
    saveButton.addActionListener(new
                                 SecureMailWizard_saveButton_actionAdapter(this));
    bottomPanel.setLayout(gridLayout1);
    // Two columns, so the logo and the button row each take half of the bottom strip.
    gridLayout1.setColumns(2);
    this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.add(jScrollPane,
                     new GridBagConstraintsCon(0, 0, 0, 0, 1.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 150,
                                               150));
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(logoLabel, null);
    bottomPanel.add(buttonPanel, null);
    // Keyboard shortcuts are registered only when oldJVM is false; each action calls doClick, so a
    // shortcut runs the same listener as a mouse click.
    if (oldJVM == false) {
      saveButton.getActionMap().put("Next",
                                    new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          saveButton.doClick();
        }
      });
      // Alt+B is stored under the key "Back", which the action map below resolves to a click on
      // the Advanced button.
      advancedButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
          put(KeyStroke.getKeyStroke(KeyEvent.VK_B, Event.ALT_MASK), "Back");
      advancedButton.getActionMap().put("Back",
                                        new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          advancedButton.doClick();
        }
      });
      // Alt+E clicks the Exit button, so it still asks for confirmation before closing.
      exitButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
          put(KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.ALT_MASK), "Exit");
      exitButton.getActionMap().put("Exit",
                                    new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          exitButton.doClick();
        }
      });
    }
    // Order of addition is the left-to-right order of the buttons in the right-aligned row.
    buttonPanel.add(reportLogButton, null);
    buttonPanel.add(advancedButton, null);
    buttonPanel.add(saveButton, null);
    buttonPanel.add(exitButton, null);
  }

  /**
   * Collects, backs up, saves, then validates; any exception is only printed, and if
   * getAllSettings throws, nothing is renamed or saved.
   */
  void saveButton_actionPerformed(ActionEvent e) {
    try {
      getAllSettings();
      // Renaming before save keeps the previous contents as the same file name plus "~".
      backupSettings();
      settingsFile.save("Acme Health Secure Mail Client\nSaved by " +
                        "SecureMailWizard on " + new Date().toString());
      // Validation receives the settings that have just been written.
      configPanel.validateSettings(settingsFile);
    }
    catch (Exception doh) {
      doh.printStackTrace();
    }
  }

  /**
   * The transport is copied to configPanel after setVisible returns, so the panel shows whatever
   * the advanced panel holds at that point.
   */
  void advancedButton_actionPerformed(ActionEvent e) {
    advancedDialog.setVisible(true);
    configPanel.setTransport(advancedDialog.advancedPanel.getTransport());
  }

  /**
   * Chooses which logs to offer from two facts: whether the sent HL7 log database exists under
   * BaseDir, and whether the configured user passes SenderSettings.checkSenderStatus; the returned
   * index maps to the position in the options array, and dismissing the prompt (-1) opens nothing.
   */
  void reportLogButton_actionPerformed(ActionEvent e) {
    boolean hasHl7Exports = new File(settingsFile.get("BaseDir") +
                                     File.separator +
                                     SecureInfo.SENT_HL7_LOG_DB).exists();
    // There is no "Username" default in loadDefaults, so this can still be null when the file
    // lacks it, hence the null check.
    String stUsername = getCheckedSetting("Username");
    if (stUsername != null && stUsername.length() > 0 &&
        SenderSettings.checkSenderStatus(stUsername)) {
      Object[] options;
      if (hasHl7Exports) {
        options = new Object[] {
            "Received Reports", "Sent Reports", "Sent HL7"};
      }
      else {
        options = new Object[] {
            "Received Reports", "Sent Reports"};
      }

      int status = JOptionPane.showOptionDialog(this,
                                                "Which Log do you want to view",
                                                "Acme Health Logs",
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, options, options[0]);

      if (status == 0) {
        LogDialog ld = new LogDialog();
        ld.setVisible(true);
      }
      else if (status == 1) {
        // The sent log is read from the popper.BaseDir system property, while the HL7 log uses the
        // BaseDir stored in settingsFile.
        SendLogDialog sld = new SendLogDialog(System.getProperty("popper.BaseDir"));
        sld.setVisible(true);
      }
      else if (status == 2) {
        HL7LogDialog hld = new HL7LogDialog(settingsFile.get("BaseDir") +
                                            File.separator +
                                            SecureInfo.SENT_HL7_LOG_DB);
        hld.setVisible(true);
      }
    }
    else if (hasHl7Exports) {
      Object[] options = {
          "Received Reports", "Sent HL7"};

      int status = JOptionPane.showOptionDialog(this,
                                                "Which Log do you want to view",
                                                "Acme Health Logs",
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                null, options, options[0]);

      if (status == 0) {
        LogDialog ld = new LogDialog();
        ld.setVisible(true);
      }
      else if (status == 1) {
        HL7LogDialog hld = new HL7LogDialog(settingsFile.get("BaseDir") +
                                            File.separator +
                                            SecureInfo.SENT_HL7_LOG_DB);
        hld.setVisible(true);
      }
    }
    else { // just show received logs
      LogDialog ld = new LogDialog();
      ld.setVisible(true);
    }
  }

  /**
   * Same confirmation as closing the window: only index 0 ("Yes") disposes, and the default choice
   * is "No".
   */
  void exitButton_actionPerformed(ActionEvent e) {
    Object[] options = {"Yes", "No"};
    int status = JOptionPane.showOptionDialog(null,
                                              "If you Exit now your settings will not be saved.\nAre you sure you want to Exit?",
                                              "Confirm?",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.WARNING_MESSAGE, null,
                                              options, options[1]);
    if (status == 0) {
      dispose();
    }
  }

  /**
   * Despite its name, enables or disables the Save button.
   */
  public void enableNextButton(boolean yorn) {
    saveButton.setEnabled(yorn);
  }

  /**
   * Despite its name, enables or disables the Advanced button.
   */
  public void enableBackButton(boolean yorn) {
    advancedButton.setEnabled(yorn);
  }

  /**
   * Raw value from the settings file, with no fallback to defaults.
   */
  public String getUserName() {
    return (String) settingsFile.get("Username");
  }

  /**
   * Raw value from the settings file; use getCheckedSetting to fall back to defaults.
   */
  public String getSetting(String item) {
    return (String) settingsFile.get(item);
  }

  /**
   * Builds "user|password;" for every helper after the first (index 0 is the primary user stored
   * under Username and Password) whose fields are both non-empty; for helpers [a, b/x, c/""] the
   * result is "b|x;", and with none qualifying it is "".
   */
  private String getMultiUserString() {
    String multiUser = "";
    for (int i = 0; i < configPanel.wizUserCollectionHelpers.size(); i++) {
      if (i > 0) {
        String username = configPanel.wizUserCollectionHelpers.get(i).
            getUsername();
        String password = configPanel.wizUserCollectionHelpers.get(i).
            getPassword();
        if (!username.equals("") && !password.equals("")) {
          multiUser += String.format("%s|%s;", username, password);
        }
      }
    }
    return multiUser;
  }

  /**
   * Copies every field from the panels into settingsFile without saving it. The helper list must
   * hold at least one user, because get(0) supplies the primary SavePath, Username and Password.
   */
  public void getAllSettings() {
    settingsFile.put("SavePath",
                     configPanel.wizUserCollectionHelpers.get(0).getSavePath());
    settingsFile.put("ForcedExt", configPanel.getForcedExtension());
    settingsFile.put("Username",
                     configPanel.wizUserCollectionHelpers.get(0).getUsername());
    settingsFile.put("Password",
                     configPanel.wizUserCollectionHelpers.get(0).getPassword());
    settingsFile.put("Transport", advancedDialog.advancedPanel.getTransport());
    settingsFile.put("ProxyHost", advancedDialog.advancedPanel.getProxyHost());
    settingsFile.put("ProxyPort", advancedDialog.advancedPanel.getProxyPort());
    settingsFile.put("PopUser", advancedDialog.advancedPanel.getPopUser());
    settingsFile.put("PopHost", advancedDialog.advancedPanel.getPopHost());
    settingsFile.put("PopPort", advancedDialog.advancedPanel.getPopPort());
    settingsFile.put("SmtpHost", advancedDialog.advancedPanel.getSmtpHost());
    settingsFile.put("SmtpPort", advancedDialog.advancedPanel.getSmtpPort());
    settingsFile.put("Polling", advancedDialog.advancedPanel.getUsePolling());
    // Stores a SavePath_<username> key for every user, the first included; if two users share a
    // name, the later path overwrites the earlier one.
    for (WizUserCollectionHelper user : configPanel.wizUserCollectionHelpers) {
      settingsFile.put(String.format("SavePath_%s", user.getUsername()),
                       user.getSavePath());
    }
    settingsFile.put("DisplayState",
                     advancedDialog.advancedPanel.getDisplayState());
    settingsFile.put("ShowErrorsDialog",
                     advancedDialog.advancedPanel.getShowErrorsDialog());
    settingsFile.put("UseForcedExt",
                     String.valueOf(configPanel.getUseForcedExtension()));
    settingsFile.put("HL7AckDir", configPanel.getHL7AckDir());
    settingsFile.put("HL7ExportDir", configPanel.getHL7ExportDir());
    settingsFile.put("ReceiptDir",
                     advancedDialog.advancedPanel.getReceiptDir());
    settingsFile.put("OutboundDir",
                     advancedDialog.advancedPanel.getOutboundDir());
    settingsFile.put("SenderReceipts",
                     String.valueOf(advancedDialog.advancedPanel.
                                    getReceiptStatus()));
    settingsFile.put("RSNotifyPort",
                     advancedDialog.advancedPanel.getRSNotifyPort());
    settingsFile.put("SenderLogging",
                     String.valueOf(advancedDialog.advancedPanel.
                                    getLoggingStatus()));
    settingsFile.put("ProxyAuthType",
                     advancedDialog.advancedPanel.getAuthType());
    settingsFile.put("ProxyUsername",
                     advancedDialog.advancedPanel.getProxyUsername());
    settingsFile.put("ProxyPassword",
                     advancedDialog.advancedPanel.getProxyPassword());
    settingsFile.put("MachineID", PCIdentifier.getHardwareID());
    settingsFile.put("Disabled", advancedDialog.advancedPanel.getDisabled());
    settingsFile.put("Version", SecureInfo.VERSION + "." + SecureInfo.BUILD);
    // Writes "0" unless more than one user is counted; otherwise it writes the string from
    // getMultiUserString.
    settingsFile.put("MultipleUsers",
                     configPanel.currentUserCount.intValue() > 1 ?
                     getMultiUserString() : "0");
    settingsFile.put("ForceUserSavePath",
                     String.valueOf(configPanel.getUseForcedUserSavePath()));
    // Each numeric field is parsed, replaced by its SecureInfo default when null or non-numeric,
    // then clamped; here the floor is 1, so "0" becomes 1 and "abc" becomes DEF_POLL_MINUTES.
    int pollMins = 0;
    try {
      pollMins = new Integer(advancedDialog.advancedPanel.getPollMins()).
          intValue();
    }
    catch (NumberFormatException nfe) {
      pollMins = SecureInfo.DEF_POLL_MINUTES;
    }
    if (pollMins < 1) {
      pollMins = 1;
    }
    settingsFile.put("PollMins", String.valueOf(pollMins));
    // Lag is clamped to 0..30, so "45" stores 30 and "-3" stores 0.
    int lag = 0;
    try {
      lag = new Integer(advancedDialog.advancedPanel.getLag()).intValue();
    }
    catch (NumberFormatException nfe) {
      lag = SecureInfo.DEF_LAG;
    }
    if (lag > 30) {
      lag = 30;
    }
    else if (lag < 0) {
      lag = 0;
    }
    settingsFile.put("Lag", String.valueOf(lag));
    // Debug level is clamped to 0..9, so "12" stores 9.
    int debug = 0;
    try {
      debug = new Integer(advancedDialog.advancedPanel.getDebugLevel()).
          intValue();
    }
    catch (NumberFormatException nfe) {
      debug = SecureInfo.DEF_DEBUG;
    }
    if (debug < 0) {
      debug = 0;
    }
    else if (debug > 9) {
      debug = 9;
    }
    settingsFile.put("Debug", String.valueOf(debug));
    // Chunk size only has a floor of 0; large values pass through unchanged.
    int chunkSize = 0;
    try {
      chunkSize = new Integer(advancedDialog.advancedPanel.getChunkSize()).
          intValue();
    }
    catch (NumberFormatException nfe) {
      chunkSize = SecureInfo.DEF_CHUNK_SIZE;
    }
    if (chunkSize < 0) {
      chunkSize = 0;
    }
    settingsFile.put("ChunkSize", String.valueOf(chunkSize));
    // Timeout is clamped to 10..300, so "5" stores 10 and "600" stores 300.
    int timeout = 0;
    try {
      timeout = new Integer(advancedDialog.advancedPanel.getTimeout()).
          intValue();
    }
    catch (NumberFormatException nfe) {
      timeout = SecureInfo.DEF_TIMEOUT;
    }
    if (timeout < 10) {
      timeout = 10;
    }
    else if (timeout > 300) {
      timeout = 300;
    }
    settingsFile.put("Timeout", String.valueOf(timeout));
    // Keeps the existing sequence number, or the default when none is set, so saving never clears
    // it.
    settingsFile.put("SequenceNumber", getCheckedSetting("SequenceNumber"));
    // BaseDir is always rewritten from the popper.BaseDir system property; getCanonicalPath can
    // throw, in which case the absolute path is stored instead.
    try {
      settingsFile.put("BaseDir",
                       new File(System.getProperty("popper.BaseDir")).
                       getCanonicalPath());
    }
    catch (Exception wtf) {
      settingsFile.put("BaseDir",
                       new File(System.getProperty("popper.BaseDir")).
                       getAbsolutePath());
    }

  }

  /**
   * Builds the defaults table on the first call only; returns null for keys with no default, such
   * as Username or Password.
   */
  public String lookupDefault(String item) {
    if (defaultsLoaded == false) {
      loadDefaults();
      defaultsLoaded = true;
    }

    return (String) defaultSettings.get(item);
  }

  /**
   * Most defaults come from SecureInfo constants; numeric ones are turned into strings by
   * concatenating with "".
   */
  private void loadDefaults() {
    defaultSettings.put("ProxyHost", SecureInfo.DEF_PROXYHOST);
    defaultSettings.put("ProxyPort", "" + SecureInfo.DEF_PROXYPORT);
    defaultSettings.put("PopHost", SecureInfo.DEF_POPHOST);
    defaultSettings.put("PopPort", "" + SecureInfo.DEF_POPPORT);
    defaultSettings.put("SmtpHost", SecureInfo.DEF_SMTPHOST);
    defaultSettings.put("SmtpPort", "" + SecureInfo.DEF_SMTPPORT);
    defaultSettings.put("DisplayState", SecureInfo.DEF_DISPLAY_STATE);
    defaultSettings.put("ShowErrorsDialog", SecureInfo.DEF_SHOW_ERRORS_DIALOG);
    defaultSettings.put("Lag", "" + SecureInfo.DEF_LAG);
    defaultSettings.put("Debug", "" + SecureInfo.DEF_DEBUG);
    defaultSettings.put("ChunkSize", "" + SecureInfo.DEF_CHUNK_SIZE);
    defaultSettings.put("Timeout", "" + SecureInfo.DEF_TIMEOUT);
    defaultSettings.put("Connection", SecureInfo.DEF_CONNECTION);
    defaultSettings.put("Transport", SecureInfo.DEF_TRANSPORT);
    defaultSettings.put("UseForcedExt", "" + SecureInfo.DEF_USE_FORCED_EXTENSION);
    defaultSettings.put("ForcedExt", SecureInfo.DEF_FORCED_EXTENSION);
    defaultSettings.put("SequenceNumber", "" + SecureInfo.DEF_SEQUENCE_NUMBER);
    defaultSettings.put("ReceiptDir", SecureInfo.DEF_RECEIPT_PATH);
    defaultSettings.put("SenderLogging", "" + SecureInfo.DEF_SENDER_LOGGING);
    defaultSettings.put("SenderReceipts", "" + SecureInfo.DEF_SENDER_RECEIPTS);
    defaultSettings.put("RSNotifyPort", "" + SecureInfo.DEF_RS_NOTIFY_PORT);
    defaultSettings.put("Polling", "" + SecureInfo.DEF_USE_POLLING);
    defaultSettings.put("PollMins", "" + SecureInfo.DEF_POLL_MINUTES);
    defaultSettings.put("HL7AckDir", SecureInfo.HL7_ACK_DIR_NAME);
    defaultSettings.put("HL7ExportDir", SecureInfo.HL7_EXPORT_DIR_NAME);
    defaultSettings.put("ProxyAuthType", "None");
    defaultSettings.put("ProxyUsername", "");
    defaultSettings.put("ProxyPassword", "");
    defaultSettings.put("Disabled", "0");
    defaultSettings.put("Version", SecureInfo.VERSION + "." + SecureInfo.BUILD);

    // The parent frame's save path is preferred, and the SecureInfo default is used only when that
    // path is null or empty.
    String tmpString = parentSMF.getMDSavePath();
    if (tmpString == null || tmpString.length() < 1) {
      tmpString = SecureInfo.DEF_SAVEPATH;
    }
    defaultSettings.put("SavePath", tmpString);

    defaultSettings.put("MultipleUsers", "0");
    defaultSettings.put("OutboundDir", SecureInfo.ENCRYPT_DIR_NAME);
    defaultSettings.put("ForceUserSavePath", "0");
  }

  /**
   * Writes a plain-text install log with a timestamp, the user's address at SecureInfo.DOMAIN, the
   * local host name and IP, and the session's whoami text built from settingsFile; an existing
   * file at that path is overwritten.
   */
  public void doInstallLog(String filename) {
    String hostname = "Unknown";
    String localIP = "Unknown";

    // If the local host cannot be resolved, both fields stay "Unknown" and the log is still
    // written.
    try {
      InetAddress addr = InetAddress.getLocalHost();
      hostname = addr.getHostName();
      localIP = addr.getHostAddress();

    }
    catch (Exception e) {}

    String conditionalVersionInfo = new String();

    if (oldJVM == true) {
      conditionalVersionInfo = "l";
    }
    else {
      conditionalVersionInfo = "";
    }

    String installLogString = "";

    // mFirstRun false means an existing settings file loaded, so the log is marked as a
    // re-installation.
    if (mFirstRun == false) {
      installLogString = installLogString +
          "\nNOTE: This is a re-installation install.log file\n\n";
    }

    installLogString = installLogString +
        "Installation Log file, as at: " + new Date().toString() +
        " for " + getUserName() + "@" + SecureInfo.DOMAIN +
        "\n******************************************************************************************" +
        "\n\n" +
        "Hostname        : " + hostname +
        "\nLocalIP         : " + localIP +
        "\n" + SecureMailSession.getWhoamiStringFromSettingsFile(settingsFile);

    try {
      // Creates any missing parent directories so the FileWriter can open the file; write failures
      // are only printed.
      new File(filename).getParentFile().mkdirs();
      FileWriter out = new FileWriter(filename);
      out.write(installLogString);
      out.close();
    }
    catch (Exception doh) {
      doh.printStackTrace();
    }
  }

  /**
   * Moves the current settings file aside to the same name plus "~"; the result of renameTo is not
   * checked.
   */
  public void backupSettings() {
    File config = new File(settingsFile.getFileName());
    config.renameTo(new File(settingsFile.getFileName() + "~"));
  }

  /**
   * Treats both null and "" as unset and falls back to lookupDefault, which may itself return
   * null.
   */
  public String getCheckedSetting(String item) {
    String value = getSetting(item);
    if (value == null || value.compareTo("") == 0) {
      value = lookupDefault(item);
    }
    return value;
  }

  /**
   * Shows an error dialog with the default option set; the user's choice is not used.
   */
  public void keyCheckFailed() {
    JOptionPane.showConfirmDialog(this,
                                  "The key you just generated failed the key " +
                                  "check\nYou will need to regenerate it.",
                                  "Key Generation Error",
                                  JOptionPane.DEFAULT_OPTION,
                                  JOptionPane.ERROR_MESSAGE);
  }
}

/**
 * Forwards Advanced button clicks to advancedButton_actionPerformed on the wizard it was built
 * with.
 */
class SecureMailWizard_advancedButton_actionAdapter
    implements java.awt.event.ActionListener {
  SecureMailWizard adaptee;

  SecureMailWizard_advancedButton_actionAdapter(SecureMailWizard adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.advancedButton_actionPerformed(e);
  }
}

/**
 * Forwards Exit button clicks to exitButton_actionPerformed, which asks for confirmation before
 * closing.
 */
class SecureMailWizard_exitButton_actionAdapter
    implements java.awt.event.ActionListener {
  SecureMailWizard adaptee;

  SecureMailWizard_exitButton_actionAdapter(SecureMailWizard adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.exitButton_actionPerformed(e);
  }
}

/**
 * Forwards Report Log button clicks to reportLogButton_actionPerformed.
 */
class SecureMailWizard_reportLogButton_actionAdapter
    implements java.awt.event.ActionListener {
  SecureMailWizard adaptee;

  SecureMailWizard_reportLogButton_actionAdapter(SecureMailWizard adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.reportLogButton_actionPerformed(e);
  }
}

/**
 * Forwards Save button clicks, including Enter through the default button, to
 * saveButton_actionPerformed.
 */
class SecureMailWizard_saveButton_actionAdapter
    implements java.awt.event.ActionListener {
  SecureMailWizard adaptee;

  SecureMailWizard_saveButton_actionAdapter(SecureMailWizard adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.saveButton_actionPerformed(e);
  }
}
