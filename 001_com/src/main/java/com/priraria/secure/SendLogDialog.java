/*
 * Shows a modal dialog listing sent reports read from a delimited log in the given directory, each
 * joined with two hash files keyed by the raw sent timestamp: one holds a receipt time, the other
 * a time the report was marked as failed. The constructor fills the column vectors, builds the
 * widgets and loads every log line into vecLogData. List filters vecLogData into vecTableData by
 * date range, address, receipt state and author. The JTable reads vecTableData through
 * MyDataModel, which holds that same vector, wrapped in a TableSorter. Print Preview renders
 * vecTableData as HTML in a second dialog, and Mark As Failed stores the current time in the
 * marked-off hash file and reruns the list.
 */
package com.priraria.secure;

import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class SendLogDialog extends JDialog {

  BorderLayout borderLayout1 = new BorderLayout();
  JScrollPane logScrollPane = new JScrollPane();
  JEditorPane logEdPane = new JEditorPane();
  JPanel controlPanel = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();

  JTextField dateStartField = new JTextField();
  JTextField dateEndField = new JTextField();
  JLabel dateStartLabel = new JLabel();
  JLabel dateEndLabel = new JLabel();
  JButton listButton = new JButton();
  JLabel addressLabel = new JLabel();
  JTextField addressField = new JTextField();
  JButton printButton = new JButton();
  JButton helpButton = new JButton();

  private HtmlInfoDialog hid = new HtmlInfoDialog();
  /**
   * One Vector per usable log line: 0 raw sent stamp, 1 address, 2 formatted sent time, 3 received
   * text, 4 to 7 the Referrer, Patient, Test and Performed fields, 8 author, 9 run number as
   * Integer.
   */
  Vector vecLogData = new Vector();
  Vector vecColumnNames = new Vector();
  Vector vecColumnClasses = new Vector();
  Vector vecTableColumnNames = new Vector();
  /**
   * Rows passing the current filter; MyDataModel keeps a reference to this same Vector, so
   * refilling it changes the table once the model fires a change.
   */
  Vector vecTableData = new Vector();
  private String stLogName;
  private String stReceiptHashFileName;
  private String stMarkedOffHashFileName;
  JLabel statusLabel = new JLabel();
  /**
   * Format of the raw stamps used as keys in the log and both hash files; formatting yields 16
   * digits, or 17 when the milliseconds reach three digits.
   */
  private SimpleDateFormat sdfLong = new SimpleDateFormat("yyyyMMddHHmmssSS");
  private SimpleDateFormat sdfNice = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Maps a raw sent stamp to the raw stamp of its receipt.
   */
  private HashFile hfRLReceipt;
  /**
   * Maps a raw sent stamp to the raw stamp at which it was marked as failed; written by
   * btnMarkOff_actionPerformed.
   */
  private HashFile hfRLMarkedOff;
  /**
   * Set by the first completed performLogQuery; printButton_actionPerformed refuses to preview
   * until then.
   */
  private boolean blSomethingDisplayed = false;
  JButton closeButton = new JButton();
  JComboBox displayCombo = new JComboBox();
  private Vector vecAuthors = new Vector();
  /**
   * Indexes into displayCombo: setDisplayOptions inserts each label at its constant, and
   * performLogQuery compares the selected index against them.
   */
  public static int DISPLAY_ALL = 0;
  public static int DISPLAY_RECEIVED = 1;
  public static int DISPLAY_UNRECEIVED = 2;
  public static int DISPLAY_MARKED_OFF = 3;
  public static int DISPLAY_NOT_MARKED_OFF = 4;
  JLabel displayLabel = new JLabel();
  private JComboBox cbAuthors = new JComboBox();
  private JLabel lblAuthor = new JLabel();
  private MyDataModel tmData;
  private JScrollPane spData = new JScrollPane();
  private JTable tblData;
  private TableSorter sorter;
  private JPanel pnlTop = new JPanel();
  private BorderLayout borderLayout2 = new BorderLayout();
  private JPanel pnlTopButtons = new JPanel();
  private FlowLayout flowLayout1 = new FlowLayout();
  /**
   * Print preview dialog; jbInit places logScrollPane and the Print and Close buttons in it.
   */
  private JDialog jdlg;
  private JPanel pnlPrintBtm = new JPanel();
  private FlowLayout flowLayout2 = new FlowLayout();
  private JButton btnPrintTheLog = new JButton();
  private JButton btnDlgClose = new JButton();
  private JButton btnMarkOff = new JButton();

  /**
   * Steps run in a fixed order: column vectors, widgets, combo items, then the log load, and only
   * then the selection listener, because tblData is created inside jbInit.
   */
  public SendLogDialog(String logDirName) {
    // The log and both hash files are expected in the same directory under names fixed in
    // SecureInfo.
    stLogName = logDirName + File.separator + SecureInfo.SENTREPORT_LOG_NAME;
    stReceiptHashFileName = logDirName + File.separator + SecureInfo.RECEIPTLOG_HF_NAME;
    stMarkedOffHashFileName = logDirName + File.separator + SecureInfo.MARKEDOFFLOG_HF_NAME;
    System.out.println("Main Log: " + stLogName);
    System.out.println("Receipt File: " + stReceiptHashFileName);
    // Filled before jbInit because MyDataModel and the JTable built there take these vectors by
    // reference, and the table reads its column count and names when created.
    setColumnNames();
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    this.setSize(640, 480);
    this.setLocationRelativeTo(this.getParent());
    // The combo starts empty, so the items must be inserted before setSelectedIndex, which throws
    // IllegalArgumentException for an index the combo lacks.
    setDisplayOptions();
    displayCombo.setSelectedIndex(DISPLAY_ALL);
    // The Print Preview button stays visible only when os.name starts with "windows"; everywhere
    // else it is hidden.
    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
      ;
    }
    else {
      printButton.setVisible(false);
    }
    // Pressing Enter anywhere in the dialog runs List.
    this.getRootPane().setDefaultButton(listButton);

    try {
      // An IOException from opening a hash file is printed and the dialog still opens, with
      // whatever rows were loaded.
      loadLogs();
    }
    catch (IOException ioex) {
      ioex.printStackTrace();
    }

    ListSelectionModel listSelModel = tblData.getSelectionModel();
    listSelModel.addListSelectionListener(new ListSelectionListener () {
          public void valueChanged(ListSelectionEvent e) {
            doListSelectionValueChanged(e);
          }
        });

  }

  private void jbInit() throws Exception {

    // Built once and reused; printButton_actionPerformed sizes and shows it,
    // btnDlgClose_actionPerformed only hides it.
    jdlg = new JDialog(this);
    jdlg.getContentPane().setLayout(new BorderLayout());
    jdlg.setVisible(false);
    jdlg.setModal(true);
    jdlg.setTitle("Print Preview");

    logEdPane.setContentType("text/html");
    logEdPane.setText("<b>Make selections below and press List (leaving options blank will list all)</b>");
    // Disabled so the preview cannot be edited; the disabled text colour is set to black so the
    // text stays readable.
    logEdPane.setEnabled(false);
    logEdPane.setDisabledTextColor(Color.black);
    logEdPane.setEditable(false);
    this.getContentPane().setBackground(new Color(238, 238, 238));
    this.setModal(true);
    this.setTitle("Reportlink.example Sent Reports");
    this.getContentPane().setLayout(borderLayout1);
    controlPanel.setLayout(gridBagLayout1);
    dateStartField.setToolTipText("");
    dateStartField.setColumns(7);
    dateEndField.setColumns(7);
    dateStartLabel.setText("Start Date");
    dateEndLabel.setHorizontalAlignment(SwingConstants.CENTER);
    dateEndLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    dateEndLabel.setText("End Date");
    listButton.setText("List");
    listButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            listButton_actionPerformed(e);
          }
        });
    addressLabel.setText("Address:");
    addressField.setColumns(8);
    printButton.setText("Print");
    printButton.setText("Print Preview...");
    printButton.setEnabled(false);
    printButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            printButton_actionPerformed(e);
          }
        });
    helpButton.setText("Help");
    helpButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            helpButton_actionPerformed(e);
          }
        });
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    statusLabel.setText("Loading Log...");
    closeButton.setText("Close");
    closeButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            closeButton_actionPerformed(e);
          }
        });
    displayLabel.setText("Display:");
    lblAuthor.setText("Author:");
    // The model holds references to the dialog's vectors rather than copies, so later changes to
    // them show through the sorter into tblData.
    tmData = new MyDataModel(vecTableData, vecTableColumnNames, vecColumnClasses);
    sorter = new TableSorter(tmData);
    tblData = new JTable(sorter);
    tblData.getTableHeader().setReorderingAllowed(false);
    // Registers the sorter's header mouse listener on the table; column reordering is turned off
    // on the line above.
    sorter.addMouseListenerToHeaderInTable(tblData);
    pnlPrintBtm.setLayout(flowLayout2);
    btnPrintTheLog.setText("Print...");
    btnPrintTheLog.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            btnPrintTheLog_actionPerformed(e);
          }
        });
    btnDlgClose.setText("Close");
    btnDlgClose.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            btnDlgClose_actionPerformed(e);
          }
        });
    btnMarkOff.setText("jButton1");
    btnMarkOff.setEnabled(false);
    btnMarkOff.setText("Mark As Failed");
    btnMarkOff.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            btnMarkOff_actionPerformed(e);
          }
        });
    tblData.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            tblData_mouseClicked(e);
          }
        });
    tblData.addInputMethodListener(new InputMethodListener() {
          public void inputMethodTextChanged(InputMethodEvent e) {
          }
          public void caretPositionChanged(InputMethodEvent e) {
            tblData_caretPositionChanged(e);
          }
        });
    jdlg.getContentPane().add(logScrollPane, BorderLayout.CENTER);
    jdlg.getContentPane().add(pnlPrintBtm, BorderLayout.SOUTH);
    pnlPrintBtm.add(btnPrintTheLog, null);
    pnlPrintBtm.add(btnDlgClose, null);
    pnlTop.setLayout(borderLayout2);
    pnlTopButtons.setLayout(flowLayout1);
    this.getContentPane().add(controlPanel, BorderLayout.SOUTH);
    // Grid of six columns: the date labels and fields take columns 0 and 1 over two rows, address,
    // display and author put a label above a control in columns 2 to 4, and List spans both rows
    // in column 5.
    controlPanel.add(dateStartField, new GridBagConstraintsCon(1, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
    controlPanel.add(dateStartLabel, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 5), 0, 0));
    controlPanel.add(dateEndLabel, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 5), 0, 0));
    controlPanel.add(dateEndField, new GridBagConstraintsCon(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
    controlPanel.add(addressLabel, new GridBagConstraintsCon(2, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
    controlPanel.add(listButton, new GridBagConstraintsCon(5, 0, 1, 2, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    controlPanel.add(addressField, new GridBagConstraintsCon(2, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 10, 5), 0, 0));
    controlPanel.add(displayCombo, new GridBagConstraintsCon(3, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    controlPanel.add(displayLabel, new GridBagConstraintsCon(3, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
    controlPanel.add(cbAuthors, new GridBagConstraintsCon(4, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    controlPanel.add(lblAuthor, new GridBagConstraintsCon(4, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
    this.getContentPane().add(spData, BorderLayout.CENTER);
    this.getContentPane().add(pnlTop, BorderLayout.NORTH);
    pnlTop.add(statusLabel, BorderLayout.CENTER);
    pnlTop.add(pnlTopButtons, BorderLayout.EAST);
    pnlTopButtons.add(btnMarkOff, null);
    pnlTopButtons.add(helpButton, null);
    pnlTopButtons.add(printButton, null);
    pnlTopButtons.add(closeButton, null);
    spData.getViewport().add(tblData, null);
    logScrollPane.getViewport().add(logEdPane, null);

  }

  void helpButton_actionPerformed(ActionEvent e) {
    hid.setContent(SecureInfo.SENDLOG_INFO_CONTENT, SecureInfo.SENDLOG_INFO_TITLE);
    hid.setVisible(true);
  }

  /**
   * Builds the opening HTML of the preview: title, the filter values as typed (empty ones shown as
   * "[not specified]" or "[all]"), then a table header row; useBig picks font size -2 instead of
   * -3.
   */
  private String getHeader(boolean useBig) {
    String stTmp = new String();
    String stStart = dateStartField.getText();
    if (stStart.length() < 1) stStart = "[not specified]";
    String stEnd = dateEndField.getText();
    if (stEnd.length() < 1) stEnd = "[not specified]";
    String stAddress = addressField.getText();
    if (stAddress.length() < 1) stAddress = "[all]";
    String stSize = "-3";
    if (useBig) stSize = "-2";

    stTmp = "<h2>Reportlink.example Sent Reports</h2>\n";
    stTmp += "<p>Start Date: " + stStart + "<br>\n";
    stTmp += "End Date: " + stEnd + "<br>\n";
    stTmp += "Address: " + stAddress + "<br>\n";
    stTmp += "Displaying: " + (String) displayCombo.getSelectedItem() + " for " + cbAuthors.getSelectedItem() + "<br></p>\n";
    stTmp += "<table border='1' cellspacing='0' cellpadding='1'>\n<tr>\n";
    // The header cells come from vecColumnNames, whose eight names line up with the eight elements
    // that formatRow prints.
    for (int i = 0; i < vecColumnNames.size(); i++) {
      String stElement = (String) vecColumnNames.elementAt(i);
      stTmp += "<th><font size='" + stSize + "'>" + stElement + "</font></th>";
    }
    stTmp += "\n</tr>\n";
    return stTmp;
  }

  /**
   * Closes the table opened by getHeader and appends the count of rows shown.
   */
  private String getFooter(int numDisplayedResults) {
    String stRet = "</table>";
    stRet += "Number of Results: " + numDisplayedResults;
    return stRet;
  }

  /**
   * Turns one row vector into an HTML table row, using the same font size rule as getHeader.
   */
  private String formatRow(Vector vecRow, boolean useBig) {
    String stSize = "-3";
    if (useBig) stSize = "-2";

    String stTmp = "<tr>\n";
    // Starts at element 2, skipping the raw sent stamp and the address, which are not shown as
    // columns.
    for (int i = 2; i < vecRow.size(); i++) {
      String stElement = vecRow.elementAt(i).toString();
      // A value longer than 20 characters is cut: a 25-character patient field prints as its first
      // 20 characters followed by "...".
      if (stElement.length() > 20) {
        stElement = stElement.substring(0, 20) + "...";
      }
      stTmp += "<td align='center' nowrap><font size='" + stSize + "'>" + stElement + "</font></td>";
    }
    stTmp += "\n</tr>\n";

    return stTmp;
  }

  /**
   * Reopens both hash files on each call, then rebuilds vecLogData; both hash files must be loaded
   * before loadLogFile, which looks every sent stamp up in them.
   */
  public void loadLogs() throws IOException {
    //Load the logs
    vecLogData.clear();
    System.out.println("Loading: " + stReceiptHashFileName);
    hfRLReceipt = new HashFile(stReceiptHashFileName, SecureInfo.HASH_FILE_DELIMITER);
    System.err.println("Loading log file" + stLogName);
    hfRLMarkedOff = new HashFile(stMarkedOffHashFileName, SecureInfo.HASH_FILE_DELIMITER);
    loadLogFile();
  }

  /**
   * Fills vecLogData and the author list. Each line needs at least six tokens; shorter lines,
   * blank ones among them, are skipped. Fixed character counts (7, 10, 9, 6, 11) are dropped from
   * the start of fields 1 and 4 to 7. Missing author or run tokens fall back to "[Not Recorded]"
   * and 0.
   */
  private void loadLogFile() {

    cbAuthors.removeAllItems();
    // The reader is closed by try-with-resources whether the loop ends normally or on an
    // IOException.
    try (BufferedReader brLog = new BufferedReader(new FileReader(stLogName))) {
      String stTmp = new String();
      while ((stTmp = brLog.readLine()) != null) {
        Vector vecRow = new Vector();
        StringTokenizer tok = new StringTokenizer(stTmp, SecureInfo.REPORT_LOG_DELIMITER);
        // Lines with fewer than six tokens are skipped, so blank lines and truncated records add
        // no row.
        if (tok.countTokens() < 6) {
          continue;
        }
        // The first token is kept unchanged as element 0; it is the key used by both hash files
        // and by the date filter.
        String stSentTmp = tok.nextToken();
        vecRow.addElement(stSentTmp);
        // Drops the first 7 characters of the second token. A token shorter than its dropped
        // prefix makes substring throw StringIndexOutOfBoundsException, which neither catch below
        // handles.
        vecRow.addElement(tok.nextToken().substring(7));
        String stSentNice = null;
        try {
          // Reformats the raw stamp into yyyy-MM-dd HH:mm:ss; if it does not parse, the raw stamp
          // is shown as it is.
          stSentNice = sdfNice.format(sdfLong.parse(stSentTmp));
        }
        catch (ParseException pex) {
          stSentNice = stSentTmp;
        }
        vecRow.addElement(stSentNice);
        // A receipt takes precedence: the marked-off file is only consulted when no receipt exists
        // for this stamp.
        String stRcvdTmp = (String) hfRLReceipt.get(stSentTmp);
        String stRcvdNice = null;
        if (stRcvdTmp != null) {
          try {
            stRcvdNice = sdfNice.format(sdfLong.parse(stRcvdTmp));
          }
          catch (ParseException pex) {
            stRcvdNice = stRcvdTmp;
          }
        }
        else {
          // A marked-off time gets the " *" suffix, which performLogQuery, the selection listener
          // and the mark-off button test for.
          String stMarkedOffTmp = (String)hfRLMarkedOff.get(stSentTmp);
          if (stMarkedOffTmp != null) {
            try {
              stRcvdNice = sdfNice.format(sdfLong.parse(stMarkedOffTmp)) + " *";
            }
            catch (ParseException pex) {
              stRcvdNice = stMarkedOffTmp + " *";
            }
          } else {
            // "-" marks a report neither received nor marked off; it is the only state in which
            // Mark As Failed is enabled.
            stRcvdNice = "-";
          }
        }
        vecRow.addElement(stRcvdNice);
        // These four tokens become elements 4 to 7 after dropping 10, 9, 6 and 11 leading
        // characters respectively.
        vecRow.addElement(tok.nextToken().substring(10));
        vecRow.addElement(tok.nextToken().substring(9));
        vecRow.addElement(tok.nextToken().substring(6));
        vecRow.addElement(tok.nextToken().substring(11));
        // The author token must be longer than 8 characters to give a name; otherwise the row
        // keeps "[Not Recorded]".
        String stAuthor = "[Not Recorded]";
        if (tok.hasMoreTokens()) {
          String stTmpAuth = tok.nextToken();
          if (stTmpAuth.length() > 8) {
            stAuthor = stTmpAuth.substring(8);
          }
        }
        // Builds the distinct author list that fills cbAuthors after the loop.
        if (!vecAuthors.contains(stAuthor)) {
          vecAuthors.addElement(stAuthor);
        }
        vecRow.addElement(stAuthor);
        // A run token longer than 11 characters loses its first 11; a 14-character token leaves 3
        // characters to parse. A shorter token is parsed whole, and anything non-numeric gives 0,
        // which MyDataModel shows as a blank cell.
        Integer iRunNumber = new Integer(0);
        if (tok.hasMoreTokens()) {
          String stTmpRun = tok.nextToken();
          if (stTmpRun.length() > 11) {
            stTmpRun = stTmpRun.substring(11);
          }
          try {
            iRunNumber = new Integer(stTmpRun);
          }
          catch (Exception ex) {
            iRunNumber = new Integer(0);
          }
        }
        vecRow.addElement(iRunNumber);
        vecLogData.addElement(vecRow);
      }
      statusLabel.setText("Log file loaded");
    }
    catch (FileNotFoundException fnfe) {
      statusLabel.setText("No log present");
    }
    catch (IOException ioe) {
      statusLabel.setText("Error reading log file");
    }
    // Authors are listed alphabetically after "<All Authors>", the exact string performLogQuery
    // tests to skip the author filter.
    Collections.sort(vecAuthors);
    cbAuthors.addItem("<All Authors>");
    for (int i = 0; i < vecAuthors.size(); i++) {
      cbAuthors.addItem((String) vecAuthors.elementAt(i));
    }

    System.err.println("Log file contains " + vecLogData.size() + " entries");
  }

  /**
   * Two identical name lists are kept, one for the HTML header and one for the table model; the
   * class list marks the first seven columns String and Run # Integer.
   */
  private void setColumnNames() {
    vecColumnNames.addElement("Sent");
    vecColumnNames.addElement("Received");
    vecColumnNames.addElement("Referrer");
    vecColumnNames.addElement("Patient");
    vecColumnNames.addElement("Test");
    vecColumnNames.addElement("Performed");
    vecColumnNames.addElement("Author");
    vecColumnNames.addElement("Run #");
    vecTableColumnNames.addElement("Sent");
    vecTableColumnNames.addElement("Received");
    vecTableColumnNames.addElement("Referrer");
    vecTableColumnNames.addElement("Patient");
    vecTableColumnNames.addElement("Test");
    vecTableColumnNames.addElement("Performed");
    vecTableColumnNames.addElement("Author");
    vecTableColumnNames.addElement("Run #");
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new String().getClass());
    vecColumnClasses.addElement(new Integer(0).getClass());
  }

  private void setDisplayOptions() {
    displayCombo.insertItemAt("All Reports", DISPLAY_ALL);
    displayCombo.insertItemAt("Received Only", DISPLAY_RECEIVED);
    displayCombo.insertItemAt("Unreceived Only", DISPLAY_UNRECEIVED);
    displayCombo.insertItemAt("Failed", DISPLAY_MARKED_OFF);
    displayCombo.insertItemAt("All Not Failed", DISPLAY_NOT_MARKED_OFF);
  }

  /**
   * Refills vecTableData, tells the model the data changed, then reapplies the sorter's column
   * when one is set (-1 means unsorted).
   */
  void listButton_actionPerformed(ActionEvent e) {
    performLogQuery(dateStartField.getText(), dateEndField.getText(), addressField.getText(), displayCombo.getSelectedIndex());
    tmData.fireTableDataChanged();
    if (sorter.getSortColumn() != -1) {
      sorter.sortByColumn(sorter.getSortColumn(), true);
    }
    System.err.println("LogData contains " + vecLogData.size() + " lines");
    // The rows have just been replaced, so any earlier selection no longer matches and Mark As
    // Failed is turned off until a new selection enables it.
    btnMarkOff.setEnabled(false);
  }

  /**
   * The preview is rebuilt from vecTableData each time it opens, so it reflects the latest List.
   */
  void printButton_actionPerformed(ActionEvent e) {
    if (blSomethingDisplayed) {
      makePrintable();
      jdlg.setSize(600, 400);
      jdlg.setLocationRelativeTo(this);
      jdlg.setVisible(true);
    }
    else {
      statusLabel.setText("Nothing has been displayed yet");
    }
  }

  private void makePrintable() {
    StringBuffer sb = new StringBuffer("");
    sb.append(getHeader(false));
    for (int i = 0; i < vecTableData.size(); i++) {
      sb.append(formatRow((Vector)vecTableData.elementAt(i), false));
    }
    sb.append(getFooter(vecTableData.size()));
    logEdPane.setText(sb.toString());
    // Moves the caret back near the start of the freshly set HTML text.
    logEdPane.setCaretPosition(1);
  }

  /**
   * Filters vecLogData into vecTableData; each row must pass every filter in use, and an empty
   * field or "<All Authors>" turns that filter off.
   */
  private void performLogQuery(String stStart, String stEnd, String stEmail, int iDisp) {
    boolean blEmailUsed = true;
    boolean blStartDateUsed = true;
    boolean blEndDateUsed = true;
    boolean blAuthorUsed = true;
    // Cleared first, so an invalid date leaves the table empty and returns before
    // blSomethingDisplayed or the Print button change.
    vecTableData.clear();
    if (cbAuthors.getSelectedItem().equals("<All Authors>")) {
      blAuthorUsed = false;
    }
    // Only the emptiness test trims; the match below compares the text exactly as typed,
    // case-sensitive, against element 1.
    if (stEmail == null || stEmail.trim().length() < 1) {
      blEmailUsed = false;
    }
    //Typed date (DD/MM/YYYY or YYYY-MM-DD) to a 16 digit timestamp bound: YYYYMMDD + 8 digits
    SimpleDateFormat sdfTyped = new SimpleDateFormat("dd/MM/yyyy");
    String stStartLong = null;
    String stEndLong = null;
    // dd/MM/yyyy is tried first, then yyyy-MM-dd; either way only the first 8 digits (yyyyMMdd)
    // are kept and eight zeros added, giving a bound at the very start of that day.
    if (stStart != null && stStart.trim().length() >= 1) {
      try {
        stStartLong = sdfLong.format(sdfTyped.parse(stStart));
        stStartLong = stStartLong.substring(0, 8);
        stStartLong += "00000000";
      }
      catch (ParseException pex) {
        try {
          SimpleDateFormat sdfYMd = new SimpleDateFormat("yyyy-MM-dd");
          stStartLong = sdfLong.format(sdfYMd.parse(stStart));
          stStartLong = stStartLong.substring(0, 8);
          stStartLong += "00000000";
        }
        catch (ParseException pex2) {
          statusLabel.setText("'" + stStart + "' is an invalid start date");
          return;
        }
      }
    }
    else {
      blStartDateUsed = false;
    }
    // The end bound uses eight nines instead, so every stamp from that day sorts at or before it.
    if (stEnd != null && stEnd.trim().length() >= 1) {
      try {
        stEndLong = sdfLong.format(sdfTyped.parse(stEnd));
        stEndLong = stEndLong.substring(0, 8);
        stEndLong += "99999999";
      }
      catch (ParseException pex) {
        try {
          SimpleDateFormat sdfYMd = new SimpleDateFormat("yyyy-MM-dd");
          stEndLong = sdfLong.format(sdfYMd.parse(stEnd));
          stEndLong = stEndLong.substring(0, 8);
          stEndLong += "99999999";
        }
        catch (ParseException pex2) {
          statusLabel.setText("'" + stEnd + "' is an invalid end date");
          return;
        }
      }
    }
    else {
      blEndDateUsed = false;
    }
    for (int i = 0; i < vecLogData.size(); i++) {
      boolean displayMe = true;
      Vector vecTmp = (Vector) vecLogData.get(i);
      String stKey = (String) vecTmp.get(0);
      String stEmailTmp = (String) vecTmp.get(1);
      String stAuthTmp = (String) vecTmp.get(8);
      // Received text decides the display mode: Unreceived keeps only "-", Failed only the " *"
      // rows, Received keeps the rest, and All Not Failed keeps everything without " *".
      if (iDisp != DISPLAY_ALL) {
        displayMe = false;
        String stRcvdTmp = (String) vecTmp.get(3);
        if (iDisp == DISPLAY_UNRECEIVED && stRcvdTmp.compareTo("-") == 0) {
          displayMe = true;
        }else if( iDisp == DISPLAY_MARKED_OFF && stRcvdTmp.endsWith(" *")){
          displayMe = true;
        }else if (iDisp == DISPLAY_RECEIVED && stRcvdTmp.compareTo("-") != 0 && !stRcvdTmp.endsWith(" *")) {
          displayMe = true;
        }else if (iDisp==DISPLAY_NOT_MARKED_OFF && !stRcvdTmp.endsWith(" *")){
          displayMe=true;
        }

      }
      if(blEmailUsed && (stEmailTmp==null || stEmailTmp.compareTo(stEmail)!=0)){
        displayMe=false;
      }
      if (blAuthorUsed && (stAuthTmp==null || !stAuthTmp.equals(cbAuthors.getSelectedItem()))) {
        displayMe = false;
      }
      // String comparison works as a time comparison because the keys and the bounds are digit
      // strings that begin with yyyyMMdd; a key equal to the start bound is excluded.
      if (blStartDateUsed && stKey.compareTo(stStartLong) <= 0) {
        displayMe = false;
      }
      if (blEndDateUsed && stKey.compareTo(stEndLong) > 0) {
        displayMe = false;
      }
      if (displayMe) {
        vecTableData.addElement(vecTmp);
      }
    }
    // Set even when no row matched, so an empty result can still be previewed.
    blSomethingDisplayed = true;
    printButton.setEnabled(true);
  }

  /**
   * Standalone use reads the log from the working directory; show blocks because the dialog is
   * modal, then the process exits.
   */
  public static void main(String[] args) {
    SendLogDialog sld = new SendLogDialog(".");
    sld.show();
    System.exit(0);
  }

  void closeButton_actionPerformed(ActionEvent e) {
    dispose();
  }

  private DefaultTableModel getDataModel(final Vector myData, final Vector myNames) {

    System.err.println("Rows: " + myData.size() + ", Cols: " + myNames.size());
    DefaultTableModel dataModel = new DefaultTableModel(myData, myNames) {
          public int getColumnCount() {
            return myNames.size();
          }
          public int getRowCount() {
            try {
              return myData.size();
            } catch (NullPointerException npe) {
              return 0;
            }
          }
          public Object getValueAt(int row, int col) {
            col += 2;
            return ((Vector)myData.elementAt(row)).elementAt(col);
          }
          public String getColumnName(int column) {
            return (String) myNames.get(column);
          }
          public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
          }
          public boolean isCellEditable(int row, int col) {
            return false;
          }
          public void setValueAt(Object aValue, int row, int column) {
            column += 2;
            if (isCellEditable(row, column)) {
              ((Vector)myData.elementAt(row)).setElementAt(aValue, column);
            }
          }
        };
    return dataModel;
  }

  /**
   * Exposes elements 2 to 9 of each row vector as the eight table columns by adding 2 to every
   * column index.
   */
  private class MyDataModel extends DefaultTableModel {
    Vector myNames;
    Vector myData;
    Vector myClasses;

    private MyDataModel(Vector vecMyData, Vector vecMyNames, Vector vecMyClasses) {
      myData = vecMyData;
      myNames = vecMyNames;
      myClasses = vecMyClasses;
    }

    public int getColumnCount() {
      return myNames.size();
    }
    /**
     * This can run from the DefaultTableModel constructor before myData is assigned; the
     * NullPointerException case then reports zero rows.
     */
    public int getRowCount() {
      try {
        return myData.size();
      }
      catch (NullPointerException npe) {
        return 0;
      }
    }
    /**
     * Model column 7 becomes element 9, the run number; a run number of 0 returns null so the cell
     * shows blank.
     */
    public Object getValueAt(int row, int col) {
      col += 2;
      if (col == 9) { // Run #
        int tmp = ( (Integer) ( (Vector) myData.elementAt(row)).elementAt(col)).intValue();
        if (tmp == 0) return null;
      }
      return ( (Vector) myData.elementAt(row)).elementAt(col);
    }
    public String getColumnName(int column) {
      return (String) myNames.get(column);
    }
    /**
     * Types come from vecColumnClasses rather than from cell values, so an empty table or a null
     * run cell still reports a class.
     */
    public Class getColumnClass(int c) {
      return (Class) myClasses.elementAt(c);
    }
    public boolean isCellEditable(int row, int col) {
      return false;
    }
    /**
     * Writes into the row vector shared with vecLogData and vecTableData, so the new value
     * persists for later filtering; isCellEditable is not consulted here.
     */
    public void setValueAt(Object aValue, int row, int column) {
      column += 2;
      ( (Vector) myData.elementAt(row)).setElementAt(aValue, column);
    }
  }

  /**
   * Prints the preview pane as rendered through PrintUtilities.
   */
  void btnPrintTheLog_actionPerformed(ActionEvent e) {
    PrintUtilities.printComponent(logEdPane);
  }

  void btnDlgClose_actionPerformed(ActionEvent e) {
    jdlg.setVisible(false);
  }

  /**
   * Gets the sent and received statuses of the last n log entries
   * for a specific author.
   * @param n int
   * @param stAuthor String
   * @throws Exception
   * @return Vector
   */
  public Vector listLast(int n, String stAuthor) throws Exception {
    // Dates in the result are formatted day first, e.g. a raw stamp beginning yyyyMMdd prints as
    // dd/MM/yyyy.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    // Get the receipts log
    Vector vcRcpts = new Vector();
    // The receipt hash file is read again directly here: only the part of each line before the
    // first '|' is kept, and a line without '|' makes substring throw.
    BufferedReader br = new BufferedReader(new FileReader(stReceiptHashFileName));
    String stIn;
    for (stIn = br.readLine(); stIn != null; stIn = br.readLine()) {
      vcRcpts.addElement(stIn.substring(0, stIn.indexOf('|')));
    }
    br.close();

    String stPrefix = "";
    Vector vcResult = new Vector();
    // Walks back from the newest loaded row over at most n rows: with 10 rows and n = 3, only rows
    // 9, 8 and 7 are examined, so fewer than n may match.
    int len = vecLogData.size()-1;
    for (int i = len; i >= 0 && len-i < n; i--) {
      Vector vecTmp = (Vector) vecLogData.get(i);
      String stTmpDoc = ( (String) vecTmp.elementAt(8)).toUpperCase();
      // Authors match case-insensitively; an author argument starting with "* All Doctors *"
      // accepts every row.
      if (stTmpDoc.compareTo(stAuthor.toUpperCase()) == 0 || stAuthor.startsWith("* All Doctors *")) {
        // A row without a receipt gets the "+" prefix on each of its fields and the "+Sent"
        // status; a receipted row gets "Ack'd".
        if (vcRcpts.contains(vecTmp.elementAt(0))) {
          stPrefix = "";
        }
        else {
          stPrefix = "+";
        }
        Vector vcTmp = new Vector();
        // Each result row holds the Patient and Referrer fields, the sent date, the status and the
        // author; a sent stamp that does not parse throws ParseException out of this method.
        vcTmp.addElement(stPrefix+vecTmp.elementAt(5));
        vcTmp.addElement(stPrefix+vecTmp.elementAt(4));
        vcTmp.addElement(stPrefix+sdf.format(sdfLong.parse((String) vecTmp.elementAt(0))));
        vcTmp.addElement(stPrefix==""?"Ack'd":"+Sent");
        vcTmp.addElement(stPrefix+vecTmp.elementAt(8));
        vcResult.addElement(vcTmp);
      }
    }
    return vcResult;
  }

  void tblData_mouseClicked(MouseEvent e) {

  }

  void tblData_caretPositionChanged(InputMethodEvent e) {

  }

  /**
   * Acts once the selection settles, enabling Mark As Failed only for a row whose Received column
   * is "-".
   */
  public void doListSelectionValueChanged(ListSelectionEvent e){
    if (!e.getValueIsAdjusting()){
      int index = tblData.getSelectedRow();
      if ( index >-1 && index < tblData.getRowCount()){
        String stRcvd = tblData.getValueAt(index, 1).toString();
        if (stRcvd.equals("-")){
          btnMarkOff.setEnabled(true);
        } else {
          btnMarkOff.setEnabled(false);
        }
      }
    }
  }

  /**
   * Records the current time as the marked-off stamp for the selected unreceived row, updates its
   * Received cell to the formatted time plus " *", then reruns List.
   */
  void btnMarkOff_actionPerformed(ActionEvent e) {
    int index = tblData.getSelectedRow();
    if ( index >-1 && index < tblData.getRowCount()){
      String stRcvd = tblData.getValueAt(index, 1).toString();
      if (stRcvd.equals("-")){
        tblData.getValueAt(index,0).toString();
        try {
          // MyDataModel adds 2 to the column, so a column of -2 reaches element 0, the raw sent
          // stamp that keys the hash file.
          String stSentDateStamp = (String)tblData.getValueAt(index, (0-2));
          System.out.println(stSentDateStamp);
          Date dtNow = new Date();
          String stNowStamp = sdfLong.format(dtNow);
          String stNowLog = sdfNice.format(dtNow) + " *";
          // The key is the raw sent stamp and the value a raw now stamp, the same formats
          // loadLogFile reads back.
          hfRLMarkedOff.put(stSentDateStamp, stNowStamp);
          hfRLMarkedOff.close();
          // Goes through MyDataModel.setValueAt into element 3 of the shared row, so the current
          // filter sees the " *" suffix before the list is redone.
          tblData.setValueAt(stNowLog, index, 1);
          tmData.fireTableDataChanged();
          // Rerunning List refilters with the row's new state, so under Unreceived Only the marked
          // row leaves the table.
          listButton.doClick();
        } catch (Exception ex){
          ex.printStackTrace();
        }
      } else {
        btnMarkOff.setEnabled(false);
      }
    }
  }
}
