package au.com.priraria.updater;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Window showing a splash image with a status message drawn over it through an off-screen buffer,
 * optionally animated.
 */
public class SplashScreen2D extends Window {

    BufferedImage bufIm;
    private Image splashImage;
    private int imgWidth, imgHeight;
    private String imgName;
    public String message = "Checking for Updates";
    public boolean animateText = false;
    public boolean animateColour = false;
    public boolean animateOK;
    private final String copyright = "Copyright 2020 Sample Health Corp";

    //Tracking image load
    MediaTracker tracker;

    Toolkit tk;
    int delay;

    //For moving the font around
    int colourStep = 1;
    int motionStep = 1;

    /**
     * Blocks until the image has loaded, then draws the first frame and shows the window.
     */
    public SplashScreen2D(Frame parent, String imgName, boolean animate) {
        super(parent); //Parent of the current window
        this.imgName = imgName;
        animateOK = animate;

        //Load an image to splashScreen in the splashScreen window
        tk = Toolkit.getDefaultToolkit();
        splashImage = loadSplashImage();
        // The image size must be known here: a failed load gives -1, which BufferedImage rejects.
        bufIm = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
        updateImage();
        showSplashScreen2D();
    } //SplashScreen2D

    public  Image loadSplashImage() {
        tracker = new MediaTracker(this);
        //Create the Image object
        Image result = tk.getImage(this.getClass().getResource(imgName));
        //Load the image using a MediaTracker watch dog
        tracker.addImage(result, 0);
        // waitForAll blocks so that the width and height read below are final; an interrupt just
        // ends the wait.
        try { tracker.waitForAll(); }
        catch(InterruptedException e) {}

        imgWidth = result.getWidth(this);
        imgHeight = result.getHeight(this);
        return result;
    }

    public void showSplashScreen2D() {
        //Centre the window on the screen
        Dimension screenSize = tk.getScreenSize();
        setBackground(Color.black);
        // The extra 2 pixels leave a one-pixel black border around the image drawn at offset 1.
        setSize(imgWidth + 2, imgHeight + 2);
        int Xoffset = (screenSize.width/2 - imgWidth/2);
        int Yoffset = (screenSize.height/2 - imgHeight/2);
        setLocation(Xoffset, Yoffset);
        show();
    }

    public void delaySecs(long delay) {
        synchronized(this) {
            try {
                // The delay is in milliseconds; a notify on this window would end the wait early.
                this.wait(delay);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        g.drawImage(bufIm, 1, 1, this); //Image
        // paint and repaint loop back into each other, so this 20 ms pause caps the animation near
        // 50 frames a second.
        delaySecs(20);
        if (animateText) {
            motionStep = motionStep + 1;
        }
        if (animateColour) {
            colourStep = colourStep + 1;
        }
        updateImage();
        if (animateOK) {
            repaint();
        }
    }

    /**
     * Skips the default background clear, so repeated repaints do not flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void updateImage() {
        Graphics2D g = bufIm.createGraphics(); //Backing image

        //Draw the inital image into the BufferedImage working area
        g.drawImage(splashImage, 1, 1, imgWidth, imgHeight, this);

        // Add copyright text
        g.setColor(Color.white);

        //Try to turn on anti-aliasing
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("Dialog", Font.PLAIN, 10));
        g.drawString(copyright, 10, 410);

        //Firstly slowly move the colour white -> blue -> white repeatedly
        int colourLevel = 191 + (int) (64.0 * Math.cos(colourStep * Math.PI / 30.0));
        // Secondly move the words in a circle
        int xMotion = (int) (180.0 * Math.sin(motionStep * Math.PI / 45.0));
        // Both use a 90-step period, tracing an ellipse 360 by 150 pixels around the anchor below.
        int yMotion = (int) (75.0 * Math.cos(motionStep * Math.PI / 45.0));
        // The anchor is 150 pixels left of centre and 25 below it, where the message starts.
        int x = imgWidth / 2 - 150 + xMotion;
        int y = imgHeight / 2 + 25 + yMotion;
        g.setColor(new Color(colourLevel, colourLevel, 255));
        g.setFont(new Font("Dialog", Font.BOLD, 16));
        g.drawString(message, x, y);
        g.dispose();
    }

}
