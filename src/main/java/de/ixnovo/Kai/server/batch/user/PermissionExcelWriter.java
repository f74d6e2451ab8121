/*
 * Exports Permission rows to an Excel file through the ExcelWriter base class. The withMandant
 * flag decides whether the column for the field named mandant is kept.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

import org.springframework.batch.item.ExecutionContext;

public class PermissionExcelWriter extends ExcelWriter<Permission> {

    private final boolean withMandant;

    public PermissionExcelWriter(String resource, String fileName, boolean withMandant) {
        super(resource, Permission.class, fileName);
        this.withMandant = withMandant;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext jobExecutionContext, String fileName, Collection<ExcelAnnotationValue> valueList) {
        // Without the flag, every column whose field name is exactly mandant is removed in place,
        // and the same, shorter collection is returned. Otherwise the list passes through
        // unchanged.
        if(!withMandant)
            valueList.removeIf(v -> v.getFieldName().equals("mandant"));
        return valueList;
    }
}
