/*
 * End-to-end tests of sending, each run against a local HttPopStub mail server and installs that
 * HttPopStub creates in a temporary folder. The HL7 tests put files in an install's encrypt
 * folder, run a collection, and then read that install's error.log and its sent-HL7 log database.
 * The receipt test depends on call order: the sender collects and logs the send with received 0,
 * the receiver collects the report, and a second collection by the sender sets received to 1.
 * PMSend and PMClientSend run in child JVMs, so their exit codes and dialogs can be checked
 * without ending the test JVM.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendingTest {

  /**
   * Three HL7 segments, each ended by a carriage return as HL7 v2 requires. The sixth MSH field,
   * the receiving facility "RecvFac", is the provider name that the tests map to a user in the
   * server's providers file.
   */
  static final String HL7 = "MSH|^~\\&|SIRJ|SendFac|RecvApp|RecvFac|20120328162151|0007|ORU^R01^ORU_R01|42629|P|2.3.1|\r"
      + "PID|1||43.01453401^^^^PROMED||DOE^Jane||19680806|F|||1/10 Sample St^SAMPLETOWN^^^2000||5550 0101|5550 0102|\r"
      + "OBR|1||43.511560|ASPIRAT^ASPIRATION UNDER CT GUIDANCE^^^BODY||20120328103000|20120328103000|||||||||34826346^Test^Test^^^Dr|\r";

  @Test
  void anHl7ExportReachesItsProviderAndItsReceiptMarksTheLog(@TempDir Path tmp) throws Exception {
    // Accounts are given as "user|password", the same form as the lines of the stub's accounts
    // file.
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1", "bob|pw2")) {
      // Maps the receiving facility to the receiving user; the second test shows that without this
      // line the provider lookup fails.
      Files.writeString(stub.data.resolve("providers"), "RecvFac|alice\n");
      Path alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
      // The sender needs the receiver's public key on the server, as the second test shows, so
      // both installs get keys.
      HttPopStub.keys(alice, "alice", "pw1");
      Path bob = HttPopStub.install(tmp.resolve("bob"), "bob", "pw2");
      HttPopStub.keys(bob, "bob", "pw2");
      Path export = Files.createDirectories(bob.resolve(SecureInfo.ENCRYPT_DIR_NAME)).resolve("result42.hl7");
      Files.writeString(export, HL7);
      // a file that can't be sent does not stop the others
      Files.writeString(export.resolveSibling("result43"), HL7);

      // The sender's collection sends result42.hl7 and removes it from the folder; it logs an
      // error for result43, and sending goes on.
      HttPopStub.collect(bob);
      assertTrue(Files.notExists(export));
      assertTrue(Files.readString(bob.resolve("error.log")).contains("Error sending result43"));
      Database sent = new Database(bob.resolve(SecureInfo.SENT_HL7_LOG_DB).toString());
      List<HL7History> rows = sent.getRecords();
      sent.close();
      // Only the file that was sent gets a log row.
      assertEquals(1, rows.size());
      // The row's identifier starts with "~H." followed by the file name without its extension.
      assertTrue(rows.get(0).identifier.startsWith("~H.result42."));
      // Received stays 0 until a receipt comes back.
      assertEquals(0, rows.get(0).received);

      HttPopStub.collect(alice);
      // The receiver's collection writes the delivered report to reports/PM1.HL7.
      assertTrue(Files.readString(alice.resolve("reports/PM1.HL7")).startsWith("MSH|"));

      HttPopStub.collect(bob);
      // The database is opened again so that the row's value after the receipt is read.
      sent = new Database(bob.resolve(SecureInfo.SENT_HL7_LOG_DB).toString());
      assertEquals(1, sent.getRecords().get(0).received);
      sent.close();
    }
  }

  @Test
  void anUnknownProviderOrKeyLeavesItsFilesInPlace(@TempDir Path tmp) throws Exception {
    // No providers file is written at first, so the lookup of RecvFac fails.
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "bob|pw2")) {
      Path bob = HttPopStub.install(tmp.resolve("bob"), "bob", "pw2");
      HttPopStub.keys(bob, "bob", "pw2");
      Path outbound = Files.createDirectories(bob.resolve(SecureInfo.ENCRYPT_DIR_NAME));
      Files.writeString(outbound.resolve("first.hl7"), HL7);
      Files.writeString(outbound.resolve("second.hl7"), HL7);

      // Both files must stay in the folder after each failed attempt, so they can be sent once the
      // provider or key exists.
      HttPopStub.collect(bob);

      assertTrue(Files.exists(outbound.resolve("first.hl7")) && Files.exists(outbound.resolve("second.hl7")));
      assertTrue(Files.readString(bob.resolve("error.log")).contains("Unable to find provider: RecvFac"));

      // A provider whose user has no key on the server
      Files.writeString(stub.data.resolve("providers"), "RecvFac|carol\n");
      HttPopStub.collect(bob);
      assertTrue(Files.exists(outbound.resolve("first.hl7")) && Files.exists(outbound.resolve("second.hl7")));
      assertTrue(stub.mailText("keymaster").contains("Unable to find a valid key for RecvFac"), stub.mailText("keymaster"));
    }
  }

  /**
   * Runs PMSend in a child JVM on the test classpath and returns its exit code. The install folder
   * is passed through lax.root.install.dir, and the child's output goes to the test's output.
   */
  static int pmSend(Path folder, String... args) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    List<String> command = new java.util.ArrayList<>(List.of(java, "-Dlax.root.install.dir=" + folder, "-cp",
        System.getProperty("java.class.path"), "com.priraria.secure.PMSend"));
    command.addAll(List.of(args));
    return new ProcessBuilder(command).inheritIO().start().waitFor();
  }

  /** Starts PMClientSend and cancels the folder chooser that its first run shows. */
  public static class CancelledFirstRun {
    public static void main(String[] args) {
      // Daemon thread that polls every 200 ms. A showing file chooser is cancelled, and any other
      // showing dialog is disposed; both actions run on the event thread.
      Thread canceller = new Thread(() -> {
        while (true) {
          for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w.isShowing() && w instanceof javax.swing.JDialog) {
              // Expects the chooser to be the first child of the dialog's content pane.
              java.awt.Component pane = ((javax.swing.JDialog) w).getContentPane().getComponent(0);
              if (pane instanceof javax.swing.JFileChooser) {
                java.awt.EventQueue.invokeLater(((javax.swing.JFileChooser) pane)::cancelSelection);
              } else {
                java.awt.EventQueue.invokeLater(w::dispose);
              }
            }
          }
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            return;
          }
        }
      });
      // As a daemon, the poller never keeps the JVM alive after PMClientSend ends.
      canceller.setDaemon(true);
      canceller.start();
      PMClientSend.main(args);
    }
  }

  @Test
  void pmClientSendStopsWhenItsFirstRunIsCancelled(@TempDir Path tmp) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Setting user.home to the empty temporary folder makes the child see a first run. Its output
    // goes to out.txt, where the check for "Exception" reads it.
    Process send = new ProcessBuilder(java, "-Duser.home=" + tmp, "-cp", System.getProperty("java.class.path"),
        CancelledFirstRun.class.getName(), "alice@medmail.example", "report.pit")
        .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
    boolean ended = send.waitFor(60, TimeUnit.SECONDS);
    // Kills a child that is still running after the 60 s wait.
    send.destroyForcibly();
    String out = Files.readString(tmp.resolve("out.txt"));
    // ended is tested first, so exitValue is only read for a process that has ended.
    assertTrue(ended && send.exitValue() == 1 && !out.contains("Exception"), out);
  }

  @Test
  void pmSendQueuesAReportThatOnlyAnActivatedSenderSends(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "alice|pw1", "bob|pw2")) {
      Path bob = HttPopStub.install(tmp.resolve("bob"), "bob", "pw2");
      Path report = Files.writeString(tmp.resolve("report.pit"), HttPopCollectionTest.PIT);
      String address = "alice@" + SecureInfo.DOMAIN;

      // Exit codes: 2 for a recipient outside SecureInfo.DOMAIN, 3 for a missing report file, and
      // 9 when the report is queued.
      assertEquals(2, pmSend(bob, "alice@elsewhere.example", report.toString()));
      assertEquals(3, pmSend(bob, address, tmp.resolve("missing.pit").toString()));
      assertEquals(9, pmSend(bob, address, report.toString()));
      Path queued = bob.resolve(SecureInfo.ENCRYPT_DIR_NAME).resolve("report.pit");
      // The queued copy starts with a MsgRecipient header line ended by CRLF, followed by the
      // report text.
      assertTrue(Files.readString(queued).startsWith("MsgRecipient=" + address + "\r\n001 Acme Radiology"));
      // A second send of the same report, while the first is still queued, gives 4.
      assertEquals(4, pmSend(bob, address, report.toString()));

      // bob holds no report-sender activation, so the collection leaves the report queued
      HttPopStub.collect(bob);
      assertTrue(Files.exists(queued));
      // An empty mailbox text means nothing was delivered to the recipient.
      assertEquals("", stub.mailText("alice"));
    }
  }
}
