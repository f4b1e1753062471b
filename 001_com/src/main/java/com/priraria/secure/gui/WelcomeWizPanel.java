/*
 * The first page of the secure mail wizard, made of a read-only welcome text, an Advanced Options
 * checkbox that the wizard reads through getAdvanced, and a Report Log button. The log button asks
 * the owning wizard for the Username setting. When a username is present and
 * SenderSettings.checkSenderStatus accepts it, the user chooses between the received and sent
 * report logs. Otherwise the received log opens directly.
 */
package com.priraria.secure.gui;

import com.priraria.secure.SecureMailWizard;
import com.priraria.secure.SendLogDialog;
import com.priraria.secure.SenderSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class WelcomeWizPanel extends JPanel {
  JTextArea welcomeArea = new JTextArea();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel bottomPanel = new JPanel();
  TitledBorder welcomeBorder;
  JCheckBox advancedCheckBox = new JCheckBox();
  BorderLayout borderLayout2 = new BorderLayout();
  JButton logButton = new JButton();
  /**
   * The owning wizard, used here only to look up the username when the log button is pressed.
   */
  SecureMailWizard mParent;

  public WelcomeWizPanel(SecureMailWizard smw) {
    mParent = smw;
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    welcomeBorder = new TitledBorder("");
    welcomeArea.setWrapStyleWord(true);
    welcomeArea.setLineWrap(true);
    // The text area is disabled so that it takes no focus or input. The disabled text colour set
    // below keeps the text black instead of greyed out.
    welcomeArea.setEnabled(false);
    welcomeArea.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 12));
    welcomeArea.setText("Welcome to the Acme.Net Secure Mail Wizard\n" +
        "\nBefore starting, you must be able to access the Internet from this computer" +
        "\n\nIf you are not ready to proceed please press the Exit button" +
        "\n\nYou can always rerun the wizard by by clicking on the \"Setup\" button in the " +
        "Acme.Net Secure Mail Software\n" +
        "\nIf you are ready to proceed, please press the \"Next\" button");
    welcomeArea.setDisabledTextColor(Color.black);
    welcomeArea.setBackground(new Color(238, 238, 238));
    welcomeArea.setEditable(false);
    this.setLayout(borderLayout1);
    bottomPanel.setLayout(borderLayout2);
    this.setBackground(new Color(238, 238, 238));
    this.setBorder(welcomeBorder);
    // The minimum and maximum are both 300 by 200, so layouts that honour them hold the panel at
    // that size.
    this.setMaximumSize(new Dimension(300, 200));
    this.setMinimumSize(new Dimension(300, 200));
    welcomeBorder.setTitle("Welcome");
    welcomeBorder.setBorder(BorderFactory.createEtchedBorder());
    welcomeBorder.setTitleFont(new java.awt.Font("Tahoma", Font.PLAIN, 10));
    welcomeBorder.setTitleColor(Color.black);
    advancedCheckBox.setText("Advanced Options");
    advancedCheckBox.setFont(new java.awt.Font("Tahoma", Font.BOLD, 12));
    advancedCheckBox.setForeground(new Color(102, 102, 153));
    // Puts the label text before the box instead of after it.
    advancedCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
    logButton.setText("Report Log");
    logButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        logButton_actionPerformed(e);
      }
    });
    this.add(welcomeArea, BorderLayout.CENTER);
    this.add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(advancedCheckBox, BorderLayout.EAST);
    bottomPanel.add(logButton, BorderLayout.WEST);
  }

  public boolean getAdvanced() {
    return advancedCheckBox.isSelected();
  }

  public void setAdvanced(boolean enableMe) {
    advancedCheckBox.setSelected(enableMe);
  }

  void logButton_actionPerformed(ActionEvent e) {
    // The null and empty checks short-circuit, so checkSenderStatus is called only with a
    // non-empty username.
    String stUsername = mParent.getCheckedSetting("Username");
    if (stUsername != null && stUsername.length() > 0 && SenderSettings.checkSenderStatus(stUsername)) {
      Object[] options = {"Received Reports", "Sent Reports"};
      int status = JOptionPane.showOptionDialog(this,"Which Log do you want to view",
          "Acme.net Logs", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
          null, options, options[0]);
      // showOptionDialog returns the chosen index, and YES_OPTION is 0, so only "Received Reports"
      // lands here. Closing the chooser returns CLOSED_OPTION and opens neither log.
      if (status == JOptionPane.YES_OPTION) {
        new LogDialog().setVisible(true);
      } else if (status == 1) {
        // The log location comes from the popper.BaseDir system property, and System.getProperty
        // returns null if that property is not set.
        new SendLogDialog(System.getProperty("popper.BaseDir")).setVisible(true);
      }
    } else {
      // When there is no usable username, or the status check fails, only the received log is
      // shown and no chooser appears.
      new LogDialog().setVisible(true);
    }
  }
}
