/*
 * Writes movement data into a workbook with one worksheet per rubric and one row per item. open
 * creates a sheet for every Bewegung rubric, with columns from updateColumnList. That method
 * orders the standard columns by number-prefixed keys ahead of the rubric's free fields. write
 * fills a new row in that column order: it takes the key fields from the item's first value and
 * the free fields by name, and appends an error message when one is given.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

/**
 * Writer für Bewegungsdaten.
 */
public class BewegungExcelWriter extends ExcelWriter<List<BewColValue>> {

  private final ServiceProvider serviceProvider;
  private final User user;
  private final Buchungskreis buckr;
  /**
   * Rubrics by name, in sorted order; a duplicate name keeps the last entry. Sheet names are
   * looked up here.
   */
  private final Map<String,Rubrik> rubrikMap;

  public BewegungExcelWriter(String resource, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubriken, String encoding) {
    super(resource,null, encoding);
    this.serviceProvider = serviceProvider;
    this.user = user;
    this.buckr = buckr;
    this.rubrikMap = rubriken.stream().collect(Collectors.toMap(Rubrik::getRubrik, r -> r, (a, b) -> b, TreeMap::new));
  }

  @Override
  public void open(ExecutionContext executionContext) {
    try {
      // für jede Rubrik wird ein Arbeitsblatt mit den Benutzerfeldern benötigt.
      for (Map.Entry<String,Rubrik> e : this.rubrikMap.entrySet()) {
        if (e.getValue() != null) {
          // für die Rubrik einen Eav-Map holen. Bei Bewegungen wird sie nicht vorgefüllt, sondern
          // immer mit updateColumnList komplett erzeugt
          if (e.getValue().isBewegung())
            getOrAddSheet(e.getKey(), updateColumnList(executionContext, e.getKey(), new ArrayList<>()));
        }
      }
    } catch (Exception e) {
      // Failures are logged and rethrown as ItemStreamException, so opening the writer fails.
      throw new ItemStreamException(B2Protocol.getInstance().error(e));
    }
  }

  @Override
  protected void write(String sheetName, List<BewColValue> objects, Throwable e) {
    if (objects != null) {
      // The column order stored for the sheet decides the cell order of the row.
      Collection<ExcelAnnotationValue> importColList = getEavMap(sheetName).values();
      Sheet sheet = getOrAddSheet(sheetName, importColList);
      if (sheet != null) {
        // Free-field values by name; a duplicate name keeps the last value.
        Map<String,Object> map = objects.stream().collect(Collectors.toMap(BewColValue::getName, BewColValue::getValue, (a, b) -> b, TreeMap::new));
        // After createRow, getLastRowNum returns the new row, so every cell below lands in it. For
        // example, with only a header at row 0, the data goes to row 1.
        sheet.createRow(sheet.getLastRowNum() + 1);
        int i = 0;
        // i advances once per column, so cell positions follow importColList exactly. Key columns
        // read the first value; the reader gives every value of a row the same buckr, nummer and
        // lfdnr, and getFirst needs a non-empty list.
        for (ExcelAnnotationValue col : importColList) {
          if (col.getCaption().equalsIgnoreCase("buckr")) {
            getExcelUtils().createCell(
              sheet, sheet.getLastRowNum(), i++, col.getOutputFormatString(),
              objects.getFirst().getBuckr());
          } else if (col.getCaption().equalsIgnoreCase("nummer")) {
            getExcelUtils().createCell(
              sheet, sheet.getLastRowNum(), i++, col.getOutputFormatString(),
              objects.getFirst().getNummer());
          } else if (col.getCaption().equalsIgnoreCase("lfdnr")) {
            getExcelUtils().createCell(
              sheet, sheet.getLastRowNum(), i++, col.getOutputFormatString(),
              objects.getFirst().getLfdnr());
          } else if (col.getCaption().equalsIgnoreCase("bezeichnung")) {
            getExcelUtils().createCell(
              sheet, sheet.getLastRowNum(), i++, col.getOutputFormatString(),
              "?");
          } else {
            // Any other column takes the value stored under its field name, or null when the item
            // has no value for it.
            getExcelUtils().createCell(
              sheet, sheet.getLastRowNum(), i++, col.getOutputFormatString(),
              map.get(col.getFieldName()));
          }
        }
        // The root cause's message goes into the cell right after the last column.
        if (e != null) {
          getExcelUtils().createCell(
            sheet, sheet.getLastRowNum(), i, null,
            B2Utils.getCause(e).getMessage());
        }
      }
    } else
      super.write(sheetName,objects,e);
  }

