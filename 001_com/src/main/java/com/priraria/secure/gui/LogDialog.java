/*
 * Shows a report log file as a sortable, filterable table in a modal dialog. loadLogFile parses
 * each delimited line into a row in logData and fills the provider, referrer and user combos with
 * the distinct values found. Pressing List runs performLogQuery, which copies matching rows into
 * vecTableData; MyDataModel reads that same Vector through the TableSorter, so the table changes
 * once the model fires a change. Print Preview renders the current rows as HTML in a second modal
 * dialog. The constructor must set up the column vectors before building the model, and build the
 * widgets before loading the file.
 */
package com.priraria.secure.gui;

import com.priraria.secure.GridBagConstraintsCon;
import com.priraria.secure.PrintUtilities;
import com.priraria.secure.TableSorter;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog whose log file path is always the popper.BaseDir system property joined with
 * SecureInfo.REPORT_LOG_NAME, so that property must be set before any instance is built.
 */
public class LogDialog extends javax.swing.JDialog
{
  JPanel buttonPanel = new JPanel();
  JButton closeButton = new JButton();
  JButton clearButton = new JButton();
  JButton infoButton = new JButton();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * logColNames and logColClasses are parallel: index i of each describes column i, which is also
   * index i of every row Vector.
   */
  private Vector logColNames = new Vector();
  private Vector logColClasses = new Vector();
  /**
   * Filtered rows shown in the table. MyDataModel holds this very Vector, so performLogQuery
   * clears and refills it in place rather than replacing it.
   */
  private Vector vecTableData = new Vector();
  /**
   * Every parsed log row, each a Vector of eight elements: table-format date, referrer, three
   * strings, provider, an Integer run number and a username.
   */
  private Vector logData = new Vector();
  private DefaultTableModel logTableModel;
  JButton printButton = new JButton();
  String logString = new String();
  /**
   * Print preview dialog owned by this one; it holds ep inside tableScroller with its own Print
   * and Close buttons.
   */
  JDialog jdlg;
  private BorderLayout borderLayout2 = new BorderLayout();
  /**
   * HTML pane that makePrintable rewrites each time a preview opens.
   */
  private JEditorPane ep = new JEditorPane();
  private JScrollPane tableScroller = new JScrollPane();
  private JScrollPane spTable = new JScrollPane();
  private JTable tblData;
  private TableSorter sorter;
  private MyDataModel tmData;
  private JPanel pnlTop = new JPanel();
  private BorderLayout borderLayout3 = new BorderLayout();
  private JLabel statusLabel = new JLabel();
  private JPanel pnlTopButtons = new JPanel();
  private JButton btnList = new JButton();
  private JPanel pnlDlgButtons = new JPanel();
  private JButton btnDlgPrint = new JButton();
  private JButton btnDlgClose = new JButton();
  private JMenuBar mbLog = new JMenuBar();
  private JMenu mnTools = new JMenu();
  private JMenuItem miProps = new JMenuItem();
  private JMenuItem miClear = new JMenuItem();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JTextField tfStartDate = new JTextField();
  private JTextField tfEndDate = new JTextField();
  private JLabel lblStartDate = new JLabel();
  private JLabel lblEndDate = new JLabel();
  private JLabel lblProvider = new JLabel();
  private JComboBox cbProvider = new JComboBox();
  private JLabel lblRef = new JLabel();
  private JComboBox cbReferrer = new JComboBox();
  private JLabel lblUser = new JLabel();
  private JComboBox cbUser = new JComboBox();

  public LogDialog()
  {
    // Must run before jbInit, because the model built there takes its column count, names and
    // classes from these vectors.
    setUpColumnHeaders();
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Runs after jbInit because it fills the combos and sets statusLabel, which must already
    // exist.
    loadLogFile(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.REPORT_LOG_NAME);
    System.err.println("LogFileLoaded, lines: " + logData.size());
    // Pressing Enter anywhere in the dialog runs the List query.
    getRootPane().setDefaultButton(btnList);
    setSize(640, 480);
    setLocationRelativeTo(getParent());
    
    // The Print Preview button is shown only when os.name starts with "windows", compared in lower
    // case.
    if(!System.getProperty("os.name").toLowerCase().startsWith("windows"))
    {
      printButton.setVisible(false);
    }
  }
  

