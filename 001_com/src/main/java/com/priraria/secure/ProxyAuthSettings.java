/*
 * A modal dialog that records how a proxy is authenticated: none, basic with a username and
 * password, or an external helper program found in the folder named by the popper.BaseDir system
 * property. Callers fill it through the setters, show it, and read the getters once OK hides it.
 * The username and password fields follow the Basic radio button through setInputStates, which the
 * radio listeners call. Configure runs the helper, waits for it, and parses host and port from a
 * temporary file it leaves behind. The results are kept in three fields, and host and port are
 * meaningful only when wereProxyHelperSettingsCollected returns true.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class ProxyAuthSettings extends JDialog {

	/**
	 * getAuthType returns these strings, and setAuthType matches them ignoring case, so "basic"
	 * selects the Basic button.
	 */
	public static final String AUTH_NONE = "None";
	public static final String AUTH_BASIC = "Basic";
	public static final String AUTH_DIGEST = "Digest";
	public static final String AUTH_NTLM = "NTLM";
	public static final String AUTH_PROXY_HELPER = "ProxyHelper";
	
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel lblUsername = new JLabel();
	JLabel lblPassword = new JLabel();
	JTextField tfUsername = new JTextField();
	JPasswordField pfPass = new JPasswordField();
	JLabel lblProxyAuth = new JLabel();
	ButtonGroup bgAuthType = new ButtonGroup();
	JRadioButton rbBasicAuth = new JRadioButton();
	JLabel lblAuthType = new JLabel();
	JRadioButton rbDigestAuth = new JRadioButton();
	JRadioButton rbNTLMAuth = new JRadioButton();
	JButton btnOK = new JButton();
	JRadioButton rbNoAuth = new JRadioButton();

	private JRadioButton rbProxyHelper = new JRadioButton();
	private JButton btnConfigureProxyHelper = new JButton();
	
	/**
	 * This becomes true only after a helper run yields both a host and a port, and it is never
	 * reset. Until then host is null and port is -1.
	 */
	private boolean blProxyHelperSettingsCollected = false;
	private String stProxyHelperHost = null;
	private int nProxyHelperPort = -1;
	
	/**
	 * The steps run in order: build the widgets, hide the unsupported types, gate the helper
	 * controls, select None and sync the fields, then pack, so the size reflects the final
	 * visibility.
	 */
	public ProxyAuthSettings() {
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Hidden buttons stay in the button group, so setAuthType can still select them and
		// getAuthType can still return Digest or NTLM.
		rbNTLMAuth.setVisible(false);
		rbDigestAuth.setVisible(false);
		
		// The helper controls are enabled only if the executable exists when the dialog is built.
		// They are visible only if SecureInfo.PROXY_HELPER_READY is set.
		boolean blPHInstalled = checkIfProxyHelperInstalled();
		rbProxyHelper.setEnabled(blPHInstalled);
		btnConfigureProxyHelper.setEnabled(blPHInstalled);
		rbProxyHelper.setVisible(SecureInfo.PROXY_HELPER_READY);
		btnConfigureProxyHelper.setVisible(SecureInfo.PROXY_HELPER_READY);
		
		rbNoAuth.setSelected(true);
		setInputStates();
		
		// Pressing Enter triggers OK, which hides the dialog.
		getRootPane().setDefaultButton(btnOK);
		pack();
	}

	private void jbInit() throws Exception {
		lblUsername.setText("Username:");
		setResizable(false);
		getContentPane().setBackground(new Color(238, 238, 238));
		// Because the dialog is modal, setVisible(true) blocks the caller until btnOK hides it.
		setModal(true);
		setTitle("Proxy Authentication Settings");
		getContentPane().setLayout(gridBagLayout1);
		lblPassword.setText("Password:");
		tfUsername.setColumns(10);
		pfPass.setColumns(10);
		lblProxyAuth.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
		lblProxyAuth.setForeground(Color.black);
		lblProxyAuth.setText("Proxy Authentication Details:");
		rbBasicAuth.setText("Basic Authentication");
		// A change listener fires on both selection and deselection, so leaving Basic for another
		// type also disables the credential fields.
		rbBasicAuth.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				rbBasicAuth_stateChanged(e);
			}
		});
		lblAuthType.setText("Authentication Type:");
		rbDigestAuth.setText("Digest Authentication");
		rbNTLMAuth.setText("NTLM Authentication");
		btnOK.setText("OK");
		btnOK.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnOK_actionPerformed(e);
			}
		});
		rbNoAuth.setText("No Authentication");
		rbNoAuth.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				rbNoAuth_stateChanged(e);
			}
		});
		// Both the change listener and this action listener call setInputStates, which is
		// idempotent, so running it twice is harmless.
		rbNoAuth.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				rbNoAuth_actionPerformed(e);
			}
		});

		rbProxyHelper.setText("Use Priraria.net ProxyHelper");
		btnConfigureProxyHelper.setText("Configure...");
		btnConfigureProxyHelper.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnConfigureProxyHelper_actionPerformed(e);
			}
		});
		
		getContentPane().add(rbBasicAuth, new GridBagConstraintsCon(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		getContentPane().add(lblAuthType, new GridBagConstraintsCon(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 0, 5), 0, 0));
		getContentPane().add(rbNTLMAuth, new GridBagConstraintsCon(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		getContentPane().add(rbDigestAuth, new GridBagConstraintsCon(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		getContentPane().add(tfUsername, new GridBagConstraintsCon(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(pfPass, new GridBagConstraintsCon(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(lblProxyAuth, new GridBagConstraintsCon(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(btnOK, new GridBagConstraintsCon(0, 9, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(lblUsername, new GridBagConstraintsCon(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		getContentPane().add(lblPassword, new GridBagConstraintsCon(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(rbNoAuth, new GridBagConstraintsCon(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		getContentPane().add(rbProxyHelper, new GridBagConstraintsCon(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		getContentPane().add(btnConfigureProxyHelper, new GridBagConstraintsCon(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		
		// All five buttons share one group, so at most one is selected, and the if-chain in
		// getAuthType depends on this.
		bgAuthType.add(rbBasicAuth);
		bgAuthType.add(rbDigestAuth);
		bgAuthType.add(rbNTLMAuth);
		bgAuthType.add(rbNoAuth);
		bgAuthType.add(rbProxyHelper);
	}

	public String getProxyUsername() {
		return(tfUsername.getText());
	}

	public String getProxyPassword() {
		// This does not return the password as typed. It returns the result of
		// DUNAuthDialog.scramble with SCRAMBLE, while setProxyPassword runs its argument through
		// scramble with UNSCRAMBLE.
		return(DUNAuthDialog.scramble(new String(pfPass.getPassword()), DUNAuthDialog.SCRAMBLE));
	}

	void rbNoAuth_actionPerformed(ActionEvent e) {
		setInputStates();
	}

	/**
	 * Only Basic enables the credentials. Every other type, including the hidden Digest and NTLM,
	 * leaves them disabled.
	 */
	private void setInputStates() {

		lblUsername.setEnabled(rbBasicAuth.isSelected());
		lblPassword.setEnabled(rbBasicAuth.isSelected());
		tfUsername.setEnabled(rbBasicAuth.isSelected());
		pfPass.setEnabled(rbBasicAuth.isSelected());
	}

	/**
	 * The checks run in a fixed order, and anything not matched, including the No Authentication
	 * button, returns None.
	 */
	public String getAuthType() {
		if (rbBasicAuth.isSelected())
			return(AUTH_BASIC);
		else if (rbDigestAuth.isSelected())
			return(AUTH_DIGEST);
		else if (rbNTLMAuth.isSelected())
			return(AUTH_NTLM);
		else if (rbProxyHelper.isSelected())
			return(AUTH_PROXY_HELPER);
		else
			return(AUTH_NONE);
	}

	/**
	 * A null argument throws NullPointerException. A ProxyHelper request falls back to None when
	 * the executable is missing at call time, and so does any unknown string, such as "Kerberos".
	 */
	public void setAuthType(String stAuthType) {
		if (stAuthType.equalsIgnoreCase(AUTH_BASIC))
			rbBasicAuth.setSelected(true);
		else if (stAuthType.equalsIgnoreCase(AUTH_DIGEST))
			rbDigestAuth.setSelected(true);
		else if (stAuthType.equalsIgnoreCase(AUTH_NTLM))
			rbNTLMAuth.setSelected(true);
		else if (stAuthType.equalsIgnoreCase(AUTH_PROXY_HELPER) && checkIfProxyHelperInstalled())
			rbProxyHelper.setSelected(true);
		else
			rbNoAuth.setSelected(true);
	}

	public void setProxyUsername(String stUsername) {
		tfUsername.setText(stUsername);
	}

	/**
	 * The argument is passed through scramble with UNSCRAMBLE before it fills the password field.
	 */
	public void setProxyPassword(String stEncryptedPass) {
		pfPass.setText(DUNAuthDialog.scramble(stEncryptedPass, DUNAuthDialog.UNSCRAMBLE));
	}

	/**
	 * OK does no validation. It only hides the dialog, so the same instance can be read and shown
	 * again.
	 */
	void btnOK_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	void rbNoAuth_stateChanged(ChangeEvent e) {
		setInputStates();
	}

	/**
	 * The executable path and the working directory both come from popper.BaseDir. A missing
	 * executable shows a message instead of running it.
	 */
	private void configureProxyHelper() {
		String[] saCmdAndArgs = new String[2];
		File flProxyHelperEXE = new File(System.getProperty("popper.BaseDir") + 
				File.separator + SecureInfo.PROXYHELPER_EXE);
		saCmdAndArgs[0] = flProxyHelperEXE.getAbsolutePath();
		saCmdAndArgs[1] = SecureInfo.PROXYHELPER_CONFIG_SWITCH;
		
		if(flProxyHelperEXE.exists()) {
			try {
				Process psProxyHelper = Runtime.getRuntime().exec(saCmdAndArgs, null, 
						new File(System.getProperty("popper.BaseDir")));
				// This runs on the event thread from the Configure button, so the dialog stays
				// unresponsive until the helper exits.
				psProxyHelper.waitFor();

				File flProxyTmpSettingsFile = new File(System.getProperty("popper.BaseDir") +
						File.separator + SecureInfo.PROXYHELPER_TEMP_SETTINGS);
				
				if(!flProxyTmpSettingsFile.exists())
					JOptionPane.showMessageDialog(this, "Could not locate ProxyHelper Settings! (did you save the details?)", 
							"ProxyHelper Link Error", JOptionPane.WARNING_MESSAGE);
				else {
					// Declining still reaches the delete below, so the temporary settings are
					// discarded either way.
					int answer = JOptionPane.showConfirmDialog(this, "Would you like to update your Priraria.net settings?", 
							"ProxyHelper Link", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(answer == JOptionPane.YES_OPTION) {
						BufferedReader brTmpSettings = new BufferedReader(new FileReader(flProxyTmpSettingsFile));
						String stLine = null;
						int ProxyPort = -1;
						String ProxyHost = null;
						// Each line is read as key=value. "ProxyPort=8080" gives 8080, while a
						// non-numeric port gives -1. A repeated key overwrites the earlier value.
						while((stLine = brTmpSettings.readLine()) != null) {
							if(stLine.startsWith("ProxyPort=")) {
								try {
									ProxyPort = Integer.parseInt(stLine.substring("ProxyPort=".length()));
								} catch (Exception ex) {
									ProxyPort = -1;
								}
							} else if(stLine.startsWith("ProxyHost=")) {
								try {
									ProxyHost = stLine.substring("ProxyHost=".length());
								} catch (Exception ex) {
									ProxyHost = null;
								}
							}
						}
						brTmpSettings.close();
						// The port value -1 marks a port that is missing or unparsable. On
						// failure, any values collected by an earlier run are kept.
						if(ProxyHost == null || ProxyPort == -1)
							JOptionPane.showMessageDialog(this, "The required settings could not be found", 
									"ProxyHelper Link Error", JOptionPane.ERROR_MESSAGE);
						else {
							stProxyHelperHost = ProxyHost;
							nProxyHelperPort = ProxyPort;
							blProxyHelperSettingsCollected = true;
						}
					}
					// The file is removed after every read attempt, so a later run cannot pick up
					// settings left from this one.
					flProxyTmpSettingsFile.delete();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog(this, "Could not execute " + flProxyHelperEXE.getAbsolutePath()
					+ " " + SecureInfo.PROXYHELPER_CONFIG_SWITCH);
		}
	}
	
	/**
	 * This builds the same path as configureProxyHelper. If popper.BaseDir is unset, the path
	 * starts with the text "null".
	 */
	private boolean checkIfProxyHelperInstalled() {
		File flProxyHelperEXE = new File(System.getProperty("popper.BaseDir") + 
				File.separator + SecureInfo.PROXYHELPER_EXE);
		
		return flProxyHelperEXE.exists();
	}

	/**
	 * Check this before calling getProxyHelperHost or getProxyHelperPort, which otherwise return
	 * null and -1.
	 */
	public boolean wereProxyHelperSettingsCollected() {
		return blProxyHelperSettingsCollected;
	}
	
	public String getProxyHelperHost() {
		return stProxyHelperHost;
	}
	
	public int getProxyHelperPort() {
		return nProxyHelperPort;
	}
	
	void rbBasicAuth_stateChanged(ChangeEvent e) {
		setInputStates();
	}

	void btnConfigureProxyHelper_actionPerformed(ActionEvent e) {
		configureProxyHelper();
	}
	
}
