package com.priraria.secure.helpers;

import java.net.InetAddress;
import java.security.MessageDigest;

/**
 * Identifies this machine: a hex digest of its host name, operating system and architecture, the
 * same on every run on one machine.
 */
public class PCIdentifier {

  public static String getHardwareID() {
    String machine = System.getProperty("os.name") + "|" + System.getProperty("os.arch");
    try {
      machine = InetAddress.getLocalHost().getHostName() + "|" + machine;
    } catch (Exception e) {
      // no host name: the operating system alone identifies the machine
    }
    try {
      StringBuilder id = new StringBuilder();
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(machine.getBytes("UTF-8"));
      for (int i = 0; i < 8; i++) {
        id.append(String.format("%02X", digest[i]));
      }
      return id.toString();
    } catch (Exception e) {
      return Integer.toHexString(machine.hashCode()).toUpperCase();
    }
  }
}
