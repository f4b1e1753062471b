/*
 * Drives the log dialogs directly. Each test writes a log file or database in a temporary folder,
 * opens the dialog on it, reaches its private fields by reflection and clicks its buttons. It then
 * checks the rows shown by the dialog's TableSorter or JTable and any files the dialog wrote. The
 * clear test answers a modal confirmation by polling open windows from the test thread.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priraria.secure.gui.HL7LogDialog;
import com.priraria.secure.gui.LogDialog;
import com.priraria.secure.settings.SecureInfo;

import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogDialogsTest {

  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(owner);
  }

  /**
   * Builds one report-log line: the received time, then ~-separated "Key: value" fields, ending in
   * CRLF.
   */
  static String line(String received, String provider) {
    return received + "~Referrer: Dr Jones~Patient: SMITH, John~Test: CT Chest~Performed: 01/02/2026~Provider: "
        + provider + "~RunNumber: 0~Username: alice~\r\n";
  }

  @Test
  void receivedReportsAreListedAndFilteredByDateAndProvider(@TempDir Path folder) throws Exception {
    System.setProperty("popper.BaseDir", folder.toString());
    // the middle line's patient holds the delimiter, which leaves a token shorter than its prefix
    Files.writeString(folder.resolve(SecureInfo.REPORT_LOG_NAME), line("01/02/2026 10:00:00", "Acme Radiology")
        + line("02/02/2026 09:00:00", "Acme Radiology").replace("SMITH, John", "SMITH~J")
        + line("05/03/2026 11:30:00", "City Pathology"));
    // popper.BaseDir is set before the dialog is built.
    LogDialog dialog = new LogDialog();
    TableSorter rows = field(dialog, "sorter");
    AbstractButton list = field(dialog, "btnList");

    list.doClick();
    // Only two rows appear: the malformed middle line is left out, as the provider filter below
    // also shows.
    assertEquals(2, rows.getRowCount());
    ((JTextField) field(dialog, "tfStartDate")).setText("01/03/2026");
    // The start date falls after the first two lines' dates, so only the third line remains.
    list.doClick();
    assertEquals(1, rows.getRowCount());
    // Column 5 holds the provider.
    assertEquals("City Pathology", rows.getValueAt(0, 5));

    ((JTextField) field(dialog, "tfStartDate")).setText("");
    ((JComboBox<?>) field(dialog, "cbProvider")).setSelectedItem("Acme Radiology");
    // With the date filter cleared, only the provider filter applies.
    list.doClick();
    assertEquals(1, rows.getRowCount());
    // Column 0 shows the received time reformatted from day/month/year to year-month-day.
    assertEquals("2026-02-01 10:00:00", rows.getValueAt(0, 0));
    dialog.dispose();
  }

  @Test
  void sentHl7ShowsTheReceivedMarkAndClearEmptiesTheLog(@TempDir Path folder) throws Exception {
    String path = folder.resolve(SecureInfo.SENT_HL7_LOG_DB).toString();
    Database db = new Database(path);
    db.createRecord("~H.result42.2026020110000000", "20260201", "Acme Radiology", "DOE^Jane", "CT", "Dr Test");
    // Marking the record as received fills the mark and time columns checked below.
    db.setReceived("~H.result42.2026020110000000", 2026020111000000L);
    db.close();

    HL7LogDialog dialog = new HL7LogDialog(path);
    TableSorter rows = field(dialog, "sorter");
    assertEquals(1, rows.getRowCount());
    // The received mark in column 5 is the Integer 1.
    assertEquals(1, rows.getValueAt(0, 5));
    assertEquals("2026-02-01 11:00:00", rows.getValueAt(0, 6));
    assertEquals("Log file loaded", ((JLabel) field(dialog, "statusLabel")).getText());
    assertTrue(((AbstractButton) field(dialog, "printButton")).isEnabled());

    AbstractButton clear = field(dialog, "clearButton");
    // The click runs later on the event thread, because the confirmation it opens is modal and
    // would otherwise block the test thread.
    EventQueue.invokeLater(clear::doClick);
    // Polls every 100 ms, for about 10 seconds at most, and presses Yes on a showing Delete
    // Confirmation dialog until the sorter has no rows.
    for (int i = 0; rows.getRowCount() > 0; i++) {
      assertTrue(i < 100, "the log was not cleared");
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && "Delete Confirmation".equals(((JDialog) w).getTitle())) {
          clickButton(((JDialog) w).getContentPane(), "Yes");
        }
      }
      Thread.sleep(100);
    }
    // The database is reopened to show the records were deleted, not just hidden.
    db = new Database(path);
    assertEquals(0, db.getRecords().size());
    db.close();
    dialog.dispose();
  }

  /**
   * Walks the container tree depth first and schedules a click on each button with that text. A
   * matching button's own children are not searched.
   */
  static void clickButton(java.awt.Container container, String text) throws Exception {
    for (java.awt.Component c : container.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
        EventQueue.invokeLater(((AbstractButton) c)::doClick);
      } else if (c instanceof java.awt.Container) {
        clickButton((java.awt.Container) c, text);
      }
    }
  }

  @Test
  void markAsFailedMarksAnUnreceivedReport(@TempDir Path folder) throws Exception {
    // The file starts with a blank line, then holds one sent-report line with a run number and no
    // receipt yet.
    Files.writeString(folder.resolve(SecureInfo.SENTREPORT_LOG_NAME), "\r\n2026010112000000~Email: alice@securemail.example"
        + "~Referrer: Dr Jones~Patient: SMITH, John~Test: CT Chest~Performed: 01/01/2026~Author: Dr Who~RunNumber: 3~\r\n");
    SendLogDialog dialog = new SendLogDialog(folder.toString());
    JTable table = field(dialog, "tblData");
    AbstractButton markOff = field(dialog, "btnMarkOff");
    ((AbstractButton) field(dialog, "listButton")).doClick();
    // Column 1 shows "-" for a report that has no receipt.
    assertEquals("-", table.getValueAt(0, 1));

    // Selecting the row and clicking run together on the event thread, so the click sees the
    // selection; invokeAndWait returns after both.
    EventQueue.invokeAndWait(() -> {
      table.setRowSelectionInterval(0, 0);
      markOff.doClick();
    });

    // The marked row's receipt column gains a trailing " *".
    assertTrue(table.getValueAt(0, 1).toString().endsWith(" *"));
    // The marked-off log records the report's timestamp key.
    assertTrue(Files.readString(folder.resolve(SecureInfo.MARKEDOFFLOG_HF_NAME)).contains("2026010112000000"));

    // listLast reads the receipts kept in the dialog's folder
    Files.writeString(folder.resolve(SecureInfo.RECEIPTLOG_HF_NAME), "2026010112000000|2026010113000000\n");
    // A receipt line pairs the report's key and a time with '|'. listLast then shows the report as
    // Ack'd in column 3 of its first row.
    assertEquals("Ack'd", ((java.util.Vector<?>) dialog.listLast(5, "* All Doctors *").get(0)).get(3));
    dialog.dispose();
  }
}
