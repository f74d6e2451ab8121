/*
 * Encrypts text with AES when it comes in from Excel, and decrypts it when it goes out to Excel.
 */
package de.ixnovo.Kai.pojo.converter;

import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Basics.B2Utils;

public class PasswordExcelConverter extends ExcelDataConverter {
    @Override
    public Object convert2Java(Object value) {
        if(value == null) return null;
        // The cell text is trimmed before it is encrypted, so surrounding blanks are never stored.
        return B2Utils.encryptAES(value.toString().trim());
    }

    @Override
    public Object convert2Excel(Object value) {
        if(value == null) return null;
        return B2Utils.decryptAES(value.toString().trim());
    }

    public Class<?> getJavaClass() {
        return String.class;
    }

    @Override
    public Class<?> getExcelClass() {
        return String.class;
    }
}
