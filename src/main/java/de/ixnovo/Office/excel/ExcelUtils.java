package de.ixnovo.Office.excel;

import de.ixnovo.Annotations.Excel;
import de.ixnovo.Basics.B2Convert;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.DateFormatConverter;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelUtils {

  private static final DataFormatter df = new DataFormatter();
  private final Workbook wb;
  private final Map stylesMap;

  /**
   * Konstruktor, der ein Workbook übernimmt
   * @param workbook
   */
  public ExcelUtils(Workbook workbook) {
    super();
    wb = workbook;
    stylesMap = new HashMap();
    // rowStyle must be cached before any formatted style is built, because createFormattedRowStyle
    // clones it.
    stylesMap.put("headerStyle", createHeaderStyle(wb));
    stylesMap.put("rowStyle", createRowStyle(wb));
  }

  /**
   * Das zugeordnete Workbook zurückgeben.
   * 
   * @return das Workbook
   */
  public Workbook getWorkbook() {
    return wb;
  }

  /**
   * Den Tabellenkopf schreiben.
   * 
   * @param sheet
   *            Das Arbeitsblatt
   * @param rowNum
   *            Die Zeile
   * @param askers
   *            Die Spaltennamen
   */
  public void writeHeader(Sheet sheet, int rowNum, Collection askers) {
    int colNum = 0;
    // Each entry can take two columns: its caption and its map value. colNum advances only for
    // columns actually written.
    for (ExcelAnnotationValue asker : (Collection<ExcelAnnotationValue>) askers) {
      if (sheet.getRow(rowNum) == null)
        sheet.createRow(rowNum);
      Cell cell = sheet.getRow(rowNum).getCell(colNum);
      if (cell == null)
        cell = sheet.getRow(rowNum).createCell(colNum);
      String caption = null;
      if (!asker.getCaption().isEmpty())
        caption = asker.getCaption();
      Field field = asker.getMapKeyField();
      if (field != null) {
        Excel excel = field.getAnnotation(Excel.class);
        if (excel != null)
          caption = excel.caption();
      }
      if (caption != null) {
        cell.setCellValue(caption);
        cell.setCellStyle(getStyle("headerStyle"));
        colNum++;
      }
      field = asker.getMapValueField();
      if (field != null) {
        final Excel excel = field.getAnnotation(Excel.class);
        if (excel == null)
          continue;
        cell = sheet.getRow(rowNum).getCell(colNum);
        if (cell == null)
          cell = sheet.getRow(rowNum).createCell(colNum);
        cell.setCellValue(excel.caption());
        cell.setCellStyle(getStyle("headerStyle"));
      } else if (asker.getMapArrayPosition() < 0)
        continue;
      else {
        cell = sheet.getRow(rowNum).getCell(colNum);
        if (cell == null)
          cell = sheet.getRow(rowNum).createCell(colNum);
        cell.setCellValue(asker.getMapCaption());
        cell.setCellStyle(getStyle("headerStyle"));
      }
      colNum++;
    }
  }

  /**
   * Eine Zelle schreiben.
   * 
   * @param sheet
   *            Das Arbeitsblatt
   * @param rowNum
   *            Die Zeile
   * @param colNum
   *            Die Spalte
   * @param format
   *            Das gewünschte Anzeigeformat oder {@code null}
   * @param value
   *            Der Wert für die Zelle
   */
  public void createCell(Sheet sheet, int rowNum, int colNum, String format, Object value) {
    if (sheet.getRow(rowNum) == null)
      sheet.createRow(rowNum);
    Cell cell = sheet.getRow(rowNum).getCell(colNum);
    // An existing cell is cleared first so that no value of an earlier type remains.
    if (cell == null)
      cell = sheet.getRow(rowNum).createCell(colNum);
    else
      cell.setBlank();
    if (value == null) {
      cell.setCellStyle(getStyle("rowStyle"));
      return;
    }
    if (value instanceof String) {
      // The rich text class must match the workbook format, HSSF for .xls and XSSF otherwise.
      if (sheet.getWorkbook() instanceof HSSFWorkbook)
        cell.setCellValue(new HSSFRichTextString((String) value));
      else
        cell.setCellValue(new XSSFRichTextString((String) value));
      // Text format "@" keeps Excel from reinterpreting strings such as "007" as numbers.
      cell.setCellStyle(getStyle("rowStyle", "@"));
    } else if (value instanceof BigDecimal) {
      // Converting to double loses digits beyond double precision.
      cell.setCellValue(((BigDecimal) value).doubleValue());
      if (format != null && format.length() > 0) {
        cell.setCellStyle(getStyle(format));
      } else {
        cell.setCellStyle(getStyle("rowStyle"));
      }
    } else if (value instanceof Integer) {
      cell.setCellValue((Integer) value);
      cell.setCellStyle(getStyle("rowStyle"));
    } else if (value instanceof Long) {
      // Ist es ein Datum?
      if ((format != null) && (format.length() > 0)) {
        try {
          // A format containing "#" or "0" is a number format. Any other format is read as a
          // SimpleDateFormat pattern, and the Long as epoch milliseconds. Example: "dd.MM.yyyy"
          // writes a date cell with the matching Excel format for the default FORMAT locale.
          if (format.contains("#") || format.contains("0")) {
            cell.setCellValue((Long) value);
            cell.setCellStyle(getStyle(format));
          } else {
            cell.setCellValue(new Date((Long) value));
            cell.setCellStyle(getStyle(DateFormatConverter
                .convert(Locale.getDefault(Locale.Category.FORMAT), new SimpleDateFormat(format))));
          }
        } catch (Exception e) {
          // If the pattern cannot be used as a date format, the raw number is written with the
          // format string as given.
          cell.setCellValue((Long) value);
          cell.setCellStyle(getStyle(format));
        }
      } else {
        cell.setCellValue((Long) value);
        cell.setCellStyle(getStyle("rowStyle"));
      }
    } else if (value instanceof java.sql.Timestamp) {
      cell.setCellValue(new Date(((Timestamp) value).getTime()));
      if ((format != null) && (format.length() > 0)) {
        cell.setCellStyle(getStyle(format));
      } else {
        cell.setCellStyle(getStyle("rowStyle"));
      }
    } else if (value instanceof java.util.Date) {
      cell.setCellValue((Date) value);
      if ((format != null) && (format.length() > 0)) {
        cell.setCellStyle(getStyle(format));
      } else {
        cell.setCellStyle(getStyle("rowStyle"));
      }
    } else if (value instanceof Boolean) {
      final Boolean bool = (Boolean) value;
      if (sheet.getWorkbook() instanceof HSSFWorkbook)
        cell.setCellValue(new HSSFRichTextString(bool ? "X" : ""));
      else
        cell.setCellValue(new XSSFRichTextString(bool ? "X" : ""));
      cell.setCellStyle(getStyle("rowStyle"));
    } else
      throw new RuntimeException("Klasse " + value.getClass().getName() + " wird nicht unterstützt.");
  }

  /**
   * Einen Style betrachten. Wird der Style noch nicht benutzt, so wird er erzeugt, sonst liefert die
   * Methode den bereits erzeugten Style.
   * 
   * @param style
   *            "headerStyle" oder "rowStyle"
   * @return den gewünschten Style
   */
  public CellStyle getStyle(String style) {
    return getStyle(style, null);
  }

  /**
   * Einen Style ergänzt um ein Anzeigeformat betrachten. Wird der Style noch nicht benutzt, so wird er
   * erzeugt, sonst liefert die Methode den bereits erzeugten Style.
   * 
   * @param style
   *            "headerStyle" oder "rowStyle"
   * @param format
   *            Ein Anzeigeformat oder {@code null}
   * @return den gewünschten Style
   */
  public CellStyle getStyle(String style, String format) {
    // Cache key is style plus format, e.g. "rowStyle" + "@" gives "rowStyle@". Each combination
    // creates only one CellStyle per workbook, so repeated cell writes do not add new styles.
    String key = (style == null ? "" : style) + (format != null ? format : "");
    CellStyle retVal = (CellStyle) stylesMap.get(key);
    if (retVal == null) {
      if (style.equals("headerStyle"))
        retVal = createHeaderStyle(wb, format);
      else if (style.equals("rowStyle"))
        retVal = createRowStyle(wb, format);
      else
        retVal = createFormattedRowStyle(style, format);
      stylesMap.put(key, retVal);
    }
    return retVal;
  }

  private CellStyle createFormattedRowStyle(String style, String format) {
    CellStyle retVal = wb.createCellStyle();
    // This needs "rowStyle" to be in the cache already, which the constructor guarantees.
    retVal.cloneStyleFrom((CellStyle) stylesMap.get("rowStyle"));
    retVal.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(format != null ? format : style));
    if ("@".equals(format))
      retVal.setAlignment(HorizontalAlignment.LEFT);
    else
      retVal.setAlignment(HorizontalAlignment.RIGHT);

    return retVal;
  }

  /**
   * CellStyle für eine Kopfzeile erzeugen
   * 
   * @param workbook
   *            Das Arbeitsbuch
   * @return Der CellStyle
   */
  public static CellStyle createHeaderStyle(Workbook workbook) {
    return createHeaderStyle(workbook, null);
  }

  /**
   * CellStyle für eine Kopfzeile erzeugen
   * 
   * @param workbook
   *            Das Arbeitsbuch
   * @param format
   *            Das gewünschte Anzeigeformat oder {@code null}
   * @return Der CellStyle
   */
  public static CellStyle createHeaderStyle(Workbook workbook, String format) {
    CellStyle retVal = createRowStyle(workbook, format);
    retVal.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
    retVal.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    Font font = workbook.createFont();
    font.setBold(true);
    font.setColor(IndexedColors.AUTOMATIC.getIndex());
    retVal.setFont(font);
    return retVal;
  }

  /**
   * CellStyle für eine normale Zeile erzeugen
   * 
   * @param workbook
   *            Das Arbeitsbuch
   * @return Der CellStyle
   */
  public static CellStyle createRowStyle(Workbook workbook) {
    return createRowStyle(workbook, null);
  }

  /**
   * CellStyle für eine normale Zeile erzeugen
   * 
   * @param workbook
   *            Das Arbeitsbuch
   * @param format
   *            Das gewünschte Anzeigeformat oder {@code null}
   * @return Der CellStyle
   */
  public static CellStyle createRowStyle(Workbook workbook, String format) {
    CellStyle retVal = workbook.createCellStyle();
    retVal.setBorderRight(BorderStyle.THIN);
    retVal.setRightBorderColor(IndexedColors.BLACK.getIndex());
    retVal.setBorderBottom(BorderStyle.THIN);
    retVal.setBottomBorderColor(IndexedColors.BLACK.getIndex());
    retVal.setBorderLeft(BorderStyle.THIN);
    retVal.setLeftBorderColor(IndexedColors.BLACK.getIndex());
    retVal.setBorderTop(BorderStyle.THIN);
    retVal.setTopBorderColor(IndexedColors.BLACK.getIndex());
    retVal.setAlignment(HorizontalAlignment.LEFT);
    retVal.setFillForegroundColor(IndexedColors.AUTOMATIC.getIndex());
    retVal.setFillPattern(FillPatternType.NO_FILL);
    Font font = workbook.createFont();
    font.setBold(false);
    font.setColor(IndexedColors.AUTOMATIC.getIndex());
    retVal.setFont(font);
    if (format != null)
      retVal.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(format));
    return retVal;
  }

  /**
   * Den Inhalt einer Zelle zurückliefern.
   * 
   * @param cell
   *            Die gewünschte Zelle
   * @return Der Inhalt der Zelle als Object. Die Methode liefert String für Texte, BigDecimal für
   *         Zahlen und Date für Datumswerte.
   */
  public Object getCellValue(Cell cell) {
    if (cell == null)
      return null;
    CellType cellType = cell.getCellType();
    // Formula cells use their cached result. Nothing is recalculated.
    if (cellType == CellType.FORMULA)
      cellType = cell.getCachedFormulaResultType();

    if (cellType == CellType.ERROR)
      throw new RuntimeException("Fehler in Zelle " + cell.getAddress());
    else if (cellType == CellType.NUMERIC) {
      // Numeric cells in a date format and within Excel's date range become Date. Cells with text
      // format "@" return their displayed text.
      if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue()))
        return DateUtil.getJavaDate(cell.getNumericCellValue());
      else {
        if ("@".equals(cell.getCellStyle().getDataFormatString()))
          return df.formatCellValue(cell);
        else
          return BigDecimal.valueOf(cell.getNumericCellValue());
      }
    } else if (cellType == CellType.STRING)
      return cell.getRichStringCellValue().getString();
    else if (cellType == CellType.BLANK)
      return "";
    else
      throw new RuntimeException("Unbekannter Datentyp in Zelle " + cell.getAddress());
  }

  /**
   * Ein Arbeitsblatt auswählen.
   * 
   * @param defaultSheetName
   *            Der gewünschte Sheet-Name, kann auch null übergeben werden.
   * @param showGUI
   *            Falls {@code true}, und der Sheet-Name ist nicht vorhanden, so wird ein Dialog zur Auswahl
   *            eines Sheets angezeigt.
   * @return Das gefundene Sheet
   */
  public Sheet selectSheet(String defaultSheetName, boolean showGUI) {
    // Outcomes: a found name returns its sheet. Otherwise, with showGUI, a single sheet is
    // returned as is, or a dialog picks one, and Cancel throws. Without showGUI, a missing name
    // throws, and a null name returns null.
    int numOfSheets = wb.getNumberOfSheets();
    if (numOfSheets == 0)
      throw new RuntimeException("Keine Arbeitsblätter vorhanden.");

    Sheet retVal = null;
    if (defaultSheetName != null) {
      retVal = wb.getSheet(defaultSheetName);
    }

    if ((retVal == null) && showGUI) {
      if (numOfSheets == 1)
        retVal = wb.getSheetAt(0);
      else {
        List sheetsList = new ArrayList();
        for (int i = 0; i < numOfSheets; i++) {
          sheetsList.add(wb.getSheetName(i));
        }

        final JComboBox comboBox = new JComboBox(sheetsList.toArray(new String[0]));
        final Object[] msg = { new JLabel("Arbeitsblatt:"), comboBox };
        int answer = JOptionPane.showConfirmDialog(null, msg, "Auswahl Arbeitsblatt", JOptionPane.OK_CANCEL_OPTION);
        if (answer == JOptionPane.OK_OPTION)
          retVal = wb.getSheetAt(comboBox.getSelectedIndex());
        else
          throw new RuntimeException("Vorgang abgebrochen.");
      }
    }

    // Only reachable without the dialog, since the dialog path always sets retVal or throws.
    if ((retVal == null) && (defaultSheetName != null))
      throw new RuntimeException("Arbeitsblatt " + defaultSheetName + " nicht vorhanden.");

    return retVal;
  }

  /**
   * Prüfen, ob alle bereitgestellten Zellen einer Zeile leer sind.
   * 
   * @param row
   *            Die zu prüfende Zeile
   * @param colMap
   *            Die zu betrachteten Spalten
   * @return Ob alle übergebenen Zellen leer sind
   */
  public boolean isRowEmpty(Row row, Map colMap) {
    if (row == null)
      return true;
    for (Integer col : (Set<Integer>) colMap.keySet()) {
      Cell cell = row.getCell(col);
      if (cell == null)
        continue;
      CellType cellType = cell.getCellType();
      if (cellType == CellType.FORMULA)
        cellType = cell.getCachedFormulaResultType();

      // Numeric zero counts as empty, and so does whitespace-only text. Only the columns in colMap
      // are checked.
      if (cellType == CellType.NUMERIC) {
        if (BigDecimal.valueOf((cell.getNumericCellValue())).signum() != 0)
          return false;
      } else if (cellType == CellType.BOOLEAN || cellType == CellType.ERROR || !cell.getRichStringCellValue().getString().trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Den Inhalt einer Zelle passend zum Feldtyp der Annotation umwandeln.
   * 
   * @param cell
   *            Die Zelle oder {@code null}
   * @param asker
   *            Die Beschreibung der Spalte
   * @return Der umgewandelte Wert
   */
  public static Object getCellValue(Cell cell, ExcelAnnotationValue asker) {
    CellType cellType;
    // _NONE marks a missing cell, which is kept apart from an existing BLANK cell.
    if (cell == null)
      cellType = CellType._NONE;
    else
      cellType = cell.getCellType();

    if (cellType == CellType.FORMULA)
      cellType = cell.getCachedFormulaResultType();

    try {
      if (asker.getType() == String.class) {
        String retVal = "";
        if (cellType == CellType.NUMERIC) {
          BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
          // Example: 12.50 gives "12,5", and 1200.0 gives "1200". Zero gets its own branch so the
          // result is always "0".
          if (bd.signum() != 0)
            retVal = bd.stripTrailingZeros().toPlainString().replaceAll("\\.", ",");
          else
            retVal = "0";
        } else if (cellType != CellType._NONE)
          retVal = B2Convert.withoutTrailingBlanks(cell.getRichStringCellValue().getString().replaceAll("#13", "\n") // CR
              .replaceAll("#59", ";") // Strichpunkt
              .replaceAll("#34", "\"")); // Anführungszeichen oben
        // An empty text becomes null only when nullIfEmpty is set. Upper-casing applies only to
        // non-empty text.
        if (retVal.isEmpty()) {
          if (asker.isNullIfEmpty())
            return null;
        } else if (asker.isUpperCase())
          retVal = retVal.toUpperCase();
        return retVal;
      } else if ((asker.getType() == BigDecimal.class) || (asker.getType() == Integer.class)
          || (asker.getType() == Long.class)) {
        BigDecimal retVal = null;
        if (cellType == CellType.NUMERIC) {
          retVal = BigDecimal.valueOf(cell.getNumericCellValue());
        } else if (cellType == CellType._NONE) {
          if (!asker.isNullIfEmpty())
            retVal = BigDecimal.ZERO;
        } else {
          String string = cell.getRichStringCellValue().getString().replaceAll("#13", "\n") // CR
              .replaceAll("#59", ";") // Strichpunkt
              .replaceAll("#34", "\""); // Anführungszeichen oben
          if (!string.isEmpty()) {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMANY);
            format.setParseIntegerOnly(false);
            // parse(String) reads the number at the start of the text with German separators and
            // may ignore trailing characters, e.g. "12abc" gives 12. Text with no leading number
            // throws a ParseException, which becomes the cell error below.
            Number number = format.parse(string.trim());
            if (number instanceof BigDecimal) {
              retVal = (BigDecimal) number;
            } else {
              retVal = BigDecimal.valueOf(number.doubleValue());
            }
          } else if (!asker.isNullIfEmpty())
            retVal = BigDecimal.ZERO;
        }
        if (retVal != null) {
          // Noch Round
          if ((asker.getOutputFormatString() != null) && (!asker.getOutputFormatString().isEmpty())) {
            DecimalFormat df = new DecimalFormat(asker.getOutputFormatString(), DecimalFormatSymbols.getInstance(Locale.GERMANY));
            df.setRoundingMode(RoundingMode.HALF_UP);
            String string = df.format(retVal.doubleValue());
            // German symbols, whatever the server's locale: "." for grouping and "," for decimals.
            // Example: format "#,##0" turns 1234.5 into "1.235" (HALF_UP), then "1235", then
            // BigDecimal 1235.
            string = string.replaceAll("\\.", "");
            string = string.replaceAll(",", ".");
            retVal = new BigDecimal(string);
          }
        }
        if (asker.getType() == BigDecimal.class)
          return retVal;
        else if (asker.getType() == Integer.class) {
          if (retVal == null)
            return null;
          else
            return retVal.intValueExact();
        } else if (asker.getType() == Long.class) {
          if (retVal == null)
            return null;
          else
            return retVal.longValueExact();
        } else
          return null;
      } else if ((asker.getType() == java.util.Date.class) || (asker.getType() == java.sql.Timestamp.class)) {
        java.util.Date datum = null;
        if (cellType == CellType.NUMERIC) {
          datum = cell.getDateCellValue();
        } else if (cellType != CellType._NONE && cellType != CellType.BLANK) {
          // Text dates can only be parsed with outputFormatString as the SimpleDateFormat pattern.
          if (asker.getOutputFormatString() == null)
            throw new ParseException(asker.getCaption() + ": Datum ungültig.", 0);
          String datumString = cell.getRichStringCellValue().getString().replaceAll("#13", "\n") // CR
              .replaceAll("#59", ";") // Strichpunkt
              .replaceAll("#34", "\""); // Anführungszeichen oben
          if (!datumString.isEmpty()) {
            java.text.DateFormat df = new java.text.SimpleDateFormat(asker.getOutputFormatString());
            try {
              datum = df.parse(datumString);
            } catch (ParseException e) {
              throw new ParseException(asker.getCaption() + ": Datum ungültig.", e.getErrorOffset());
            }
          }
        }
        // For an empty Timestamp without nullIfEmpty, the result is Timestamp(0), the epoch. A
        // plain Date stays null either way.
        if (asker.getType() == java.sql.Timestamp.class) {
          if (datum != null)
            return new java.sql.Timestamp(datum.getTime());
          if (!asker.isNullIfEmpty())
            return new java.sql.Timestamp(0);
          else
            return null;
        } else
          return datum;
      } else if ((asker.getType() == boolean.class) || (asker.getType() == Boolean.class)) {
        // No cell (_NONE) and BLANK both give false. Text is true only for "X" in any case, which
        // matches what createCell writes. Nonzero numbers are true. Any other cell type is
        // rejected.
        Boolean retVal = false;
        if (cellType == CellType.BOOLEAN) {
          retVal = cell.getBooleanCellValue();
        } else if (cellType == CellType.NUMERIC) {
          retVal = cell.getNumericCellValue() != 0;
        } else if (cellType == CellType.STRING) {
          retVal = cell.getRichStringCellValue().getString().equalsIgnoreCase("X");
        } else if (cellType == CellType.BLANK) {
          return false;
        } else if (cellType != CellType._NONE) {
          throw new ParseException(asker.getCaption() + ": Boolean-Wert ungültig.", 0);
        }
        return retVal;
      } else {
        throw new RuntimeException(asker.getType() + " wird für einem Excel-Import nicht unterstützt.");
      }
    } catch (ParseException pe) {
      // Parse errors are rethrown with the sheet and cell address. Without a cell, only the column
      // caption is available.
      if (cell != null)
        throw new RuntimeException("Arbeitsblatt: " + cell.getSheet().getSheetName() + "\nZelle: "
            + cell.getAddress().formatAsString() + "\n\nFehler: " + pe.getMessage(), pe);
      else
        throw new RuntimeException(
            "Spalte: " + asker.getCaption() + "\n\nFehler: " + pe.getMessage(), pe);
    }
  }

  /**
   * Aus einer Zelle einer Excel-Datei das passende POJO erzeugen.
   * 
   * @param row
   *            Die gewünschte Zeile
   * @param classz
   *            Die Klasse des zu erzeugenden POJOs
   * @param colMap
   *            Die Liste der benötigten Spalten
   * @param clazzMaps
   *            Eine Map für Klassen, die zugeordnet werden sollen oder null
   * @return Das ausgefüllte POJO
   */
  @SneakyThrows
  public Object createPojo(Row row, Class classz, Map colMap, Map clazzMaps) {
    // This needs a no-argument constructor. Checked reflection exceptions here propagate unwrapped
    // through @SneakyThrows.
    Object retVal = classz.getDeclaredConstructor().newInstance();
    for (Integer col : (Set<Integer>) colMap.keySet()) {
      ExcelAnnotationValue asker = (ExcelAnnotationValue) colMap.get(col);
      try {
        // Only columns whose class is exactly the runtime class of the new object are filled.
        // Subclasses do not match.
        if (asker.getClazz() == retVal.getClass()) {
          Map map = null;
          if (clazzMaps != null) {
            // A lookup map is used only when a map class and key field are given. The cell is read
            // as the key field's type and looked up there. An unknown key throws. A found object
            // is read through the getter "get" plus the capitalised field name, e.g. "id" gives
            // getId.
            if ((asker.getMapClass() != null) && (asker.getMapKeyField() != null)) {
              map = (Map) clazzMaps.get(asker.getMapClass());
            }
          }
          Object value = null;
          if (map != null) {
            ExcelAnnotationValue askerNeu = new ExcelAnnotationValue(asker.getMapKeyField(), null);
            askerNeu.setNullIfEmpty(asker.isNullIfEmpty());
            value = getCellValue(row.getCell(col), askerNeu);
            if (value != null) {
              Object foundClazz = map.get(value);
              if (foundClazz == null) {
                throw new RuntimeException("Wert für " + asker.getCaption() + " ungültig: " + value);
              }
              value = asker.getMapClass()
                  .getMethod("get" + askerNeu.getFieldName().substring(0, 1).toUpperCase()
                      + askerNeu.getFieldName().substring(1))
                  .invoke(foundClazz);
            }
          } else {
            value = getCellValue(row.getCell(col), asker);
            // The converter applies only to values read directly, never to values resolved through
            // a lookup map.
            if (asker.getConverter() != null)
              value = asker.getConverter().convert2Java(value);
          }
          asker.getSetterMethod().invoke(retVal, value);
        }
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new RuntimeException(e);
      }
    }
    return retVal;
  }
}
