/*
 * Modal dialog that collects a dial-up networking username and password and keeps them in a
 * settings file under the keys DUNusername and DUNpass. The constructor builds the UI, loads the
 * settings file and fills in the username, taken from the argument or else from the file. In
 * wizard mode only, it also fills in the saved password after unscrambling it. OK writes both
 * values back through scramble and saves the file, while Cancel only hides the dialog. After the
 * modal dialog returns, callers read wasOKPressed and getSaveStatus, and setSaveStatus keeps the
 * checkbox, the save flag and the password field in step.
 */
package com.priraria.secure;

import au.com.priraria.secure.configuration.SettingsFile;

import com.priraria.secure.encryption.Base64;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DUNAuthDialog extends JDialog
{
	/**
	 * Decides whether the saved password is shown on open, and whether an unticked save box makes
	 * OK store an empty password.
	 */
	private boolean wizMode;
	/**
	 * Values for the style argument of scramble: true encodes, false decodes.
	 */
	public static final boolean SCRAMBLE = true;
	public static final boolean UNSCRAMBLE = false;
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel interfacePanel = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel passwordLabel = new JLabel();
	JLabel usernameLabel = new JLabel();
	JPasswordField passwordField = new JPasswordField();
	JTextField usernameField = new JTextField();
	JCheckBox useAuthBox = new JCheckBox();
	JPanel bottomPanel = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	/**
	 * Shared by the constructor, the OK handler and setSaveStatus; it holds whatever load read in
	 * the constructor plus any values put by OK.
	 */
	private SettingsFile setFile = new SettingsFile(
			SecureInfo.DUNSETTINGSFILE, SecureInfo.VERSION, SecureInfo.BUILD);
	JLabel jLabel1 = new JLabel();
	/**
	 * Mirrors the checkbox; both start false or unselected until setSaveStatus or a click changes
	 * them.
	 */
	private boolean saveSettings = false;
	/**
	 * Set only by OK and never reset, so once true it stays true for this instance.
	 */
	private boolean okPressed = false;

	public DUNAuthDialog(boolean mode, String username)
	{
		wizMode = mode;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setSize(300, 175);
		// Makes Enter in either field trigger the OK handler.
		getRootPane().setDefaultButton(okButton);
		try
		{
			// If load throws, the catch skips everything below, so neither field is filled even
			// when a username was passed in.
			setFile.load();
			
			// If the username is specified use it, otherwise read it from the settings file
			if(username == null)
			{
				usernameField.setText((String) setFile.get("DUNusername"));				
			}
			else
			{
				usernameField.setText(username);
			}			
			
			if (wizMode)
			{
				// A missing DUNpass value is null, which scramble returns unchanged.
				passwordField.setText(scramble(
						(String) setFile.get("DUNpass"), UNSCRAMBLE));
			}
			else
			{
				passwordField.setText(""); // resets the field each time
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		} // end catch
	} // end DUNAuthDialog constructor

	/**
	 * Grid rows are the heading label (row 0), username (row 1), password (row 2) and the save
	 * checkbox (row 3); ipadx of 100 widens the 4-column fields.
	 */
	private void jbInit() throws Exception
	{
		usernameLabel.setText("Username:");
		passwordLabel.setText("Password:");
		interfacePanel.setLayout(gridBagLayout1);
		setResizable(false);
		getContentPane().setBackground(new Color(238, 238, 238));
		setModal(true);
		setTitle("Authentication Settings...");
		getContentPane().setLayout(borderLayout1);
		useAuthBox.setText("Save Authentication Info");
		useAuthBox.setForeground(new Color(102, 102, 153));
		useAuthBox.setHorizontalTextPosition(SwingConstants.LEADING);
		useAuthBox.setHorizontalAlignment(SwingConstants.CENTER);
		useAuthBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				useAuthBox_actionPerformed(e);
			}
		});
		bottomPanel.setLayout(flowLayout1);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancelButton_actionPerformed(e);
			}
		});
		okButton.setText("");
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				okButton_actionPerformed(e);
			}
		});
		usernameField.setColumns(4);
		passwordField.setColumns(4);
		jLabel1.setForeground(Color.black);
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel1.setText("Dial-Up Networking Authentication Details");
		getContentPane().add(interfacePanel, BorderLayout.CENTER);
		interfacePanel.add(passwordField, new GridBagConstraintsCon(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
				100, 0));
		interfacePanel.add(usernameField, new GridBagConstraintsCon(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
				100, 0));
		interfacePanel.add(usernameLabel, new GridBagConstraintsCon(0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
				0, 0));
		interfacePanel.add(passwordLabel, new GridBagConstraintsCon(0, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
				0, 0));
		interfacePanel.add(useAuthBox, new GridBagConstraintsCon(0, 3, 3, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));
		interfacePanel.add(jLabel1, new GridBagConstraintsCon(0, 0, 4, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(okButton, null);
		bottomPanel.add(cancelButton, null);
	}

	/**
	 * In decode mode the input is Base64-decoded first, then each char is XORed with the key byte
	 * at index count modulo the key length; in encode mode the XOR result's bytes are
	 * Base64-encoded. Because XOR with the same key undoes itself, decoding an encoded string
	 * restores chars that survive the default-charset byte conversion.
	 */
	public static String scramble(String inputString, boolean style)
	{
		if (inputString == null || inputString == "")
		{
			// Null input comes back unchanged, so unset settings pass straight through.
			return inputString;
		}
		final String scrambler = ""; // the scrambler key
		// if style == unscramble...
		// then unbase64 input and XOR
		// else XOR and base64
		if (!style)
		{
			// Both decoding here and getBytes below use the platform default charset.
			inputString = new String(Base64.decode(inputString));
		}
		byte[] scramblerBytes = scrambler.getBytes();
		String scrambledEggs = "";
		// simple XOR between all the characters in the inputString
		for (int count = 0; count < inputString.length(); count++)
		{
			scrambledEggs += (char) (scramblerBytes[count
					% (scramblerBytes.length)] ^ inputString.charAt(count));
		}
		if (style)
		{
			// base64encode(XOR(input))
			return (new String(Base64.encode(scrambledEggs.getBytes()))).trim();
		}
		else
		{
			// XOR(base64decode(input))
			return new String(scrambledEggs);
		}
	}

	// the method executed when the OK button is pressed
	void okButton_actionPerformed(ActionEvent e)
	{
		// Set before the try, so it reads true even when saving then fails.
		okPressed = true;
		// the file methods
		try
		{
			setFile.put("DUNusername", usernameField.getText()); // change the
			// username
			// register

			// change the password register
			String scrambledPass = new String();
			// In wizard mode with saving unticked, an empty string is stored and the field is
			// cleared; outside wizard mode the typed password is always scrambled and stored.
			if (wizMode && (!getSaveStatus()))
			{
				scrambledPass = "";
				passwordField.setText("");
			}
			else
				scrambledPass = scramble(new String(passwordField.getPassword()),
						SCRAMBLE);

			setFile.put("DUNpass", scrambledPass);
			// Both puts must happen before save so the file gets the new username and password
			// together.
			setFile.save("Dial-Up Networking information");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		} // end catch
		// Hides the dialog even after a save error, so the caller's modal show call returns.
		setVisible(false);
	} // end okButton_actionPerformed

	// the method executed when the cancel button is pressed
	void cancelButton_actionPerformed(ActionEvent e)
	{
		setVisible(false);
	} // end cancelButton_actionPerformed method

	public boolean getSaveStatus()
	{
		return saveSettings;
	}

	// sets the save status
	// true --> set the auth and show the password: if saved
	// false --> set no auth, and hide password
	public void setSaveStatus(boolean state)
	{
		// Reads the password from setFile as loaded or as last changed by OK.
		if (state)
			passwordField.setText(scramble((String) setFile.get("DUNpass"),
					UNSCRAMBLE));
		else
			passwordField.setText(""); // clear the password
		// setSelected fires no ActionEvent, so saveSettings is set explicitly on the next line.
		useAuthBox.setSelected(state);
		saveSettings = state;
	} // end setSaveStatus(bool) method

	public boolean wasOKPressed()
	{
		return okPressed;
	}

	void useAuthBox_actionPerformed(ActionEvent e)
	{
		// A user click changes only the flag; the password field is left as it is.
		saveSettings = useAuthBox.isSelected();
	} // end useAuthBox_actionPerformed method
} // end class
