package com.priraria.secure.gui;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * One user row of the wizard: its username, password and save path fields and its status label.
 */
public class WizUserCollectionHelper {
  private JTextField username;
  private JPasswordField password;
  private JTextField savePath;
  private JLabel statusLabel;

  public WizUserCollectionHelper(JTextField username, JPasswordField password,
                                 JTextField savePath, JLabel status) {
    this.username = username;
    this.password = password;
    this.savePath = savePath;
    this.statusLabel = status;
  }

  public String getUsername() {
    return username.getText();
  }

  public String getPassword() {
    return new String(password.getPassword());
  }

  public String getSavePath() {
    return savePath.getText();
  }

  public void setUsername(String username) {
    this.username.setText(username);
  }

  public void setPassword(String password) {
    this.password.setText(password);
  }

  /** Locks or unlocks the row while it is validated. */
  public void setEditable(boolean editable) {
    username.setEditable(editable);
    password.setEditable(editable);
    savePath.setEditable(editable);
  }

  public JLabel getStatusLabel() {
    return statusLabel;
  }
}
