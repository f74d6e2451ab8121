package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelReader;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

/**
 * Reads inventory rows from one sheet. Besides the fixed Inventar columns, every column whose
 * caption starts with "#" is a free field, collected into one compressed free-field text per row.
 */
public class InventarExcelReader extends ExcelReader<Inventar> {

	private final ServiceProvider serviceProvider;
	private final Buchungskreis buckr;
	private final User user;

	/**
	 * Liest Inventardaten ein und bildet diese auf Inventar-Objekte ab.
	 *
	 * @param file <code>.xlsx</code>-Datei
	 * @param serviceProvider ServiceProvider
	 * @param user User
	 * @param buckr Buchungskreis
	 * @param sheetName Name des Arbeitsblatts, welches eingelesen werden soll
	 */
	public InventarExcelReader(String file, ServiceProvider serviceProvider, User user, Buchungskreis buckr, String sheetName) {
		// The reader itself keeps no state besides these three references, which are shared by all
		// rows.
		super(file, Inventar.class, sheetName);
		this.serviceProvider = serviceProvider;
		this.user = user;
		this.buckr = buckr;
	}

	/**
	 * Öffnet die Datei; Fehler zum Arbeitsblatt werden ignoriert.
	 * @param executionContext Spring-Batch ExecutionContext
	 */
	@Override
	public void open(ExecutionContext executionContext) {
		try {
			super.open(executionContext);
		} catch (Exception e) {
			// Only messages starting with "Arbeitsblatt" are swallowed, so a missing or faulty
			// sheet does not stop the job. Any other error, or one without a message, still aborts
			// the open.
			Throwable ex = B2Protocol.getInstance().error(e);
			if (ex.getMessage()==null || !ex.getMessage().startsWith("Arbeitsblatt"))
				throw new ItemStreamException(ex);
		}	// Meldungen zum Arbeitsblatt werden nur protokolliert
	}

	/**
	 * Liest Inventareinträge ein.
	 *
	 * @param row Excel-Zeile
	 * @param eavMap Column-Header-Werte
	 * @return Inventar-POJO
	 * @throws ExcelImportException für Anwender verständliche Excelmeldung
	 */
	@Override
	@SneakyThrows
	protected Inventar setPojoValues(Row row, Map<Integer, ExcelAnnotationValue> eavMap) {

		Inventar pojo;

		pojo = super.setPojoValues(row, eavMap);

		// Freifelder
		try {
			StringBuilder fields = new StringBuilder();
			// The upper bound uses <=, so the loop also visits the index equal to getLastCellNum.
			// An index without a column definition or without a cell is skipped by the null checks
			// below.
			for (int i = 0; i<=row.getLastCellNum(); i++) {
				ExcelAnnotationValue eav = eavMap.get(i);
				if (eav != null && eav.getCaption().startsWith("#")) {
					Cell cell = row.getCell(i);
					// A missing cell writes no tag at all. A present cell with a null value writes
					// an empty tag.
					if (cell != null) {
						Object value = ExcelUtils.getCellValue(cell, eav);
						// Dates and numbers are turned back into text with the column's output
						// format. That way they come out in the same shape the writer exported
						// them in.
						if (value instanceof Date)
							value = new SimpleDateFormat(eav.getOutputFormatString()).format(value);
						else if (value instanceof BigDecimal)
							value = new DecimalFormat(eav.getOutputFormatString()).format(value);
						// The tag name is the caption without the "#", so "#FARBE" with value blau
						// becomes <FARBE>blau</FARBE>.
						fields.append("<").append(eav.getCaption().substring(1)).append(">");
						fields.append((value == null ? "" : value.toString()));
						fields.append("</").append(eav.getCaption().substring(1)).append(">");
					}
				}
			}
			pojo.setFreeitemsdata(Freifeld.compress(fields.toString()));
		} catch (Exception e) {
			// Any failure in this row, including a bad format string, is reported with the sheet
			// name and the row.
			throw new ExcelImportException(getSheetName(), row, e);
		}

		return pojo;
	}

	/**
	 * Übernimmt die erweiterten Spaltenbeschreibungen.
	 *
	 * @param columns Column-Header-Werte
	 * @param muster flag indicating if excel file is for import or sample generation
	 * @return erweiterte Column-Header-Werte
	 */
	protected Collection<ExcelAnnotationValue> updateColumnList(Collection<ExcelAnnotationValue> columns, boolean muster) {

		// remove special columns
		// mandant: not editable; withfoto: only in reports
		// buckr: only for Buchungskreis 0000
		columns.removeIf(
			c -> (c.getFieldName().equals("mandant") || c.getFieldName().equals("withfoto"))
				|| (!buckr.getBuckr().equals("0000") && c.getFieldName().equals("buckr")));

		// The TreeMap sorts the added free-field columns by name. They are appended after the
		// fixed columns in that order.
		Map<String, ExcelAnnotationValue> addMap = new TreeMap<>();
		// suche passende Spaltendeklaration
		serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).forEach(ff -> {
			// nur Mustersheet oder normale Felder übernehmen
			if (!muster
				|| "H".equalsIgnoreCase(ff.getMusterflag())
				|| "W".equalsIgnoreCase(ff.getMusterflag()) ) {
				ExcelAnnotationValue eav = addMap.get(ff.getName());
				Class<?> clazz;
				if (ff.getDatatyp().equals("Zahlen"))
					clazz = BigDecimal.class;
				else if (ff.getDatatyp().equals("Datum"))
					clazz = Date.class;
				else
					clazz = String.class;
				String formatString = Methods.freifeldDef2ColumnFormatString(ff);
				// If the same name is defined twice with a different type or format, the column
				// falls back to plain text without a format. Format strings are compared with null
				// treated as blank and surrounding spaces ignored.
				if (eav==null) {
					addMap.put(ff.getName(), new ExcelAnnotationValue(
						clazz,
						ff.getName(),
						"#" + ff.getName().toUpperCase(),
						formatString,
						null));
				} else if (!eav.getType().equals(clazz) || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(formatString).orElse("").trim())) {
					addMap.put(ff.getName(), new ExcelAnnotationValue(
						String.class,
						ff.getName(),
						"#" + ff.getName().toUpperCase(),
						null,
						null));
				}
			}
		});

		columns.addAll(addMap.values());

		return columns;
	}

	/**
	 * Updates the column definitions from the DB.
	 *
	 * @param executionContext Spring Batch execution context
	 * @param columns column header values
	 * @return updated column header values
	 */
	@Override
	protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, Collection<ExcelAnnotationValue> columns) {
		// Reading an import file never uses sample mode, so every free-field definition becomes a
		// column.
		return updateColumnList(columns, false);
	}
}
