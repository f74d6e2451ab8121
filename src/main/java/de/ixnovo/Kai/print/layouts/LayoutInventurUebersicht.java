/*
 * Prints every inventory the inventory service returns for the given buckr, one block per
 * inventory, optionally followed by counts that depend on the inventory status. preparePrint lets
 * the base layout prepare and fills the column header once. It then loads and sorts the
 * inventories and hands each one to drucken. drucken lays a block out in a temporary element,
 * copies it into peLevel2Kopf and prints it, so peLevel2Kopf is reset for each inventory. The
 * header and the rows share the column array, so both address the same slot indices.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.data.StatistikZeile;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventurService.InventurServiceImpl;
import de.ixnovo.Kai.shared.comparator.AbiStammComparator;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class LayoutInventurUebersicht extends BaseLayoutDef {
	
	/**
	 * Grouping pattern for counts; separators follow the default locale, so 1234567 prints as
	 * 1.234.567 under a German locale and as 1,234,567 under an English one.
	 */
	private static DecimalFormat INT_12 = new DecimalFormat("###,###,###,##0");

	private final boolean withStatistik;
	
	/**
	 * Konstruktor
	 * 
	 * @param serviceProvider Der Serviceprovider
	 * @param user Der eingeloggte Nutzer
	 * @param buckr Der Mandant bzw. der komplette Bestand
	 * @param withStatistik Mit Statistikdaten?
	 */
	public LayoutInventurUebersicht(
			ServiceProvider serviceProvider, 
			User user, 
			Buchungskreis buckr,
			boolean withStatistik,
			ProgressListener progressListener
			) {
		// The width array alternates narrow gaps with content slots: row and header texts use
		// indices 1, 3, 9, 11, 13 and 15, and statistic counts go into index 4.
		super(
				serviceProvider, 
				user, 
				buckr, 
				null, 
				false, 
				false, 
				progressListener, 
				new int[] {10,280,10,380,50,160,10,10,10,300,10,200,10,200,10,200,10});
		
		this.withStatistik = withStatistik;
		
		title = "Übersicht der Inventuren";
		footerTitle = title;
		fortsKey1Label = "";
		fortsKey2Label = "";

	}

	@Override
	public void preparePrint() {
		int cnt=0;
		if (listener != null) listener.onProgress("Druckdaten laden", 0, 0);
		
		super.preparePrint();

		buildLevel1Kopf();
		
		// The list is re-sorted with AbiStammComparator, so the printed order is that
		// comparator's, not the service's.
		List<AbiStamm> allInventuren = serviceProvider.getInventurService().getAllInventuren(user, buckr, null)
				.stream()
				.sorted(AbiStammComparator.getInstance())
				.toList();
		
		int size = allInventuren.size();
		for (AbiStamm i : allInventuren) {
			// cnt only advances when a listener exists, and the post-increment sends reports
			// before items 0, 100, 200 with counts 1, 101, 201.
			if (listener != null && cnt++%100==0) listener.onProgress("Druckaufbereitung", cnt, size);
			drucken(i);
		}

		// Falls noch nicht am Seitenende, machen wir den DE Balken
		if (peSeite.currentY > 0)
			seiteEnde();
	}

	/**
	 * Druckt eine Inventur-Zeile
	 * 
	 * @param i Anzudruckende Inventur
	 */
	private void drucken(AbiStamm i) {

		peLevel2Kopf.initialize();

		B2PaperElement peTmp = new B2PaperElement(this, col);
		peTmp.put(1, 1, 13, i.getAbinummer(), 0, 0);
		
		// Only the first wrapped line is kept, so a description wider than 600 at font size 13 is
		// cut with an ellipsis and the block keeps one description line.
		String sTmp = B2Utils.getWrappedString(i.getBezeichnung(), 600, getFont(13), "...")[0];
		peTmp.put(3, 3, 13, sTmp, 0, 0);
		
				
		// The status indexes Const.inventurStatus directly, so it must be a valid index of that
		// array; the same value later chooses which statistics are collected.
		peTmp.put(9, 1, 12, Const.inventurStatus[i.getStatus()], 0, 0);
		if (i.getDatumstatus()!=null) peTmp.put(11, 1, 12, Const.SDF_ddMMyyyy.format(i.getDatumstatus()), 0, 0);
		if (i.getDatumstart()!=null) peTmp.put(13, 1, 12, Const.SDF_ddMMyyyy.format(i.getDatumstart()), 0, 0);
		if (i.getDatumende()!=null) peTmp.put(15, 1, 12, Const.SDF_ddMMyyyy.format(i.getDatumende()), 0, 0);
		
		peTmp.down(35);				
		// For buckr 0000 the inventory's own buckr is shown, with the cycle appended after a slash
		// when it is not blank: 1200 with cycle A prints 1200/A, and with a null or blank cycle
		// just 1200. For any other buckr only the cycle is shown.
		if (buckr.getBuckr().equals("0000")) {
			peTmp.put(1,1,10,i.getBuckr() + (Optional.ofNullable(i.getZyklus()).orElse("").isBlank() ? "" : "/"+i.getZyklus()), 0, 0);
		}
		else {
			peTmp.put(1, 1, 12, i.getZyklus(), 0, 0);
		}
		peTmp.put(3, 3, 12, "Inventurleiter: " + i.getInventurleiter(), 0, 0);
		
		// getErsterf is a Boolean; the null check avoids unboxing null, and both null and false
		// leave the slot empty.
		if (i.getErsterf()!=null) {
			if (i.getErsterf()) peTmp.put(13, 3, 12, "Ersterfassung", 1, 0);
		}

		// elem holds the single total line for status 1 and 2, statistik the five lines per gang
		// for status 2, and liGesamtstatistik the six total lines for status 3 and 4.
		if (withStatistik) {

			// Statistikdaten holen

			List<StatistikZeile> liGesamtstatistik = new ArrayList<StatistikZeile>();
			Map<String, List<StatistikZeile>> statistik = new TreeMap<>();
			StatistikZeile elem = new StatistikZeile();

			// With status 0 the service is not called, so no statistics are printed.
			if (i.getStatus() > 0) {
				List<AbiStatistik> rows = serviceProvider.getInventurService().getInventurStatistik(user, i);
				for (AbiStatistik row : rows) {
					String gangnr = row.getGangnr();

					// Only the GANG_GESAMT row is used; if several come back, the last one wins
					// because elem is replaced each time.
					if (i.getStatus() == 1) {
						if (gangnr.equals(InventurServiceImpl.GANG_GESAMT)) {
							// Gesamt
							elem = new StatistikZeile();
							elem.setText("Anzahl IG gesamt");
							elem.setAnzahl(row.getAnzig());
						}
					} else if (i.getStatus() == 2) {
						if (gangnr.equals(InventurServiceImpl.GANG_GESAMT)) {
							// Gesamt
							elem = new StatistikZeile();
							elem.setText("Anzahl IG gesamt");
							elem.setAnzahl(row.getAnzig());
						} else {
							// Gang
							List<StatistikZeile> liStatistik = statistik.get(gangnr);
							if (liStatistik == null) {
								liStatistik = new ArrayList<StatistikZeile>();
								statistik.put(gangnr, liStatistik);
							}
							StatistikZeile zeile = new StatistikZeile();
							zeile.setText("Anzahl gezählte IG");
							zeile.setAnzahl(row.getAnzcounted());
							liStatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl nicht gezählte IG");
							zeile.setAnzahl(row.getAnznotcounted());
							liStatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl unbekannte IG");
							zeile.setAnzahl(row.getAnzunknown());
							liStatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl neue IG");
							zeile.setAnzahl(row.getAnznew());
							liStatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl Abgänge");
							zeile.setAnzahl(row.getAnzex());
							liStatistik.add(zeile);

						}
					} else if (i.getStatus() == 3) {
						// Status 3 and 4 build the same six total lines, ignore gang rows, and
						// append six more lines for any further GANG_GESAMT row.
						if (gangnr.equals(InventurServiceImpl.GANG_GESAMT)) {
							// Gesamt
							StatistikZeile zeile = new StatistikZeile();
							zeile.setText("Anzahl IG");
							zeile.setAnzahl(row.getAnzig());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ignorierte IG");
							zeile.setAnzahl(row.getAnzignored());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl neue IG");
							zeile.setAnzahl(row.getAnznew());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ignorierte neue IG");
							zeile.setAnzahl(row.getAnzignorednew());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ungeklärte IG");
							zeile.setAnzahl(row.getAnzunexplained());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl Abgänge");
							zeile.setAnzahl(row.getAnzex());
							liGesamtstatistik.add(zeile);
						}
					} else if (i.getStatus() == 4) {
						if (gangnr.equals(InventurServiceImpl.GANG_GESAMT)) {
							// Gesamt
							StatistikZeile zeile = new StatistikZeile();
							zeile.setText("Anzahl IG");
							zeile.setAnzahl(row.getAnzig());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ignorierte IG");
							zeile.setAnzahl(row.getAnzignored());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl neue IG");
							zeile.setAnzahl(row.getAnznew());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ignorierte neue IG");
							zeile.setAnzahl(row.getAnzignorednew());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl ungeklärte IG");
							zeile.setAnzahl(row.getAnzunexplained());
							liGesamtstatistik.add(zeile);
							zeile = new StatistikZeile();
							zeile.setText("Anzahl Abgänge");
							zeile.setAnzahl(row.getAnzex());
							liGesamtstatistik.add(zeile);
						}
					}

				}
			}
			
			// Ausgabe der Statistikdaten (falls vorhanden)

			if (elem.getText().trim().length()>0 || statistik.size()>0 || liGesamtstatistik.size()>0) {
				
				// The separator and the counts appear only if one of the three collections got
				// data; they print in this order: total line, gangs, then the Gesamt list.
				peTmp.down(15);
				peTmp.putHLine(3, 2, 1);
				
				if (elem.getText().trim().length()>0) {
					peTmp.down(30);
					peTmp.put(3, 1, 10, elem.getText(), 0, 0);
					peTmp.put(4, 1, 10, INT_12.format(elem.getAnzahl()), 1, 0);
				}
				
				// TreeMap orders gangs by their number as a string, so gang 10 prints before gang
				// 9 unless the numbers are padded.
				for (Map.Entry<String, List<StatistikZeile>> entry : statistik.entrySet()) {
					peTmp.down(30);
					peTmp.put(3, 1, 11, "Gang " + entry.getKey().trim() + ":", 0, 0);
					
					for (StatistikZeile stat : entry.getValue()) {
						peTmp.down(30);
						peTmp.put(3, 1, 10, stat.getText().trim(), 0, 0);
						peTmp.put(4, 1, 10, INT_12.format(stat.getAnzahl()), 1, 0);
					}				
				}
				
				if (liGesamtstatistik.size()>0) {
					peTmp.down(30);
					peTmp.put(3, 1, 11, "Gesamt: ", 0, 0);

					for (int lauf = 0 ; lauf < liGesamtstatistik.size() ; lauf++) {
						elem = liGesamtstatistik.get(lauf);
						
						peTmp.down(30);
						peTmp.put(3, 1, 10, elem.getText().trim(), 0, 0);
						peTmp.put(4, 1, 10, INT_12.format(elem.getAnzahl()), 1, 0);
					}
					
				}
				
			}
		}

		// In den Header eintragen

		peTmp.down(70);
		peLevel2Kopf.put(0, peTmp);
		peLevel2Kopf.down(peTmp.getTomsHeight());
		printPe(peLevel2Kopf);
	}

	/**
	 * Der Header der Tabelle mit den Überschriften
	 */
	private void buildLevel1Kopf() {
		// Kopfleiste mit Inventur-Nr., Bezeichnung, Status, ...
		B2PaperElement peTmp = new B2PaperElement(this, col);

		peTmp.down(20);
		// Oberer Querbalken
		peTmp.setVPoint("BOX", 0, 1, 1, 0, 0);
		peTmp.setVPoint("BOX", col.length - 2, 1, 1, 1, 0);

		peTmp.down(40);
		
		peTmp.put(1, 1, 12, "Inventur-Nr.", 0, 0);
		peTmp.put(3, 3, 12, "Bezeichnung", 0, 0);
		peTmp.put(9, 1, 12, "Status", 0, 0);
		peTmp.put(11, 1, 12, "vom",0 , 0);
		peTmp.put(13, 1, 12, "Start", 0, 0);
		peTmp.put(15, 1, 12, "Ende", 0, 0);
		// Unterer Querbalken
		peTmp.down(10);
		peTmp.fillBox("BOX");
		peTmp.down(45);
		
		// The header is stored in peLevel1Kopf rather than printed here; preparePrint builds it
		// once before any inventory row.
		peLevel1Kopf.initialize();
		peLevel1Kopf.put(0, peTmp);
		peLevel1Kopf.down(peTmp.getTomsHeight());
	}
}
