/*
 * Writes Muster records into an Excel sheet named "Muster" by reusing the inherited inventory
 * writer. Like MusterExcelReader, it removes a fixed set of field columns before the parent
 * finishes the column list, so written files lack exactly the fields the reader drops. The export
 * job uses it for the result file, and the import job uses it for the error file of skipped rows.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.inventare.InventarExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.util.Collection;
import java.util.List;

import org.springframework.batch.item.ExecutionContext;

public class MusterExcelWriter extends InventarExcelWriter {
	
	public MusterExcelWriter(String name, ServiceProvider serviceProvider, User user,
							 Buchungskreis buckr, List<Rubrik> rubriken, boolean grund, String tempFileName) {
		super(name, serviceProvider, user, buckr, rubriken, grund, tempFileName);
	}
	
	@Override
	protected String getDefaultSheetName() {
		// Kept equal to the reader's sheet name, so a file exported here can be imported again
		// without renaming the sheet.
		return "Muster";
	}
	
	/**
	 * Kann von Subklassen ueberschrieben werden, die Spalteninformationen anpassen
	 * 
	 * @param ctx ExecutionContext
	 * @param sheetName Name des Arbeitsblattes
	 * @param list Liste aller bislang erkannten Spalteninformationen
	 * @return Angepasste Liste der Spalteninformationen
	 */
	@Override
	protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext ctx, String sheetName, Collection<ExcelAnnotationValue> list) {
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
		// Unlike the reader, this override hands the sheet name on to the parent together with the
		// filtered list and the flag. The given collection itself is modified.
		return super.updateColumnList(sheetName, list, true);
	}

}
