/*
 * Writes Buchungskreis items to an Excel file through ExcelWriter and leaves the derived column
 * list unchanged.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

import org.springframework.batch.item.ExecutionContext;

public class BuckrWriter extends ExcelWriter<Buchungskreis> {
    public BuckrWriter(final String name, final String fileName) {
        super(name, Buchungskreis.class, fileName);
    }

    /**
     * Returns the incoming columns as they are, so neither fieldsToImport nor the execution
     * context narrows them.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext ec, String fieldsToImport, Collection<ExcelAnnotationValue> source) {
        return source;
    }
}
