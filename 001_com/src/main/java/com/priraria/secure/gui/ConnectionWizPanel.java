/*
 * Lets the user choose a LAN connection or one dial-up entry from the list given to the
 * constructor. An optional authenticated dial-up mode is set through DUNAuthDialog. An empty list
 * forces LAN and disables the dial-up controls. Otherwise the choice is restored from the wizard's
 * "Connection" and "DunEntry" settings. dunType holds AUTHDUN or DUN; the dialog and the stored
 * setting change it. getConnectionType combines dunType with the radio state into "AuthDUN", "DUN"
 * or "LAN", and getDunEntry reports the chosen entry or "[None]".
 */
package com.priraria.secure.gui;

import com.priraria.secure.DUNAuthDialog;
import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.SecureMailWizard;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class ConnectionWizPanel extends JPanel
{
    BorderLayout borderLayout1 = new BorderLayout();

    TitledBorder connectionBorder;

    JTextArea connectionInfoArea = new JTextArea();

    JPanel interfacePanel = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Created in the constructor from the passed list, before jbInit, because jbInit attaches its
     * listener and adds it to the layout.
     */
    JComboBox dunCombo;

    JRadioButton dunRadio = new JRadioButton();

    JRadioButton lanRadio = new JRadioButton();

    ButtonGroup connectionGroup = new ButtonGroup();

    /**
     * True when the constructor got an empty list. getDunEntry then always answers "[None]".
     */
    private boolean dunEmpty = false;

    String dunEntry;

    SecureMailWizard parentWizard;

    JPanel bottomPanel = new JPanel();

    FlowLayout flowLayout1 = new FlowLayout();

    JButton dunAuthButton = new JButton();

    public static int AUTHDUN = 1;

    public static int DUN = 2;

    /**
     * Only matters while the dial-up radio is selected; getConnectionType reports "LAN" otherwise.
     */
    private int dunType = DUN;

    public ConnectionWizPanel(SecureMailWizard parent, Vector dunVec)
    {
        parentWizard = parent;

        // dunVec must be non-null, since size() is called on it here.
        if (dunVec.size() == 0)
            dunEmpty = true;

        dunCombo = new JComboBox(dunVec);

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs after jbInit so that the radios, combo and button already exist.
        if (dunEmpty)
        {
            lanRadio.setSelected(true);
            dunRadio.setEnabled(false);
            dunCombo.setEnabled(false);
            dunAuthButton.setEnabled(false);
        }
        else
        {
            String connType = parentWizard.getCheckedSetting("Connection");
            // Any value containing "DUN" matches, so both "DUN" and "AuthDUN" select dial-up here.
            if (connType.indexOf("DUN") != -1)
            {
                dunRadio.setSelected(true);
                dunCombo.setEnabled(true);
                dunAuthButton.setEnabled(true);

                // Only a value starting with "Auth" selects AUTHDUN: "AuthDUN" gives AUTHDUN and
                // "DUN" gives DUN.
                if (connType.indexOf("Auth") == 0)
                    dunType = AUTHDUN;
                else
                    dunType = DUN;

                // For a non-editable combo, a stored entry that is not in the list leaves the
                // current selection.
                dunCombo.setSelectedItem(parentWizard.getCheckedSetting("DunEntry"));
            }
            else
            {
                lanRadio.setSelected(true);
                dunCombo.setEnabled(false);
                dunAuthButton.setEnabled(false);
                // The stored entry is restored even in LAN mode, so switching to dial-up shows it
                // ready.
                dunCombo.setSelectedItem(parentWizard.getCheckedSetting("DunEntry"));
            }
        }

        // Hiding the button does not reset dunType, so a stored "AuthDUN" is still reported.
        if (!SecureInfo.USE_AUTHDUN)
        {
            dunAuthButton.setVisible(false);
        }
    }

    private void jbInit() throws Exception
    {
        connectionInfoArea.setWrapStyleWord(true);
        connectionInfoArea.setLineWrap(true);
        connectionInfoArea.setEnabled(false);
        connectionInfoArea
                .setText("Please select whether you connect to the Internet using another computer on this network (LAN), or via a modem connected directly to this computer using Dial-Up Networking.");
        connectionInfoArea.setDisabledTextColor(Color.black);
        connectionInfoArea.setBackground(new Color(238, 238, 238));
        connectionInfoArea.setEditable(false);
        connectionBorder = new TitledBorder("");
        connectionBorder.setTitle("Connection");
        connectionBorder.setBorder(BorderFactory.createEtchedBorder());
        connectionBorder.setTitleFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
        connectionBorder.setTitleColor(Color.black);
        this.setBackground(new Color(238, 238, 238));
        this.setBorder(connectionBorder);
        this.setLayout(borderLayout1);
        interfacePanel.setLayout(gridBagLayout1);
        dunRadio.setText("I use Dial-Up Networking");
        dunRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dunRadio_actionPerformed(e);
            }
        });
        lanRadio.setText("I use my Local Area Network (LAN)");
        lanRadio.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                lanRadio_actionPerformed(e);
            }
        });
        dunCombo.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dunCombo_actionPerformed(e);
            }
        });
        bottomPanel.setLayout(flowLayout1);
        dunAuthButton.setText("Authentication Settings...");
        dunAuthButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dunAuthButton_actionPerformed(e);
            }
        });
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        this.add(connectionInfoArea, BorderLayout.NORTH);
        this.add(interfacePanel, BorderLayout.CENTER);
        interfacePanel.add(dunCombo, new GridBagConstraintsCon(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        interfacePanel.add(dunRadio, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        interfacePanel.add(lanRadio, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.add(dunAuthButton, null);
        // Grouping the radios makes them exclusive, so selecting one clears the other without code
        // here.
        connectionGroup.add(lanRadio);
        connectionGroup.add(dunRadio);
    }

    /**
     * The action fires on a click even when the radio is already selected, so the isSelected check
     * only guards the state change.
     */
    void lanRadio_actionPerformed(ActionEvent e)
    {
        if (lanRadio.isSelected())
        {
            dunCombo.setEnabled(false);
            dunAuthButton.setEnabled(false);
        }
    }

    void dunRadio_actionPerformed(ActionEvent e)
    {
        if (dunRadio.isSelected())
        {
            dunCombo.setEnabled(true);
            dunAuthButton.setEnabled(true);
        }
    }

    void dunCombo_actionPerformed(ActionEvent e)
    {
        dunEntry = (String) dunCombo.getSelectedItem();
    }

    /**
     * Example: dunType AUTHDUN with the LAN radio selected returns "LAN".
     */
    public String getConnectionType()
    {
        if (dunRadio.isSelected())
        {
            if (dunType == AUTHDUN)
                return "AuthDUN";
            else
                return "DUN";
        }
        else
            return "LAN";

    }

    /**
     * Reads the combo directly, so the result stays current even if no combo action has fired.
     */
    public String getDunEntry()
    {
        if (!dunEmpty)
        {
            String dun = (String) dunCombo.getSelectedItem();

            if (dun != null)
            {
                return dun;
            }
        }
        return "[None]";
    }

    void dunAuthButton_actionPerformed(ActionEvent e)
    {
        DUNAuthDialog dad = new DUNAuthDialog(true, null);

        dad.setLocationRelativeTo(this);

        // The dialog's checkbox is preset from the current dunType.
        if (dunType == AUTHDUN)
            dad.setSaveStatus(true);
        else
            dad.setSaveStatus(false);

        dad.show();

        // dunType changes only when wasOKPressed returns true, so cancelling keeps the previous
        // mode.
        if (dad.wasOKPressed())
        {
            if (dad.getSaveStatus())
                dunType = AUTHDUN;
            else
                dunType = DUN;
        }
    }
}
