/*
 * Reads rows of one sheet from an xlsx file at a fixed path and turns each non-empty row into an
 * object of the given class, for use as a Spring Batch item reader. open loads the workbook, picks
 * the sheet and reads the first row as a header, mapping each column whose caption equals a
 * caption from the class's Excel annotations. read then walks the remaining rows with the same
 * iterator and column map, and close releases the workbook. Subclasses can change the sheet name
 * and the candidate columns through the protected hooks.
 */
package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.spring.AnnotationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemReader;

public class ExcelReader<T> extends AbstractItemStreamItemReader<T> {
    private ExcelUtils excelUtils;
    private Iterator<Row> it;
    private XSSFWorkbook wb;
    /**
     * Maps a column index to the annotation whose caption matched that header cell; filled once in
     * createIterator and used to build every item.
     */
    private Map<Integer, ExcelAnnotationValue> columnMap = new HashMap<>();
    private final String sheetName;
    private final Class<T> pojoClass;
    private final String tempFileName;

    public ExcelReader(final String name, final Class<T> pojoClass, final String tempFileName) {
        setName(name);
        // With no class there is no sheet name, so open falls back to the first sheet.
        this.sheetName = pojoClass == null ? null : AnnotationHelper.getExcelSheetName(pojoClass);
        this.pojoClass = pojoClass;
        this.tempFileName = tempFileName;
    }

    @Override
    public void open(ExecutionContext executionContext) {
        try {
            wb = new XSSFWorkbook(tempFileName);
            excelUtils = new ExcelUtils(wb);

            String sheetName = getSheetName();
            createIterator(executionContext, sheetName);
        } catch (Exception e) {
            // Every failure, including a missing sheet or a header with no known caption, reaches
            // the caller as an ItemStreamException.
            throw new ItemStreamException(B2Protocol.getInstance().error(e));
        }
    }

    public T read() {
        if (it != null && it.hasNext()) {
            Row currentRow;
            do {
                currentRow = it.next();
                // Rows that ExcelUtils reports empty are skipped; returning null after the last
                // row tells Spring Batch the input has ended.
                if (!excelUtils.isRowEmpty(currentRow, columnMap)) {
                    return setPojoValues(currentRow, columnMap);
                }
            } while (it.hasNext());
        }

        return null;
    }

    @Override
    public void close() {
        try {
            if (wb != null) {
                wb.close();
            }
        } catch (Throwable t) {
            throw new ItemStreamException(B2Protocol.getInstance().error(t));
        } finally {
            // These fields are cleared even when closing fails, so a later read returns null.
            it = null;
            wb = null;
            excelUtils = null;
            columnMap = null;
        }
    }

    protected void createIterator(ExecutionContext executionContext, String sheetName)
            throws Exception {
        this.it = null;

        XSSFSheet sheet = null;
        // A null name means the first sheet; a blank name selects no sheet, leaving the iterator
        // null so read returns nothing; an unknown name is an error.
        if (sheetName == null) {
            sheet = wb.getSheetAt(0);
        } else if (!sheetName.isBlank()) {
            sheet = wb.getSheet(sheetName);
            if (sheet == null) {
                throw new Exception("Arbeitsblatt " + sheetName + " nicht vorhanden.");
            }
        }

        if (sheet != null) {
            Collection<ExcelAnnotationValue> annotationValues = updateColumnList(executionContext,
                    pojoClass == null ? new ArrayList<>() :
                            new ArrayList<>(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass)));

            this.it = sheet.rowIterator();
            // A sheet with no rows leaves the map empty without error, and read returns null at
            // once.
            if (it.hasNext()) {
                // Suche Beschriftungen
                Row headerRow = it.next();
                for (int cn=0; cn<=headerRow.getLastCellNum(); cn++) {
                    Cell cell = headerRow.getCell(cn);
                    if (cell != null) {
                        RichTextString caption = cell.getRichStringCellValue();
                        if (caption != null && caption.length() > 0) {
                            // Captions must match exactly, including case and spaces; the first
                            // matching annotation wins, and header cells with no match are
                            // ignored.
                            Optional<ExcelAnnotationValue> avOpt = annotationValues.stream().filter(av -> av.getCaption().equals(caption.getString())).findFirst();
                            if (avOpt.isPresent()) {
                                columnMap.put(cn, avOpt.get());
                            }
                        }
                    }
                }
                // Also reached when no class was given, since the candidate list is then empty.
                if (columnMap.isEmpty()) {
                    throw new Exception("Keine Spalte für den Import gefunden.");
                }
            }
        }
    }

    protected T setPojoValues(Row currentRow, Map<Integer, ExcelAnnotationValue> columnMap) {
        T pojo = null;
        try {
            pojo = (T)excelUtils.createPojo(currentRow, pojoClass, columnMap, null);
        } catch (Exception e) {
            // Any failure while building the object is wrapped with the sheet name and row and
            // thrown unchecked.
            throw rethrow(new ExcelImportException(getSheetName(), currentRow, e));
        }

        return pojo;
    }

    protected String getSheetName() {
        return sheetName;
    }

    protected List<String> getColumnNames() {
        // Returns the field names of the mapped columns, in HashMap order rather than column
        // order.
        return columnMap.values().stream().map(ExcelAnnotationValue::getFieldName).collect(Collectors.toList());
    }

    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, Collection<ExcelAnnotationValue> columnList) {
        // Hook for subclasses to adjust the candidate columns using the step's context; the
        // default keeps the list unchanged.
        return columnList;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
