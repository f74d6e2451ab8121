/*
 * Turns one worksheet of an Excel stream into a list of objects of a given class. The constructor
 * opens the workbook, selects the sheet by title, and maps each header cell of row 0 to the
 * ExcelAnnotationValue whose caption matches. run then builds one object per later non-empty row
 * through ExcelUtils. importStream ties these steps together and closes the workbook.
 */
package de.ixnovo.Office.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelPojoImport {

    /**
     * Keys are zero-based column indexes and values are the matched ExcelAnnotationValue.
     */
    private Map columnMap = new HashMap();
    private List values = new ArrayList();
    private Class clazz;
    private Map maps;
    private ExcelUtils excelUtils;
    private Sheet sheet;
    private Workbook workbook;

    @SneakyThrows
    private ExcelPojoImport(Class clazz,InputStream is,String titleFragment,boolean exactTitle,Map maps) {
        this.clazz = clazz;
        this.maps = maps;
        // locate the desired worksheet
        workbook = WorkbookFactory.create(is);
        excelUtils = new ExcelUtils(workbook);
        // exactTitle is passed inverted as selectSheet's second argument; a null sheet leaves
        // columnMap empty and ends in the exception below.
        sheet = excelUtils.selectSheet(titleFragment,!exactTitle);
        if (sheet != null) {
            // read first row with titles
            Row row = sheet.getRow(0);
            if (row != null) {
                // read column titles
                Collection av = ExcelAnnotationValue.createExcelAnnotationValues(clazz);
                // getLastCellNum is one past the last cell index, so the loop's final step meets a
                // null cell, which the null check skips.
                for (int col = 0;col <= row.getLastCellNum();col++) {
                    Cell cell = row.getCell(col);
                    if (cell != null) {
                        RichTextString s = cell.getRichStringCellValue();
                        if (s != null && s.length() > 0) {
                            Iterator it = av.iterator();
                            while(it.hasNext()) {
                                ExcelAnnotationValue a = (ExcelAnnotationValue)it.next();
                                // Matching ignores case; a header that matches several captions
                                // keeps the last one in iteration order.
                                if (a.getCaption().equalsIgnoreCase(s.getString())) {
                                    // gefunden -> einfuegen
                                    columnMap.put(col,a);
                                }
                            }
                        }
                    }
                }
            }
        }
        // keine Spalte gefunden?
        if (columnMap.size() == 0) {
            // Also reached when the sheet or its header row is missing; the workbook is closed
            // here because importStream never receives an instance to close.
            workbook.close();
            throw new RuntimeException("Keine Spalte f\u00fcr den Import gefunden.");
        }
    }

    private void run() {
        // Row 0 holds the titles and getLastRowNum is the last row's index, so the loop starts at
        // 1 and uses <=.
        for (int r = 1;r <= sheet.getLastRowNum();r++) {
            Row row = sheet.getRow(r);
            if (excelUtils.isRowEmpty(row,columnMap)) {
                continue;
            }
            Object o = excelUtils.createPojo(row,clazz,columnMap,maps);
            // Rows for which createPojo returns null are left out of the list.
            if (o != null) values.add(o);
        }
    }

    private List getValues() {
        return this.values;
    }

    /**
     * Importiert Listeninhalt aus einem InputStream mit Angabe des Tabellenblattes.
     * @param is - Der Stream mit der Excel-Datei.
     */
    @SneakyThrows
    public static List importStream(Class clazz,InputStream is,String titleFragment,boolean exactTitle) {
        ExcelPojoImport epi = new ExcelPojoImport(clazz,is,titleFragment,exactTitle,null);
        try {
            epi.run();
            return epi.getValues();
        } finally {
            // Closes the workbook whether run succeeds or throws.
            epi.workbook.close();
        }
    }

}
