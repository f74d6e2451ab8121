/*
 * Reads movement data from a workbook with one worksheet per rubric, turning each row into one
 * BewColValue per filled free-field column. read walks the given rubrics in order and points the
 * base reader at the sheet named after each one, moving on when a sheet returns no more rows. For
 * each sheet, updateColumnList builds the expected columns from the standard fields plus the
 * current rubric's free-field definitions. It also stores those definitions in ffdMap, which
 * setPojoValues then uses to convert cells. Both methods depend on the rubrik field that read
 * sets.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

public class BewegungExcelReader extends ExcelReader<List<BewColValue>> {

  private Map<String, FreifeldDef> ffdMap;
  private final ServiceProvider serviceProvider;
  private final User user;
  private final Buchungskreis buckr;
  private final List<Rubrik> rubrikList;
  /**
   * Rubric whose sheet is being read; null until read takes the first entry from rubrikList.
   */
  private Rubrik rubrik;

  public BewegungExcelReader(String resource, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubrikList, String encoding) {
    super(resource,null, encoding);
    this.serviceProvider = serviceProvider;
    this.user = user;
    this.buckr = buckr;
    // Copied because read removes each rubric as it is consumed, which leaves the caller's list
    // untouched.
    this.rubrikList = new ArrayList<>(rubrikList);
    this.rubrik = null;
  }

  @Override
  protected String getSheetName() {
    // Sheets are chosen per rubric in read through createIterator, not by this name.
    return "";
  }

  @Override
  @SneakyThrows
  public List<BewColValue> read() {
    // A null result means the current sheet has no more rows. The next rubric's sheet is then
    // tried until one returns a row or no rubric is left, and in that case null ends the input.
    List<BewColValue> list = super.read();
    if (list == null) {
      while (!rubrikList.isEmpty()) {
        // The rubric is removed before its sheet is opened, so a failing sheet is not tried again
        // on the next call.
        rubrik = rubrikList.remove(0);
        try {
          // Opens the sheet named after the rubric; rubrik is assigned first because
          // updateColumnList and setPojoValues both use it.
          createIterator(null, rubrik.getRubrik());
          list = super.read();
          if (list != null)
            return list;
        } catch (ExcelImportException e) {
          // Row errors already carry the rubric and the row, so they pass through unwrapped.
          throw e;
        } catch (Exception e) {
          Throwable th = B2Protocol.getInstance().error(e);
          // An error whose message starts with "Arbeitsblatt" is only logged, and the loop goes on
          // with the next rubric; any other error is rethrown as ItemStreamException.
          if (th.getMessage() == null || !th.getMessage().startsWith("Arbeitsblatt")) {
            throw new ItemStreamException(th);
          }
        }
      }
    }
    return list;
  }

  @Override
  protected Collection<ExcelAnnotationValue> updateColumnList(
    ExecutionContext executionContext,
    Collection<ExcelAnnotationValue> importColList) {
    // Standardspalten
    Map<String, ExcelAnnotationValue> columns = new TreeMap<>();
    // The standard columns are keyed by caption. BucKr is only expected for Buchungskreis 0000;
    // otherwise setPojoValues falls back to this.buckr's code. Reflection errors are only logged,
    // which leaves that column out.
    try {
      // Buchungskreis
      if (buckr.getBuckr().equals("0000")) {
        // die Spalte BucKr gibt es nur beim Buchungskreis 0000
        columns.put("BucKr", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("buckr"), null));
      }
      // Inventarnummer
      columns.put("nummer", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("nummer"), null));
      // LfdNr
      columns.put("lfdnr", new ExcelAnnotationValue(BewColValue.class.getDeclaredField("lfdnr"), null));
    } catch (Throwable th) {
      B2Protocol.getInstance().printError(th);
    }
    // Freifelder
    List<FreifeldDef> ffdList = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true);
    // Holds the definitions of the current rubric keyed by name, so setPojoValues can look up any
    // "#" column. On duplicate names the first definition wins.
    ffdMap = ffdList.stream().filter(ffd -> ffd.getRubrik().equals(rubrik.getRubrik())).collect(
      Collectors.toMap(FreifeldDef::getName, ffd -> ffd, (existing, replacement) -> existing, TreeMap::new));
    // Each definition becomes a column captioned "#" plus the upper-cased name. Its type comes
    // from Datatyp: "Zahlen" gives BigDecimal, "Datum" gives Date, and anything else gives String.
    // For example, a text field "farbe" becomes a String column "#FARBE".
    ffdMap.values().forEach(ffd -> {
      // nur bei der aktuellen Rubrik arbeiten
      if (ffd.getRubrik().equals(rubrik.getRubrik())) {
        // Only a free field whose name equals a standard column key finds an existing definition
        // here.
        ExcelAnnotationValue colDef = columns.get(ffd.getName());
        Class<?> type;
        if (ffd.getDatatyp().equals("Zahlen"))
          type = BigDecimal.class;
        else if (ffd.getDatatyp().equals("Datum"))
          type = Date.class;
        else
          type = String.class;
        String format = Methods.freifeldDef2ColumnFormatString(ffd);
        if (colDef == null) {
          columns.put(ffd.getName(),
            new ExcelAnnotationValue(type, ffd.getName(), "#" + ffd.getName().toUpperCase(), format, null));
        } else {
          // If such a clash differs in type or in trimmed format, the column is replaced by a
          // plain String column without format; a matching definition keeps the standard column.
          if (!colDef.getType().equals(type) || !(Optional.ofNullable(colDef.getOutputFormatString()).orElse("")).trim().equals(Optional.ofNullable(format).orElse("").trim())) {
            columns.put(ffd.getName(),
              new ExcelAnnotationValue(String.class, ffd.getName(), "#" + ffd.getName().toUpperCase(), null, null));
          }
        }
      }
    });

    // Columns are appended in TreeMap key order, so uppercase keys such as "BucKr" come before
    // lowercase ones.
    importColList.addAll(columns.values());
    return importColList;
  }

  @Override
  @SneakyThrows
  protected List<BewColValue> setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> importColList) {
    // Each row yields one BewColValue per non-empty free-field cell; a row with none gives an
    // empty list.
    List<BewColValue> values = new ArrayList<>();
    try {

      // Pflichtfelder flexibel ziehen...
      String buckr = this.buckr.getBuckr();
      // These defaults apply when the columns are absent: buckr from the reader's Buchungskreis,
      // and an empty nummer and lfdnr. A column that is present but has an empty cell yields null
      // instead.
      String nummer = "";
      String lfdnr = "";
      // The first pass collects the key fields, because every value built in the second pass needs
      // all of them, whatever the column order.
      for (Map.Entry<Integer, ExcelAnnotationValue> col : importColList.entrySet()) {
        if (col.getValue().getCaption().equalsIgnoreCase("buckr")) {
          buckr = getCellValue(row.getCell(col.getKey()), col.getValue());
        } else if (col.getValue().getCaption().equalsIgnoreCase("nummer")) {
          nummer = getCellValue(row.getCell(col.getKey()), col.getValue());
        } else if (col.getValue().getCaption().equalsIgnoreCase("lfdnr")) {
          lfdnr = getCellValue(row.getCell(col.getKey()), col.getValue());
        }
      }

      // Felder
      for (Map.Entry<Integer, ExcelAnnotationValue> col : importColList.entrySet()) {
        if (col.getValue().getCaption().startsWith("#")) {
          // The field name maps back to the definition that updateColumnList stored for this
          // rubric.
          FreifeldDef ffd = ffdMap.get(col.getValue().getFieldName());
          Freifeld ff = new Freifeld(ffd, rubrik);
          ff.setValue(getCellValue(row.getCell(col.getKey()), col.getValue()));
          if (!ff.isEmpty()) {
            // alle Pflichtfelder sind hier bekannt, je Freifeld ein BewColValue bauen
            BewColValue colValue = new BewColValue();
            colValue.setMandant(this.buckr.getMandant());
            colValue.setBuckr(buckr);
            colValue.setNummer(nummer);
            // A null or blank lfdnr leaves the value's lfdnr unset. "12" becomes 12L, while "12a"
            // throws NumberFormatException, which is reported as ExcelImportException below.
            if (lfdnr != null && !lfdnr.isBlank())
              colValue.setLfdnr(Long.valueOf(lfdnr));
            colValue.setRubrik(rubrik.getRubrik());
            colValue.setName(col.getValue().getFieldName());
            // The stored value is the Freifeld's compare form rather than the raw cell text.
            colValue.setValue(ff.getCompareValue());
            values.add(colValue);
          }
        }
      }
    } catch (Exception e) {
      // Any failure in the row is wrapped together with the rubric and the row, so the error can
      // be located.
      throw new ExcelImportException(rubrik.getRubrik(), row, e);
    }
    return values;
  }

  /**
   * Returns null for a missing cell. Dates and numbers are rendered with the column's output
   * format; for example, BigDecimal 3.5 with "#0.00" gives "3.50", using the default locale's
   * separator. Everything else goes through toString.
   */
  private String getCellValue(Cell cell, ExcelAnnotationValue col) {
    String rc = null;
    if (cell != null) {
      Object val = ExcelUtils.getCellValue(cell, col);
      if (val instanceof Date) {
        rc = new SimpleDateFormat(col.getOutputFormatString()).format(val);
      } else if (val instanceof BigDecimal) {
        rc = new DecimalFormat(col.getOutputFormatString()).format(val);
      } else if (val != null) {
        rc = val.toString();
      }
    }
    return rc;
  }
}
