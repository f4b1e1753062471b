package com.priraria.secure.gui;

import com.priraria.secure.settings.SecureInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.JWindow;

/**
 * Splash window showing an image with product name, version and copyright.
 */

public class SplashScreen extends JWindow {
    protected Image splashImage;
    protected int imgWidth;
    protected int imgHeight;
    protected String imgName;
    MediaTracker tracker;
    Toolkit tk;
    int delay;

    public SplashScreen(Frame parent, String imgName) {
        super(parent);
        this.imgName = imgName;

        getRootPane().setDoubleBuffered(true);   //turn on buffering
        //get the default toolkit for this platform
        tk = Toolkit.getDefaultToolkit();

        // The image must be fully loaded here, because showSplashScreen sizes and centres the
        // window from imgWidth and imgHeight.
        splashImage = loadSplashImage();
        showSplashScreen();
    }

    public Image loadSplashImage() {
        tracker = new MediaTracker(this);

        //Get the image
        Image result = tk.getImage(getClass().getResource(imgName));

        tracker.addImage(result, 0);
        // If the wait is interrupted, the image may be unloaded, and getWidth/getHeight then
        // return -1.
        try {
            //Wait until the image has been loaded
            tracker.waitForAll();
        } catch (InterruptedException e) {
        }

        //Get the dimensions of the image
        imgWidth = result.getWidth(this);
        imgHeight = result.getHeight(this);

        return result;
    }

    public void showSplashScreen() {
        //Get the screen dimension
        Dimension screenSize = tk.getScreenSize();
        setBackground(Color.black);
        //Resize the splash screen window according to the image size plus 2
        //pixel (1 black line on each side)
        setSize(imgWidth + 2, imgHeight + 2);

        // Place it in the center of the screen
        int Xoffset = screenSize.width / 2 - imgWidth / 2;
        int Yoffset = screenSize.height / 2 - imgHeight / 2;
        // For example, a 1024x768 screen and a 400x300 image give the location (312, 234).
        setLocation(Xoffset, Yoffset);

        //Make it visible
        show();
    }

    /**
     * The argument goes to wait as milliseconds. A notify on this window ends the wait early.
     */
    public void delaySecs(int delay) {
        synchronized (this) {
            try {
                wait(delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics g) {
        //Draw the image
        g.drawImage(splashImage, 1, 1, imgWidth, imgHeight, this);

        int x = imgWidth / 2 - 125;
        int y = imgHeight / 2 + 100;

        g.setColor(new Color(255, 255, 255));
        g.setFont(new Font("Dialog", Font.BOLD, 16));
        g.drawString(SecureInfo.PRODUCT_NAME, x, y);
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        g.drawString("Version " + SecureInfo.VERSION + "." + SecureInfo.BUILD, 280, (imgHeight / 2) + 120);
        g.setFont(new Font("Dialog", Font.PLAIN, 10));
        g.drawString(SecureInfo.COPYRIGHT_MSG, 10, 410);
    }
}
