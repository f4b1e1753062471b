/*
 * Tests Updater and UpdateFile against an update-server process started once for the class. The
 * files under server/lib are what that server offers. Each test starts from empty lib, bin,
 * updates, server/lib and server/logs folders and a one-line secure.cfg, so every test can expect
 * exactly one uploaded log. The tests check that only files that differ are listed, that a failed
 * signature or checksum rolls the update back and uploads a log marked unsuccessful, and that
 * performUpdate, rollbackUpdate and markSuccessful handle the backup, which is named by the SHA-1
 * of the old content.
 */
package au.com.priraria.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs in target/updater-run (see the pom), against stubs/UpdateServer.java on port 5000. */
class UpdaterTest {
  static final Path here = Path.of("").toAbsolutePath();
  static final Path server = here.resolve("server");
  static Process stub;

  @BeforeAll
  static void startServer() throws Exception {
    // Set before any Updater is built, so every Updater in the class uses the server on port 5000.
    System.setProperty("updater.ServerURL", "http://127.0.0.1:5000");
    Files.createDirectories(server);
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Launches the Java source file named by the updateServerSource property, with the server
    // folder as its argument; its output goes to server.out.
    stub = new ProcessBuilder(java, System.getProperty("updateServerSource"), server.toString())
        .redirectErrorStream(true).redirectOutput(here.resolve("server.out").toFile()).start();
    // Polls the port every 100 ms and rethrows the last connection error after about 30 s.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", 5000)) {
        break;
      } catch (IOException notYet) {
        if (i > 300) throw notYet;
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopServer() {
    stub.destroy();
  }

  @BeforeEach
  void cleanFolders() throws IOException {
    // Clearing server/logs as well keeps each test's uploaded log count at exactly one.
    for (String dir : new String[] {"lib", "bin", "updates", "server/lib", "server/logs"}) {
      FileUtils.deleteDirectory(here.resolve(dir).toFile());
      Files.createDirectories(here.resolve(dir));
    }
    Files.writeString(here.resolve("secure.cfg"), "Username=alice\n");
  }

  /**
   * Lower-case hex SHA-1 of the string's bytes in the default charset; for example, "abc" gives
   * a9993e364706816aba3e25717850c26c9cd0d89d.
   */
  static String sha(String content) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes()));
  }

  /** The run's one uploaded log reports a failed update and holds the given line. */
  static void assertFailureUploaded(String line) throws IOException {
    // listFiles would return null for a missing folder, but cleanFolders always creates it.
    File[] logs = server.resolve("logs").toFile().listFiles();
    assertEquals(1, logs.length);
    JSONObject log = new JSONObject(Files.readString(logs[0].toPath()));
    assertFalse(log.getBoolean("successful_update"));
    assertTrue(log.getString("log_data").contains(line), log.getString("log_data"));
  }

  @Test
  void listsOnlyTheMissingFileAndRollsBackWhenItsSignatureFails() throws Exception {
    // same.jar has identical content on both sides and is not listed. new.jar exists only on the
    // server, so it is listed, and after its signature check fails it is not left in lib.
    Files.writeString(server.resolve("lib/new.jar"), "new");
    Files.writeString(server.resolve("lib/same.jar"), "same");
    Files.writeString(here.resolve("lib/same.jar"), "same");

    Updater updater = new Updater();
    updater.checkForUpdates();
    assertEquals(1, updater.availableUpdateFiles.size());
    assertEquals("new.jar", updater.availableUpdateFiles.get(0).filename);

    updater.applyUpdates();
    assertFalse(Files.exists(here.resolve("lib/new.jar")));
    assertFailureUploaded("Signature FAILED Validation");
  }

  @Test
  void aChecksumMismatchRollsBackAndIsReported() throws Exception {
    Files.writeString(server.resolve("lib/app.jar"), "tampered");
    // The published checksum is that of other content, so the check fails and the local "old" file
    // is kept.
    Files.writeString(server.resolve("lib/app.jar.sha1"), sha("published"));
    Files.writeString(here.resolve("lib/app.jar"), "old");

    Updater updater = new Updater();
    updater.checkForUpdates();
    updater.applyUpdates();
    assertEquals("old", Files.readString(here.resolve("lib/app.jar")));
    assertFailureUploaded("app.jar failed checksum check.");
  }

  @Test
  void anUpperCaseChecksumPassesTheChecksumCheck() throws Exception {
    Files.writeString(server.resolve("lib/app.jar"), "new");
    // The failure reported is the signature check, not the checksum, so an upper-case hex checksum
    // matches.
    Files.writeString(server.resolve("lib/app.jar.sha1"), sha("new").toUpperCase());

    Updater updater = new Updater();
    updater.checkForUpdates();
    updater.applyUpdates();
    assertFailureUploaded("Signature FAILED Validation");
  }

  /** An update of lib/a.jar to "new", as checkForUpdates and downloadUpdate leave it. */
  static UpdateFile downloaded() throws Exception {
    // Builds the state that checkForUpdates and downloadUpdate would leave. The private outputFile
    // is set by reflection to updates/<sha1 of "new">, which holds "new".
    UpdateFile update = new UpdateFile();
    update.fileType = "lib";
    update.filename = "a.jar";
    update.shaSum = sha("new");
    update.requiresReplacement = true;
    assertTrue(update.shouldUpdate());
    Field outputFile = UpdateFile.class.getDeclaredField("outputFile");
    outputFile.setAccessible(true);
    outputFile.set(update, Files.writeString(here.resolve("updates").resolve(update.shaSum), "new").toFile());
    return update;
  }

  @Test
  void replacesKeepsABackupRollsBackAndMarksSuccessful() throws Exception {
    Files.writeString(here.resolve("lib/a.jar"), "old");
    // The backup is named after the replaced file plus "." and the SHA-1 of its old content.
    Path backup = here.resolve("lib/a.jar." + sha("old"));
    UpdateFile update = downloaded();

    assertTrue(update.performUpdate());
    assertEquals("new", Files.readString(here.resolve("lib/a.jar")));
    assertEquals("old", Files.readString(backup));

    // Rollback restores the old content and removes the backup.
    update.rollbackUpdate();
    assertEquals("old", Files.readString(here.resolve("lib/a.jar")));
    assertFalse(Files.exists(backup));

    UpdateFile second = downloaded();
    // lib/a.jar is "old" again after the rollback, so this update writes the same backup name.
    assertTrue(second.performUpdate());
    // markSuccessful keeps the new file and removes the backup.
    second.markSuccessful();
    assertEquals("new", Files.readString(here.resolve("lib/a.jar")));
    assertFalse(Files.exists(backup));
  }
}
