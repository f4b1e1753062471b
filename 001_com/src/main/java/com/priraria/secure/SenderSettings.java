/*
 * Modal Swing dialog that unlocks report-sending options only when an activation code built from
 * the user name matches, and collects receipt, logging, send-directory and notification-port
 * choices. At construction and in resetUsername, checkSenderStatus compares the code stored after
 * the Activation= prefix in a check file under the popper.BaseDir directory with proCode of the
 * user name, and enableSettings or disableSettings switches the controls and the activated flag.
 * Typing the matching code and pressing Activate unlocks the settings for the session. OK then
 * validates the receipt directory, and saveAndExit writes the typed code to the check file when no
 * stored code matched yet. Because the dialog is modal, setVisible(true) blocks, and callers read
 * the choices afterwards through the getters, which report receipts and logging as off unless
 * activated.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Contains all the methods and panels needed to handle the options needed for
 * secure reportsending
 * 
 */
public class SenderSettings extends JDialog {
	/**
	 * Top region: holds the code field, the Activate button and the status label, and also the
	 * send-directory row.
	 */
	JPanel acivatePanel = new JPanel();

	BorderLayout borderLayout1 = new BorderLayout();

	JPanel settingsPanel = new JPanel();

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JLabel receiptDirLabel = new JLabel();

	JTextField receiptDirField = new JTextField();

	JButton receiptDirButton = new JButton();

	JPanel controlPanel = new JPanel();

	FlowLayout flowLayout2 = new FlowLayout();

	JButton cancelButton = new JButton();

	JButton okButton = new JButton();

	// Activation Panel
	private String mUsername;

	/**
	 * Mirrors the last enableSettings or disableSettings call; the receipt and logging getters and
	 * setters consult it.
	 */
	private boolean activated = false;

	GridBagLayout gridBagLayout2 = new GridBagLayout();

	JButton activateButton = new JButton();

	JPasswordField activatePWField = new JPasswordField();

	JLabel activateStatusLabel = new JLabel();

	/**
	 * Prefix that marks the check-file line carrying the activation code; checkSenderStatus reads
	 * the text after it, and saveAndExit writes it followed by the typed code.
	 */
	public static String stNeedle = "Activation=";

	JButton receiptInfoButton = new JButton();

	JButton logInfoButton = new JButton();

	/**
	 * Shared help window that each Help button refills with its own title and content before
	 * showing it.
	 */
	HtmlInfoDialog hid;

	JCheckBox receiptBox = new JCheckBox();

	JCheckBox logBox = new JCheckBox();

	JCheckBox RSNotifyPortBox = new JCheckBox();

	JLabel portNumberLabel = new JLabel();

	JTextField RSPortNumberField = new JTextField();

	JLabel outboundDirLabel = new JLabel();

	JTextField outboundDirField = new JTextField();

	JButton outboundDirButton = new JButton();

