/*
 * Shows a centred splash window whose picture is composed off-screen in a BufferedImage. Each
 * paint copies that buffer to the screen, waits 20 ms, advances the colour and motion counters,
 * and redraws the buffer. While animateOK is true it then asks for another repaint, so painting
 * loops. Callers steer the animation by setting the public message and flag fields from another
 * thread. When built with animation on, a click, key press or focus loss stops it and disposes the
 * window.
 */
package com.priraria.secure.gui;

import com.priraria.secure.settings.SecureInfo;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Splash window drawn through a buffered image, with optional animated colour and text motion.
 */

public class SplashScreen2D extends Window {

    /**
     * Holds the next frame; updateImage writes to it and paint only copies it.
     */
    BufferedImage bufIm;
    private Image splashImage;
    private int imgWidth;
    private int imgHeight;
    private String imgName;
    /**
     * This is the moving line of text, redrawn each frame from whatever value the caller last set.
     */
    public String message = SecureInfo.PRODUCT_NAME;
    public boolean animateText = false;
    public boolean animateColour = false;
    /**
     * While true, paint schedules another repaint; setting it false stops the loop after the
     * current frame.
     */
    public boolean animateOK;
    MediaTracker tracker;
    Toolkit tk;
    int delay;
    /**
     * Both counters start at 1 and advance by one per frame only while their flag is on, so
     * turning a flag off freezes that effect in place.
     */
    int colourStep = 1;
    int motionStep = 1;

    public SplashScreen2D(Frame parent, String imgName, boolean animate) {
        super(parent);
        this.imgName = imgName;
        // The same flag decides whether the dismiss listeners are installed.
        animateOK = animate;
        if (animateOK) {
            try {
                jbInit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        //get the default toolkit for this platform
        tk = Toolkit.getDefaultToolkit();
        // The image is loaded before the buffer is created because the buffer takes the image's
        // size. If loading fails, the width is -1 and the BufferedImage constructor throws.
        splashImage = loadSplashImage();
        bufIm = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
        updateImage();
        showSplashScreen2D();
    }

    public Image loadSplashImage() {
        tracker = new MediaTracker(this);

        //Get the image
        Image result = tk.getImage(getClass().getResource(imgName));

        // Blocks until the image is loaded. An interrupt is ignored, and the size is read anyway.
        tracker.addImage(result, 0);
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

    public void showSplashScreen2D() {
        //Get the screen dimension
        Dimension screenSize = tk.getScreenSize();
        // The black background shows as a one-pixel frame, because the window is 2 pixels larger
        // than the image and the image is drawn at offset (1,1).
        setBackground(Color.black);
        //Resize the splash screen window according to the image size plus 2
        //pixel (1 black line on each side)
        setSize(imgWidth + 2, imgHeight + 2);

        // Place it in the center of the screen
        int Xoffset = screenSize.width / 2 - imgWidth / 2;
        // For example, a 1024x768 screen and a 400x300 image give the location (312, 234).
        int Yoffset = screenSize.height / 2 - imgHeight / 2;
        setLocation(Xoffset, Yoffset);

        //Make it visible
        show();
    }

    /**
     * Waits the given number of milliseconds on this window's own monitor; the argument is
     * milliseconds, not seconds.
     */
    public void delaySecs(long delay) {
        synchronized (this) {
            try {
                wait(delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void paint(Graphics g1) {
        Graphics2D g = (Graphics2D) g1;
        g.drawImage(bufIm, 1, 1, this);
        // The 20 ms pause runs on the painting thread and sets the frame pace.
        delaySecs(20);
        if (animateText)
            motionStep++;
        if (animateColour)
            colourStep++;
        // The next frame is prepared right after the current one is shown, so the following paint
        // only has to copy the buffer.
        updateImage();
        if(animateOK)
            repaint();
    }
    /**
     * Painting without clearing first avoids the flicker of a background fill between frames.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void updateImage() {
        Graphics2D g = bufIm.createGraphics();
        //Draw the image to a BufferedImage
        g.drawImage(splashImage, 1, 1, imgWidth, imgHeight, this);

        g.setColor(Color.white);
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        g.drawString("Version " + SecureInfo.VERSION + "." + SecureInfo.BUILD, 280, (imgHeight / 2) + 120);
        g.setFont(new Font("Dialog", Font.PLAIN, 10));
        g.drawString(SecureInfo.COPYRIGHT_MSG, 10, 410);

        // The level ranges from 127 to 255 with a period of 60 steps. At step 1 it is 191 + 63 =
        // 254 (near white), and at step 30 it is 191 - 64 = 127. Blue stays at 255.
        int colourLevel = 127 + 64 + (int) (64 * Math.cos(colourStep * Math.PI / 30));
        // The text follows an ellipse, 180 pixels wide each way and 75 pixels tall each way, with
        // a period of 90 steps. At step 1 the offsets are (12, 74).
        int xMotion = (int) (180 * Math.sin(motionStep * Math.PI / 45));
        int yMotion = (int) (75 * Math.cos(motionStep * Math.PI / 45));
        int x = imgWidth / 2 - 150 + xMotion;
        int y = imgHeight / 2 + 25 + yMotion;
        g.setColor(new Color(colourLevel, colourLevel, 255));
        g.setFont(new Font("Dialog", Font.BOLD, 16));

        g.drawString(message, x, y);
        g.dispose();
    }



    //Dismiss the splash on a click, a key press or loss of focus
    private void jbInit() throws Exception {
        // A click, key press or loss of focus each dismiss the splash early through the handlers
        // below.
        this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                this_mouseClicked(e);
            }
        });
        this.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                this_keyPressed(e);
            }
        });
        this.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                this_focusLost(e);
            }
        });
    }

    /**
     * The flags are cleared before dispose so that a paint already queued does not schedule
     * another repaint.
     */
    void this_focusLost(FocusEvent e) {
        animateColour = false;
        animateText = false;
        animateOK = false;
        dispose();

    }

    void this_keyPressed(KeyEvent e) {
        animateColour = false;
        animateText = false;
        animateOK = false;
        dispose();

    }

    void this_mouseClicked(MouseEvent e) {
        animateColour = false;
        animateText = false;
        animateOK = false;
        dispose();
    }
}
