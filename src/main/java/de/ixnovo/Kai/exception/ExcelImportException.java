/*
 * Wraps the cause of a failed spreadsheet import together with the sheet name and the item being
 * processed, so a handler can report where the failure happened.
 */
package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

public class ExcelImportException extends ServiceException {
    private final String sheetName;
    private final Object item;

    public ExcelImportException(String sheetName, Object item, Throwable cause) {
        super(cause);
        this.sheetName = sheetName;
        this.item = item;
    }

    public String getSheetName () {
        return sheetName;
    }

    public Object getItem() {
        return item;
    }
}
