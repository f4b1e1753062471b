/*
 * Test harness for HttPop collection. The constructor writes the stub's account list, starts the
 * stub server script in a separate JVM on a free port, waits until it accepts connections and
 * points SecureInfo.HTTPOP_URL at it. install and collect both set the popper.BaseDir system
 * property, so the code under test uses the folder most recently passed to either. drop writes the
 * stub's mailbox folders directly and mailText reads them. close ends the server process.
 */
package com.priraria.secure;

import com.priraria.secure.encryption.BouncyCastleKeyGen;
import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Runs stubs/HttPopServer.java on a free port for a test, and lays out install folders for it. */
class HttPopStub implements AutoCloseable {
  /**
   * This folder holds the accounts file, the mail/<user>/<number> message folders and the stub's
   * logs and output.
   */
  final Path data;
  final int port;
  private final Process process;

  HttPopStub(Path data, String... accounts) throws Exception {
    this.data = Files.createDirectories(data);
    // The accounts file holds one user|password entry per line, in the order the test passes them.
    Files.write(data.resolve("accounts"), java.util.List.of(accounts));
    // Binding port 0 makes the system choose a free port, which is read back and released for the
    // server to bind.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The server runs on the java launcher of the JDK running the tests.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The server script runs as a single-file source program. Its path is relative to the working
    // directory, so tests must run from a folder whose parent holds stubs. All server output goes
    // to server.out in the data folder.
    process = new ProcessBuilder(java, "../stubs/HttPopServer.java", String.valueOf(port), data.toString())
        .redirectErrorStream(true).redirectOutput(data.resolve("server.out").toFile()).start();
    // The loop tries to connect every 100 ms and, after more than 300 failures (about 30 seconds),
    // throws the last connection error.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (IOException notYet) {
        if (i > 300) throw notYet;
        Thread.sleep(100);
      }
    }
    // HTTPOP_URL is a static field, so every later session in this JVM uses this stub until
    // another one is constructed.
    SecureInfo.HTTPOP_URL = "http://127.0.0.1:" + port + "/pop.php";
  }

  /** An install folder with the secure.cfg keys a HttPop collection needs. */
  static Path install(Path folder, String user, String password) throws IOException {
    Files.createDirectories(folder);
    // The settings file is replaced rather than merged. It ends with a line break so that later
    // appends start on a new line.
    Files.writeString(folder.resolve(SecureInfo.SETTINGS_FILE_NAME), String.join("\n",
        "Transport=HttPop", "Username=" + user, "Password=" + password, "BaseDir=" + folder,
        "SavePath=" + folder.resolve("reports"), "Lag=0", "Debug=0", "SequenceNumber=1", "Timeout=30",
        "ProxyHost=" + SecureInfo.DEF_PROXYHOST, "ProxyPort=80", "Disabled=0", "MultipleUsers=0",
        "HL7ExportDir=", "HL7AckDir=", "ProxyAuthType=None") + "\n");
    // The property is also set here, so code that runs between install and collect finds the
    // folder.
    System.setProperty("popper.BaseDir", folder.toString());
    return folder;
  }

  /** Generates the user's key pair into folder/pgp and registers the public key, as the wizard does. */
  static String keys(Path folder, String user, String password) throws Exception {
    Path pgp = Files.createDirectories(folder.resolve(SecureInfo.CRYPTODIR));
    String pub = pgp.resolve(SecureInfo.PUBRINGNAME(user)).toString();
    // The secret and public key rings are written as files in the pgp folder and named after the
    // user.
    new BouncyCastleKeyGen(pgp.resolve(SecureInfo.SECRINGNAME(user)).toString(), pub, user).generateKeyPair();
    String key = Files.readString(Path.of(pub));
    // The public key is mailed to SecureInfo.KEYMASTER under a subject naming its key file. It is
    // also returned so tests can encrypt reports with it.
    HttPopSession.sendMessage(SecureInfo.KEYMASTER, "OutBox Message - " + SecureInfo.PUBRINGNAME(user), key,
        null, user, password, SecureInfo.DEF_PROXYHOST, 80, null, null);
    return key;
  }

  /** Runs one collection in the folder as SecureMailCLI does. */
  static void collect(Path folder) throws Exception {
    System.setProperty("popper.BaseDir", folder.toString());
    new SecureMailSession(folder.resolve(SecureInfo.SETTINGS_FILE_NAME).toString(),
        folder.resolve(SecureInfo.SEQUENCE_FILE_NAME).toString()).initiate();
  }

  /** Drops a message into a mailbox by hand, as the server's operators do. */
  Path drop(String user, String number, String subject, String body) throws IOException {
    // Creates mail/<user>/<number> with any missing parents; the number names the message folder.
    Path message = Files.createDirectories(data.resolve("mail").resolve(user).resolve(number));
    Files.writeString(message.resolve("subject"), subject);
    Files.writeString(message.resolve("body"), body);
    // The message id is written in angle brackets with @localhost.
    Files.writeString(message.resolve("message-id"), "<" + number + "@localhost>");
    return message;
  }

  String mailText(String user) throws IOException {
    StringBuilder all = new StringBuilder();
    // listFiles returns null when the mailbox folder does not exist, which gives empty text.
    File[] messages = data.resolve("mail").resolve(user).toFile().listFiles();
    if (messages != null) {
      for (File m : messages) {
        // Each message adds its subject and then its body, each followed by a newline, in
        // listFiles order, which is not sorted.
        all.append(Files.readString(m.toPath().resolve("subject"))).append('\n')
            .append(Files.readString(m.toPath().resolve("body"))).append('\n');
      }
    }
    return all.toString();
  }

  @Override
  public void close() {
    process.destroy();
  }
}
