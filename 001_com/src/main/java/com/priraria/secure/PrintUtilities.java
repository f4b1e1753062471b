/*
 * Prints one component. print() shows the platform print dialog and, if the user accepts it,
 * starts a job. That job calls print(Graphics, PageFormat, int) once per page index until it
 * returns NO_SUCH_PAGE. Each page call scales the component to the imageable width and moves it up
 * by one page height per index.
 */
package com.priraria.secure;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a component through java.awt.print, scaled down to the page width and split over as
 * many pages as its height needs.
 */
public class PrintUtilities implements Printable
{
  private Component componentToBePrinted;

  public static void printComponent(Component c) {
    new PrintUtilities(c).print();
  }

  public PrintUtilities(Component componentToBePrinted) {
    this.componentToBePrinted = componentToBePrinted;
  }

  public void print() {
    PrinterJob printJob = PrinterJob.getPrinterJob();
    printJob.setPrintable(this);
    if (printJob.printDialog()) {
      try {
        printJob.print();
      } catch (PrinterException pe) {
        System.out.println("Error printing: " + pe);
      }
    }
  }

  public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
    double width = componentToBePrinted.getWidth();
    // The scale only ever shrinks the component. A 1200-wide component on a 600-wide imageable
    // area gets 0.5; a narrower component keeps 1.0.
    double scale = width > pageFormat.getImageableWidth() ? pageFormat.getImageableWidth() / width : 1.0;
    // Page height in component units. At scale 0.5, a 700-high imageable area covers 1400
    // component pixels.
    double pageHeight = pageFormat.getImageableHeight() / scale;
    // With 1400-unit pages, a 3000-high component prints pages 0 to 2: page 2 starts at 2800,
    // below 3000, and page 3 would start at 4200.
    if (pageIndex * pageHeight >= componentToBePrinted.getHeight()) {
      return NO_SUCH_PAGE;
    }
    Graphics2D g2d = (Graphics2D) g;
    g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    g2d.scale(scale, scale);
    // This shift comes after the scale, so it is in component units.
    g2d.translate(0, -pageIndex * pageHeight);
    componentToBePrinted.printAll(g2d);
    return PAGE_EXISTS;
  }
}
