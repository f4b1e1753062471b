/*
 * Shows the wrapped model's rows through the indexes array, which maps each view row to a wrapped
 * row; reads, edits and editability all go through it. Each change event from the wrapped model
 * rebuilds the array in wrapped order and sorts it again by the current column. sortByColumn sorts
 * on demand, and the header listener calls it on each click.
 */
package com.priraria.secure;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A TableModel that shows the rows of another model in a sorted order. It follows the wrapped
 * model's changes; a click on a column header sorts by that column, a second click on the same
 * column reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
  private TableModel model;
  /**
   * indexes[viewRow] is the wrapped row shown at that position. Its length has to match the
   * wrapped row count before any cell is read.
   */
  private Integer[] indexes = new Integer[0];
  /**
   * -1 means no column has been chosen, so rows stay in wrapped order.
   */
  private int sortColumn = -1;
  private boolean ascending = true;

  public TableSorter(TableModel model) {
    this.model = model;
    // The listener registration lets tableChanged rebuild indexes whenever the wrapped rows
    // change.
    model.addTableModelListener(this);
    reallocateIndexes();
  }

  private void reallocateIndexes() {
    indexes = new Integer[model.getRowCount()];
    for (int row = 0; row < indexes.length; row++) {
      indexes[row] = row;
    }
  }

  /** Takes the wrapped model's rows again, kept in the chosen order. */
  public void tableChanged(TableModelEvent e) {
    reallocateIndexes();
    // Sorting is skipped when the wrapped model no longer has the sort column, for example after a
    // change that removed columns.
    if (sortColumn != -1 && sortColumn < model.getColumnCount()) {
      sortIndexes();
    }
    // A HEADER_ROW event means the columns changed, so views must rebuild their columns rather
    // than only repaint rows.
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
      fireTableStructureChanged();
    } else {
      fireTableDataChanged();
    }
  }

  /** Compares two rows of the wrapped model by one column; null cells come first. */
  private int compareRows(int row1, int row2, int column) {
    Object o1 = model.getValueAt(row1, column);
    Object o2 = model.getValueAt(row2, column);
    if (o1 == null || o2 == null) {
      // Null counts as 0 and non-null as 1. So null against a value gives -1, a value against null
      // gives 1, and two nulls give 0.
      return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
    }
    // Mixed classes and non-Comparable values are compared by their toString text, so the strings
    // "10" and "9" sort with "10" first.
    if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
      return ((Comparable) o1).compareTo(o2);
    }
    return o1.toString().compareTo(o2.toString());
  }

  public void sortByColumn(int column, boolean ascending) {
    this.sortColumn = column;
    this.ascending = ascending;
    // The array is rebuilt only when the row count has changed, and a rebuild resets it to wrapped
    // order before the sort.
    if (indexes.length != model.getRowCount()) {
      reallocateIndexes();
    }
    sortIndexes();
    fireTableDataChanged();
  }

  private void sortIndexes() {
    Comparator<Integer> byColumn = (a, b) -> compareRows(a, b, sortColumn);
    // Arrays.sort on objects is stable, so equal cells keep their current order. Descending order
    // reverses the comparator, not the array.
    Arrays.sort(indexes, ascending ? byColumn : byColumn.reversed());
  }

  public int getSortColumn() {
    return sortColumn;
  }

  public void addMouseListenerToHeaderInTable(JTable table) {
    final JTable tableView = table;
    tableView.setColumnSelectionAllowed(false);
    JTableHeader th = tableView.getTableHeader();
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // getColumnIndexAtX gives -1 when the click falls outside every column.
        int viewColumn = tableView.getColumnModel().getColumnIndexAtX(e.getX());
        if (viewColumn == -1) {
          return;
        }
        // Columns can be dragged into a new view order, so the view index is converted to the
        // model column before sorting.
        int column = tableView.convertColumnIndexToModel(viewColumn);
        // Clicking the current sort column flips its direction; any other column starts ascending.
        sortByColumn(column, column == sortColumn ? !ascending : true);
      }
    });
  }

  public int getRowCount() {
    return model.getRowCount();
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  public Class getColumnClass(int column) {
    return model.getColumnClass(column);
  }

  public boolean isCellEditable(int row, int column) {
    // The view row is mapped through indexes, and the column passes through unchanged; getValueAt
    // and setValueAt do the same.
    return model.isCellEditable(indexes[row], column);
  }

  public Object getValueAt(int row, int column) {
    return model.getValueAt(indexes[row], column);
  }

  public void setValueAt(Object value, int row, int column) {
    model.setValueAt(value, indexes[row], column);
  }
}
