/*
 * Exports User rows to an Excel file through ExcelWriter and can drop the mandant column the same
 * way as the permission writer. It also clears each user's password before the row is written.
 */
package de.ixnovo.Kai.server.batch.user;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

import org.springframework.batch.item.ExecutionContext;

public class UserExcelWriter extends ExcelWriter<User> {

    private final boolean withMandant;

    public UserExcelWriter(String resource, String fileName, boolean withMandant) {
        super(resource, User.class, fileName);
        this.withMandant = withMandant;
    }

    @Override
    protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext jobExecutionContext, String fileName, Collection<ExcelAnnotationValue> valueList) {
        // The filter changes the collection it receives in place, and the caller gets that same
        // collection back.
        if(!withMandant)
            valueList.removeIf(v -> v.getFieldName().equals("mandant"));
        return valueList;
    }

    @Override
    public void write(User u, Throwable ex) {
        // Passwort auf null, damit es nicht im Export landet
        u.setPasswd(null);
        // The password is cleared on the passed object itself, so the caller's User has no
        // password after this call as well.
        super.write(u, ex);
    }
}
