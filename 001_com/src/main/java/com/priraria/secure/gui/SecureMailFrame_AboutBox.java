package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.settings.SecureInfo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class SecureMailFrame_AboutBox extends JDialog implements ActionListener {
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * These texts are read once from SecureInfo when the dialog is created and are used as label
     * and title text.
     */
    String product = SecureInfo.PRODUCT_NAME;
    String versionString = "Version " + SecureInfo.VERSION + "." + SecureInfo.BUILD;
    String copyright = SecureInfo.COPYRIGHT_MSG;
    String url = SecureInfo.BUSINESS_URL;
    TitledBorder aboutBorder;
    JPanel jPanel1 = new JPanel();
    JLabel dudLabel1 = new JLabel();
    JPanel insetsPanel3 = new JPanel();
    JLabel label4 = new JLabel();
    JLabel label3 = new JLabel();
    JLabel label2 = new JLabel();
    JLabel label1 = new JLabel();
    JButton closeButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JPanel insetsPanel1 = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JLabel imageLabel = new JLabel();
    FlowLayout flowLayout2 = new FlowLayout();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    /**
     * Holds at most the last six characters released on the Close button and is compared with a
     * fixed word.
     */
    String keyGrab = "";
    /**
     * The comparison is a plain string comparison, so for example "1.1.8" sorts before "1.2.0" and
     * sets the flag.
     */
    boolean oldJVM = false;

    public SecureMailFrame_AboutBox(Frame parent) {
        // The second argument makes the dialog modal to its parent frame; jbInit sets modal again.
        super(parent, true);
        if (System.getProperty("java.version").compareTo("1.2.0") < 0)
            oldJVM = true;

        // Window events must be enabled for processWindowEvent below to see WINDOW_CLOSING.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack runs after jbInit so the fixed-size dialog fits the finished layout.
        pack();
        imageLabel.requestFocus();

    }

    private void jbInit() throws Exception {
        aboutBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), "About");
        setTitle("About: " + product);
        setResizable(false);
        setModal(true);
        panel1.setLayout(borderLayout1);
        panel2.setLayout(flowLayout2);
        aboutBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 11));
        aboutBorder.setTitleColor(Color.black);
        insetsPanel3.setLayout(gridBagLayout1);
        insetsPanel3.setBorder(aboutBorder);
        label4.setFont(new Font("Dialog", Font.BOLD, 13));
        label4.setHorizontalAlignment(SwingConstants.CENTER);
        label4.setHorizontalTextPosition(SwingConstants.CENTER);
        label4.setText(url);
        // The adapter forwards clicks, enters and exits to the label4 handlers below, which make
        // the address act like a link.
        label4.addMouseListener(new SecureMailFrame_AboutBox_label4_mouseAdapter(this));
        label3.setFont(new Font("Dialog", Font.BOLD, 10));
        label3.setHorizontalAlignment(SwingConstants.CENTER);
        label3.setHorizontalTextPosition(SwingConstants.CENTER);
        label3.setText(copyright);
        label2.setHorizontalAlignment(SwingConstants.CENTER);
        label2.setHorizontalTextPosition(SwingConstants.CENTER);
        label2.setText(versionString);
        label1.setFont(new Font("Dialog", Font.BOLD, 13));
        label1.setHorizontalAlignment(SwingConstants.CENTER);
        label1.setHorizontalTextPosition(SwingConstants.CENTER);
        label1.setText(product);
        closeButton.setText("Close");
        // Key releases on the Close button go to closeButton_keyReleased, which watches for the
        // typed word.
        closeButton.addKeyListener(new SecureMailFrame_AboutBox_closeButton_keyAdapter(this));
        closeButton.addActionListener(this);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        insetsPanel1.setLayout(flowLayout1);
        jPanel1.setLayout(borderLayout3);
        imageLabel.setIcon(new ImageIcon(getClass().getResource(SecureInfo.IMG_ABOUTMAIN_PIC)));
        panel1.add(jPanel1, BorderLayout.EAST);
        jPanel1.add(insetsPanel1, BorderLayout.SOUTH);
        insetsPanel1.add(closeButton, null);
        jPanel1.add(insetsPanel3, BorderLayout.CENTER);
        insetsPanel3.add(dudLabel1, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 196, 32));
        insetsPanel3.add(label1, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 20), 0, 15));
        insetsPanel3.add(label2, new GridBagConstraintsCon(0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 112, 15));
        insetsPanel3.add(label3, new GridBagConstraintsCon(0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 28, 17));
        insetsPanel3.add(label4, new GridBagConstraintsCon(0, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 36, 0), 50, 15));
        panel2.add(imageLabel, null);
        getContentPane().add(panel1, null);
        panel1.add(panel2, BorderLayout.WEST);
    }

    /**
     * cancel runs before the default handling, so closing the window always hides the dialog.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            cancel();
        super.processWindowEvent(e);
    }

    /**
     * The dialog is only hidden, not disposed, so it keeps its state and can be shown again.
     */
    void cancel() {
        setVisible(false);
    }

    /**
     * Only the Close button is registered with this listener; other sources are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == closeButton)
            cancel();
    }

    /**
     * The lighter colour on hover and the darker one on exit give the address label a link-like
     * feel.
     */
    void label4_mouseEntered(MouseEvent e) {
        label4.setForeground(new Color(124, 124, 255));
    }

    void label4_mouseExited(MouseEvent e) {
        label4.setForeground(new Color(102, 102, 153));
    }

    void label4_mouseClicked(MouseEvent e) {
        Properties props = System.getProperties();
        String osName = props.getProperty("os.name");
        if (osName.toLowerCase().indexOf("windows") == 0) {
            label4.setForeground(new Color(0, 0, 255));
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://" + SecureInfo.BUSINESS_URL + "/");
            } catch (Exception e1) {
            }
        }
    }

    /**
     * keyGrab works as a six-character sliding window. For example, "abcdef" followed by 'g'
     * becomes "bcdefg", so the word matches no matter what was typed before it.
     */
    void closeButton_keyReleased(KeyEvent e) {
        char ch = e.getKeyChar();
        if (!oldJVM) {            // Skip on pre-1.2 JVMs
            if (keyGrab.length() >= 6) {
                keyGrab = keyGrab.substring(1);
                keyGrab = keyGrab + ch;
            } else
                keyGrab = keyGrab + ch;
            // The match ignores case. Each match starts another splash thread and relabels the
            // button.
            if (keyGrab.compareToIgnoreCase("promed") == 0) {
                splashLauncher();
                closeButton.setText("Priraria.net");
            }
        }
    }

    /**
     * The splash timeline runs on a new thread so its long waits do not block the event dispatch
     * thread.
     */
    protected void splashLauncher() {
        /* Shows the animated credits splash in its own thread */
        Runnable splashRunner = new Runnable() {

            public void run() {
                // Passing true installs the click, key and focus-loss listeners that close the
                // splash early.
                SplashScreen2D ss = new SplashScreen2D(new Frame(), SecureInfo.IMG_SPLASH_PIC, true);

                // The timeline is: 3 s of the plain image, then the colour pulse, and 5 s later
                // the moving text. Then each of the 18 list entries is shown for 3 s (54 s),
                // followed by 8 s with the text still. This gives about 70 s in total.
                ss.delaySecs(3000);
                ss.animateColour = true;

                ss.delaySecs(5000);
                ss.animateText = true;
                Vector vec = new Vector();
                vec.addElement(SecureInfo.PRODUCT_NAME);
                vec.addElement(SecureInfo.PRODUCT_NAME);
                vec.addElement("       Developers..........      ");
                vec.addElement("   Alex \"The Builder\" Carter   ");
                vec.addElement("   Ben \"High Flyer\" Morgan   ");
                vec.addElement("  Chris \"Side Road\" Dalton  ");
                vec.addElement("    Dan \"Island\" Ellison    ");
                vec.addElement(SecureInfo.PRODUCT_NAME);
                vec.addElement(SecureInfo.PRODUCT_NAME);
                vec.addElement("   Support/Testers............   ");
                vec.addElement(" Evan \"Colour Check\" Fowler  ");
                vec.addElement("    Frank \"Veteran\" Grant    ");
                vec.addElement("    Gary \"Streamer\" Hughes      ");
                vec.addElement("     Henry \"Mechanic\" Irwin     ");
                vec.addElement("  Ian \"Countdown\" Jones  ");
                vec.addElement("          Kate \"...\" Lewis            ");
                vec.addElement(SecureInfo.PRODUCT_NAME);
                vec.addElement(SecureInfo.PRODUCT_NAME);

                for (int i = 0; i < vec.size(); i++) {
                    ss.message = (String) vec.elementAt(i);
                    ss.delaySecs(3000);
                }
                // Stopping the text motion leaves the colour pulsing for the last 8 s. Clearing
                // animateOK then ends the repaint loop before dispose.
                ss.animateText = false;
                ss.delaySecs(8000);
                ss.animateOK = false;
                ss.dispose();
            }
        };
        Thread splashThread = new Thread(splashRunner, "Easter Time");
        splashThread.start();
    }

}
