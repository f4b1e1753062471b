/*
 * Shows a wizard step that explains the scheduler and offers a button to start it. jbInit builds
 * the text, border and right-aligned button row, then shows that row only on Windows. A button
 * click runs the scheduler executable from the directory in the popper.BaseDir property. If that
 * launch fails, the user is offered a download page instead.
 */
package com.priraria.secure.gui;

import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Wizard panel offering to configure the scheduler (Windows only).
 */
public class SchedulerWizPanel extends JPanel {

    /**
     * Created in jbInit rather than here because its title, font and colour are set there before
     * it becomes the panel's border.
     */
    TitledBorder schedulerBorder;
    JTextArea finishedInfoArea = new JTextArea();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel schedPanel = new JPanel();
    JButton schedButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
	/**
	 * Records the outcome of the Windows check in jbInit; it stays false if jbInit throws before
	 * reaching that check.
	 */
	boolean isWin = false;


    /**
     * Constructor
     */
    public SchedulerWizPanel() {
        // Any exception from jbInit is printed and swallowed, so the panel can be left only partly
        // built; for example, a missing icon resource ends setup before the Windows check runs.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Initialize and layout the panel
     *
     * @exception Exception
     */
    private void jbInit() throws Exception {
        finishedInfoArea.setWrapStyleWord(true);
        finishedInfoArea.setLineWrap(true);
        // The text area is disabled so it behaves as static text; the black disabled colour set
        // below keeps it readable instead of greyed out.
        finishedInfoArea.setEnabled(false);
        finishedInfoArea.setFont(new Font("Tahoma", Font.PLAIN, 12));
        finishedInfoArea.setText("\nPriraria.Net can be configured to download results at\n" +
                "selected times throughout the week with Priraria.Net Scheduler.\n" +
                "\nIf you would like to configure Priraria.Net Scheduler now\n" +
                "please click on the \"Configure Priraria.Net Scheduler\" Button below.\n" +
                "Otherwise, click \"Next\" to continue");
        finishedInfoArea.setDisabledTextColor(Color.black);
        // The background of 238,238,238 is also used for the panel itself, so the text area blends
        // into it.
        finishedInfoArea.setBackground(new Color(238, 238, 238));
        finishedInfoArea.setEditable(false);

        schedulerBorder = new TitledBorder("");
        schedulerBorder.setTitle("Priraria.Net Scheduler");
        schedulerBorder.setBorder(BorderFactory.createEtchedBorder());
        schedulerBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
        schedulerBorder.setTitleColor(Color.black);
        this.setBackground(new Color(238, 238, 238));
        this.setBorder(schedulerBorder);
        this.setLayout(borderLayout1);
        schedButton.setText("Configure Priraria.Net Scheduler");
        schedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                schedButton_actionPerformed(e);
            }
        });

        schedPanel.setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        this.add(finishedInfoArea, BorderLayout.NORTH);
        this.add(schedPanel, BorderLayout.SOUTH);
        schedPanel.add(schedButton, null);

		// The icon is read from the classpath by the path in SecureInfo.IMG_SCHED_ICON; if it is
		// not found, ImageIcon throws and the constructor's catch prints the error.
		schedButton.setIcon(new ImageIcon(getClass().getResource(SecureInfo.IMG_SCHED_ICON)));

		// The scheduler is a Windows executable, so on any other OS the whole button row is hidden
		// and the panel shows only the text.
		if(!System.getProperty("os.name").toLowerCase().startsWith("windows")){// Win only....
			schedPanel.setVisible(false);
			isWin = false;
		}
		else{
			schedPanel.setVisible(true);
			isWin = true;
		}

    }



    /**
     * Launch the scheduler, offering a download if it cannot be started
     *
     * @param e ActionEvent
     */
    void schedButton_actionPerformed(ActionEvent e) {
        try {
            // The array form passes "/s" as its own argument. If popper.BaseDir is unset, the path
            // starts with the text "null", so the launch fails and falls into the catch below, as
            // it does when the file is missing.
            Runtime.getRuntime().exec(new String[] {System.getProperty("popper.BaseDir") + File.separator + "bin" + File.separator + "scheduler.exe", "/s"}); // Launch Scheduler
        } catch (IOException ioe) {
			ioe.printStackTrace();
			// The Download button is index 0 in this options array.
			Object[] schedOptions = {"Download", "Close"};
			int dnldStatus = JOptionPane.showOptionDialog(null, "Priraria Scheduler has not been installed\n" +
				"You can download it from our website by\n" +
				"clicking on the Download button",
				"Scheduler Not Installed",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, schedOptions, schedOptions[0]);
			// The dialog returns the index of the chosen option, so Download gives 0, which equals
			// OK_OPTION. Close gives 1, and closing the window gives CLOSED_OPTION (-1); neither
			// of these opens the browser.
			if (dnldStatus == JOptionPane.OK_OPTION) {
				try {
					// On Windows, rundll32 with url.dll's FileProtocolHandler opens the address in
					// the default browser.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + SecureInfo.DNLD_SCHED_URL);
				} catch (Exception ex) {
					// If the browser cannot be started, the address is shown in the message so the
					// user can open it by hand.
					Object[] failedOptions = {"Close"};
					JOptionPane.showOptionDialog(null, "An error occurred launching your browser\n" +
						"You can download scheduler manually at\n" + SecureInfo.DNLD_SCHED_URL,
						"Couldn't Launch Browser",
						JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, failedOptions, failedOptions[0]);
				}
			}
        }

    }

}
