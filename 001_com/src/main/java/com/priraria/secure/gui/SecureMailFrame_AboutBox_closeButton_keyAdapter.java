package com.priraria.secure.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// Forwards key releases on the about box close button

class SecureMailFrame_AboutBox_closeButton_keyAdapter extends KeyAdapter {
    SecureMailFrame_AboutBox adaptee;

    SecureMailFrame_AboutBox_closeButton_keyAdapter(SecureMailFrame_AboutBox adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Only key releases are forwarded. Presses and typed events are ignored.
     */
    public void keyReleased(KeyEvent e) {
        adaptee.closeButton_keyReleased(e);
    }
}