	public SenderSettings(String username) {
		try {
			// The components must exist before enableSettings or disableSettings touch them; a
			// failure here is only printed, and construction continues.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mUsername = username;
		if (checkSenderStatus(mUsername)) {
			enableSettings();
		} else {
			disableSettings();
		}
		hid = new HtmlInfoDialog();

		setSize(400, 400);
		setLocationRelativeTo(getParent());
	}

	/**
	 * Wires each button and check box to its handler method and lays out three regions: activation
	 * and send directory at NORTH, receipt, log and port options at CENTER, and OK and Cancel at
	 * SOUTH. Most option controls start disabled, and the constructor's status check then decides
	 * whether to enable them.
	 */
	private void jbInit() throws Exception {
		this.getContentPane().setBackground(new Color(238, 238, 238));
		// Modal, so setVisible(true) returns only after OK or Cancel hides the dialog, and callers
		// can read the getters right after that.
		this.setModal(true);
		this.setTitle("Report Sending Settings");
		this.getContentPane().setLayout(borderLayout1);

		outboundDirLabel.setText("Send directory");
		outboundDirField.setEnabled(false);
		outboundDirButton.setText("Browse");
		outboundDirButton.setEnabled(false);
		outboundDirField.setColumns(15);

		outboundDirButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				outboundDirButton_actionPerformed(e);
			}
		});
		acivatePanel.setLayout(gridBagLayout2);
		settingsPanel.setLayout(gridBagLayout1);

		receiptDirLabel.setEnabled(false);
		receiptDirLabel.setText("Receipt Directory");

		receiptDirField.setEnabled(false);
		receiptDirField.setColumns(15);

		receiptDirButton.setEnabled(false);
		receiptDirButton.setText("Browse...");
		receiptDirButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				receiptDirButton_actionPerformed(e);
			}
		});

		controlPanel.setLayout(flowLayout2);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});

		activateButton.setText("Activate");
		activateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				activateButton_actionPerformed(e);
			}
		});

		activatePWField.setPreferredSize(new Dimension(88, 27));
		activatePWField.setColumns(8);
		activatePWField.setMinimumSize(new Dimension(4, 27));
		activateStatusLabel.setText("Not Activated");

		receiptInfoButton.setText("Help");
		receiptInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				receiptInfoButton_actionPerformed(e);
			}
		});

		logInfoButton.setText("Help");
		logInfoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logInfoButton_actionPerformed(e);
			}
		});

		receiptBox.setEnabled(false);
		receiptBox.setText("Receipts");
		receiptBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				receiptBox_actionPerformed(e);
			}
		});

		logBox.setEnabled(false);
		logBox.setText("Basic Logging");

		RSNotifyPortBox.setEnabled(false);
		RSNotifyPortBox.setText("Override Report Sender Notifcation Port");
		RSNotifyPortBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RSNotifyPortBox_actionPerformed(e);
			}
		});

		portNumberLabel.setEnabled(false);
		portNumberLabel.setText("Port Number");

		RSPortNumberField.setEnabled(false);
		RSPortNumberField.setText("");
		RSPortNumberField.setColumns(15);

		this.getContentPane().add(acivatePanel, BorderLayout.NORTH);
		acivatePanel.add(activatePWField, new GridBagConstraintsCon(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(20, 0, 0, 0), 0, 0));
		acivatePanel.add(activateStatusLabel, new GridBagConstraintsCon(0, 1, 2, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		acivatePanel.add(activateButton, new GridBagConstraintsCon(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(0, -6, 0, 6), 0, 0));
		// The send-directory label and field sit in rows 4 and 5 of the activation grid, below the
		// code field in row 0 and the status label in row 1.
		acivatePanel.add(outboundDirButton, new GridBagConstraints(3, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20,
						0, 0, 0), 0, 0));

		acivatePanel.add(outboundDirField, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20,
						0, 0, 0), 0, 0));
		acivatePanel.add(outboundDirLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20,
						0, 0, 0), 0, 0));
		this.getContentPane().add(settingsPanel, BorderLayout.CENTER);
		settingsPanel.add(receiptDirButton, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		settingsPanel.add(receiptInfoButton, new GridBagConstraints(1, 0, 2, 1, 0.0,
				0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(10,
						0, 0, 0), 0, 0));
		settingsPanel.add(logInfoButton, new GridBagConstraints(1, 3, 2, 1, 0.0,
				0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(30,
						0, 0, 0), 0, 0));
		// ipadx of 38 widens the field beyond its 15 columns, and VERTICAL fill stretches it to
		// the row height.
		settingsPanel.add(receiptDirField, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(
						0, 20, 0, 3), 38, 0));
		settingsPanel.add(receiptDirLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20,
						0, 0), 0, 0));
		settingsPanel.add(receiptBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0,
						0), 0, 0));
		settingsPanel.add(logBox, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(20, 0, 0, 0), 0, 0));
		settingsPanel.add(RSNotifyPortBox, new GridBagConstraints(0, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		settingsPanel.add(portNumberLabel, new GridBagConstraints(0, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20,
						0, 0), 0, 0));
		settingsPanel.add(RSPortNumberField, new GridBagConstraints(0, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(
						0, 20, 0, 3), 38, 0));
		this.getContentPane().add(controlPanel, BorderLayout.SOUTH);
		controlPanel.add(okButton, null);
		controlPanel.add(cancelButton, null);
	}

	/**
	 * Take a string and return a complicated string based on some values within
	 * the program. This should not be hard to break - just not readable.
	 * Should put in something to check if everything passed is what it
	 * was supposed to be, don't want exceptions
	 * 
	 * @param stText
	 *          User name
	 * @return this code
	 */
	public static String proCode(String stText) {
		// Alphabet of 62 symbols, so every result is 8 characters drawn from a-z, A-Z and 0-9.
		String stCodeChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String stScrambler = "j3PtnsLj";
		int codeLength = 8;
		char[] caCodeChars = stCodeChars.toCharArray();
		char[] caScrambler = stScrambler.toCharArray();
		// An empty name makes caText.length zero, so the modulo below throws ArithmeticException;
		// a null name throws NullPointerException here.
		char[] caText = stText.toCharArray();

		String stProCode = new String();
		for (int i = 0; i < codeLength; i++) {
			// Reads the name backwards and wraps around. For a 3-character name, i = 0, 1, 2, 3
			// read indexes 7%3=1, 6%3=0, 5%3=2 and 4%3=1, so short names repeat characters and
			// only the first 8 characters of longer names count.
			int iTCVal = (int) caText[(codeLength - i - 1) % caText.length];
			int iSVal = (int) caScrambler[i % caScrambler.length];
			// Adds the name character to the scrambler character at the same position, multiplies
			// by 99, adds 18 and reduces modulo 62. Both chars are non-negative and the product
			// stays far below int overflow, so the index always lies in 0..61.
			int iCodeVal = ((((iTCVal + iSVal)) * 99) + 18) % caCodeChars.length;
			stProCode += caCodeChars[iCodeVal];
		}
		return stProCode;
	}

	/**
	 * Exact, case-sensitive comparison of the typed code with proCode of the current user name. A
	 * match unlocks the settings for this session only, and the code reaches the check file later
	 * through saveAndExit.
	 */
	void activateButton_actionPerformed(ActionEvent e) {
		if (new String(activatePWField.getPassword()).compareTo(proCode(mUsername)) == 0) {
			enableSettings();
		} else {
			disableSettings();
			// Set after disableSettings has written Not Activated, so this message replaces it.
			activateStatusLabel.setText("Activation Code Incorrect");
		}
	}

	private void enableSettings() {
		activated = true;
		// OK becomes the Enter-key default once activated; disableSettings makes Cancel the
		// default, because it disables OK.
		this.getRootPane().setDefaultButton(okButton);
		activateStatusLabel.setText("Activated");
		activatePWField.setEnabled(false);
		// Same grey as the content pane, so the locked code field blends into the background.
		activatePWField.setBackground(new Color(238, 238, 238));
		activateButton.setEnabled(false);
		receiptDirLabel.setEnabled(true);
		receiptDirField.setEnabled(true);
		receiptDirField.setBackground(Color.white);
		receiptDirButton.setEnabled(true);
		okButton.setEnabled(true);
		receiptBox.setEnabled(true);
		logBox.setEnabled(true);
		outboundDirButton.setEnabled(true);
		outboundDirField.setEnabled(true);
		portNumberLabel.setEnabled(true);
		RSNotifyPortBox.setEnabled(true);
		RSPortNumberField.setEnabled(true);
	}

	private void disableSettings() {
		activated = false;
		this.getRootPane().setDefaultButton(cancelButton);
		activateStatusLabel.setText("Not Activated");
		activatePWField.setEnabled(true);
		activatePWField.setBackground(Color.white);
		activateButton.setEnabled(true);
		receiptDirLabel.setEnabled(false);
		receiptDirField.setEnabled(false);
		receiptDirField.setBackground(new Color(238, 238, 238));
		receiptDirButton.setEnabled(false);
		okButton.setEnabled(false);
		receiptBox.setEnabled(false);
		logBox.setEnabled(false);
		portNumberLabel.setEnabled(false);
		RSNotifyPortBox.setEnabled(false);
		RSPortNumberField.setEnabled(false);
	}

	/**
	 * Returns true only when the check file can be read and its last line starting with the prefix
	 * holds exactly proCode(username).
	 */
	public static boolean checkSenderStatus(String username) {
		boolean blMatch = false;
		try {
			// The check file lies in the directory named by the popper.BaseDir property. A missing
			// file makes FileReader throw FileNotFoundException, which is an IOException, so the
			// result is false.
			BufferedReader br = new BufferedReader(new FileReader(System
					.getProperty("popper.BaseDir")
					+ File.separator + SecureInfo.CHECK_SEND_FILE_NAME));
			String stActive = new String();
			String stLine = new String();
			// Each line starting with the prefix overwrites stActive, so the last such line wins;
			// with none, stActive stays empty and cannot equal the 8-character code.
			while ((stLine = br.readLine()) != null) {
				if (stLine.indexOf(stNeedle) == 0) {
					stActive = stLine.substring(stNeedle.length());
				}
			}
			// proCode throws for an empty user name; that exception is not an IOException and
			// reaches the caller.
			if (stActive.compareTo(proCode(username)) == 0) {
				blMatch = true;
			}
		} catch (IOException ioe) {
			blMatch = false;
		}
		return blMatch;
	}

	/**
	 * Demo: builds the dialog for a fixed user, blocks on the modal dialog, then prints the
	 * choices read back through the getters.
	 */
	public static void main(String[] args) {
		new JFrame();
		SenderSettings ss = new SenderSettings("demo");
		ss.setVisible(true);
		System.out.println("Dir: " + ss.getReceiptDir());
		System.out.println("Logging: " + ss.getLoggingStatus());
		System.out.println("Receipting: " + ss.getReceiptStatus());
		System.exit(0);
	}

	/**
	 * Only hides the dialog; the getters still return whatever the controls hold.
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}

	/**
	 * Saves when receipts are off, or when checkReceiptDir accepts the directory; otherwise the
	 * dialog stays open for correction.
	 */
	void okButton_actionPerformed(ActionEvent e) {
		System.out.println("Going to save");
		if (receiptBox.isSelected()) {
			if (checkReceiptDir()) {
				saveAndExit();
			}
		} else {
			saveAndExit();
		}
	}

	/**
	 * True only if the field names an existing directory, or one the user agrees to create and
	 * mkdirs succeeds. Empty text, declining, closing the question or a failed mkdirs give false.
	 * It also returns false when the receipt box is unticked, but okButton calls it only when the
	 * box is ticked.
	 */
	private boolean checkReceiptDir() {
		String stReceiptDir = receiptDirField.getText();
		if (receiptBox.isSelected()) {
			if (stReceiptDir == null || stReceiptDir.length() < 1) {
				JOptionPane
						.showConfirmDialog(
								this,
								"You need to supply a receipt directory if you want to enable receipts",
								"Error", JOptionPane.DEFAULT_OPTION,
								JOptionPane.ERROR_MESSAGE, null);
				return false;
			}
			if (new File(receiptDirField.getText()).isDirectory()) {
				return true;
			}
			Object[] options = { "Yes", "No" };
			int status = JOptionPane.showOptionDialog(this, receiptDirField.getText()
					+ " does not exist?\n" + "Do you want to create it?",
					"Create Directory?", JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// options[0] is Yes, and showOptionDialog returns the chosen index, so Yes yields 0,
			// which equals YES_OPTION. No gives 1 and closing the dialog gives CLOSED_OPTION (-1);
			// both fall through to false.
			if (status == JOptionPane.YES_OPTION) {
				if (new File(receiptDirField.getText()).mkdirs()) {
					return true;
				}
				JOptionPane.showConfirmDialog(this, "Failed to create "
						+ receiptDirField.getText(), "Error", JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE, null);
				return false;
			}
		}
		return false;
	}

	/**
	 * Receipt, log and port choices are not written here; callers read them through the getters.
	 * Only the activation code is persisted, and only when the stored code does not already match.
	 */
	private void saveAndExit() {
		if (!checkSenderStatus(mUsername)) {
			try {
				File flOutDir;
				// An empty send-directory field falls back to the encrypt directory under
				// popper.BaseDir.
				if (outboundDirField.getText().length() > 0) {
					flOutDir = new File(outboundDirField.getText());
				} else {
					flOutDir = new File(System.getProperty("popper.BaseDir")
							+ File.separator + SecureInfo.ENCRYPT_DIR_NAME);
				}
				// The check file is written only after the send directory exists or has been
				// created. A failed mkdirs leaves the stored code unchanged and the dialog open.
				if (flOutDir.isDirectory() || flOutDir.mkdirs()) {
					FileOutputStream fos = new FileOutputStream(System
							.getProperty("popper.BaseDir")
							+ File.separator + SecureInfo.CHECK_SEND_FILE_NAME);
					// Writes the typed code, not proCode. OK is enabled only after activation,
					// which also locks the code field, so it holds the matching code. Without
					// append mode, this single line replaces the file.
					String stTmp = stNeedle + (new String(activatePWField.getPassword()))
							+ "\n";
					fos.write(stTmp.getBytes());
					this.setVisible(false);
				} else {
					JOptionPane.showConfirmDialog(this, "Could not create report sending "
							+ "directory\n" + SecureInfo.CONTACT_SUPPORT_MSG, "Error",
							JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null);
				}
			} catch (IOException ioe) {
				// Any IO failure while opening or writing the check file leaves the dialog open,
				// with this status shown.
				activateStatusLabel.setText("Failed Saving");
			}
		} else {
			this.setVisible(false);
		}
	}
	
	public void setReceiptDir(String stDir) {
		receiptDirField.setText(stDir);
	}
	
	public String getReceiptDir() {
		return receiptDirField.getText();
	}

	/**
	 * An unactivated user always reads false, whatever the box shows.
	 */
	public boolean getReceiptStatus() {
		return (activated && receiptBox.isSelected());
	}

	public boolean getLoggingStatus() {
		return (activated && logBox.isSelected());
	}

	/**
	 * Returns the field text only while the override box is ticked, and otherwise the literal
	 * DEFAULT; the text is not checked to be a number.
	 */
	public String getRSNotifyPort() {
		if (RSNotifyPortBox.isSelected()) {
			return RSPortNumberField.getText();
		}
		return "DEFAULT";
	}

	void receiptInfoButton_actionPerformed(ActionEvent e) {
		hid.setContent(SecureInfo.RECEIPT_INFO_CONTENT, SecureInfo.RECEIPT_INFO_TITLE);
		hid.setVisible(true);
	}

	void logInfoButton_actionPerformed(ActionEvent e) {
		hid.setContent(SecureInfo.LOG_INFO_CONTENT, SecureInfo.LOG_INFO_TITLE);
		hid.setVisible(true);
	}

	/**
	 * Opens the chooser at the field's current path. Cancel leaves the field unchanged, and when
	 * nothing is selected the NullPointerException from a null selection is caught with the same
	 * result.
	 */
	void receiptDirButton_actionPerformed(ActionEvent e) {
		JFileChooser receiptDirChooser = new JFileChooser();
		JDialog fileDialog = new JDialog();

		receiptDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		receiptDirChooser.setCurrentDirectory(new File(receiptDirField.getText()));
		if (receiptDirChooser.showDialog(fileDialog, "Receipt Directory")
				== JFileChooser.CANCEL_OPTION) {
			return;
		}
		try {
			receiptDirField.setText(receiptDirChooser.getSelectedFile().getAbsolutePath());
		} catch (NullPointerException npe) {
			// no directory selected, keep the current value
		}
	}

	/**
	 * Same flow as the receipt chooser, for the directory that saveAndExit creates or replaces
	 * with the encrypt-directory fallback.
	 */
	void outboundDirButton_actionPerformed(ActionEvent e) {
		JFileChooser outboundDirChooser = new JFileChooser();
		JDialog fileDialog = new JDialog();

		outboundDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		outboundDirChooser.setCurrentDirectory(new File(outboundDirField.getText()));
		if (outboundDirChooser.showDialog(fileDialog, "Send Directory")
				== JFileChooser.CANCEL_OPTION) {
			return;
		}
		try {
			outboundDirField.setText(outboundDirChooser.getSelectedFile()
					.getAbsolutePath());
		} catch (NullPointerException npe) {
			// no directory selected, keep the current value
		}
	}

	/**
	 * Before activation the box is forced off whatever is passed, so call this once the activation
	 * state is settled by the constructor or resetUsername.
	 */
	public void setReceiptStatus(boolean blToF) {
		if (activated) {
			receiptBox.setSelected(blToF);
			receiptDirField.setEnabled(blToF);
		} else {
			receiptBox.setSelected(false);
		}
	}

	public void setOutboundDir(String stOutboundDir) {
		outboundDirField.setText(stOutboundDir);
	}

	public String getOutboundDir() {
		return outboundDirField.getText();
	}

	/**
	 * Set the log status
	 * 
	 * @param blToF
	 *          Should log to basic log
	 */
	public void setLogStatus(boolean blToF) {
		// Same gating as setReceiptStatus: the stored choice applies only once activated.
		if (activated) {
			logBox.setSelected(blToF);
		} else {
			logBox.setSelected(false);
		}
	}
	
	/**
	 * Re-runs the check-file comparison for another user and switches the controls, so one dialog
	 * can serve different users.
	 */
	public void resetUsername(String stUser) {
		mUsername = stUser;
		if (checkSenderStatus(mUsername)) {
			enableSettings();
		} else {
			disableSettings();
		}
	}

	/**
	 * Ticks the override and shows the port, so getRSNotifyPort returns this text.
	 */
	public void setRSNotifyPort(String stPort) {
		RSPortNumberField.setText(stPort);
		RSNotifyPortBox.setSelected(true);
		RSPortNumberField.setEnabled(true);
	}

	/**
	 * Shows the port but leaves the override unticked, so getRSNotifyPort still returns DEFAULT
	 * whatever the text.
	 */
	public void setRSNotifyPortDefault(String stPort) {
		RSPortNumberField.setText(stPort);
		RSNotifyPortBox.setSelected(false);
		RSPortNumberField.setEnabled(false);
	}

	/**
	 * The receipt directory field and its Browse button follow the box; the label keeps the state
	 * set by enableSettings or disableSettings.
	 */
	void receiptBox_actionPerformed(ActionEvent e) {
		if (receiptBox.isSelected()) {
			receiptDirField.setEnabled(true);
			receiptDirButton.setEnabled(true);
		} else {
			receiptDirField.setEnabled(false);
			receiptDirButton.setEnabled(false);
		}
	}

	/**
	 * Ticking clears the field for a new port. Unticking refills it with
	 * SecureInfo.DEF_RS_NOTIFY_PORT for display, while getRSNotifyPort keeps returning DEFAULT.
	 */
	void RSNotifyPortBox_actionPerformed(ActionEvent e) {
		if (RSNotifyPortBox.isSelected() == true) {
			RSPortNumberField.setEditable(true);
			RSPortNumberField.setEnabled(true);
			RSPortNumberField.setText("");
		} else {
			RSPortNumberField.setEnabled(false);
			RSPortNumberField.setText(Integer.toString(SecureInfo.DEF_RS_NOTIFY_PORT));
		}
	} 
}
