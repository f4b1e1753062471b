/*
 * Relays mouse clicks, enters and exits on the About dialog's address label to that dialog's
 * handlers, which open the business address and change the label colour on hover.
 */
package com.priraria.secure.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SecureMailFrame_AboutBox_label4_mouseAdapter extends MouseAdapter {
    SecureMailFrame_AboutBox adaptee;

    SecureMailFrame_AboutBox_label4_mouseAdapter(SecureMailFrame_AboutBox adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.label4_mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
        adaptee.label4_mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        adaptee.label4_mouseExited(e);
    }
}
