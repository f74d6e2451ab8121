/*
 * Writes Mandant items to an Excel file through ExcelWriter for the export job.
 */
package de.ixnovo.Kai.server.batch.mandanten;

import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

import org.springframework.batch.item.ExecutionContext;

public class MandantWriter extends ExcelWriter<Mandant> {
    public MandantWriter(final String name, final String fileName) {
        super(name, Mandant.class, fileName);
    }

    /**
     * Passes the column list through unchanged and consults neither fieldsToImport nor the
     * execution context.
     */
    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext ec, String fieldsToImport, Collection<ExcelAnnotationValue> source) {
        return source;
    }
}
