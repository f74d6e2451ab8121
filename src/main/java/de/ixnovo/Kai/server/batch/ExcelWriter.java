package de.ixnovo.Kai.server.batch;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Office.excel.ExcelAnnotationValue;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.spring.AnnotationHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.support.AbstractItemStreamItemWriter;

/**
 * Basis Implementierung eines ItemWriters für Excel-Exportdaten. Er erzeugt für
 * jede zu exportierende Tabelle ein separates {@link Sheet} in einer internen
 * {@link Workbook}.
 */
public class ExcelWriter<T> extends AbstractItemStreamItemWriter<T> implements ErrorWriter<T> {
	
	/**
	 * The workbook and its ExcelUtils are created together on the first sheet that has columns.
	 * Both are null before that and again after close().
	 */
	private ExcelUtils excelUtils;
	private Workbook wb;
	
	private final Class<T> pojoClass;
	private final String tempFileName;
	/**
	 * Maps a sheet name to its columns, keyed by field name in header order. An entry is added
	 * only when a sheet is created, and the map is cleared in close().
	 */
	private final Map<String, Map<String, ExcelAnnotationValue>> eavMap;
	private final String defaultSheetName;
	
	public ExcelWriter(String name, Class<T> pojoClass, String tempFileName) {
		super();
		setName(name);

		this.pojoClass = pojoClass;
		this.tempFileName = tempFileName;
		this.eavMap = new TreeMap<>();
		// Without a pojoClass there is no default sheet name and no default columns.
		this.defaultSheetName = pojoClass == null ? null : AnnotationHelper.getExcelSheetName(pojoClass);
	}
	