  //Component initialization
  private void jbInit() throws Exception
  {
    jdlg = new JDialog(this);
    this.getContentPane().setBackground(new Color(238, 238, 238));
    this.setModal(true);
    this.setTitle("Priraria.net Report Log");
    this.getContentPane().setLayout(borderLayout1);
    // Chain: MyDataModel over the shared vectors, wrapped by TableSorter, shown by the JTable.
    // Clicking a header sorts through the sorter's listener.
    tmData = new MyDataModel(vecTableData, logColNames, logColClasses);
    sorter = new TableSorter(tmData);
    tblData = new JTable(sorter);
    tblData.getTableHeader().setReorderingAllowed(false);
    sorter.addMouseListenerToHeaderInTable(tblData);
    buttonPanel.setLayout(gridBagLayout1);
    closeButton.setText("Close");
    closeButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeButton_actionPerformed(e);
      }
    });
    clearButton.setText("Clear Log");
    clearButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        clearButton_actionPerformed(e);
      }
    });
    infoButton.setText("Log Info");
    infoButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        infoButton_actionPerformed(e);
      }
    });
    // Stays disabled until a query completes, because the preview prints vecTableData, which is
    // empty until then.
    printButton.setEnabled(false);
    printButton.setText("Print Preview...");
    printButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        printButton_actionPerformed(e);
      }
    });
    jdlg.getContentPane().setLayout(borderLayout2);
    ep.setContentType("text/html");
    ep.setText(logString);
    ep.setCaretPosition(0);
    ep.setEditable(false);
    pnlTop.setLayout(borderLayout3);
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    statusLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    statusLabel.setText("Reading Log File...");
    btnList.setText("jButton1");
    btnList.setText("List");
    btnList.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnList_actionPerformed(e);
      }
    });
    btnDlgPrint.setText("jButton1");
    btnDlgPrint.setText("Print...");
    btnDlgPrint.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnDlgPrint_actionPerformed(e);
      }
    });
    btnDlgClose.setText("jButton2");
    btnDlgClose.setText("Close");
    btnDlgClose.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnDlgClose_actionPerformed(e);
      }
    });
    jdlg.setModal(true);
    jdlg.setTitle("Print Preview");
    mnTools.setText("Tools");
    miProps.setText("Log Properties");
    miProps.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        miProps_actionPerformed(e);
      }
    });
    miClear.setText("Clear Log");
    miClear.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        miClear_actionPerformed(e);
      }
    });
    lblStartDate.setText("Start Date");
    lblEndDate.setText("End Date");
    lblProvider.setText("Provider");
    lblRef.setText("Referrer");
    lblUser.setText("User");
    tfEndDate.setColumns(10);
    tfStartDate.setColumns(10);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Grid layout: the date labels sit in column 0 and their text fields in column 1, start on row
    // 0 and end on row 1. Provider, referrer and user each take one column from 2 to 4, with the
    // label on row 0 and the combo on row 1. List sits in column 5 and spans both rows.
    buttonPanel.add(tfStartDate, new GridBagConstraintsCon(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(tfEndDate, new GridBagConstraintsCon(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(lblStartDate, new GridBagConstraintsCon(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    buttonPanel.add(lblEndDate, new GridBagConstraintsCon(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    buttonPanel.add(lblProvider, new GridBagConstraintsCon(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(cbProvider, new GridBagConstraintsCon(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(lblRef, new GridBagConstraintsCon(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(cbReferrer, new GridBagConstraintsCon(3, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(lblUser, new GridBagConstraintsCon(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(cbUser, new GridBagConstraintsCon(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(btnList, new GridBagConstraintsCon(5, 0, 1, 2, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 5, 3, 0), 0, 0));
    this.getContentPane().add(spTable, BorderLayout.CENTER);
    this.getContentPane().add(pnlTop, BorderLayout.NORTH);
    pnlTop.add(statusLabel, BorderLayout.CENTER);
    pnlTop.add(pnlTopButtons, BorderLayout.EAST);
    pnlTopButtons.add(printButton, null);
    pnlTopButtons.add(infoButton, null);
    pnlTopButtons.add(clearButton, null);
    pnlTopButtons.add(closeButton, null);
    spTable.getViewport().add(tblData, null);
    jdlg.getContentPane().add(tableScroller, BorderLayout.CENTER);
    jdlg.getContentPane().add(pnlDlgButtons, BorderLayout.SOUTH);
    pnlDlgButtons.add(btnDlgPrint, null);
    pnlDlgButtons.add(btnDlgClose, null);
    tableScroller.getViewport().add(ep, null);
    mbLog.add(mnTools);
    mnTools.add(miProps);
    mnTools.add(miClear);
  }

  void closeButton_actionPerformed(ActionEvent e)
  {
    dispose();
  }

  /**
   * Rebuilds vecTableData from logData. A row is kept only if it passes every active filter. A
   * combo showing its "<All ...>" entry, or an empty date field, turns that filter off.
   */
  private void performLogQuery()
  {
    boolean blProviderUsed = true;
    boolean blReferrerUsed = true;
    boolean blStartDateUsed = true;
    boolean blEndDateUsed = true;
    boolean blUserUsed = true;
    // The clear runs before the dates are validated, so an invalid date leaves the table empty
    // once the caller fires the change.
    vecTableData.clear();
    
    // These literals must match the first entries that loadLogFile adds to each combo.
    if(cbProvider.getSelectedItem().equals("<All Providers>"))
      blProviderUsed = false;
    if(cbReferrer.getSelectedItem().equals("<All Referrers>"))
      blReferrerUsed = false;
    if(cbUser.getSelectedItem().equals("<All Users>"))
      blUserUsed = false;
    String stStart = tfStartDate.getText();
    String stEnd = tfEndDate.getText();
    
    // A typed date is tried as dd/MM/yyyy and then as yyyy-MM-dd. Either way it becomes yyyy-MM-dd
    // plus a time, the same zero-padded form as column 0, so plain string comparison orders
    // entries by time.
    SimpleDateFormat sdfTyped = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd");
    
    String stStartLong = null;
    String stEndLong = null;
    if(stStart != null && stStart.trim().length() >= 1)
    {
      try
      {
        stStartLong = sdfLong.format(sdfTyped.parse(stStart));
        // A start date becomes the bound "yyyy-MM-dd 00:00:00". The test below needs a row's date
        // to be strictly greater than it, so an entry stamped exactly at midnight on that day is
        // excluded.
        stStartLong = stStartLong + " 00:00:00";
      }
      catch(ParseException pex)
      {
        try
        {
          stStartLong = sdfLong.format(sdfLong.parse(stStart));
          stStartLong = stStartLong + " 00:00:00";
        }
        catch(ParseException pex2)
        {
          // Returns without enabling printButton, so the preview stays as it was.
          statusLabel.setText("'" + stStart + "' is an invalid start date");
          return;
        }
      }
    }
    else
      blStartDateUsed = false;
    if(stEnd != null && stEnd.trim().length() >= 1)
    {
      try
      {
        stEndLong = sdfLong.format(sdfTyped.parse(stEnd));
        // An end date becomes the bound "yyyy-MM-dd 23:59:59", and rows at or before it pass, so
        // the whole end day is included.
        stEndLong = stEndLong + " 23:59:59";
      }
      catch(ParseException pex)
      {
        try
        {
          stEndLong = sdfLong.format(sdfLong.parse(stEnd));
          stEndLong = stEndLong + " 23:59:59";
        }
        catch(ParseException pex2)
        {
          statusLabel.setText("'" + stEnd + "' is an invalid end date");
          return;
        }
      }
    }
    else
      blEndDateUsed = false;

    for(int i = 0; i < logData.size(); i++)
    {
      boolean displayMe = true;
      Vector vecTmp = (Vector)logData.get(i);
      // Column positions follow the row layout built in loadLogFile: 0 date, 1 referrer, 5
      // provider, 7 username.
      String stLogDate = (String)vecTmp.get(0);
      String stRefTmp = (String)vecTmp.get(1);
      String stUserTmp = (String)vecTmp.get(7);
      String stProvTmp = (String)vecTmp.get(5);
      if(blProviderUsed && !(stProvTmp != null && stProvTmp.equals(cbProvider.getSelectedItem())))
        displayMe = false;
      // Rows with no username hold "" and so never match a chosen user.
      if(blUserUsed && !(stUserTmp != null && stUserTmp.equals(cbUser.getSelectedItem())))
        displayMe = false;
      if(blReferrerUsed && !(stRefTmp != null && stRefTmp.equals(cbReferrer.getSelectedItem())))
        displayMe = false;
      if(blStartDateUsed && !(stLogDate.compareTo(stStartLong) > 0))
        displayMe = false;
      if(blEndDateUsed && !(stLogDate.compareTo(stEndLong) <= 0))
        displayMe = false;
      // The same row Vector objects are shared between logData and vecTableData, not copied.
      if(displayMe)
        vecTableData.addElement(vecTmp);
    }
    printButton.setEnabled(true);
  }

  /**
   * Reads the file line by line into logData and builds the combo lists. Any line that throws a
   * tokenizing, substring or date-parse error is reported to stderr and dropped, because the row
   * is only stored at the end of the try block.
   */
  private void loadLogFile(String logName)
  {
    // try-with-resources closes the reader on every path, including the catch branches below.
    try (BufferedReader brLog = new BufferedReader(new FileReader(logName)))
    {
      String stTmp = new String();
      SimpleDateFormat sdfInLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      SimpleDateFormat sdfInTable = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      
      Vector vecProviders = new Vector();
      Vector vecReferrers = new Vector();
      Vector vecUsers = new Vector();
      
      while((stTmp = brLog.readLine()) != null)
      {
        try
        {
          Vector vecRow = new Vector();
          // StringTokenizer treats each character of the delimiter string as a separator and skips
          // empty tokens, so a blank line fails on the first nextToken and is dropped.
          StringTokenizer tok = new StringTokenizer(stTmp, SecureInfo.REPORT_LOG_DELIMITER);
          String stInLogDate = tok.nextToken();
          // The log stores dd/MM/yyyy HH:mm:ss. Rewriting it as yyyy-MM-dd HH:mm:ss lets column 0
          // sort by string order and compare against the query bounds.
          String stInTableDate = sdfInTable.format(sdfInLog.parse(stInLogDate));
          vecRow.addElement(stInTableDate);
          // Each field token carries a fixed-length prefix that substring drops. The offsets (10,
          // 9, 6, 11, 10, then 11 and 10) must stay in step with the log line format; a line with a
          // shorter token is skipped.
          String stRef = tok.nextToken().substring(10);
          vecRow.addElement(stRef);
          if(!vecReferrers.contains(stRef))
            vecReferrers.addElement(stRef);
          vecRow.addElement(tok.nextToken().substring(9));
          vecRow.addElement(tok.nextToken().substring(6));
          vecRow.addElement(tok.nextToken().substring(11));
          String stProvider = tok.nextToken().substring(10);
          vecRow.addElement(stProvider);
          if(!vecProviders.contains(stProvider))
            vecProviders.addElement(stProvider);
          // The run number is optional. If it is missing or does not parse as an integer, it
          // becomes 0, which MyDataModel then shows as an empty cell.
          if(tok.hasMoreTokens())
          {
            Integer nRunNumber = null;
            try
            {
              nRunNumber = new Integer(tok.nextToken().substring(11));
            }
            catch(Exception ex)
            {
              nRunNumber = new Integer(0);
            }
            vecRow.addElement(nRunNumber);
          }
          else
          {
            vecRow.addElement(new Integer(0));
          }
          // The username is optional. A missing one is stored as "" so every row keeps eight
          // elements, and "" is never added to the user combo.
          if(tok.hasMoreTokens())
          {
            String stUsername = tok.nextToken().substring(10);
            vecRow.addElement(stUsername);
            if(!vecUsers.contains(stUsername))
              vecUsers.addElement(stUsername);
          }
          else
          {
            vecRow.addElement("");
          }
          logData.addElement(vecRow);
        }
        catch(NoSuchElementException nse)
        {
          nse.printStackTrace();
        }
        catch(StringIndexOutOfBoundsException sioobe)
        {
          sioobe.printStackTrace();
        }
        catch(ParseException pe)
        {
          pe.printStackTrace();
        }
      }
      
      // Adding the "<All ...>" entry first makes it the initial selection, so a first List with no
      // choices shows every row.
      cbProvider.addItem("<All Providers>");
      // These are natural String sorts, so the order is case-sensitive, with upper-case names
      // before lower-case ones.
      Collections.sort(vecProviders);
      for(int i = 0; i < vecProviders.size(); i++)
      {
        cbProvider.addItem(vecProviders.elementAt(i));
      }
      
      cbReferrer.addItem("<All Referrers>");
      cbUser.addItem("<All Users>");
      
      Collections.sort(vecReferrers);
      Collections.sort(vecUsers);
      
      for(int i = 0; i < vecReferrers.size(); i++)
      {
        cbReferrer.addItem(vecReferrers.elementAt(i));
      }
      
      for(int i = 0; i < vecUsers.size(); i++)
      {
        cbUser.addItem(vecUsers.elementAt(i));
      }
      
      statusLabel.setText("Log file loaded");
    }
    catch(FileNotFoundException fnfe)
    {
      statusLabel.setText("The log file is not present");
      fnfe.printStackTrace();
      logData.clear();
      disableUserControls();
    }
    catch(IOException ioe)
    {
      statusLabel.setText("Error reading log file");
      ioe.printStackTrace();
      logData.clear();
    }
  }

  /**
   * Greys out the query and clear controls. Close, Log Info and the print button are left as they
   * were.
   */
  private void disableUserControls()
  {
    clearButton.setEnabled(false);
    btnList.setEnabled(false);
    tfEndDate.setEnabled(false);
    tfStartDate.setEnabled(false);
    cbProvider.setEnabled(false);
    cbReferrer.setEnabled(false);
    cbUser.setEnabled(false);
    lblEndDate.setEnabled(false);
    lblStartDate.setEnabled(false);
    lblProvider.setEnabled(false);
    lblRef.setEnabled(false);
  }

  /**
   * Builds the column names and classes in row order. Run Number is declared Integer so the JTable
   * treats that column as a number; the others are Strings.
   */
  private void setUpColumnHeaders()
  {
    logColNames.addElement("Received");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Referrer");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Patient");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Test");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Performed");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Provider");
    logColClasses.addElement(new String().getClass());
    logColNames.addElement("Run Number");
    logColClasses.addElement(new Integer(0).getClass());
    logColNames.addElement("Username");
    logColClasses.addElement(new String().getClass());
  }

  /**
   * Renders the current vecTableData rows, not logData, as an HTML table with a result count. It
   * reads the row vectors directly, so a run number of 0 prints as "0" here, while the table shows
   * it empty.
   */
  private void makePrintable()
  {
    StringBuffer sbLog = new StringBuffer("");
    sbLog.append("<html><body>\n<h2>Priraria.net Received Reports</h2>");
    sbLog.append("<table cellpadding=\"2\" border=\"1\" cellspacing=\"0\">\n<tr>\n");
    for(int i = 0; i < logColNames.size(); i++)
    {
      sbLog.append("<th><font size=\"-3\">" + (String)logColNames.elementAt(i) + "</font></th>");
    }

    sbLog.append("</tr>\n");
    for(int i = 0; i < vecTableData.size(); i++)
    {
      sbLog.append("<tr>\n");
      Vector vecRow = (Vector)vecTableData.elementAt(i);
      
      for(int j = 0; j < vecRow.size(); j++)
      {
        sbLog.append("<td><font size=\"-3\">" + vecRow.elementAt(j).toString() + "</font></td>");
      }
      sbLog.append("</tr>\n");
    }
    sbLog.append("</table>\n");
    sbLog.append("Number of Results: " + vecTableData.size() + "\n");
    sbLog.append("</body></html>");
    ep.setText(sbLog.toString());
    ep.setCaretPosition(1);
  }

  /**
   * Shows the log's size and absolute path. File.length reports 0 for a file that does not exist.
   */
  void infoButton_actionPerformed(ActionEvent e)
  {
      File lf = new File(System.getProperty("popper.BaseDir") +
                         File.separator + SecureInfo.REPORT_LOG_NAME);
      long lfLength = lf.length();
      String lfPath = lf.getAbsolutePath();
      Object[] options = {"Close"};
      int status = JOptionPane.showOptionDialog(this,
                                                "The log file is currently " + lfLength +
                                                " bytes in size\n" +
                                                "If you have log rotation software, " +
                                                "this log is located at:\n" + lfPath,
                                                "Priraria.net Log Information",
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.INFORMATION_MESSAGE,
                                                null, options, options[0]);
  }

  void clearButton_actionPerformed(ActionEvent e)
  {
    int status = 0;
    // The options are ordered "No", "Yes", so a return of 1 means Yes. Closing the dialog returns
    // -1, which counts as No.
    Object[] options = {"No",  "Yes" };
    status = JOptionPane.showOptionDialog(this,
                                          "Do you really want to clear the current log\n" +
                                          "(This cannot be undone)",
                                          "Delete Confirmation",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.WARNING_MESSAGE,
                                          null, options, options[0]);
    if(status == 1)
    {
      File lf = new File(System.getProperty("popper.BaseDir") +
                         File.separator + SecureInfo.REPORT_LOG_NAME);
      // Only the file is deleted and the preview pane emptied. logData, vecTableData and the
      // combos keep what was loaded.
      if(!lf.delete())
      {
        statusLabel.setText("Error deleting file");
      }
      else
      {
        ep.setText("");
      }
    }
  }

  /**
   * Rebuilds the HTML every time, so the preview matches the last List query. jdlg is modal, so
   * this call blocks until the preview is closed.
   */
  void printButton_actionPerformed(ActionEvent e)
  {
    makePrintable();
    jdlg.setSize(600,400);
    jdlg.setLocationRelativeTo(this);
    jdlg.setVisible(true);
  }

  /**
   * Table model that reads the dialog's shared Vectors directly instead of the superclass's own
   * data store. Rows are the Vectors in myData, and column metadata comes from the parallel name
   * and class Vectors.
   */
  private class MyDataModel extends DefaultTableModel
  {
    Vector myNames, myData, myClasses;

    private MyDataModel(Vector vecMyData, Vector vecMyNames, Vector vecMyClasses)
    {
      myData = vecMyData;
      myNames = vecMyNames;
      myClasses = vecMyClasses;
    }
    public int getColumnCount()
    {
      return myNames.size();
    }
    /**
     * Returns 0 while myData is still null instead of throwing.
     */
    public int getRowCount()
    {
      try
      {
        return myData.size();
      }
      catch(NullPointerException npe)
      {
        return 0;
      }
    }
    public Object getValueAt(int row, int col)
    {
      // Column 6 always holds an Integer, put there by loadLogFile. A run number of 0 is returned
      // as null so the cell is blank; for example, 0 shows nothing and 42 shows 42.
      if(col == 6)
      {
     //So that we don't show runnumber of 0
        int nVal = ((Integer)((Vector)myData.elementAt(row)).elementAt(col)).intValue();
        if(nVal == 0)
          return null;
      }
      return ((Vector)myData.elementAt(row)).elementAt(col);
    }
    public String getColumnName(int column)
    {
      return (String)myNames.get(column);
    }
    public Class getColumnClass(int c)
    {
      return (Class)myClasses.elementAt(c);
    }
    /**
     * Every cell is read-only, so the guarded setValueAt below never changes the data.
     */
    public boolean isCellEditable(int row, int col)
    {
      return false;
    }
    public void setValueAt(Object aValue, int row, int column)
    {
      if(isCellEditable(row, column))
      {
        ((Vector)myData.elementAt(row)).setElementAt(aValue, column);
      }
    }
  }

  /**
   * Refills vecTableData and tells listeners that the rows changed. If a sort column has been
   * chosen (getSortColumn is not -1), it sorts again on that column, always ascending.
   */
  void btnList_actionPerformed(ActionEvent e)
  {
    performLogQuery();
    tmData.fireTableDataChanged();
    if(sorter.getSortColumn() != -1)
      sorter.sortByColumn(sorter.getSortColumn(), true);
    
  }

  void btnDlgClose_actionPerformed(ActionEvent e)
  {
    jdlg.setVisible(false);
  }

  /**
   * Prints the HTML pane as built by the last makePrintable call.
   */
  void btnDlgPrint_actionPerformed(ActionEvent e)
  {
    PrintUtilities.printComponent(ep);
  }

  /**
   * Menu version of the Log Info button, with the same message and path.
   */
  void miProps_actionPerformed(ActionEvent e)
  {
      File lf = new File(System.getProperty("popper.BaseDir") +
                         File.separator + SecureInfo.REPORT_LOG_NAME);
      long lfLength = lf.length();
      String lfPath = lf.getAbsolutePath();
      Object[] options = {"Close"};
      int status = JOptionPane.showOptionDialog(this,
                                                "The log file is currently " + lfLength +
                                                " bytes in size\n" +
                                                "If you have log rotation software, " +
                                                "this log is located at:\n" + lfPath,
                                                "Priraria.net Log Information",
                                                JOptionPane.DEFAULT_OPTION,
                                                JOptionPane.INFORMATION_MESSAGE,
                                                null, options, options[0]);
  }

  /**
   * Menu version of the Clear Log button, with the same confirmation and deletion rules.
   */
  void miClear_actionPerformed(ActionEvent e)
  {
    int status = 0;
    Object[] options = {"No",  "Yes" };
    status = JOptionPane.showOptionDialog(this,
                                          "Do you really want to clear the current log\n" +
                                          "(This cannot be undone)",
                                          "Delete Confirmation",
                                          JOptionPane.DEFAULT_OPTION,
                                          JOptionPane.WARNING_MESSAGE,
                                          null, options, options[0]);
    if(status == 1)
    {
      File lf = new File(System.getProperty("popper.BaseDir") +
                         File.separator + SecureInfo.REPORT_LOG_NAME);
      if(!lf.delete())
      {
        statusLabel.setText("Error deleting file");
      }
      else
      {
        ep.setText("");
      }
    }
  }

  //Method for running this application locally
  public static void main(String args[])
  {
    // Sets popper.BaseDir before the constructor reads it. It uses lax.root.install.dir when
    // present, otherwise the current directory, in canonical form if possible and in absolute form
    // if canonicalisation throws.
    Properties props = System.getProperties();
    String stTmpBaseDir = props.getProperty("lax.root.install.dir");
    if(stTmpBaseDir == null)
    {
      try
      {
        stTmpBaseDir = new File(".").getCanonicalPath();
      }
      catch(Exception ex)
      {
        stTmpBaseDir = new File(".").getAbsolutePath();
      }
    }
    props.put("popper.BaseDir", stTmpBaseDir);
    LogDialog dialog = new LogDialog();
    // The dialog is modal, so this call blocks until it is closed.
    dialog.setVisible(true);
  }
}
