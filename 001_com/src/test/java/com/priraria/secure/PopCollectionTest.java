/*
 * Runs collection over POP3 and SMTP against in-process GreenMail servers. Before each test, a
 * fresh server gets two users, and the install folder gets Pop server settings appended after the
 * keys install wrote. Messages to the receiving user are built with JavaMail and sent over SMTP.
 * After a collection, each test checks saved files, logs, the mail the collection sent and what is
 * left in the receiving inbox. The server is stopped after each test.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.priraria.secure.encryption.BouncyCastleCrypt;
import com.priraria.secure.encryption.BouncyCastleKeyGen;
import com.priraria.secure.settings.SecureInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PopCollectionTest {
  GreenMail mail;
  Path alice;

  @BeforeEach
  void start(@TempDir Path tmp) throws Exception {
    // Dynamic ports keep parallel runs from clashing over fixed test ports.
    mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {
        ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()});
    mail.start();
    // Each user is given an email address, a login name and a password.
    mail.setUser("alice@" + SecureInfo.DOMAIN, "alice", "pw1");
    mail.setUser("bob@" + SecureInfo.DOMAIN, "bob", "pw2");
    // install writes the base settings file and sets popper.BaseDir to the folder.
    alice = HttPopStub.install(tmp.resolve("alice"), "alice", "pw1");
    Files.writeString(alice.resolve(SecureInfo.SETTINGS_FILE_NAME), "Transport=Pop\nPopHost=127.0.0.1\nPopPort="
        + mail.getPop3().getPort() + "\nSmtpHost=127.0.0.1\nSmtpPort=" + mail.getSmtp().getPort() + "\n",
        java.nio.file.StandardOpenOption.APPEND);
  }

  @AfterEach
  void stop() {
    mail.stop();
  }

  /**
   * Builds a message from the second user to the first without sending it. Transport.send later
   * uses the session's SMTP host and port.
   */
  MimeMessage messageToAlice(String subject) throws Exception {
    Properties props = new Properties();
    props.put("mail.smtp.host", "127.0.0.1");
    props.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    MimeMessage message = new MimeMessage(Session.getInstance(props));
    message.setFrom(new InternetAddress("bob@" + SecureInfo.DOMAIN));
    message.setRecipients(Message.RecipientType.TO, "alice@" + SecureInfo.DOMAIN);
    message.setSubject(subject);
    return message;
  }

  void mailToAlice(String subject, String body, boolean receipt) throws Exception {
    MimeMessage message = messageToAlice(subject);
    if (receipt) {
      // The Disposition-Notification-To header asks for a receipt, which the test expects the
      // collection to mail back to the sender.
      message.setHeader("Disposition-Notification-To", "bob@" + SecureInfo.DOMAIN);
    }
    message.setText(body);
    Transport.send(message);
  }

  /** Mails alice a message with a text part and the given name, content pairs as attachments. */
  void mailFilesToAlice(String subject, String... files) throws Exception {
    // The files arguments come in name, content pairs: even indexes hold file names and odd
    // indexes their text.
    MimeMessage message = messageToAlice(subject);
    MimeMultipart parts = new MimeMultipart();
    MimeBodyPart text = new MimeBodyPart();
    // An empty text part comes before the attachments.
    text.setText("");
    parts.addBodyPart(text);
    for (int i = 0; i < files.length; i += 2) {
      MimeBodyPart file = new MimeBodyPart();
      file.setText(files[i + 1]);
      file.setFileName(files[i]);
      parts.addBodyPart(file);
    }
    message.setContent(parts);
    Transport.send(message);
  }

  String mailbox(String address) throws Exception {
    StringBuilder all = new StringBuilder();
    // getReceivedMessagesForDomain is given a full address here. The first-recipient check then
    // keeps only messages addressed exactly to it.
    for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessagesForDomain(address)) {
      if (m.getAllRecipients()[0].toString().equals(address)) {
        all.append(m.getSubject()).append('\n').append(m.getContent()).append('\n');
      }
    }
    return all.toString();
  }

  @Test
  void exportsAReportSendsItsReceiptAndAnswersWhoAmI() throws Exception {
    Path pgp = alice.resolve("pgp");
    // The key files are written under the install's pgp folder with fixed names, and nothing is
    // mailed to the key master as HttPopStub.keys does.
    new BouncyCastleKeyGen(pgp.resolve("alice_secret.asc").toString(), pgp.resolve("alice_public.asc").toString(), "alice")
        .generateKeyPair();
    mailToAlice(SecureInfo.REPORT_SUBJECT,
        new BouncyCastleCrypt().encrypt(Files.readString(pgp.resolve("alice_public.asc")), HttPopCollectionTest.PIT), true);
    mailToAlice(SecureInfo.WHOAMI_SUBJECT, "", false);

    HttPopStub.collect(alice);

    assertTrue(Files.readString(alice.resolve("reports/PM1.PIT")).contains("SMITH, John"));
    assertTrue(Files.readString(alice.resolve(SecureInfo.REPORT_LOG_NAME)).contains("Patient: SMITH, John~"));
    String bobs = mailbox("bob@" + SecureInfo.DOMAIN);
    // Over POP the receipt subject reads "Report Received", and it quotes the original message id.
    assertTrue(bobs.contains("Report Received") && bobs.contains("Original-Message-ID: <"), bobs);
    String keymaster = mailbox(SecureInfo.KEYMASTER);
    assertTrue(keymaster.contains("Who am i") && keymaster.contains("Username        : alice"), keymaster);
    // Both messages were removed from the inbox once handled.
    assertEquals(0, alicesMessages());
  }

  int alicesMessages() throws Exception {
    // GreenMail keeps POP mailboxes as IMAP inboxes, so this counts what is left in the receiving
    // user's inbox.
    return mail.getManagers().getImapHostManager()
        .getInbox(mail.getManagers().getUserManager().getUser("alice")).getMessageCount();
  }

  @Test
  void aMessageWithAFileThatCannotBeSavedStaysInTheMailbox() throws Exception {
    // a folder stands where one file of each message goes
    for (String taken : new String[] {"patch/a.txt", "spool/one.txt", "backup/newconfig.cfg"}) {
      // A directory, with a child inside it, at the path where a file should be saved makes that
      // save fail.
      Files.createDirectories(alice.resolve(taken).resolve("kept"));
    }
    mailFilesToAlice(SecureInfo.PATCH_SUBJECT, "a.txt", "patch A", "b.txt", "patch B");
    mailFilesToAlice(SecureInfo.SENDFILE_SUBJECT + " spool", "one.txt", "file one", "two.txt", "file two");
    mailFilesToAlice(SecureInfo.NEWCFG_SUBJECT, "newconfig.cfg", "Lag=9");

    HttPopStub.collect(alice);

    // The other file of each message is still saved.
    assertEquals("patch B", Files.readString(alice.resolve("patch/b.txt")));
    assertEquals("file two", Files.readString(alice.resolve("spool/two.txt")));
    // All three messages stay on the server, because one file from each could not be saved.
    assertEquals(3, alicesMessages());
  }

  @Test
  void aWrongPasswordIsReported() throws Exception {
    // Replacing the password in the settings file makes the POP login fail.
    Files.writeString(alice.resolve(SecureInfo.SETTINGS_FILE_NAME),
        Files.readString(alice.resolve(SecureInfo.SETTINGS_FILE_NAME)).replace("Password=pw1", "Password=bad"));
    mailToAlice(SecureInfo.REPORT_SUBJECT, "anything", false);

    HttPopStub.collect(alice);

    // POP reports the failure in this wording, which differs from the HttPop message.
    assertTrue(Files.readString(alice.resolve("error.log")).contains("Invalid username/password"));
    assertTrue(Files.notExists(alice.resolve("reports/PM1.PIT")));
  }
}