	@Override
	public void open(ExecutionContext executionContext) {
		try {
			Collection<ExcelAnnotationValue> defaultColumnList = new ArrayList<>();
			// ggf. Standard Columns laden
			if (pojoClass != null) {
				defaultColumnList.addAll(ExcelAnnotationValue.createExcelAnnotationValues(pojoClass));
			}
			// Subclasses can add or drop columns here before the default sheet and its header are
			// built.
			Collection<ExcelAnnotationValue> columnList = updateColumnList(executionContext, getDefaultSheetName(), defaultColumnList);
			
			// Default Sheet vorbereiten
			getOrAddSheet(getDefaultSheetName(), columnList);
		} catch (Exception e) {
			// Fehler beim Öffnen immer weiterwerfen
			throw new ItemStreamException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Liefert ein bereits vorhandenes Sheet oder erstellt ein leeres Sheet mit Headern. Die
	 * Header werden dafür aus der übergebenen Collection definiert.
	 * 
	 * @param sheetName Der Name des Sheets, der im internen Workbook verwendet werden soll
	 * @param columnList Nutzdaten-Felder, zu denen Header-Namen vergeben werden sollen (wird nur verwendet, falls das Sheet neu erzeugt wird)
	 * @return Erzeugtes oder bereits existierendes Sheet (kann null sein, wenn keine Nutzdaten-Felder mitgegeben wurden)
	 */
	protected Sheet getOrAddSheet(String sheetName, Collection<ExcelAnnotationValue> columnList) {
		// With no columns no workbook is created, but a sheet that already exists is still
		// returned.
		if (columnList == null || columnList.isEmpty()) {
			// keine Standard Columns - d.h. wir erzeugen ersteinmal nichts
			return wb == null ? null : wb.getSheet(sheetName);
		}
		
		Sheet sheet;
		if (wb == null) {
			// Workbook wurde noch nicht angelegt
			Path path = Paths.get(tempFileName);
			try {
				// A non-empty temp file is loaded so its sheets are reused. A freshly created,
				// empty temp file gets a new streaming workbook instead.
				if (Files.exists(path) && Files.size(path) > 0) {
					// die Datei existiert bereits - laden
					wb = new XSSFWorkbook(path.toFile());
				} else {
					// keine Datei existiert - neu anlegen
					wb = new SXSSFWorkbook();
				}
			} catch (Exception e) {
				 // Passes the checked I/O exception on unchanged.
				 throw rethrow(e);
			}
			excelUtils = new ExcelUtils(wb);
		}
		sheet = wb.getSheet(sheetName);
		
		if (sheet == null) {
			// alle benötigten Styles erzeugen
			columnList.forEach(eav -> {
				if (eav.getOutputFormatString() != null) {
					excelUtils.getStyle(eav.getOutputFormatString());
				}
			});
			
			// Neues Sheet erzeugen, also auch Header-Row schreiben (ergibt sich aus den übergebenen Nutzdaten-Feldern)
			sheet = wb.createSheet(sheetName);
			// A streaming sheet flushes rows out of memory, so autoSizeColumn in close() only
			// works on columns tracked from the start.
			if (sheet instanceof SXSSFSheet) {
				((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
			}
			// Row 0 is the header row.
			sheet.createFreezePane(0, 1);
			
			// Map, anhand derer von Objekten entsprechende Werte ausgelesen werden können. Key ist der Feldname
			eavMap.put(sheetName, columnList.stream().collect(Collectors.toMap(ExcelAnnotationValue::getFieldName, eav -> eav, (eav1, eav2) -> eav1, LinkedHashMap::new)));
			excelUtils.writeHeader(sheet, 0, columnList);
		} 

		return sheet;
	}
	
	@Override
	public void write(Chunk<? extends T> chunk) {
		for (T t : chunk.getItems()) {
			// Plain chunk items carry no error and go to the default sheet.
			write(t, null);
		}
	}
	
	@Override
	public void write(T item, Throwable error) {
	    if (error instanceof ExcelImportException) {
	    	// Bei einem Importfehler wird in das Sheet der Exception geschrieben
	    	write(((ExcelImportException)error).getSheetName(), item, error);
	    }
	    else {
	    	// Andernfalls wird das Default-Sheet verwendet
	    	write(getDefaultSheetName(), item, error);
	    }
	}
	
	/**
	 * Führt einen Schreibvorgang A) für ein Nutzdaten-Objekt oder B) für eine Excel-Fehler-Zeile durch.
	 * 
	 * @param sheetName Sheet, in das geschrieben werden soll
	 * @param item Ein Nutzdaten-Objekt oder null
	 * @param error Eine Exception, deren Meldung am Ende in die Zeile geschrieben wird
	 */
	protected void write(String sheetName, T item, Throwable error) {
		
		// Every error is logged at INFO, even when no row gets written afterwards.
		if (error != null) {
			B2Protocol.getInstance().printError(Level.INFO, error);
		}
		
		if (item != null) {
			
			// A) Implementierung für Nutzdaten-Objekte
			
			StringBuilder errors = new StringBuilder();
			if (error != null) {
				// the cause's message: a service's ServiceException reaches the skip listener
				// wrapped (UndeclaredThrowableException through the Spring proxy), without a message
				errors.append(B2Utils.getCause(error).getMessage()).append("/");
			}
			
			// hook: App-spezifisch noch etwas verändern?
		    try {
		    	prepareRow(item);
		    } catch (Throwable t) {
		    	B2Protocol.getInstance().printError(Level.INFO, t);
		    }
		    
		    // ab ins Datenmodell
			Collection<ExcelAnnotationValue> collection = getEavMap(sheetName).values();
			final Sheet sheet = getOrAddSheet(sheetName, collection);
			if (sheet == null) {
			    return;
			}
			
			// Appends after the last row, e.g. header only gives last row 0 and the new row 1. The
			// cells below address it via getLastRowNum().
			sheet.createRow(sheet.getLastRowNum()+1);
			int column = 0;
			for (ExcelAnnotationValue eav : collection) {
				Object value = null;
				try {
					value = createCellValue(item, eav);
				} catch (ExcelImportException e) {
					// The unconverted value is written as text, and the cause's message goes into
					// the error column.
					value = e.getItem() != null ? e.getItem().toString() : null;
					errors.append(e.getCause().getMessage()).append("/");
				} catch (Throwable t) {
					// Any other failure leaves the cell empty.
					Throwable e = B2Protocol.getInstance().error(t);
					errors.append(e.getMessage()).append("/");
				}
				// The cell is written even after a failure, so later columns stay aligned with the
				// header.
				excelUtils.createCell(sheet, sheet.getLastRowNum(), column, eav.getOutputFormatString(), value);
				column++;
			}
			// Collected messages go into the column after the last data column, without the
			// trailing slash, e.g. "A/B/" becomes "A/B".
			if (!errors.isEmpty()) {
				excelUtils.createCell(sheet, sheet.getLastRowNum(), column, null, errors.substring(0, errors.length() - 1));
			}

		} else if (error instanceof ExcelImportException) {

			// B) Implementierung für Excel-Fehler-Zeilen
			
			ExcelImportException eie = ((ExcelImportException)error);
			Object rowObj = eie.getItem();
			// Only POI rows are copied. Any other item with an import error produces no row.
			if (rowObj instanceof org.apache.poi.ss.usermodel.Row) {
				org.apache.poi.ss.usermodel.Row row = (org.apache.poi.ss.usermodel.Row)rowObj;
				// A null column list never creates a sheet, so the target sheet must already exist
				// or the row is dropped.
				final Sheet sheet = getOrAddSheet(eie.getSheetName(), null);
				if (sheet == null) {
				    return;
				}
				
				org.apache.poi.ss.usermodel.Row row2 = sheet.createRow(sheet.getLastRowNum()+1);
				// getLastCellNum is one past the last cell index and -1 for an empty row. Missing
				// cells leave gaps at the same index.
				for (int i = 0; i < row.getLastCellNum(); i++) {
					org.apache.poi.ss.usermodel.Cell oldCell = row.getCell(i); 
					if (oldCell != null) {
						org.apache.poi.ss.usermodel.Cell cell = row2.createCell(i);
						switch (oldCell.getCellType()) {
						case STRING:
							cell.setCellValue(oldCell.getStringCellValue());
							break;
						case NUMERIC:
							cell.setCellValue(oldCell.getNumericCellValue());
							break;
						case BOOLEAN:
							cell.setCellValue(oldCell.getBooleanCellValue());
							break;
						case FORMULA:
							cell.setCellFormula(oldCell.getCellFormula());
							break;
						case BLANK:
							cell.setBlank();
							break;
						// Other cell types give an empty cell that still gets the copied style.
						default:
							break;
						}
						// Style übernehmen..
						CellStyle newCellStyle = cell.getSheet().getWorkbook().createCellStyle();
						newCellStyle.cloneStyleFrom(oldCell.getCellStyle());
						cell.setCellStyle(newCellStyle);
					}
				}
				Throwable e = B2Protocol.getInstance().error(error);
				// The error message goes right after the last copied column.
				excelUtils.createCell(sheet, sheet.getLastRowNum(), row.getLastCellNum(), null, e.getMessage());
			}
		}
	}
	
	@Override
	public void close() {
		try {
			if (wb != null) {
				try {
					for (Iterator<Sheet> iterator = wb.sheetIterator(); iterator.hasNext();) {
						Sheet sheet = iterator.next();
						// Sheets holding only the header row are left as they are.
						if (sheet.getLastRowNum() > 0) {
							sheet.createFreezePane(0, 1);
							// Only the mapped data columns are auto-sized, not the error column.
							for (int i = 0; i < getEavMap(sheet.getSheetName()).size(); i++) {
								sheet.autoSizeColumn(i);
							}
						}
					}
					// Workbook content reaches the temp file only here. The stream is opened in
					// append mode.
					try (FileOutputStream out = new FileOutputStream(tempFileName, true)) {
						wb.write(out);
					}
				} finally {
					wb.close();
				}
			}
		} catch (Throwable e) {
			throw new ItemStreamException(B2Protocol.getInstance().error(e));
		} finally {
			// State is reset even when writing fails, so a later open() starts with a new
			// workbook.
			wb = null;
			excelUtils = null;
			eavMap.clear();
		}
	}
	
	protected Map<String, ExcelAnnotationValue> getEavMap(String sheetName) {
		// For an unknown sheet this returns a new empty map that is not stored.
		return eavMap.getOrDefault(sheetName, new LinkedHashMap<>());
	}

	protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext ctx, String sheetname, Collection<ExcelAnnotationValue> availableColumns) {
		// Removes the mandant and buckr columns from the given collection itself. Subclasses may
		// override this.
		availableColumns.removeIf(eav -> eav.getFieldName().equals("mandant") || eav.getFieldName().equals("buckr"));
		return availableColumns;
	}

	protected Object createCellValue(T item, ExcelAnnotationValue eav) throws ExcelImportException {
		try {
			Method method = eav.getGetterMethod();
			// Failures from the getter are passed on unchanged by the catch below, including
			// ExcelImportException.
			Object value = method.invoke(item);
			if (eav.getConverter() != null) {
				try {
					value = eav.getConverter().convert2Excel(value);
				} catch (Throwable t) {
					Throwable e = B2Utils.getCause(t);
					// Carries the unconverted getter value and a message prefixed with the field
					// name. The sheet name is always the default sheet.
					throw new ExcelImportException(getDefaultSheetName(), value, new Exception(eav.getFieldName() + ": " + e.getMessage()));
				}
			} else {
				// Without a converter, a Timestamp at epoch 0 becomes an empty cell.
				if (value instanceof Timestamp) {
					if (((Timestamp)value).getTime() == 0) {
						value = null;
					}
				}
			}
			return value;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	protected ExcelUtils getExcelUtils() {
		return excelUtils;
	}

	protected String getDefaultSheetName() {
		return defaultSheetName;
	}

	/**
	 * Diese Methode wird von Unterklassen überschrieben um vor einem
	 * Schreibversuch noch zusätzliche Attributveränderungen vorzunehmen, falls
	 * dies notwendig sein sollte.
	 */
	protected void prepareRow(T item) {
		// do nothing
	}

	// wirft auch geprüfte Exceptions ungeprüft weiter
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
		// The cast is erased at runtime, so t is thrown as it is, checked or not, without being
		// declared.
		throw (E) t;
	}
}
