/*
 * Shows stored HL7 history records from a database file in a sortable table inside a modal dialog.
 * The constructor builds the column headers, then the UI, then loads the rows with
 * performLogQuery. The rows live in vecTableData, a Vector of per-row Vectors that MyDataModel
 * reads directly, so reloading means refilling that vector and firing a change event. Print
 * preview turns the same rows into HTML in an editor pane, shown in a second modal dialog whose
 * Print button prints that pane. The menu handlers work on a log file found through the
 * "popper.BaseDir" system property, which main sets before it opens the dialog.
 */
package com.priraria.secure.gui;

import com.priraria.secure.Database;
import com.priraria.secure.HL7History;
import com.priraria.secure.PrintUtilities;
import com.priraria.secure.TableSorter;
import com.priraria.secure.settings.SecureInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class HL7LogDialog extends JDialog {
    JPanel buttonPanel = new JPanel();
    JButton closeButton = new JButton();
    JButton clearButton = new JButton();
    BorderLayout borderLayout1 = new BorderLayout();
    /**
     * Column names and column classes are parallel vectors filled in the same order by
     * setUpColumnHeaders, so index i of each describes the same column.
     */
    private Vector logColNames = new Vector();
    private Vector logColClasses = new Vector();
    /**
     * MyDataModel holds this same Vector object, not a copy, so every change here shows in the
     * table once the model fires an event.
     */
    private Vector vecTableData = new Vector();
    private DefaultTableModel logTableModel;
    JButton printButton = new JButton();
    /**
     * Empty, so the preview pane starts blank until makePrintable fills it.
     */
    String logString = new String();
    /**
     * Print preview window; jbInit fills it with the editor pane and its own Print and Close
     * buttons.
     */
    JDialog jdlg;
    private BorderLayout borderLayout2 = new BorderLayout();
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
    private JPanel pnlDlgButtons = new JPanel();
    private JButton btnDlgPrint = new JButton();
    private JButton btnDlgClose = new JButton();
    private JMenuBar mbLog = new JMenuBar();
    private JMenu mnTools = new JMenu();
    private JMenuItem miProps = new JMenuItem();
    private JMenuItem miClear = new JMenuItem();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private String dbPath;

    public HL7LogDialog(String dbPath) {
        this.dbPath = dbPath;
        // The headers must exist before jbInit, because the JTable built there takes its columns
        // from the model, which reads logColNames for the column count.
        setUpColumnHeaders();

        //create user interface for log list
        try {
            // A failure here is only printed, so the dialog may still open with part of its UI
            // built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setSize(800,480);
        setLocationRelativeTo(getParent());

        // Compares the lower-cased os.name property, so any platform name beginning with "windows"
        // keeps the print button.
        if(!System.getProperty("os.name").toLowerCase().startsWith("windows"))
        {
          //hide the print button on non-Windows systems
          printButton.setVisible(false);
        }

        // Runs last, so the table, the sorter and the status label already exist when the data
        // arrives.
        performLogQuery();
    }

    private void jbInit() throws Exception {
        jdlg = new JDialog(this);
        this.getContentPane().setBackground(new Color(238, 238, 238));
        this.setModal(true);
        this.setTitle("Priraria.net Sent HL7 Log");
        this.getContentPane().setLayout(borderLayout1);
        // The model gets the dialog's own vectors, so later reloads need no new model.
        tmData = new MyDataModel(vecTableData, logColNames, logColClasses);
        // The JTable shows the sorter rather than the raw model, so the view order can differ from
        // the order in vecTableData.
        sorter = new TableSorter(tmData);
        tblData = new JTable(sorter);
        tblData.getTableHeader().setReorderingAllowed(false);
        sorter.addMouseListenerToHeaderInTable(tblData);
        buttonPanel.setLayout(gridBagLayout1);
        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeButton_actionPerformed(e);
            }
        });
        clearButton.setText("Clear Log");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearButton_actionPerformed(e);
            }
        });
        // Kept disabled until performLogQuery has loaded the rows.
        printButton.setEnabled(false);
        printButton.setText("Print Preview...");
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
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
        // The placeholder text is overwritten at once by the next call.
        btnDlgPrint.setText("jButton1");
        btnDlgPrint.setText("Print...");
        btnDlgPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnDlgPrint_actionPerformed(e);
            }
        });
        btnDlgClose.setText("jButton2");
        btnDlgClose.setText("Close");
        btnDlgClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnDlgClose_actionPerformed(e);
            }
        });
        // Being modal, the preview's setVisible call blocks until btnDlgClose hides it.
        jdlg.setModal(true);
        jdlg.setTitle("Print Preview");
        mnTools.setText("Tools");
        miProps.setText("Log Properties");
        miProps.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                miProps_actionPerformed(e);
            }
        });
        miClear.setText("Clear Log");
        miClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                miClear_actionPerformed(e);
            }
        });
        this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        this.getContentPane().add(spTable, BorderLayout.CENTER);
        this.getContentPane().add(pnlTop, BorderLayout.NORTH);
        pnlTop.add(statusLabel, BorderLayout.CENTER);
        pnlTop.add(pnlTopButtons, BorderLayout.EAST);
        pnlTopButtons.add(printButton, null);
        pnlTopButtons.add(clearButton, null);
        pnlTopButtons.add(closeButton, null);
        // Only the table goes into the main dialog; the editor pane goes into the preview dialog's
        // scroller further down.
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

    void closeButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Rebuilds every row from the database. Records are read in full and the connection is closed
     * before any row is built. The table is notified once at the end, and any column sort is
     * applied again.
     */
    private void performLogQuery() {
        // Clears the shared vector, so rows from an earlier load or from before a clear do not
        // remain.
        vecTableData.clear();

        Database db = new Database(dbPath);
        ArrayList<HL7History> logEntries = db.getRecords();
        db.close();
        for(HL7History entry : logEntries) {
            //process line into table
            Vector vecTemp = new Vector();
            // These formatters are created again for each record; the output pattern is shared by
            // the processed and the received columns.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat dfReceived = new SimpleDateFormat("yyyyMMddHHmmssSS");
            // The Date(long) constructor reads date_stamp as milliseconds since the epoch.
            Date processedTime = new Date(entry.date_stamp);
            String receivedTime = "";
            // A received_time of zero or below leaves the column blank. A positive value is read
            // as digits in the pattern yyyyMMddHHmmssSS: four digits of year, then two each for
            // month, day, hour, minute and second, then the fraction. The output keeps the date
            // and time to the second and drops the fraction.
            if (entry.received_time > 0) {
                try {
                    Date tmpRTime = dfReceived.parse(String.valueOf(entry.received_time));
                    receivedTime = df.format(tmpRTime);
                }
                catch (Exception ex) {
                    // A value that does not parse is printed and leaves the column blank, and the
                    // rest of the row is still added.
                    ex.printStackTrace();
                }
            }
            // Seven values in the same order as the headers from setUpColumnHeaders; the model
            // finds a cell by its position in this row.
            vecTemp.addElement(df.format(processedTime));
            vecTemp.addElement(entry.performed_date);
            vecTemp.addElement(entry.patient);
            vecTemp.addElement(entry.requester);
            vecTemp.addElement(entry.exams);
            vecTemp.addElement(entry.received);
            vecTemp.addElement(receivedTime);
            vecTableData.addElement(vecTemp);
        }

        //tell model data changed
        tmData.fireTableDataChanged();
        // A sort column of -1 is treated as no sort chosen; otherwise the refilled rows are sorted
        // again by that column.
        if (sorter.getSortColumn() != -1) {
            //reapply the current sort
            sorter.sortByColumn(sorter.getSortColumn(), true);
        }
        statusLabel.setText("Log file loaded");
        printButton.setEnabled(true);
    }

    private void disableUserControls()
    {
        clearButton.setEnabled(false);
    }

    /**
     * Seven columns, each declared as String, matching the seven values that performLogQuery adds
     * to each row.
     */
    private void setUpColumnHeaders() {
        logColNames.addElement("Time Processed");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Performed Date");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Patient");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Requester");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Exams");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Received");
        logColClasses.addElement((new String()).getClass());
        logColNames.addElement("Received Time");
        logColClasses.addElement((new String()).getClass());
    }

    /**
     * Builds an HTML table from the header names and from vecTableData, read directly rather than
     * through the sorter. It then loads that HTML into the preview pane. The row count printed
     * below the table is the size of vecTableData.
     */
    private void makePrintable() {
        StringBuffer sbLog = new StringBuffer("");
        sbLog.append("<html><body>\n<h2>Priraria.net Received Reports</h2>");
        sbLog.append("<table cellpadding=\"2\" border=\"1\" cellspacing=\"0\">\n<tr>\n");

        for (int i = 0; i < logColNames.size(); i++) {
            sbLog.append("<th><font size=\"-3\">" +
                         (String) logColNames.elementAt(i) + "</font></th>");
        }

        sbLog.append("</tr>\n");

        for (int i = 0; i < vecTableData.size(); i++) {
            sbLog.append("<tr>\n");
            Vector vecRow = (Vector) vecTableData.elementAt(i);

            for (int j = 0; j < vecRow.size(); j++) {
                sbLog.append("<td><font size=\"-3\">" +
                             vecRow.elementAt(j).toString() + "</font></td>");
            }

            sbLog.append("</tr>\n");
        }

        sbLog.append("</table>\n");
        sbLog.append("Number of Results: " + vecTableData.size() + "\n");
        sbLog.append("</body></html>");

        ep.setText(sbLog.toString());
        // Puts the caret near the top of the new text so the pane opens scrolled to the start.
        ep.setCaretPosition(1);
    }

    void clearButton_actionPerformed(ActionEvent e) {
        int status = 0;
        Object[] options = {"No", "Yes"};
        // showOptionDialog returns the index of the chosen option, so with {"No", "Yes"} a value
        // of 1 means Yes. Closing the window returns -1, so nothing is cleared. "No" is the
        // default button.
        status = JOptionPane.showOptionDialog(this,
                                              "Do you really want to clear the current log\n" +
                                              "(This cannot be undone)",
                                              "Delete Confirmation",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.WARNING_MESSAGE,
                                              null, options, options[0]);
        
        if (status == 1) {
            //clear the database
            Database db = new Database(dbPath);
            db.clearDB();
            // The table is reloaded only after the connection is closed, so the new query sees the
            // cleared database.
            db.close();
            //reload the table
            performLogQuery();
        }
    }

    void printButton_actionPerformed(ActionEvent e) {

        // The HTML is built fresh on each click, so the preview shows the rows as they are now.
        makePrintable();

        //show the print preview dialog
        jdlg.setSize(600, 400);
        jdlg.setLocationRelativeTo(this);
        jdlg.setVisible(true);

    }

    /**
     * A table model backed by the three vectors passed in, not by the storage of
     * DefaultTableModel. Cells come from myData as Vectors of rows, and names and classes come
     * from the column vectors.
     */
    private class MyDataModel extends DefaultTableModel {
        Vector myNames;
        Vector myData;
        Vector myClasses;

        private MyDataModel(Vector vecMyData, Vector vecMyNames,
                            Vector vecMyClasses) {
            myData = vecMyData;
            myNames = vecMyNames;
            myClasses = vecMyClasses;
        }

        public int getColumnCount() {
            return myNames.size();
        }

        public int getRowCount() {
            // The superclass constructor runs before myData is assigned. A call made in that
            // window finds a null vector, and this reports 0 rows instead of throwing.
            try {
                return myData.size();
            } catch (NullPointerException npe) {
                return 0;
            }
        }

        public Object getValueAt(int row, int col) {
            return ((Vector) myData.elementAt(row)).elementAt(col);
        }

        public String getColumnName(int column) {
            return (String) myNames.get(column);
        }

        public Class getColumnClass(int c) {
            return (Class) myClasses.elementAt(c);
        }

        /**
         * No cell can be edited, so the table never starts an editor.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public void setValueAt(Object aValue, int row, int column) {
            // Since isCellEditable is always false, this never writes to the row vectors.
            if (isCellEditable(row, column)) {
                ((Vector) myData.elementAt(row)).setElementAt(aValue, column);
            }
        }
    }

    void btnDlgClose_actionPerformed(ActionEvent e) {
        jdlg.setVisible(false);
    }

    void btnDlgPrint_actionPerformed(ActionEvent e) {
        // Prints the editor pane holding the HTML from makePrintable.
        PrintUtilities.printComponent(ep);
    }

    void miProps_actionPerformed(ActionEvent e) {
        //tell them the file's size
        File lf = new File(System.getProperty("popper.BaseDir") + File.separator +
                           SecureInfo.REPORT_LOG_NAME);
        // File.length gives 0 when the file does not exist, so a missing log shows as 0 bytes.
        long lfLength = lf.length();
        String lfPath = lf.getAbsolutePath();

        Object[] options = {"Close"};
        JOptionPane.showOptionDialog(this,
                                     "The log file is currently " + lfLength +
                                     " bytes in size\nIf you have log rotation software, this log is located at:\n" +
                                     lfPath,
                                     "Priraria.net Log Information",
                                     JOptionPane.DEFAULT_OPTION,
                                     JOptionPane.INFORMATION_MESSAGE, null,
                                     options, options[0]);
    }

    void miClear_actionPerformed(ActionEvent e) {
        int status = 0;
        Object[] options = {"No", "Yes"};
        // As in clearButton_actionPerformed, 1 is the index of "Yes", and closing the window gives
        // -1.
        status = JOptionPane.showOptionDialog(this,
                                              "Do you really want to clear the current log\n" +
                                              "(This cannot be undone)",
                                              "Delete Confirmation",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.WARNING_MESSAGE,
                                              null, options, options[0]);
        
        if (status == 1) {
            //delete the file
            File lf = new File(System.getProperty("popper.BaseDir") +
                               File.separator + SecureInfo.REPORT_LOG_NAME);

            // File.delete returns false on failure and throws no exception, so failure is reported
            // only through the status label.
            if (!lf.delete()) {
                statusLabel.setText("Error deleting file");
            } else {
                // Blanks the preview pane; the table rows are left as they are.
                ep.setText("");
            }
        }
    }

    /**
     * Runs the dialog on its own. main fixes the base folder in "popper.BaseDir" first, because
     * the log file handlers build their path from that property.
     */
    public static void main(String[] args) {
        //set the base folder for the application
        Properties props = System.getProperties();
        // Used as given when set; otherwise the current working directory is used.
        String stTmpBaseDir = props.getProperty("lax.root.install.dir");

        if (stTmpBaseDir == null) {
            try {
                stTmpBaseDir = new File(".").getCanonicalPath();
            } catch (Exception ex) {
                // getCanonicalPath can throw, and the absolute path needs no file system lookup,
                // so it serves as the fallback.
                stTmpBaseDir = new File(".").getAbsolutePath();
            }
        }

        props.put("popper.BaseDir", stTmpBaseDir);
        // The empty string is passed as the database path to the constructor, which loads the
        // records at once.
        HL7LogDialog dialog = new HL7LogDialog("");
        dialog.setVisible(true);
    }
}
