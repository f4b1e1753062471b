/*
 * Builds the wizard step where advanced connection and runtime settings are edited, and serves as
 * the place the wizard reads those settings back from. The constructor lays out the widgets first.
 * It then copies each stored setting from the wizard into a text field, checkbox or radio button,
 * and into three helper windows for timers, sender reporting and proxy authentication. The two
 * transport radio buttons switch which group of fields is enabled. The wizard later reads the
 * edited values through the getters, which pull from the fields directly or from the helper
 * windows; this makes those helper objects shared state between the buttons that open them and the
 * getters.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.ProxyAuthSettings;
import com.priraria.secure.SecureMailWizard;
import com.priraria.secure.SenderSettings;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class AdvancedWizPanel extends JPanel {
  TitledBorder advancedBorder;
  BorderLayout borderLayout1 = new BorderLayout();
  JTextArea advancedInfoArea = new JTextArea();
  ButtonGroup protocolGroup = new ButtonGroup();
  JPanel interfacePanel = new JPanel();
  JRadioButton httPopRadio = new JRadioButton();
  JRadioButton popRadio = new JRadioButton();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JLabel proxyHostLabel = new JLabel();
  JTextField proxyHostField = new JTextField();
  JLabel proxyPortLabel = new JLabel();
  JTextField proxyPortField = new JTextField();
  JLabel popUserLabel = new JLabel();
  JTextField popUserField = new JTextField();
  JLabel popHostLabel = new JLabel();
  JLabel popPortLabel = new JLabel();
  JTextField popHostField = new JTextField();
  JTextField popPortField = new JTextField();
  JLabel smtpHostLabel = new JLabel();
  JLabel smtpPortLabel = new JLabel();
  JTextField smtpHostField = new JTextField();
  JTextField smtpPortField = new JTextField();
  JButton defaultButton = new JButton();
  /**
   * Source of every stored setting and default value this panel shows; all loading goes through
   * getCheckedSetting, lookupDefault, getSetting or getUserName on it.
   */
  private SecureMailWizard parentWiz;
  JLabel debugLabel = new JLabel();
  JTextField debugField = new JTextField();
  JCheckBox runMinBox = new JCheckBox();
  JLabel runTimeLabel = new JLabel();
  JButton sendButton = new JButton();
  /**
   * The three helper settings objects are created in the constructor after jbInit, so they are
   * still null while the layout is built. The listeners only touch them on a click, by which time
   * construction has finished.
   */
  SenderSettings ssAdv;
  TimerSettings tsAdv;
  ProxyAuthSettings pasAdv;
  JButton timerButton = new JButton();
  JButton proxyAuthButton = new JButton();
  JLabel chunkPreLabel = new JLabel();
  JTextField chunkField = new JTextField();
  JLabel chunkPostLabel = new JLabel();
  JCheckBox errorSummaryBox = new JCheckBox();
  JCheckBox checkDownloaderDisabled = new JCheckBox();

  public AdvancedWizPanel(SecureMailWizard parent) {
    parentWiz = parent;

    try {
      // Layout must come first so the components have their text, listeners and places before
      // values are loaded into them. An exception here is printed and construction carries on.
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Open Setting objects to be passed to aux panels
    tsAdv = new TimerSettings();
    // new Integer parses a decimal string, so a value such as "5" works but a non-numeric value
    // throws NumberFormatException and aborts the constructor.
    tsAdv.setDisplayTimer(new Integer(parentWiz.getCheckedSetting("Lag")));
    tsAdv.setPollMins(new Integer(parentWiz.getCheckedSetting("PollMins")));
    // new Boolean yields true only for "true" in any letter case, so "TRUE" gives true and "yes"
    // or "1" give false.
    tsAdv.setUsePolling(new Boolean(parentWiz.getCheckedSetting("Polling")));
    tsAdv.setTimeout(new Integer(parentWiz.getCheckedSetting("Timeout")));

    ssAdv = new SenderSettings(parentWiz.getCheckedSetting("Username"));
    ssAdv.setReceiptStatus(new Boolean(parentWiz.getCheckedSetting("SenderReceipts")));
    ssAdv.setReceiptDir(parentWiz.getCheckedSetting("ReceiptDir"));
    ssAdv.setOutboundDir(parentWiz.getCheckedSetting("OutboundDir"));
    ssAdv.setLogStatus(new Boolean(parentWiz.getCheckedSetting("SenderLogging")));
    String stRSPort = parentWiz.getCheckedSetting("RSNotifyPort");
    // Any value beginning with "DEFAULT" is replaced by the built-in notify port from SecureInfo;
    // any other value, such as "7000", is passed through as an explicit port.
    if (stRSPort.startsWith("DEFAULT")) {
      ssAdv.setRSNotifyPortDefault(Integer.toString(SecureInfo.DEF_RS_NOTIFY_PORT));
    } else {
      ssAdv.setRSNotifyPort(stRSPort);
    }

    pasAdv = new ProxyAuthSettings();
    pasAdv.setAuthType(parentWiz.getCheckedSetting("ProxyAuthType"));
    pasAdv.setProxyUsername(parentWiz.getCheckedSetting("ProxyUsername"));
    pasAdv.setProxyPassword(parentWiz.getCheckedSetting("ProxyPassword"));

    proxyHostField.setText(parentWiz.getCheckedSetting("ProxyHost"));
    proxyPortField.setText(parentWiz.getCheckedSetting("ProxyPort"));
    popHostField.setText(parentWiz.getCheckedSetting("PopHost"));
    popPortField.setText(parentWiz.getCheckedSetting("PopPort"));
    smtpHostField.setText(parentWiz.getCheckedSetting("SmtpHost"));
    smtpPortField.setText(parentWiz.getCheckedSetting("SmtpPort"));
    debugField.setText(parentWiz.getCheckedSetting("Debug"));
    chunkField.setText(parentWiz.getCheckedSetting("ChunkSize"));

    // compareTo returning 0 means exact, case-sensitive equality, so only "1" checks the box;
    // every other value leaves it unchecked.
    if (parentWiz.getCheckedSetting("Disabled").compareTo("1") == 0) {
      checkDownloaderDisabled.setSelected(true);
    }

    // Only the exact string "HttPop" selects the proxy transport; any other value falls back to
    // POP/SMTP. Both branches call the two enable methods with opposite flags so exactly one field
    // group is active, and these strings match what getTransport writes back.
    if (parentWiz.getCheckedSetting("Transport").compareTo("HttPop") == 0) {
      httPopRadio.setSelected(true);
      enableHttPopOptions(true);
      enablePopOptions(false);
    } else {
      popRadio.setSelected(true);
      enablePopOptions(true);
      enableHttPopOptions(false);
    }

    if (parentWiz.getCheckedSetting("DisplayState").compareTo("Minimized") == 0) {
      runMinBox.setSelected(true);
    } else {
      runMinBox.setSelected(false);
    }

    // Hide the run minimized option on Java versions before 1.2
    if (System.getProperty("java.version").compareTo("1.2") < 0) {
      // The check compares version strings lexicographically; for example "1.1.8" sorts before
      // "1.2" and hides the box. A hidden box is also forced unselected, so getDisplayState then
      // reports "Restored".
      runMinBox.setSelected(false);
      runMinBox.setVisible(false);
    }

    // Only the exact string "True" checks the box, the same form getShowErrorsDialog returns.
    if (parentWiz.getCheckedSetting("ShowErrorsDialog").compareTo("True") == 0) {
      errorSummaryBox.setSelected(true);
    } else {
      errorSummaryBox.setSelected(false);
    }

  }

  /**
   * Builds the fixed parts of the panel: texts, colours, listeners and grid placement. It loads no
   * setting values.
   */
  private void jbInit() throws Exception {
    advancedInfoArea.setWrapStyleWord(true);
    advancedInfoArea.setLineWrap(true);
    // The info area is disabled and not editable so it behaves as a static label. The black
    // disabled-text colour keeps it readable, and the background matches the panel's own grey.
    advancedInfoArea.setEnabled(false);
    advancedInfoArea.setFont(new Font("Tahoma", Font.PLAIN, 12));
    advancedInfoArea.setText("This step allows you to change advanced settings.  Please do not modify these settings unless instructed by Acme Health");
    advancedInfoArea.setDisabledTextColor(Color.black);
    advancedInfoArea.setBackground(new Color(238, 238, 238));
    advancedInfoArea.setEditable(false);
    advancedBorder = new TitledBorder("");
    advancedBorder.setTitle("Advanced Options");
    advancedBorder.setBorder(BorderFactory.createEtchedBorder());
    advancedBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
    advancedBorder.setTitleColor(Color.black);
    this.setBackground(new Color(238, 238, 238));
    this.setBorder(advancedBorder);
    this.setLayout(borderLayout1);
    httPopRadio.setText("Use Proxy (HTTPS)");
    httPopRadio.setActionCommand("transport");
    // Each button forwards its event to a named handler method below.
    httPopRadio.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        httPopRadio_actionPerformed(e);
      }
    });
    popRadio.setText("Use Pop/Smtp");
    popRadio.setActionCommand("transport2");
    popRadio.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        popRadio_actionPerformed(e);
      }
    });
    interfacePanel.setLayout(gridBagLayout2);
    proxyHostLabel.setText("Proxy Host:");
    proxyPortLabel.setText("Port:");
    popUserLabel.setText("Pop Username:");

    popHostLabel.setText("Pop Host:");
    popPortLabel.setText("Port:");
    smtpHostLabel.setText("Smtp Host:");
    smtpPortLabel.setText("Port:");
    defaultButton.setText("Restore Defaults");
    defaultButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        defaultButton_actionPerformed(e);
      }
    });
    debugLabel.setText("Debug Level:");
    runMinBox.setText("Run Minimized");
    runMinBox.setForeground(new Color(102, 102, 153));
    runMinBox.setHorizontalTextPosition(SwingConstants.LEADING);
    runTimeLabel.setForeground(Color.black);
    runTimeLabel.setText("Runtime Options:");
    sendButton.setText("Report Sending");
    sendButton.setText("Report Sending...");
    sendButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        sendButton_actionPerformed(e);
      }
    });
    timerButton.setText("Timer Settings");
    timerButton.setText("Timer Settings...");
    timerButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        timerButton_actionPerformed(e);
      }
    });
    proxyAuthButton.setText("Proxy Auth...");
    proxyAuthButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        proxyAuthButton_actionPerformed(e);
      }
    });
    chunkPreLabel.setText("Download in");
    chunkPostLabel.setText("message lots");
    errorSummaryBox.setForeground(new Color(102, 102, 153));
    errorSummaryBox.setHorizontalTextPosition(SwingConstants.LEADING);
    errorSummaryBox.setText("Error Summary");
    // The explanatory text sits above the grid of controls, which fills the rest of the panel.
    this.add(advancedInfoArea, BorderLayout.NORTH);
    this.add(interfacePanel, BorderLayout.CENTER);
    // Grid columns 0 to 3 hold the proxy, chunk and runtime controls, under the proxy radio
    // button; columns 4 and 5 hold the POP and SMTP host and port fields, under the POP radio
    // button. Row 8 holds the buttons.
    interfacePanel.add(popRadio, new GridBagConstraintsCon(4, 0, 2, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 40, 10, 20), 0, 0));
    interfacePanel.add(httPopRadio, new GridBagConstraintsCon(0, 0, 4, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 10, 40), 0, 0));
    interfacePanel.add(proxyPortField, new GridBagConstraintsCon(3, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 25), 32, 0));
    interfacePanel.add(proxyHostField, new GridBagConstraintsCon(0, 2, 3, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 115, 0));
    interfacePanel.add(popPortField, new GridBagConstraintsCon(5, 4, 1, 2, 0.0, 0.0
        ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 38, 0));
    interfacePanel.add(popHostLabel, new GridBagConstraintsCon(4, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(10, 25, 0, 5), 0, 0));
    interfacePanel.add(popHostField, new GridBagConstraintsCon(4, 4, 1, 2, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 25, 5, 5), 115, 0));
    interfacePanel.add(smtpHostField, new GridBagConstraintsCon(4, 7, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 25, 5, 5), 115, 0));
    interfacePanel.add(smtpHostLabel, new GridBagConstraintsCon(4, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 25, 0, 5), 0, 0));
    interfacePanel.add(popPortLabel, new GridBagConstraintsCon(5, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
    interfacePanel.add(smtpPortLabel, new GridBagConstraintsCon(5, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    interfacePanel.add(smtpPortField, new GridBagConstraintsCon(5, 7, 1, 1, 0.0, 0.0
        ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 38, 0));
    interfacePanel.add(proxyHostLabel, new GridBagConstraintsCon(0, 1, 3, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    interfacePanel.add(proxyPortLabel, new GridBagConstraintsCon(3, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 25), 0, 0));
    interfacePanel.add(defaultButton, new GridBagConstraintsCon(4, 8, 2, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    interfacePanel.add(sendButton, new GridBagConstraintsCon(3, 8, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 2, 0));
    // Arguments are column 7's row index aside: column 0, row 7, two columns wide, one row high,
    // no extra weight, anchored west, no fill, 5-pixel insets on every side, and no internal
    // padding.
    interfacePanel.add(runMinBox, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    interfacePanel.add(timerButton, new GridBagConstraintsCon(0, 8, 3, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
    interfacePanel.add(debugLabel, new GridBagConstraintsCon(0, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    interfacePanel.add(debugField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 20, 0));
    interfacePanel.add(runTimeLabel, new GridBagConstraintsCon(0, 5, 3, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    interfacePanel.add(proxyAuthButton, new GridBagConstraintsCon(0, 3, 3, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    interfacePanel.add(chunkPreLabel, new GridBagConstraintsCon(0, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    interfacePanel.add(chunkField, new GridBagConstraintsCon(1, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 20, 0));
    interfacePanel.add(chunkPostLabel, new GridBagConstraintsCon(2, 4, 2, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    interfacePanel.add(errorSummaryBox, new GridBagConstraints(2, 7, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The group makes the two radio buttons mutually exclusive, so at most one transport is
    // selected at any time.
    protocolGroup.add(httPopRadio);
    protocolGroup.add(popRadio);
  }

  /**
   * The isSelected guard keeps the field groups unchanged unless this button actually ended up
   * selected.
   */
  void httPopRadio_actionPerformed(ActionEvent e) {
    if (httPopRadio.isSelected()) {
      enableHttPopOptions(true);
      enablePopOptions(false);
    }
  }

  void popRadio_actionPerformed(ActionEvent e) {
    if (popRadio.isSelected()) {
      enablePopOptions(true);
      enableHttPopOptions(false);
    }
  }

  /**
   * Besides proxy host and port, the proxy group also covers proxy authentication, the download
   * chunk size and the sender report button. All of these are greyed out in POP/SMTP mode.
   */
  private void enableHttPopOptions(boolean torf) {
    proxyHostField.setEnabled(torf);
    proxyHostLabel.setEnabled(torf);
    proxyPortField.setEnabled(torf);
    proxyPortLabel.setEnabled(torf);
    proxyAuthButton.setEnabled(torf);
    chunkPreLabel.setEnabled(torf);
    chunkPostLabel.setEnabled(torf);
    chunkField.setEnabled(torf);
    sendButton.setEnabled(torf);
  }

  /**
   * Covers the POP user, host and port and the SMTP host and port; these are greyed out in proxy
   * mode.
   */
  private void enablePopOptions(boolean torf) {
    popHostField.setEnabled(torf);
    popHostLabel.setEnabled(torf);
    popPortField.setEnabled(torf);
    popPortLabel.setEnabled(torf);
    popUserField.setEnabled(torf);
    popUserLabel.setEnabled(torf);
    smtpHostField.setEnabled(torf);
    smtpHostLabel.setEnabled(torf);
    smtpPortField.setEnabled(torf);
    smtpPortLabel.setEnabled(torf);
  }

  void defaultButton_actionPerformed(ActionEvent e) {
    restoreDefaults();
  }

  /**
   * Resets only the host and port fields, the debug level and the four timer values. The transport
   * choice, checkboxes, chunk size, proxy authentication and sender settings keep their current
   * values. The POP user takes the wizard's user name rather than a looked-up default. The timer
   * values go into tsAdv, so getLag and the other timer getters return them even if the timer
   * window is never opened.
   */
  private void restoreDefaults() {
    proxyHostField.setText(parentWiz.lookupDefault("ProxyHost"));
    proxyPortField.setText(parentWiz.lookupDefault("ProxyPort"));
    popUserField.setText(parentWiz.getUserName());
    popHostField.setText(parentWiz.lookupDefault("PopHost"));
    popPortField.setText(parentWiz.lookupDefault("PopPort"));
    smtpHostField.setText(parentWiz.lookupDefault("SmtpHost"));
    smtpPortField.setText(parentWiz.lookupDefault("SmtpPort"));
    tsAdv.setDisplayTimer(new Integer(parentWiz.lookupDefault("Lag")));
    tsAdv.setTimeout(new Integer(parentWiz.lookupDefault("Timeout")));
    tsAdv.setPollMins(new Integer(parentWiz.lookupDefault("PollMins")));
    tsAdv.setUsePolling(new Boolean(parentWiz.lookupDefault("Polling")));
    debugField.setText(parentWiz.lookupDefault("Debug"));
  }

  /**
   * Fills the POP user only when the field is empty, preferring a stored "PopUser" setting. For
   * example, an empty field with no stored setting receives the wizard's user name, while a field
   * already holding text is left alone.
   */
  public void checkUserName() {
    if (popUserField.getText().length() < 1) {
      if (parentWiz.getSetting("PopUser") == null) {
        popUserField.setText(parentWiz.getUserName());
      } else {
        popUserField.setText(parentWiz.getSetting("PopUser"));
      }
    }
  }

  /**
   * Overwrites the field even if it holds text, and renames the user in the sender settings too so
   * both stay in step.
   */
  public void checkUserName(String newName) {
    popUserField.setText(newName);
    ssAdv.resetUsername(newName);
  }

  /**
   * The two strings are the ones the constructor recognises for the "Transport" setting, so a
   * saved choice reloads the same radio button.
   */
  public String getTransport() {
    if (httPopRadio.isSelected()) {
      return "HttPop";
    }
    return "Pop";
  }

  /**
   * The field getters return the text exactly as typed, with no validation or trimming.
   */
  public String getProxyHost() {
    return proxyHostField.getText();
  }

  public String getProxyPort() {
    return proxyPortField.getText();
  }

  /**
   * Comes from the sender settings, which hold either the explicit port or the built-in default
   * chosen in the constructor.
   */
  public String getRSNotifyPort() {
    return ssAdv.getRSNotifyPort();
  }

  public String getChunkSize() {
    return chunkField.getText();
  }

  public String getPopUser() {
    return popUserField.getText();
  }

  public String getPopHost() {
    return popHostField.getText();
  }

  public String getPopPort() {
    return popPortField.getText();
  }

  public String getSmtpHost() {
    return smtpHostField.getText();
  }

  public String getSmtpPort() {
    return smtpPortField.getText();
  }

  /**
   * The timer getters return whatever tsAdv currently holds: the values loaded at construction,
   * edits made in the timer window, or restored defaults.
   */
  public String getLag() {
    return tsAdv.getDisplayTimer();
  }

  public String getPollMins() {
    return tsAdv.getPollMins();
  }

  public String getUsePolling() {
    return tsAdv.getUsePolling();
  }

  /**
   * "1" and "0" mirror the constructor's check on the "Disabled" setting.
   */
  public String getDisabled() {
    if (checkDownloaderDisabled.isSelected()) {
      return "1";
    }
    return "0";
  }
  public String getDisplayState() {
    if (runMinBox.isSelected()) {
      return "Minimized";
    }
    return "Restored";
  }

  public String getShowErrorsDialog() {
    if (errorSummaryBox.isSelected()) {
      return "True";
    }
    return "False";
  }

  public String getDebugLevel() {
    return debugField.getText();
  }

  public String getTimeout() {
    return tsAdv.getTimeout();
  }


  // Shows the sender settings dialog for collecting additional settings.
  void sendButton_actionPerformed(ActionEvent e) {
    // Unlike the timer and proxy auth windows, this one is not repositioned relative to the panel
    // before it is shown.
    ssAdv.setVisible(true);
  }

  public String getReceiptDir() {
    return ssAdv.getReceiptDir();
  }

  public String getOutboundDir() {
    return ssAdv.getOutboundDir();
  }
  /**
   * Unlike the other getters, these two return booleans straight from the sender settings rather
   * than strings.
   */
  public boolean getReceiptStatus() {
    return ssAdv.getReceiptStatus();
  }

  public boolean getLoggingStatus() {
    return ssAdv.getLoggingStatus();
  }

  public String getProxyUsername() {
    return pasAdv.getProxyUsername();
  }

  public String getProxyPassword() {
    return pasAdv.getProxyPassword();
  }

  public String getAuthType() {
    return pasAdv.getAuthType();
  }

  void timerButton_actionPerformed(ActionEvent e) {
    // Centres the timer window over this panel before showing it.
    tsAdv.setLocationRelativeTo(this);
    tsAdv.setVisible(true);
  }

  void proxyAuthButton_actionPerformed(ActionEvent e) {
    pasAdv.setLocationRelativeTo(this);
    // The helper-settings check below runs only once setVisible returns, so it sees whatever the
    // window holds at that point.
    pasAdv.setVisible(true);
    // Take over the proxy host and port found by the proxy helper
    if (pasAdv.wereProxyHelperSettingsCollected()) {
      proxyHostField.setText(pasAdv.getProxyHelperHost());
      // String.valueOf turns the helper's port into field text, for example 8080 becomes "8080",
      // which then overrides any port typed earlier.
      proxyPortField.setText(String.valueOf(pasAdv.getProxyHelperPort()));
    }
  }
}
