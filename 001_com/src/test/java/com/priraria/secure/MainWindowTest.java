/*
 * Builds the main frame against a temporary install folder. The test checks that the main buttons
 * are present and that a ten-minute-old lock file is rewritten.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

  /**
   * Collects the text of every AbstractButton at any depth, including buttons nested inside other
   * components, and returns the list it was given.
   */
  static List<String> buttonTexts(Container container, List<String> texts) {
    for (Component c : container.getComponents()) {
      if (c instanceof AbstractButton) {
        texts.add(((AbstractButton) c).getText());
      }
      if (c instanceof Container) {
        buttonTexts((Container) c, texts);
      }
    }
    return texts;
  }

  @Test
  void mainWindowHasItsButtons(@TempDir Path folder) throws Exception {
    // The frame takes its install folder from this property, which is where the lock file is
    // placed.
    System.setProperty("lax.root.install.dir", folder.toString());
    // a stale lock left by a run that ended without removing it
    Path lock = Files.writeString(folder.resolve("lockfile"), "# Lock file\n");
    // Backdates the lock by 600000 ms, which is ten minutes.
    Files.setLastModifiedTime(lock, FileTime.fromMillis(System.currentTimeMillis() - 600000));
    au.com.priraria.secure.SecureMailFrame frame = new au.com.priraria.secure.SecureMailFrame(false);
    List<String> texts = buttonTexts(frame.getContentPane(), new ArrayList<String>());
    assertTrue(texts.containsAll(List.of("Collect Secure Mail", "Setup", "About", "Exit")), texts.toString());
    // The lock's modification time is now less than a minute old, so the frame rewrote the stale
    // lock.
    assertTrue(System.currentTimeMillis() - Files.getLastModifiedTime(lock).toMillis() < 60000);
    frame.dispose();
  }
}
