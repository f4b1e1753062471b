/*
 * A modal dialog that hosts the wizard's AdvancedWizPanel, which fills the window, above a
 * right-aligned Close button that disposes the dialog. The panel is public so the caller can read
 * its settings after the blocking setVisible(true) returns.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.SecureMailWizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class WizAdvancedOptions extends JDialog {
  JPanel buttonPanel = new JPanel();
  JPanel bottomPanel = new JPanel();
  JDialog jdlg;
  JButton closeButton = new JButton();
  FlowLayout flowLayout1 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();
  JPanel contentPanel = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  public AdvancedWizPanel advancedPanel;
  public WizAdvancedOptions(SecureMailWizard smw) {
    // This must stay before jbInit, because jbInit adds the panel to the content layout.
    advancedPanel = new AdvancedWizPanel(smw);
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    setResizable(true);
    this.setSize(600,480);
    setLocationRelativeTo(getParent());
  }
  private void jbInit() throws Exception {
    jdlg = new JDialog(this);
    this.getContentPane().setBackground(new Color(238, 238, 238));
    this.setModal(true);
    this.setTitle("Acme.net Advanced Settings");
    contentPanel.setLayout(gridBagLayout1);
    flowLayout1.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout1);
    closeButton.setText("Close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeButton_actionPerformed(e);
      }
    });
    // The GridLayout keeps its default of a single row, so setColumns has no effect here. The one
    // cell spans the full width, which lets the right-aligned FlowLayout push Close to the right
    // edge.
    bottomPanel.setLayout(gridLayout1);
    gridLayout1.setColumns(2);
    this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    // Weights of 1.0 with BOTH fill let the panel take all spare space as the dialog is resized.
    // The 150-pixel internal padding enlarges its minimum and preferred size.
    contentPanel.add(advancedPanel, new GridBagConstraintsCon(0, 0
        ,0, 0, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 150, 150));
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomPanel.add(buttonPanel, null);
    buttonPanel.add(closeButton, null);
  }
  
  private void closeButton_actionPerformed(ActionEvent e) {
    // Disposes of the window instead of hiding it. advancedPanel is still reachable afterwards
    // through the public field.
    dispose();
  }
}
