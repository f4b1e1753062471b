/*
 * End-to-end tests of HttPop collection against the stub server that HttPopStub starts. Each test
 * sets up an install folder, then either registers keys and sends reports or drops messages
 * straight into the stub's mailboxes. It then runs one collection and checks the files, logs and
 * mail left behind. Reports are encrypted with the receiving user's public key and sent as a
 * second stub account, so receipts go back to that account. Each stub sits in try-with-resources,
 * so its server process ends with the test.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priraria.secure.encryption.BouncyCastleCrypt;
import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.settings.SecureInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttPopCollectionTest {

  /**
   * The report text carries the patient, provider, date and test values that the assertions look
   * for in the report log and in saved file names.
   */
  static final String PIT = "001 Acme Radiology\r\n100                       SMITH, John\r\n"
      + "121                       Dr Jones\r\n204                       01/02/2026\r\n205                       CT Chest\r\n"
      + "Report text\r\n";

  static void sendReport(String key, String msgId) throws Exception {
    sendReport(key, msgId, PIT);
  }

  /**
   * The message is sent as the second account, with its password, to the first account's address
   * at SecureInfo.DOMAIN. The message id is passed so the receipt can quote it.
   */
  static void sendReport(String key, String msgId, String pit) throws Exception {
    HttPopSession.sendMessage("alice@" + SecureInfo.DOMAIN, SecureInfo.REPORT_SUBJECT,
        new BouncyCastleCrypt().encrypt(key, pit), msgId, "bob", "pw2", SecureInfo.DEF_PROXYHOST, 80, null, null);
  }

  @Test
  void collectsDecryptsExportsAndReceiptsAReportAndNumbersOn(@TempDir Path tmp) throws Exception {
    // Two accounts are registered, one user|password pair each, so the second account can send
    // reports and receive the receipts.
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1", "bob|pw2")) {
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
      // a settings file from before the Disabled key
      Path cfg = alice.resolve(SecureInfo.SETTINGS_FILE_NAME);
      // Removing the Disabled line makes the collection read a settings file that lacks that key.
      Files.writeString(cfg, Files.readString(cfg).replace("Disabled=0\n", ""));
      // The keys must exist before sending, since the report is encrypted with the public key this
      // returns.
      String key = HttPopStub.keys(alice, "alice", "pw1");
      sendReport(key, "~R.rep1.2026010100000000");

      HttPopStub.collect(alice);

      // The first report is saved as PM1.PIT, and the install set SequenceNumber to 1.
      Path report = alice.resolve("reports").resolve("PM1.PIT");
      assertTrue(Files.readString(report).contains("SMITH, John"));
      String log = Files.readString(alice.resolve(SecureInfo.REPORT_LOG_NAME));
      assertTrue(log.contains("Patient: SMITH, John~") && log.contains("Provider: Acme Radiology~"), log);
      String bobsMail = stub.mailText("bob");
      // The receipt quotes the id given to sendMessage the way the stub stores it: in angle
      // brackets with @localhost.
      assertTrue(bobsMail.contains("report received")
          && bobsMail.contains("Original-Message-ID: <~R.rep1.2026010100000000@localhost>"), bobsMail);
      // Apart from text also found in the sender's mailbox, the receiving mailbox must be empty,
      // so the collected report was removed from the server.
      assertEquals("", stub.mailText("alice").replace(bobsMail, ""));

      // The practice imports the report; the next one still gets the next number
      Files.delete(report);
      // PM1.PIT has been deleted, so the number PM2 must come from the stored sequence, not from
      // the files in the folder.
      sendReport(key, "~R.rep2.2026010100000001");
      HttPopStub.collect(alice);
      assertTrue(Files.exists(alice.resolve("reports").resolve("PM2.PIT")));

      // Reports named by their patient details keep to the allowed characters
      Files.writeString(cfg, "SaveNameWithPatientDetails=1\n", java.nio.file.StandardOpenOption.APPEND);
      // A backslash in the patient name tests which characters are allowed in saved file names.
      sendReport(key, "~R.rep3.2026010100000002", PIT.replace("SMITH, John", "O\\BRIEN, Pat"));
      HttPopStub.collect(alice);
      // In the expected name, the backslash, the comma, spaces inside a field and the date slashes
      // each become an underscore, and the fields are joined by single spaces after PM3.
      assertTrue(Files.exists(alice.resolve("reports").resolve("PM3 O_BRIEN__Pat 01_02_2026 CT_Chest.PIT")),
          java.util.Arrays.toString(alice.resolve("reports").toFile().list()));
    }
  }

  @Test
  void aWrongPasswordDownloadsNothingAndIsReported(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1")) {
      // The install's password differs from the one the stub account holds, so login fails.
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "wrong");
      // Writing the message straight into the mailbox makes it exist without any send or keys.
      stub.drop("alice", "1", SecureInfo.REPORT_SUBJECT, "anything");

      HttPopStub.collect(alice);

      assertTrue(Files.readString(alice.resolve("error.log")).contains("Invalid username or password"));
      // The message still exists on the server, so a failed login removed nothing.
      assertTrue(Files.exists(stub.data.resolve("mail/alice/1")));
      assertFalse(Files.exists(alice.resolve("reports").resolve("PM1.PIT")));
    }
  }

  @Test
  void aReportThatFailsDecryptionIsReportedWithTheKeyUsed(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1")) {
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
      String key = HttPopStub.keys(alice, "alice", "pw1");
      // A plain-text body under the report subject cannot be decrypted.
      stub.drop("alice", "1", SecureInfo.REPORT_SUBJECT, "not encrypted");

      HttPopStub.collect(alice);

      // errors.log sits in the stub's data folder, so the stub server wrote it. The key is
      // compared after strip(), which removes its leading and trailing whitespace.
      assertTrue(Files.readString(stub.data.resolve("errors.log")).contains("Encryption key used: " + key.strip()));
    }
  }

  @Test
  void aLostConnectionEndsTheFileDownloads(@TempDir Path tmp) throws Exception {
    // Both sessions are declared outside the try, so they can still be used after the stub has
    // been closed.
    HttPopSession patches;
    HttPopSession files;
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1")) {
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
      Path patch = stub.drop("alice", "1", SecureInfo.PATCH_SUBJECT, "");
      Files.createDirectories(patch.resolve("attachments"));
      Files.writeString(patch.resolve("attachments/fix.txt"), "patched");
      Path file = stub.drop("alice", "2", SecureInfo.SENDFILE_SUBJECT + " spool", "");
      Files.createDirectories(file.resolve("attachments"));
      Files.writeString(file.resolve("attachments/one.txt"), "one");
      // The session needs a loaded SettingsFile read from the install's settings file.
      au.com.priraria.secure.configuration.SettingsFile settings =
          new au.com.priraria.secure.configuration.SettingsFile(alice.resolve(SecureInfo.SETTINGS_FILE_NAME).toString());
      settings.load();
      // one session a download, since a failed download ends the session's later ones
      patches = new HttPopSession(new java.net.URL(SecureInfo.HTTPOP_URL), "alice", "pw1", SecureInfo.DEF_PROXYHOST, 80,
          alice.toString(), alice.resolve("reports").toString(), "", 1, settings);
      // Messages are listed while the stub is still running, so each session knows its messages
      // before the connection is gone.
      patches.listMessages();
      files = new HttPopSession(new java.net.URL(SecureInfo.HTTPOP_URL), "alice", "pw1", SecureInfo.DEF_PROXYHOST, 80,
          alice.toString(), alice.resolve("reports").toString(), "", 1, settings);
      files.listMessages();
    }

    // The stub has been closed, so each download meets a refused connection. It must return
    // without throwing within 60 seconds, and assertTimeoutPreemptively runs it on another thread
    // to enforce that limit.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(60), () -> patches.dnldPatches());
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(60), () -> files.dnldRcvdFiles());
  }

  @Test
  void answersTheServersControlMessages(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1")) {
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
      // Keys are registered so the key master mailbox exists and can take the control-message
      // replies checked below.
      HttPopStub.keys(alice, "alice", "pw1");
      Path config = stub.drop("alice", "1", SecureInfo.NEWCFG_SUBJECT, "");
      Files.createDirectories(config.resolve("attachments"));
      // The new configuration sets Lag to 7, replacing the Lag=0 that install wrote.
      Files.writeString(config.resolve("attachments/newconfig.cfg"), "Lag=7\n");
      Path patch = stub.drop("alice", "2", SecureInfo.PATCH_SUBJECT, "");
      Files.createDirectories(patch.resolve("attachments"));
      Files.writeString(patch.resolve("attachments/fix.txt"), "patched");
      stub.drop("alice", "3", SecureInfo.WHOAMI_SUBJECT, "");
      stub.drop("alice", "4", SecureInfo.LISTDIR_SUBJECT, "");
      // A 3000-byte file appears as 2 KB in the listing: 3000 / 1024 = 2.93, truncated to 2.
      Files.write(alice.resolve("three.bin"), new byte[3000]);

      HttPopStub.collect(alice);

      assertTrue(Files.readAllLines(alice.resolve(SecureInfo.SETTINGS_FILE_NAME)).contains("Lag=7"));
      // The patch attachment is saved under the install's patch folder.
      assertEquals("patched", Files.readString(alice.resolve("patch/fix.txt")));
      String keymaster = stub.mailText("keymaster");
      assertTrue(keymaster.contains("Whoami from alice") && keymaster.contains("Username        : alice"), keymaster);
      assertTrue(keymaster.contains("three.bin (2 KB, "), keymaster);
      // Every control message was removed from the mailbox once it had been handled.
      assertEquals(0, stub.data.resolve("mail/alice").toFile().list().length);
    }
  }
}
