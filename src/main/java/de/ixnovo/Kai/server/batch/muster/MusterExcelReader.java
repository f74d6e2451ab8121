/*
 * Reads Muster records from the sheet named "Muster" of an uploaded Excel file by reusing the
 * inherited inventory reader. It changes only two hooks: the sheet name, and the column list, from
 * which it removes a fixed set of fields before the parent processes the rest. The import job
 * creates one per step from the temporary upload file name.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;

import org.springframework.batch.item.ExecutionContext;

public class MusterExcelReader extends InventarExcelReader {
	
	public MusterExcelReader(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String tempFileName) {
		super(name, serviceProvider, user, buckr, tempFileName);
	}

	@Override
	protected String getSheetName() {
		// This is the sheet the parent reads. The import prepare step counts records in a sheet
		// list holding the same name, so the two must change together.
		return "Muster";
	}

	/**
	 * Entries are removed in place, so the removed fields are never read from the file, and the
	 * parent gets the shortened collection. The ExecutionContext is not used. MusterExcelWriter
	 * filters the identical list of names, and MusterPojoWriter clears the matching fields again
	 * before saving.
	 */
	@Override
	protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext ctx, Collection<ExcelAnnotationValue> list) {
		// ungewünschte Spalten entfernen
		list.removeIf(column -> column.getFieldName().equals("fremdschluessel")
				|| column.getFieldName().equals("orgeinheit")
				|| column.getFieldName().equals("bereich")
				|| column.getFieldName().equals("invmuster")
				|| column.getFieldName().equals("standort1")
				|| column.getFieldName().equals("standort2")
				|| column.getFieldName().equals("standort3")
				|| column.getFieldName().equals("kzabgang")
				|| column.getFieldName().equals("datumzugang")
				|| column.getFieldName().equals("datumabgang")
				|| column.getFieldName().equals("menge")
				|| column.getFieldName().equals("noaanlbu")
				|| column.getFieldName().equals("aapplid")
				|| column.getFieldName().equals("anlkey")
				|| column.getFieldName().equals("batchnum")
				|| column.getFieldName().equals("iskoppelnummer")
				|| column.getFieldName().equals("grundabgang")
				|| column.getFieldName().equals("datumletzteinventur")
				|| column.getFieldName().equals("datumerfassung")
				|| column.getFieldName().equals("datumstatusaenderung")
				|| column.getFieldName().equals("useridstatusaenderung"));
		return super.updateColumnList(list, true);
	}

}
