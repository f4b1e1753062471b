/*
 * A modal dialog for editing three timer values: a display timer and a network timeout, both in
 * seconds, and a server poll interval in minutes that sits behind a Use Polling checkbox. The
 * caller fills the fields through the setters and then shows the dialog, which blocks because it
 * is modal. Once OK hides it, the caller reads the values back through the getters. Every getter
 * returns raw text, with the checkbox as "true" or "false", so parsing and range checks are left
 * to the caller. The poll label, field and unit label are enabled only while the checkbox is
 * ticked, whether it is set in code or clicked.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.settings.SecureInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TimerSettings extends JDialog {
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel lblDisplayTimer = new JLabel();
  JTextField tfDisplayTimer = new JTextField();
  JLabel lblSecs = new JLabel();
  JCheckBox cbPolling = new JCheckBox();
  JLabel lblPollMinutes = new JLabel();
  JTextField tfPollMins = new JTextField();
  JLabel lblMins = new JLabel();
  
  JLabel lblNetworkTimeout = new JLabel();
  JTextField tfNetworkTimeout = new JTextField();
  JLabel lblSecs2 = new JLabel();
  JButton btnOK = new JButton();
  
  /**
   * jbInit must run first because it builds the widgets that the setters write into. The default
   * values then replace the disabled state that jbInit gave the poll controls. The timeout field
   * gets no default here, so it stays empty until setTimeout is called.
   */
  public TimerSettings() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    setDisplayTimer(SecureInfo.DEF_LAG);
    setUsePolling(SecureInfo.DEF_USE_POLLING);
    setPollMins(SecureInfo.DEF_POLL_MINUTES);
    // Pressing Enter in any field triggers OK, which hides the dialog.
    getRootPane().setDefaultButton(btnOK);
    // Because the dialog is modal, setVisible(true) returns only after OK hides it or the window
    // is closed.
    setModal(true);
    setSize(300,200);
  }
  
  public void setDisplayTimer(int lag) {
  	tfDisplayTimer.setText(String.valueOf(lag));
  }
  
  /**
   * setSelected does not fire the checkbox's ActionListener, so the three poll controls have to be
   * enabled or disabled here as well.
   */
  public void setUsePolling(boolean usePolling) {
    cbPolling.setSelected(usePolling);
    lblPollMinutes.setEnabled(usePolling);
    lblMins.setEnabled(usePolling);
    tfPollMins.setEnabled(usePolling);
  }
  
  public void setPollMins(int pollMins) {
  	tfPollMins.setText(String.valueOf(pollMins));
  }
  
  public void setTimeout(int timeout) {
    tfNetworkTimeout.setText(String.valueOf(timeout));
  }
  
  /**
   * Returns the text as typed, which may be empty or not numeric.
   */
  public String getDisplayTimer() {
  	return tfDisplayTimer.getText();
  }
  
  public String getPollMins() {
  	return tfPollMins.getText();
  }
  
  /**
   * Yields "true" or "false", which Boolean.parseBoolean reads back.
   */
  public String getUsePolling() {
    return String.valueOf(cbPolling.isSelected());
  }
  
  public String getTimeout() {
    return tfNetworkTimeout.getText();
  }
  
  private void jbInit() throws Exception {
    lblDisplayTimer.setText("Display Timer");
    this.setResizable(false);
    this.getContentPane().setBackground(new Color(238, 238, 238));
    this.setTitle("Timer Settings");
    this.getContentPane().setLayout(gridBagLayout1);
    lblSecs.setText("seconds");
    cbPolling.setText("Use Polling");
    cbPolling.setForeground(new Color(102, 102, 153));
    cbPolling.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cbPolling_actionPerformed(e);
      }
    });
    // The poll controls start disabled to match an unticked checkbox, and the constructor then
    // re-syncs them with the default.
    lblPollMinutes.setEnabled(false);
    lblPollMinutes.setText("Poll server every"); 
    lblMins.setEnabled(false);
    lblMins.setText("minutes");
    tfPollMins.setEnabled(false);
    
    lblNetworkTimeout.setText("Network timeout");
    lblSecs2.setText("seconds");
    
    btnOK.setText("OK");
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnOK_actionPerformed(e);
      }
    });
    // The rows run from top to bottom: network timeout in row 0, display timer in row 1, the
    // polling checkbox in row 2, poll interval in row 3 and OK in row 4. Each value row holds its
    // label, field and unit in columns 0 to 2. The 20 pixels of internal padding on each text
    // field give the empty fields a usable width.
    this.getContentPane().add(lblDisplayTimer, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(tfDisplayTimer, new GridBagConstraintsCon(1, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 20, 0));
    this.getContentPane().add(lblSecs, new GridBagConstraintsCon(2, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(cbPolling, new GridBagConstraintsCon(0, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
    this.getContentPane().add(lblPollMinutes, new GridBagConstraintsCon(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(tfPollMins, new GridBagConstraintsCon(1, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 20, 0));
    this.getContentPane().add(lblMins, new GridBagConstraintsCon(2, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.getContentPane().add(lblNetworkTimeout, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.getContentPane().add(tfNetworkTimeout, new GridBagConstraintsCon(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 20, 0));
    this.getContentPane().add(lblSecs2, new GridBagConstraintsCon(2, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
     
    // OK spans all three columns so that it centres under the grid, 25 pixels below the last row.
    this.getContentPane().add(btnOK, new GridBagConstraintsCon(0, 4, 3, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(25, 0, 0, 0), 0, 0));
  }

  /**
   * Runs on user clicks and repeats setUsePolling's enabling logic using the checkbox's new state.
   */
  void cbPolling_actionPerformed(ActionEvent e) {
    lblPollMinutes.setEnabled(cbPolling.isSelected());
    lblMins.setEnabled(cbPolling.isSelected());
    tfPollMins.setEnabled(cbPolling.isSelected());
  }

  void btnOK_actionPerformed(ActionEvent e) {
    // Only hides the dialog, so the field values remain for the caller's getters. Nothing is
    // validated or stored here.
    this.setVisible(false);
  }

}
