/*
 * Writes inventory items to an Excel workbook: a default sheet holds the item columns plus the
 * free-field columns of every non-movement rubric, and each movement rubric gets its own sheet
 * with one row per movement. open builds all sheet layouts up front through updateColumnList. For
 * each item, prepareRow loads that item's free-field values into ffMap, and createCellValue reads
 * them back while the default-sheet row is written. write then appends the movement rows, and
 * close clears the shared state.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.ExcelImportException;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.ExcelWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Office.excel.ExcelAnnotationValue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

public class InventarExcelWriter extends ExcelWriter<Inventar> {

	/**
	 * The five fields below it hold the context that every database lookup is scoped by.
	 */
	private final ServiceProvider serviceProvider;
	private final User user;
	private final Buchungskreis buckr;
	/**
	 * Free-field values of the item currently being written, keyed by name. prepareRow refills it
	 * and createCellValue reads it.
	 */
	private final Map<String, Freifeld> ffMap;
	/**
	 * Receives the current item in prepareRow and is reset to null in close.
	 */
	private final FormelFunctionsNG formelFunctions;

	/**
	 * Map with the sheet names according to rubriks.
	 * key=sheet name (rubrik name or default sheet name)
	 * value=Rubrik (null for the default sheet)
	 */
	private final Map<String, Rubrik> rubrikMap;

	public InventarExcelWriter(String fileName, ServiceProvider serviceProvider, User user, Buchungskreis buckr, List<Rubrik> rubriken, boolean includeAll, String sheetName) {
		super(fileName, Inventar.class, sheetName);
		this.serviceProvider = serviceProvider;
		this.user = user;
		this.buckr = buckr;
		ffMap = new TreeMap<>();
		formelFunctions = new FormelFunctionsNG(serviceProvider, user, buckr);
		// LinkedHashMap keeps insertion order: the default sheet comes first when includeAll is
		// set, then the rubrics in list order. A later rubric with the same name replaces an
		// earlier entry.
		rubrikMap = new LinkedHashMap<>();
		if (includeAll)
			rubrikMap.put(getDefaultSheetName(), null);
		if (rubriken != null)
			rubriken.forEach(r -> rubrikMap.put(r.getRubrik(), r));
	}

	/**
	 * Creates the sheets of the excel file.
	 *
	 * @param executionContext Spring Batch execution context
	 */
	@Override
	public void open(ExecutionContext executionContext) {
		// Pass one merges the columns of the default entry and of every non-movement rubric into
		// one list for the default sheet. Pass two creates a separate sheet for each movement
		// rubric.
		try {
			List<ExcelAnnotationValue> firstSheetColumns = new ArrayList<>();
			for (Map.Entry<String, Rubrik> e : rubrikMap.entrySet()) {
				if (e.getValue() == null || !e.getValue().isBewegung())
					updateColumnList(executionContext, e.getKey(), firstSheetColumns);
			}
			// The default sheet is only created when at least one column was collected, for
			// example when includeAll is false and only movement rubrics were given.
			if (!firstSheetColumns.isEmpty())
				getOrAddSheet(getDefaultSheetName(), firstSheetColumns);
			for (Map.Entry<String, Rubrik> e : rubrikMap.entrySet()) {
				if (e.getValue() != null && e.getValue().isBewegung())
					getOrAddSheet(e.getKey(), updateColumnList(executionContext, e.getKey(), new ArrayList<>()));
			}
		} catch (Exception e) {
			// The error is logged through B2Protocol, and the returned throwable is wrapped so
			// Spring Batch sees a stream failure.
			throw new ItemStreamException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Updates the current column definitions from the DB.
	 *
	 * @param sheetName sheet name
	 * @param columns column header values
	 * @return updated column header values
	 */
	protected Collection<ExcelAnnotationValue> updateColumnList(String sheetName, Collection<ExcelAnnotationValue> columns, boolean muster) {
		// The default sheet gets every annotated Inventar column except mandant and withfoto.
		// buckr is also dropped unless the company code is 0000.
		if (sheetName.equals(getDefaultSheetName())) {
			// Inventar-Felder
			// add all Inventar columns
			columns.addAll(ExcelAnnotationValue.createExcelAnnotationValues(Inventar.class));
			// remove special columns
			// mandant: not editable; withfoto: only in reports
			// buckr: only for Buchungskreis 0000
			columns.removeIf(
					c -> (c.getFieldName().equals("mandant") || c.getFieldName().equals("withfoto"))
							|| (!buckr.getBuckr().equals("0000") && c.getFieldName().equals("buckr")));
		} else if (rubrikMap.containsKey(sheetName)) {
			Rubrik r = rubrikMap.get(sheetName);
			// A null value marks the default sheet, whose columns were already handled above, so
			// nothing changes here.
			if (r != null) {
				// transform collection to map
				Map<String, ExcelAnnotationValue> eavMap = columns.stream()
						.collect(Collectors.toMap(
								eav -> Optional.ofNullable(eav.getOrder()).orElse(eav.getFieldName()),
								eav -> eav,
								(eav1, eav2) -> eav1,
								TreeMap::new));

				// The order keys such as 010buckr and 020nummer are TreeMap keys. Because digits
				// sort before letters, these fixed columns come ahead of free-field keys that
				// start with a letter. putIfAbsent keeps a column that already exists from an
				// earlier rubric.
				if (buckr.getBuckr().equals("0000"))
					eavMap.putIfAbsent("010buckr", new ExcelAnnotationValue(String.class, "buckr", "BucKr", null, "010buckr"));
				eavMap.putIfAbsent("020nummer", new ExcelAnnotationValue(String.class, "nummer", "nummer", null, "020nummer"));
				eavMap.putIfAbsent("040bez", new ExcelAnnotationValue(String.class, "bez", "bezeichnung", null, "040bez"));

				// Movement rubrics take all free fields of the rubric regardless of the muster
				// flag. Non-movement rubrics filter by that flag in the else branch.
				if (r.isBewegung()) {
					// laufende Nummer
					eavMap.put("050lfdnr", new ExcelAnnotationValue(Long.class, "lfdnr", "lfdnr", "#0", "050lfdnr"));
					// füge alle Freifelder hinzu, die für Bewegungen vorgesehen sind
					serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).forEach(ff -> {
						if (r.getRubrik().equals(ff.getRubrik())) {
							ExcelAnnotationValue eav = eavMap.get(ff.getName());
							Class<?> clazz;
							if (ff.getDatatyp().equals("Zahlen"))
								clazz = BigDecimal.class;
							else if (ff.getDatatyp().equals("Datum"))
								clazz = Date.class;
							else
								clazz = String.class;
							String formatString = Methods.freifeldDef2ColumnFormatString(ff);
							// A field seen for the first time gets its own type and format. If the
							// same name already exists with a different type or trimmed format,
							// say BigDecimal with one number format against a Date, it is replaced
							// by an unformatted String column.
							if (eav==null) {
								eavMap.put(ff.getName(), new ExcelAnnotationValue(
										clazz,
										ff.getName(),
										"#" + ff.getName().toUpperCase(),
										formatString,
										null));
							} else if (!eav.getType().equals(clazz) || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(formatString).orElse("").trim())) {
								eavMap.put(ff.getName(), new ExcelAnnotationValue(
										String.class,
										ff.getName(),
										"#" + ff.getName().toUpperCase(),
										null,
										null));
							}
						}
					});
				} else {
					// When muster is true, only definitions flagged H or W are taken; otherwise
					// all definitions of the rubric are.
					serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, true).forEach(ff -> {
						// nur zugehörige Rubrik und Mustersheet oder normale Felder übernehmen
						if (r.getRubrik().equals(ff.getRubrik())
								&& (!muster
									|| "H".equalsIgnoreCase(ff.getMusterflag())
									|| "W".equalsIgnoreCase(ff.getMusterflag())) ) {
							ExcelAnnotationValue eav = eavMap.get(ff.getName());
							Class<?> clazz;
							if (ff.getDatatyp().equals("Zahlen"))
								clazz = BigDecimal.class;
							else if (ff.getDatatyp().equals("Datum"))
								clazz = Date.class;
							else
								clazz = String.class;
							String formatString = Methods.freifeldDef2ColumnFormatString(ff);
							if (eav==null) {
								eavMap.put(ff.getName(), new ExcelAnnotationValue(
										clazz,
										ff.getName(),
										"#" + ff.getName().toUpperCase(),
										formatString,
										null));
							} else if (!eav.getType().equals(clazz) || !Optional.ofNullable(eav.getOutputFormatString()).orElse("").trim().equals(Optional.ofNullable(formatString).orElse("").trim())) {
								eavMap.put(ff.getName(), new ExcelAnnotationValue(
										String.class,
										ff.getName(),
										"#" + ff.getName().toUpperCase(),
										null,
										null));
							}
						}
					});
				}
				// Clearing first lets the caller's collection be rebuilt in TreeMap key order
				// without duplicates, while repeated calls keep accumulating into the same list.
				columns.clear();
				columns.addAll(eavMap.values());
			}
		}
		return columns;
	}

	/**
	 * Updates the column definitions from the DB.
	 *
	 * @param executionContext Spring Batch execution context
	 * @param sheetName sheet name
	 * @param columns column header values
	 * @return updated column header values
	 */
	@Override
	protected Collection<ExcelAnnotationValue> updateColumnList(ExecutionContext executionContext, String sheetName, Collection<ExcelAnnotationValue> columns) {
		// The no-muster variant is used, so every free field of each rubric is included.
		return updateColumnList(sheetName, columns, false);
	}

	@Override
	protected void prepareRow(Inventar row) {
		// The mandant comes from the company code given to this writer, not from the item.
		row.setMandant(buckr.getMandant());
		formelFunctions.setInv(row);
		// Duplicate names keep the first Freifeld returned.
		Map<String, Freifeld> ffMap = serviceProvider.getInventarService()
				.getFreifelder(user, row, Boolean.TRUE, Boolean.FALSE)
				.stream()
				.collect(Collectors.toMap(
						Freifeld::getName,
						ff -> ff,
						(ff1, ff2) -> ff1,
						TreeMap::new)
				);
		// The final map is refilled rather than replaced. Clearing it matters: without it, a field
		// the current item lacks would still show the previous item's value.
		this.ffMap.clear();
		this.ffMap.putAll(ffMap);
	}

	/**
	 * Gets the cell value for a given pojo and property descriptor.
	 *
	 * @param pojo pojo containing a line of data in database
	 * @param eav column definition
	 * @return the column value
	 */
	@Override
	@SneakyThrows
	protected Object createCellValue(Inventar pojo, ExcelAnnotationValue eav) {
		Object cellValue;
		// Captions starting with # mark free-field columns, as created in updateColumnList.
		if (eav.getCaption().startsWith("#")) {
			// Freifeld
			Freifeld ff = ffMap.get(eav.getFieldName());
			if (ff!=null) {
				try {
					// Numeric text in German notation is converted. For example, "1.234,56" loses
					// its dots to become "1234,56", and the comma then turns into a dot, giving
					// 1234.56. An empty field becomes zero rather than a blank cell.
					if (eav.getType() == BigDecimal.class) {
						if (ff.isEmpty())
							cellValue = BigDecimal.ZERO;
						else if (ff.getValue() instanceof BigDecimal)
							cellValue = ff.getValue();
						else
							cellValue = new BigDecimal(ff.getStringValue().replaceAll("\\.", "").replaceAll(",", "."));
					} else if (eav.getType() == Date.class) {
						if (!ff.isEmpty()) {
							// Without a format the raw string is written; with a format the string
							// is parsed into a Date so the cell gets a real date.
							if (eav.getOutputFormatString() == null) {
								cellValue = ff.getStringValue();
							} else {
								cellValue = new SimpleDateFormat(eav.getOutputFormatString()).parse(ff.getStringValue());
							}
						} else {
							cellValue =  null;
						}
					} else {
						if (!ff.isEmpty()) {
							cellValue = ff.getStringValue();
						} else {
							cellValue = null;
						}
					}
				} catch (Throwable t) {
					// The error is logged, and the field name is prefixed to the message so the
					// failing column can be identified.
					Throwable ex = B2Protocol.getInstance().error(t);
					throw new ExcelImportException(getDefaultSheetName(), ff.getValue(), new Exception(eav.getFieldName()+ ": "+ex.getMessage()));
				}
			} else
				cellValue = null;	// Freifeld hat keinen Wert
		} else if (eav.getGetterMethod() != null) {
			// Columns without a getter method, such as the fixed buckr, nummer and bez columns,
			// fall through to the explicit mapping below.
			cellValue = super.createCellValue(pojo, eav);
		} else {
			// Inventar-Spalte
			if (eav.getFieldName().equalsIgnoreCase("buckr"))
				cellValue = pojo.getBuckr();
			else if (eav.getFieldName().equalsIgnoreCase("nummer"))
				cellValue = pojo.getNummer();
			else if (eav.getFieldName().equalsIgnoreCase("bez"))
				cellValue = pojo.getBezeichnung();
			else
				cellValue = null;
		}
		return cellValue;
	}

	/**
	 * Writes a line of data from the POJO in the excel file.
	 *
	 * @param pojo a POJO to write
	 */
	@Override
	@SneakyThrows
	public void write(Inventar pojo, Throwable ignored) {
		// The item row always goes to the default sheet first; movement rows follow only for a
		// non-null item.
		super.write(getDefaultSheetName(), pojo, ignored);
		// Bewegungen in die Rubrik-Arbeitsblätter schreiben
		if (pojo != null) {
			for (Rubrik r : rubrikMap.values()) {
				if (r != null && r.isBewegung()) {
					// Each movement rubric sheet reuses the column layout registered for it in
					// open.
					Map<String, ExcelAnnotationValue> eavMap = super.getEavMap(r.getRubrik());
					Sheet sheet = getOrAddSheet(r.getRubrik(), eavMap.values());
					if (sheet != null) {
						// Free-field templates are looked up per item type and per rubric. Within
						// one item, the same Freifeld objects are reused for every movement.
						final Map<String, Freifeld> freifeldMap = serviceProvider.getFreifeldDefService()
								.getFreifeldList(user, buckr.getMandant(), pojo.getBuckr(), pojo.getHaupttyp(), pojo.getUntertyp(), List.of(r))
								.stream()
								.collect(Collectors.toMap(
										Freifeld::getName,
										ff -> ff,
										(ff1, ff2) -> ff1,
										TreeMap::new));

						// All movements of this item in rubric r are fetched; what null and -1
						// select is up to the service.
						List<Bewegung> bewList = serviceProvider.getInventarService().getBewegungen(user, pojo, r, null, -1, false);
						for (Bewegung b : bewList) {
							TreeMap<String, BewColValue> bewColValueMap = serviceProvider.getInventarService()
									.getBewegWerte(user, b, b, false).stream()
									.collect(Collectors.toMap(
											BewColValue::getName,
											bwcv -> bwcv,
											(bwcv1, bwcv2) -> bwcv1,
											TreeMap::new));
							// A movement without any values produces no row.
							if (!bewColValueMap.isEmpty()) {
								StringBuilder elmValue = new StringBuilder();
								// The new row is placed directly after the last one, and the
								// createCell calls below address it through getLastRowNum.
								sheet.createRow(sheet.getLastRowNum() + 1);
								int col = 0;
								for (ExcelAnnotationValue eav : eavMap.values()) {
									Object cellValue;
									// lfdnr is taken from the value whose name sorts first in the
									// TreeMap.
									if (eav.getFieldName().equalsIgnoreCase("buckr"))
										cellValue = pojo.getBuckr();
									else if (eav.getFieldName().equalsIgnoreCase("nummer"))
										cellValue = pojo.getNummer();
									else if (eav.getFieldName().equalsIgnoreCase("bez"))
										cellValue = pojo.getBezeichnung();
									else if (eav.getFieldName().equalsIgnoreCase("lfdnr"))
										cellValue = bewColValueMap.firstEntry().getValue().getLfdnr();
									else {
										// Freifelder
										Freifeld freifeld = freifeldMap.get(eav.getFieldName());
										if (freifeld != null) {
											BewColValue value = bewColValueMap.get(eav.getFieldName());
											// The value is overwritten for every movement, and set
											// to null when this movement has no entry, so nothing
											// carries over from the previous movement.
											freifeld.setValue(value==null ? null : value.getValue(), true);
											try {
												// The conversion rules are the same as in
												// createCellValue, including zero for empty numbers
												// and date parsing only when a format is set.
												if (eav.getType() == BigDecimal.class) {
													if (freifeld.isEmpty())
														cellValue = BigDecimal.ZERO;
													else if (freifeld.getValue() instanceof BigDecimal)
														cellValue = freifeld.getValue();
													else
														cellValue = new BigDecimal(freifeld.getStringValue().replaceAll("\\.", "").replaceAll(",", "."));
												} else if (eav.getType() == Date.class) {
													if (!freifeld.isEmpty()) {
														if (eav.getOutputFormatString() == null) {
															cellValue = freifeld.getStringValue();
														} else {
															cellValue = new SimpleDateFormat(eav.getOutputFormatString()).parse(freifeld.getStringValue());
														}
													} else {
														cellValue = null;
													}
												} else {
													if (!freifeld.isEmpty()) {
														cellValue = freifeld.getStringValue();
													} else {
														cellValue = null;
													}
												}
											} catch (Throwable t) {
												Throwable ex = B2Protocol.getInstance().error(t);
												throw new ExcelImportException(getDefaultSheetName(), freifeld.getValue(), new Exception(eav.getFieldName() + ": " + ex.getMessage()));
											}
										} else
											cellValue = null;    // Freifeld hat keinen Wert
									}
									// Columns are written left to right in the order of eavMap,
									// and col counts up per cell.
									getExcelUtils().createCell(sheet, sheet.getLastRowNum(), col++, eav.getOutputFormatString(), cellValue);
									if (!elmValue.isEmpty())
										getExcelUtils().createCell(sheet, sheet.getLastRowNum(), col++, null, elmValue.substring(0, elmValue.length() - 1));
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void close() {
		// The finally block resets the per-run state even when closing the workbook fails.
		try {
			super.close();
		} finally {
			rubrikMap.clear();
			ffMap.clear();
			formelFunctions.setInv(null);
		}
	}
}
