/*
 * Reads the template once in the constructor, then turns data files into filled copies of it.
 * stampCSV and stampXML each build name-to-value maps from one data file and pass each map to
 * writeReport, which replaces markers and writes one file. Any IOException propagates at once, so
 * a data file is deleted only after all its reports have been written. Every path is resolved
 * against the popper.BaseDir system property.
 */
package com.priraria.secure;

import com.priraria.secure.sessions.HttPopSession;
import com.priraria.secure.settings.SecureInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stamps report-sender data files into a PIT template. The template (popper.BaseDir/<template
 * name>) holds {field} markers; a CSV file gives the field names in its first line and one report
 * per following line, an XML file one report from its innermost elements. Each stamped report is
 * written to popper.BaseDir/outbound, where sendEncrypts picks reports up, and the data file is
 * then deleted.
 */
public class TemplateStamper
{
  private HttPopSession session;
  private String template;
  private String templateName;

  public TemplateStamper(HttPopSession session, String templateName) throws IOException {
    File templateFile = new File(System.getProperty("popper.BaseDir"), templateName);
    if (!templateFile.isFile()) {
      throw new FileNotFoundException("No template " + templateFile.getAbsolutePath());
    }
    this.session = session;
    this.templateName = templateName;
    // The template is decoded with the platform default charset.
    this.template = new String(Files.readAllBytes(templateFile.toPath()));
  }

  public void stampCSV(String fileName) throws IOException {
    File dataFile = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.CSV_DIR_NAME, fileName);
    List<String> lines = Files.readAllLines(dataFile.toPath());
    // The -1 limit keeps trailing empty fields, so the header "a,b," yields three names. An empty
    // file yields no names and no reports.
    String[] names = lines.isEmpty() ? new String[0] : lines.get(0).split(",", -1);
    // The line index also serves as the report number, so a skipped blank line leaves a gap in
    // numbering, such as reports _1 and _3.
    for (int row = 1; row < lines.size(); row++) {
      if (lines.get(row).trim().length() == 0) {
        continue;
      }
      String[] values = lines.get(row).split(",", -1);
      Map<String, String> fields = new LinkedHashMap<String, String>();
      for (int i = 0; i < names.length; i++) {
        // Fields are matched to names by position. A short row fills the missing fields with empty
        // strings, and extra values are dropped. Quotes are not handled, so a comma inside a
        // quoted value splits it.
        fields.put(names[i].trim(), i < values.length ? values[i].trim() : "");
      }
      writeReport(fileName, row, fields);
    }
    dataFile.delete();
  }

  public void stampXML(String fileName) throws IOException {
    File dataFile = new File(System.getProperty("popper.BaseDir") + File.separator + SecureInfo.XML_DIR_NAME, fileName);
    String xml = new String(Files.readAllBytes(dataFile.toPath()));
    Map<String, String> fields = new LinkedHashMap<String, String>();
    // Only elements that hold text and no child elements match, because the back-reference \1
    // requires the same closing name. When a name repeats, put keeps the last value.
    Matcher leaf = Pattern.compile("<([A-Za-z_][\\w.-]*)[^>/]*>([^<]*)</\\1>").matcher(xml);
    while (leaf.find()) {
      fields.put(leaf.group(1), leaf.group(2).trim());
    }
    // An XML file gives exactly one report, numbered 1.
    writeReport(fileName, 1, fields);
    dataFile.delete();
  }

  private void writeReport(String dataFileName, int number, Map<String, String> fields) throws IOException {
    String report = template;
    for (Map.Entry<String, String> field : fields.entrySet()) {
      // The replacement is literal text, not a regex. Markers with no matching field are left in
      // the report as written.
      report = report.replace("{" + field.getKey() + "}", field.getValue());
    }
    File outbound = new File(System.getProperty("popper.BaseDir"), SecureInfo.ENCRYPT_DIR_NAME);
    outbound.mkdirs();
    // The data file name needs a dot: "orders.csv" gives the stem "orders", so row 2 becomes
    // orders_2. Without a dot, lastIndexOf returns -1 and substring throws.
    String stem = dataFileName.substring(0, dataFileName.lastIndexOf('.'));
    File stamped = new File(outbound, stem + "_" + number + "." + SecureInfo.PIT_EXTENSION);
    // A file already there with the same name is overwritten.
    Files.write(stamped.toPath(), report.getBytes());
    session.updateOutput(1, "Stamped " + dataFileName + " into " + templateName + ": " + stamped.getName());
  }
}