  @Override
  protected Collection<ExcelAnnotationValue> updateColumnList(
    ExecutionContext executionContext,
    String sheetName,
    Collection<ExcelAnnotationValue> importColList) {
    // A sheet name that is unknown or maps to null leaves importColList unchanged.
    if (rubrikMap.containsKey(sheetName)) {
      Rubrik rubrik = rubrikMap.get(sheetName);
      if (rubrik != null) {
        // Existing columns are keyed by their order, or by field name when the order is null, and
        // a duplicate key keeps the first column. Standard keys such as "010buckr" sort before
        // letter-named free fields.
        Map<String,ExcelAnnotationValue> currentCols = importColList.stream().collect(
          Collectors.toMap(
            a -> Optional.ofNullable(a.getOrder()).orElse(a.getFieldName()),
            a -> a,
            (a,b) -> a,
            TreeMap::new));
        // Standardspalten: BucKr, Nummer, LfdNr bei der Rubrik Bewegung
        if (buckr.getBuckr().equals("0000"))
          currentCols.putIfAbsent("010buckr",
            new ExcelAnnotationValue(String.class, "buckr", "BucKr", null, "010buckr"));
        // putIfAbsent keeps a nummer column the caller already defined. For Bewegung rubrics,
        // lfdnr below is always replaced by a Long column formatted "#0".
        currentCols.putIfAbsent("020nummer",
          new ExcelAnnotationValue(String.class, "nummer", "nummer", null, "020nummer"));
        if (rubrik.isBewegung())
          currentCols.put("050lfdnr",
            new ExcelAnnotationValue(Long.class, "lfdnr", "lfdnr", "#0", "050lfdnr"));

        // Free-field columns follow the same rules as in BewegungExcelReader. They are typed by
        // Datatyp and captioned "#" plus the upper-cased name, and they become a plain String
        // column when an existing column of that name differs in type or trimmed format.
        if (rubrik.isBewegung()) {
          // Freifelder
          List<FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true);
          ffdList.forEach(ffd -> {
            // nur bei der aktuellen Rubrik arbeiten
            if (rubrik.getRubrik().equals(ffd.getRubrik())) {
              // Free-field columns carry no order, so an earlier call stored them under their
              // name, which lets this lookup find them again.
              ExcelAnnotationValue colDef = currentCols.get(ffd.getName());
              Class<?> type;
              if (ffd.getDatatyp().equals("Zahlen"))
                type = BigDecimal.class;
              else if (ffd.getDatatyp().equals("Datum"))
                type = Date.class;
              else
                type = String.class;
              String format = Methods.freifeldDef2ColumnFormatString(ffd);
              if (colDef == null) {
                currentCols.put(ffd.getName(),
                  new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), format, null));
              } else {
                if (!colDef.getType().equals(type) || !(Optional.ofNullable(colDef.getOutputFormatString()).orElse("")).trim().equals(Optional.ofNullable(format).orElse("").trim())) {
                  currentCols.put(ffd.getName(),
                    new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                }
              }
            }
          });
        } else {
          // Other rubrics get the same free-field columns but no lfdnr column.
          List<FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true);
          ffdList.forEach(ffd -> {
            // nur bei der aktuellen Rubrik arbeiten
            if (rubrik.getRubrik().equals(ffd.getRubrik())) {
              ExcelAnnotationValue colDef = currentCols.get(ffd.getName());
              Class<?> type;
              if (ffd.getDatatyp().equals("Zahlen"))
                type = BigDecimal.class;
              else if (ffd.getDatatyp().equals("Datum"))
                type = Date.class;
              else
                type = String.class;
              String format = Methods.freifeldDef2ColumnFormatString(ffd);
              if (colDef == null) {
                currentCols.put(ffd.getName(),
                  new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), format, null));
              } else {
                if (!colDef.getType().equals(type) || !(Optional.ofNullable(colDef.getOutputFormatString()).orElse("")).trim().equals(Optional.ofNullable(format).orElse("").trim())) {
                  currentCols.put(ffd.getName(),
                    new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
                }
              }
            }
          });
        }
        // The passed collection is refilled in key order and returned, e.g. 010buckr, 020nummer,
        // 050lfdnr, then the free fields by name.
        importColList.clear();
        importColList.addAll(currentCols.values());
      }
    }
    return importColList;
  }

}
