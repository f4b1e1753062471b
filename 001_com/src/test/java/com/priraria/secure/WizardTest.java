/*
 * GUI tests of SecureMailWizard against an HttPopStub server, with reflection used to reach the
 * private fields of the wizard's panels. save shows the modal wizard on its own thread, presses
 * Save and polls a condition. The first test checks the saved settings, the generated key pair and
 * its upload, the values restored on reopening, and a failed password check that keeps the wizard
 * open; it then runs NewUserCLI and SecureMailCLI as child processes in the install folder. The
 * second test checks the default save path of an extra user and a save that fails because the
 * outbox can't be created.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priraria.secure.encryption.BouncyCastleCrypt;
import com.priraria.secure.settings.SecureInfo;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WizardTest {

  /**
   * Reads a private JTextField of the advanced panel by field name; a renamed field makes
   * getDeclaredField throw NoSuchFieldException.
   */
  static JTextField advancedField(SecureMailWizard wizard, String name) throws Exception {
    Field field = wizard.advancedDialog.advancedPanel.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (JTextField) field.get(wizard.advancedDialog.advancedPanel);
  }

  /** Shows the (modal) wizard, presses Save and waits until the wizard closes or the check holds. */
  static void save(SecureMailWizard wizard, java.util.function.BooleanSupplier done) throws Exception {
    // setVisible blocks on a modal dialog until it closes, so it runs on a separate thread. The
    // loop then waits at most about 10 s (100 tries of 100 ms) for the wizard to show.
    new Thread(() -> wizard.setVisible(true)).start();
    for (int i = 0; !wizard.isShowing(); i++) {
      assertTrue(i < 100);
      Thread.sleep(100);
    }
    // invokeAndWait returns only after the click has been handled on the event thread. The
    // condition is then polled for at most 60 s (600 tries of 100 ms).
    EventQueue.invokeAndWait(() -> wizard.saveButton.doClick());
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue(i < 600, "the wizard did not finish");
      Thread.sleep(100);
    }
  }

  @Test
  void savesSettingsGeneratesAndUploadsTheKeyAndKeepsAdvancedValues(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "carol|pw3", "dave|pw4", "erin|pw5")) {
      Path folder = Files.createDirectories(tmp.resolve("install"));
      // The install folder reaches the code through lax.root.install.dir. The property stays set
      // for the rest of the JVM's tests.
      System.setProperty("lax.root.install.dir", folder.toString());
      au.com.priraria.secure.SecureMailFrame frame = new au.com.priraria.secure.SecureMailFrame(false, true);
      String cfg = folder.resolve(SecureInfo.SETTINGS_FILE_NAME).toString();

      SecureMailWizard wizard = new SecureMailWizard(frame, cfg, false, "carol", "pw3");
      advancedField(wizard, "popHostField").setText("pop.test.example");
      Field forceFormat = wizard.configPanel.getClass().getDeclaredField("chkForceFormat");
      forceFormat.setAccessible(true);
      ((javax.swing.JCheckBox) forceFormat.get(wizard.configPanel)).setSelected(true);
      Field extension = wizard.configPanel.getClass().getDeclaredField("txtExtensionType");
      extension.setAccessible(true);
      ((JTextField) extension.get(wizard.configPanel)).setText("TXT");
      // The wizard no longer showing means the save went through and closed it.
      save(wizard, () -> !wizard.isShowing());

      List<String> settings = Files.readAllLines(Path.of(cfg));
      assertTrue(settings.containsAll(List.of("Username=carol", "Password=pw3", "PopHost=pop.test.example")), settings.toString());
      assertTrue(Files.exists(folder.resolve("outbox/install.log")));
      Path secret = folder.resolve("pgp/carol_secret.asc");
      Path pub = folder.resolve("pgp/carol_public.asc");
      // The stub stores a key sent to the keymaster as "<user>_public.asc" under keys/<user>.asc,
      // so the uploaded key must equal the local public key.
      assertEquals(Files.readString(pub), Files.readString(stub.data.resolve("keys/carol.asc")));
      // Encrypts with the public key alone and decrypts with the pair, which proves the two files
      // belong together.
      String sealed = new BouncyCastleCrypt().encrypt(Files.readString(pub), "for carol only");
      assertTrue(new BouncyCastleCrypt(secret.toString(), pub.toString()).decrypt(sealed).contains("for carol only"));

      // Empty user and password make the reopened wizard take its values from the saved settings
      // file.
      SecureMailWizard reopened = new SecureMailWizard(frame, cfg, false, "", "");
      assertEquals("pop.test.example", advancedField(reopened, "popHostField").getText());
      assertEquals("TXT", reopened.configPanel.getForcedExtension());
      assertTrue(reopened.configPanel.getUseForcedExtension());
      // A wrong password for the first user makes the server's password check fail, and the status
      // label shows "Invalid User".
      reopened.configPanel.wizUserCollectionHelpers.get(0).setPassword("wrong");
      save(reopened, () -> "Invalid User".equals(reopened.configPanel.wizUserCollectionHelpers.get(0).getStatusLabel().getText()));
      Thread.sleep(1000);
      // After waiting one more second the wizard is still open, so the failed check did not close
      // it.
      assertTrue(reopened.isShowing());
      reopened.dispose();
      frame.dispose();

      // NewUserCLI runs in the install folder, as its users start it
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      // The failed save left Password=wrong in the settings file; the right password is restored
      // before the command-line runs.
      Files.writeString(Path.of(cfg), Files.readString(Path.of(cfg)).replace("Password=wrong", "Password=pw3"));
      Process cli = new ProcessBuilder(java, "-Dpopper.HttPopURL=" + SecureInfo.HTTPOP_URL, "-cp",
          System.getProperty("java.class.path"), "com.priraria.secure.NewUserCLI", "dave", "pw4")
          .directory(folder.toFile()).inheritIO().start();
      assertEquals(0, cli.waitFor());
      // NewUserCLI adds the user to MultipleUsers as "user|password;" and uploads that user's
      // public key.
      assertTrue(Files.readAllLines(Path.of(cfg)).contains("MultipleUsers=dave|pw4;"));
      assertEquals(Files.readString(folder.resolve("pgp/dave_public.asc")), Files.readString(stub.data.resolve("keys/dave.asc")));

      // A collection from the command line in the install folder answers the keymaster's check file
      stub.drop("carol", "1", SecureInfo.CHECKFILE_SUBJECT + " " + SecureInfo.SETTINGS_FILE_NAME, "");
      cli = new ProcessBuilder(java, "-Dpopper.HttPopURL=" + SecureInfo.HTTPOP_URL, "-cp",
          System.getProperty("java.class.path"), "com.priraria.secure.SecureMailCLI")
          .directory(folder.toFile()).inheritIO().start();
      assertEquals(0, cli.waitFor());
      assertTrue(stub.mailText("keymaster").contains("MultipleUsers=dave|pw4;"), stub.mailText("keymaster"));
    }
  }

  @Test
  void anExtraUserWithoutASavePathGetsTheDefaultAndAFailedSaveKeepsTheWizardOpen(@TempDir Path tmp) throws Exception {
    try (HttPopStub stub = new HttPopStub(tmp.resolve("data"), "carol|pw3")) {
      Path folder = Files.createDirectories(tmp.resolve("install"));
      System.setProperty("lax.root.install.dir", folder.toString());
      au.com.priraria.secure.SecureMailFrame frame = new au.com.priraria.secure.SecureMailFrame(false, true);
      // Sets a global SavePath and a per-user one for carol only, so the extra user dave, who is
      // helper 1, falls back to "/reports".
      Path cfg = Files.writeString(folder.resolve(SecureInfo.SETTINGS_FILE_NAME), String.join("\n", "Username=carol",
          "Password=pw3", "SavePath=/reports", "SavePath_carol=/carol", "MultipleUsers=dave|pw4;") + "\n");
      // a file stands where the outbox folder goes, so the new key can't be queued
      Files.writeString(folder.resolve(SecureInfo.OUTBOXDIR), "");

      SecureMailWizard wizard = new SecureMailWizard(frame, cfg.toString(), false, "", "");
      assertEquals("/reports", wizard.configPanel.wizUserCollectionHelpers.get(1).getSavePath());
      Field status = wizard.configPanel.getClass().getDeclaredField("labelLoading");
      status.setAccessible(true);
      javax.swing.JLabel loading = (javax.swing.JLabel) status.get(wizard.configPanel);
      // The loading label starting with "Error" marks the failed save. One second later the wizard
      // must still be showing.
      save(wizard, () -> loading.getText().startsWith("Error"));
      Thread.sleep(1000);
      assertTrue(wizard.isShowing());
      wizard.dispose();
      frame.dispose();
    }
  }
}
