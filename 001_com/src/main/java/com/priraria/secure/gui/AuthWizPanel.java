/*
 * Collects a username and a password typed twice, starting from the parent wizard's "Username" and
 * "Password" settings. Every key release in any of the three fields calls checkPasswords. That
 * method turns the wizard's Next button on or off, then rewrites the username field: it
 * lower-cases the text, strips an "@" + SecureInfo.DOMAIN suffix and trims it. The constructor
 * runs jbInit first, so the fields exist before they are filled. The wizard then reads the results
 * through getUserName and getPassword.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.SecureMailWizard;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class AuthWizPanel extends JPanel
{

    TitledBorder userBorder;

    /**
     * Gives the starting field values through getSetting and receives every enableNextButton
     * decision.
     */
    SecureMailWizard parentWiz;

    public AuthWizPanel(SecureMailWizard parent)
    {
        parentWiz = parent;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // setText does not fire the key listeners, so the Next button is first updated, and the
        // username first cleaned, on the first key release.
        usernameField.setText(parentWiz.getSetting("Username"));
        passwordField.setText(parentWiz.getSetting("Password"));
        // The confirm field gets the same stored password, so a saved login already counts as
        // matching.
        confPasswordField.setText(parentWiz.getSetting("Password"));
    }

    JPanel interfacePanel = new JPanel();

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    JLabel passwordLabel = new JLabel();

    JLabel usernameLabel = new JLabel();

    JLabel confPasswordLabel = new JLabel();

    BorderLayout borderLayout1 = new BorderLayout();

    JTextField usernameField = new JTextField();

    JPasswordField passwordField = new JPasswordField();

    JPasswordField confPasswordField = new JPasswordField();

    JTextArea authInfoArea = new JTextArea();

    private void jbInit() throws Exception
    {
        userBorder = new TitledBorder("");
        this.setBackground(new Color(238, 238, 238));
        this.setBorder(userBorder);
        this.setMaximumSize(new Dimension(300, 200));
        this.setMinimumSize(new Dimension(300, 200));
        this.setLayout(borderLayout1);
        userBorder.setTitle("User Information");
        userBorder.setBorder(BorderFactory.createEtchedBorder());
        userBorder.setTitleFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        userBorder.setTitleColor(Color.black);
        interfacePanel.setLayout(gridBagLayout2);
        passwordLabel.setHorizontalAlignment(SwingConstants.CENTER);
        passwordLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        passwordLabel.setText("Password:");
        usernameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        usernameLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        usernameLabel.setText("Username:");
        confPasswordLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        confPasswordLabel.setHorizontalAlignment(SwingConstants.CENTER);
        confPasswordLabel.setText("Confirm Password:");
        usernameField.setColumns(8);
        usernameField.addKeyListener(new java.awt.event.KeyAdapter()
        {

            public void keyReleased(KeyEvent e)
            {
                usernameField_keyReleased(e);
            }
        });
        authInfoArea.setWrapStyleWord(true);
        authInfoArea.setLineWrap(true);
        authInfoArea.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        // The area is disabled so it cannot be focused or edited; the disabled text colour set
        // below keeps its text black rather than greyed.
        authInfoArea.setEnabled(false);
        authInfoArea.setText("Please enter your ExampleNet Username and Password below.\n\nYou will need to enter the password twice to confirm it is entered correctly.\n\n(The \"Next\" button will only activate once the two passwords match)");
        authInfoArea.setDisabledTextColor(Color.black);
        // Matches the panel background set in jbInit, so the instructions read as plain text
        // rather than as an input box.
        authInfoArea.setBackground(new Color(238, 238, 238));
        authInfoArea.setEditable(false);
        passwordField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                passwordField_keyReleased(e);
            }
        });
        confPasswordField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(KeyEvent e)
            {
                confPasswordField_keyReleased(e);
            }
        });
        this.add(interfacePanel, BorderLayout.CENTER);
        interfacePanel.add(usernameLabel, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 61, 0));
        interfacePanel.add(confPasswordLabel, new GridBagConstraintsCon(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(passwordLabel, new GridBagConstraintsCon(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(passwordField, new GridBagConstraintsCon(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(confPasswordField, new GridBagConstraintsCon(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(usernameField, new GridBagConstraintsCon(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.add(authInfoArea, BorderLayout.NORTH);
    }

    void confPasswordField_keyReleased(KeyEvent e)
    {
        checkPasswords();
    }

    void passwordField_keyReleased(KeyEvent e)
    {
        checkPasswords();
    }

    /**
     * Called on every key release in any of the three fields. The Next decision uses the field
     * text as typed, trimmed. The username clean-up below runs afterwards and only rewrites the
     * field.
     */
    public void checkPasswords()
    {
        // Equal and non-empty confirm text also means the first field is non-empty. Example: both
        // passwords "abc" with username "  " trims to length 0, so Next is disabled; "bob" with
        // "abc"/"abd" fails the compareTo, so it is disabled too.
        if ((new String(confPasswordField.getPassword()).compareTo(new String(passwordField.getPassword())) == 0) && (confPasswordField.getPassword().length > 0) && usernameField.getText().trim().length() > 0)
        {
            parentWiz.enableNextButton(true);
        }
        else
        {
            parentWiz.enableNextButton(false);
        }

        // The original text is kept here. The domain check and substring below work on this copy,
        // not on the field as lower-cased just above.
        String stTmpUsername = usernameField.getText();

        // Text differs from its lower-case form only if it has at least one upper-case character.
        if (!stTmpUsername.equals(stTmpUsername.toLowerCase()))
        {
            // The flag makes the warning appear at most once per panel; later upper-case input is
            // lower-cased silently.
            if (!blWarnedAboutCAPSLOCK)
            {
                JOptionPane.showOptionDialog(this, "Uppercase characters are not allowed in usernames."
                        + "\nPlease make sure CAPS LOCK is NOT on before continuing.", "CAPS LOCK WARNING", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, null, null);

                blWarnedAboutCAPSLOCK = true;
            }
            usernameField.setText(stTmpUsername.toLowerCase());
        }

        // The search runs on a lower-cased copy, so the suffix matches in any case. The cut is
        // made at the first "@" of the original text: "Bob@" + DOMAIN becomes "bob", and "a@b@" +
        // DOMAIN becomes "a".
        if (stTmpUsername.toLowerCase().indexOf("@" + SecureInfo.DOMAIN) != -1)
        {
            usernameField.setText(stTmpUsername.substring(0, stTmpUsername.indexOf("@")).toLowerCase());
        }

        // Runs last, after either rewrite, so leading and trailing spaces are removed on every key
        // release.
        usernameField.setText(usernameField.getText().trim());

    }

    /**
     * Set once the CAPS LOCK dialog has been shown, and never cleared.
     */
    private boolean blWarnedAboutCAPSLOCK = false;

    /**
     * Returns the field as it stands, normalised as of the last key release.
     */
    public String getUserName()
    {
        return usernameField.getText();
    }

    /**
     * Only the first password field is read. Agreement with the confirm field is enforced only
     * through the Next button.
     */
    public String getPassword()
    {
        return new String(passwordField.getPassword());
    }

    void usernameField_keyReleased(KeyEvent e)
    {
        checkPasswords();
    }
}
