/*
 * Checks that TableSorter over a DefaultTableModel sorts on header clicks, reverses on a second
 * click, places null cells first in ascending order, writes edits through to the matching model
 * row and keeps its order when the model gains a row.
 */
package com.priraria.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class TableSorterTest {

  /**
   * Calls the header's mouse listeners directly with a synthetic click 2 px inside the column, so
   * no window has to be shown. The header is sized in the test so that getHeaderRect gives real x
   * values.
   */
  private static void clickHeader(JTable table, int column) {
    JTableHeader header = table.getTableHeader();
    int x = header.getHeaderRect(column).x + 2;
    MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 2, 1, false);
    for (java.awt.event.MouseListener l : header.getMouseListeners()) {
      l.mouseClicked(click);
    }
  }

  @Test
  void headerClickSortsBothWaysWithNullCellsAndFollowsTheModel() {
    DefaultTableModel data = new DefaultTableModel(new Object[][] {
        {"b", 2}, {null, 3}, {"a", 1}}, new Object[] {"name", "n"});
    TableSorter sorter = new TableSorter(data);
    JTable table = new JTable(sorter);
    sorter.addMouseListenerToHeaderInTable(table);
    table.setSize(200, 100);
    table.getTableHeader().setSize(200, 20);
    assertEquals(-1, sorter.getSortColumn());

    clickHeader(table, 0);
    assertEquals(0, sorter.getSortColumn());
    assertNull(sorter.getValueAt(0, 0));
    assertEquals("a", sorter.getValueAt(1, 0));
    assertEquals("b", sorter.getValueAt(2, 0));

    clickHeader(table, 0);
    assertEquals("b", sorter.getValueAt(0, 0));
    assertNull(sorter.getValueAt(2, 0));

    // In descending order view row 2 holds the null cell, which is model row 1; after the edit,
    // "z" sorts first.
    sorter.setValueAt("z", 2, 0);
    assertEquals("z", data.getValueAt(1, 0));
    assertEquals("z", sorter.getValueAt(0, 0));

    data.addRow(new Object[] {"c", 4});
    assertEquals(4, sorter.getRowCount());
    // The new row is placed in the sorted view: descending z, c, b, a puts "c" at row 1.
    assertEquals("c", sorter.getValueAt(1, 0));
  }
}
