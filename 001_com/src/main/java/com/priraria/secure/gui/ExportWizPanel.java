/*
 * Edits the folder results are saved to and an optional forced file extension. The fields start
 * from the wizard's "SavePath", "ForcedExt" and "UseForcedExt" settings. The Change button opens a
 * directory-only chooser that writes the chosen path into the path field. The checkbox runs
 * checkEnabledState, which enables or disables the extension label, field and trailing label
 * together. getUseForcedExtension reports the extension as forced only when the box is ticked and
 * the text is non-empty, and createDir creates the typed path on disk.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.SecureMailWizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class ExportWizPanel extends JPanel
{
    TitledBorder exportBorder;

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    JPanel interfacePanel = new JPanel();

    JTextField exportField = new JTextField();

    JButton browseButton = new JButton();

    JLabel exportLabel = new JLabel();

    BorderLayout borderLayout1 = new BorderLayout();

    JTextArea exportInfoArea = new JTextArea();

    private SecureMailWizard parentWiz;

    JCheckBox forceExtBox = new JCheckBox();
    
    JLabel alwaysSaveLabel = new JLabel();
    
    JTextField extField = new JTextField();
    
    JLabel extensionLabel = new JLabel();

    public ExportWizPanel(SecureMailWizard parent)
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
        // getAbsolutePath resolves a relative stored path against the working directory, so the
        // field always shows a full path.
        exportField.setText(new File(parentWiz.getCheckedSetting("SavePath")).getAbsolutePath());
        extField.setText(parentWiz.getCheckedSetting("ForcedExt"));
        // Boolean parsing yields true only for "true" in any case; any other text, or null, leaves
        // the box unticked.
        forceExtBox.setSelected((new Boolean(parentWiz.getCheckedSetting("UseForcedExt"))).booleanValue());
        // Needed because jbInit leaves the extension controls disabled. Without this call, a box
        // ticked from settings would sit beside a disabled field.
        checkEnabledState();
    }

    private void jbInit() throws Exception
    {
        exportLabel.setText("Save Path");
        browseButton.setText("Change...");
        browseButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseButton_actionPerformed(e);
            }
        });
        exportField.setMaximumSize(new Dimension(4, 21));
        exportField.setText("");
        exportField.setColumns(10);
        exportBorder = new TitledBorder("");
        exportBorder.setTitle("Save Path Information");
        exportBorder.setBorder(BorderFactory.createEtchedBorder());
        exportBorder.setTitleFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        exportBorder.setTitleColor(Color.black);
        this.setBackground(new Color(238, 238, 238));
        this.setBorder(exportBorder);
        this.setLayout(borderLayout1);
        interfacePanel.setLayout(gridBagLayout1);
        exportInfoArea.setWrapStyleWord(true);
        exportInfoArea.setLineWrap(true);
        exportInfoArea.setEnabled(false);
        exportInfoArea.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        exportInfoArea
                .setText("Please change the Save Path below to the folder you want your results saved in.\n\n"
                        + "This Save Path will need to be the location that your report viewing software expects to find new reports "
                        + "(Medical Director users note that this should be your Medical Director data directory)\n\n"
                        + "Enter in a file extension below if your report viewing software requires a specific file extension "
                        + "(if you leave this blank the software will set the file extension to the type of file downloaded)");
        exportInfoArea.setDisabledTextColor(Color.black);
        exportInfoArea.setBackground(new Color(238, 238, 238));
        exportInfoArea.setEditable(false);
        alwaysSaveLabel.setEnabled(false);
        alwaysSaveLabel.setDisplayedMnemonic('0');
        alwaysSaveLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        alwaysSaveLabel.setText("Always save files with a");
        extensionLabel.setEnabled(false);
        extensionLabel.setText("extension");
        forceExtBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        forceExtBox.setHorizontalAlignment(SwingConstants.RIGHT);
        forceExtBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                forceExtBox_actionPerformed(e);
            }
        });
        // Starts disabled; only checkEnabledState turns it on.
        extField.setEnabled(false);
        extField.setColumns(4);
        this.add(interfacePanel, BorderLayout.CENTER);
        interfacePanel.add(exportLabel, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(exportField, new GridBagConstraintsCon(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(forceExtBox, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(alwaysSaveLabel, new GridBagConstraintsCon(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(extField, new GridBagConstraintsCon(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(extensionLabel, new GridBagConstraintsCon(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        interfacePanel.add(browseButton, new GridBagConstraintsCon(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.add(exportInfoArea, BorderLayout.NORTH);
    }

    void browseButton_actionPerformed(ActionEvent e)
    {
        JFileChooser exportDirChooser = new JFileChooser();
        // The throwaway dialog serves only as the chooser's parent component.
        JDialog fileDialog = new JDialog();
        
        exportDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        exportDirChooser.setCurrentDirectory(new File(exportField.getText()));
        // Only a cancel returns early. Any other non-approve result falls through, and a null
        // selection then throws inside the try below.
        if (exportDirChooser.showDialog(fileDialog, "Save Path Directory") == JFileChooser.CANCEL_OPTION)
        {
            return;
        }
        try
        {
            // If getSelectedFile returns null, the exception is swallowed and the field keeps its
            // previous path.
            exportField.setText(exportDirChooser.getSelectedFile().getAbsolutePath());
        }
        catch (NullPointerException npe)
        {
           //Do nothing
        }
    }

    public String getSavePath()
    {
        return exportField.getText();
    }
    
    public String getForcedExtension()
    {
        return extField.getText();
    }
    
    /**
     * Example: box ticked with text "" returns false; text "pdf" with the box unticked also
     * returns false. The text is not trimmed, so a single space counts as non-empty.
     */
    public boolean getUseForcedExtension()
    {
        if (extField.getText().length() > 0)
        {
            return forceExtBox.isSelected();
        }
        else
        {
            return false;
        }
    }

    /**
     * mkdirs returns false when the folder already exists as well as when creation fails, so false
     * alone does not mean the path is unusable.
     */
    public boolean createDir()
    {
        return new File(exportField.getText()).mkdirs();
    }

    void forceExtBox_actionPerformed(ActionEvent e)
    {
        checkEnabledState();
    }

    /**
     * Driven only by the checkbox, so the three controls are always enabled or disabled as a unit.
     */
    private void checkEnabledState()
    {
        boolean extSelected = forceExtBox.isSelected();
        extensionLabel.setEnabled(extSelected);
        alwaysSaveLabel.setEnabled(extSelected);
        extField.setEnabled(extSelected);
    }
}
