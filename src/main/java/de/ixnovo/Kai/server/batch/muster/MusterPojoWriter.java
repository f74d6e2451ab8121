/*
 * Saves one imported Muster row per call, as chosen by the import mode. For INSERT, INSUPD and
 * UPDATE it validates the row's buckr and number, and looks up a stored record unless inserting.
 * It then clears fields the file may not set, fills missing core values from the stored record,
 * merges free-field values of visible rubrics from the row's compressed data, and saves through
 * the inventory service. REORG passes the clone straight to reorgInventar, and other modes throw.
 * Every rejection is a ServiceException, which the import step's skip policy may turn into a row
 * in the error file.
 */
package de.ixnovo.Kai.server.batch.muster;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.spring.PojoHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class MusterPojoWriter extends PojoWriter<Inventar> {
	
	public MusterPojoWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
		super(name, serviceProvider, user, buckr, mode);
	}

	/**
	 * Übernimmt die Vorgabe nur, wenn darin kein Buchungskreis gesetzt ist.
	 *
	 * @param maBu Vorgabe des Buchungskreises
	 */
	@Override
	protected void setMaBu(MaBu maBu) {
		// A default that names a buckr is dropped entirely, not just its buckr field.
		if (maBu.getBuckr() == null)
			super.setMaBu(maBu);
	}

	@Override
	@SneakyThrows
	public void writeItem(Inventar muster) {
		// Inventarclone erzeugen, damit das Originalobjekt nicht verändert wird.
		final Inventar mMuster = (Inventar)PojoHelper.createPojoClone(muster);
		// REORG bypasses every check and field clearing below.
		if (mode == ImportMode.REORG) {
			serviceProvider.getInventarService().reorgInventar(user, mMuster, false);
		} else if (mode == ImportMode.INSERT || mode == ImportMode.INSUPD || mode == ImportMode.UPDATE) {
			// Mandant im Muster setzen
			mMuster.setMandant(buckr.getMandant());
			// Buchungskreis des Musters prüfen, falls angegeben
			if (!Optional.ofNullable(mMuster.getBuckr()).orElse("").isBlank()) {
				// A row naming a buckr passes only when the job's buckr is "0000" or equal to the
				// row's. For example, a job on "0000" accepts a row for "1000" if that buckr
				// exists for the mandant, while a job on "1000" rejects a row for "2000".
				if (buckr.getBuckr().equals("0000") || buckr.getBuckr().equals(mMuster.getBuckr())) {
					// The lookup uses the mandant just copied from the job's buckr, so the row's
					// buckr is checked within that mandant only.
					Buchungskreis bukr = serviceProvider.getMandantenService().getBuchungskreis(user, mMuster.getMandant(), mMuster.getBuckr());
					if (bukr == null)
						throw new ServiceException("Buchungskreis " + mMuster.getBuckr() + " ungültig.");
				} else {
					throw new ServiceException("Falscher Buchungskreis " + mMuster.getBuckr() + ".");
				}
			}
			// Nummer prüfen
			if (!Optional.ofNullable(mMuster.getNummer()).orElse("").isBlank()) {
				// A null or blank number skips this check; only a given number must pass
				// isInTemplateRange.
				if (!Methods.isInTemplateRange(mMuster.getNummer())) {
					throw new ServiceException("Inventar kann nicht als Muster importiert werden.");
				}
			}
			// Ggf. Muster holen
			Inventar dbMuster = null;
			// INSERT never looks up a stored record, so dbMuster stays null and the new-record
			// branch below is taken.
			if (mode != ImportMode.INSERT) {
				// Nummer prüfen
				if ((mode == ImportMode.UPDATE) && (Optional.ofNullable(mMuster.getNummer()).orElse("").isBlank())) {
					// Only UPDATE requires a number. INSUPD goes on to a lookup with a blank or
					// null number.
					throw new ServiceException("Musternummer erforderlich.");
				}
				// Muster holen
				dbMuster = serviceProvider.getInventarService().getInventar(user, mMuster.getMandant(), mMuster.getBuckr(), mMuster.getNummer());
				// UPDATE needs a match, whereas INSUPD continues with dbMuster null as a new
				// record. A match whose buckr differs from a non-blank row buckr is rejected.
				if (mode == ImportMode.UPDATE && dbMuster == null) {
					throw new ServiceException("Muster " + mMuster.getNummer() + " nicht vorhanden.");
				} else if (dbMuster != null && !Optional.ofNullable(mMuster.getBuckr()).orElse("").isBlank()) {
					if (!dbMuster.getBuckr().equals(mMuster.getBuckr()))
						throw new ServiceException("Falscher Buchungskreis " + mMuster.getBuckr() + ".");
				}
			}

			// Felder, die nicht aus der Datei stammen dürfen, auf null setzen
			mMuster.setFremdschluessel(null);
			// This list corresponds to the columns removed in MusterExcelReader and
			// MusterExcelWriter; a field added to one list belongs in the others as well.
			mMuster.setOrgeinheit(null);
			mMuster.setBereich(null);
			mMuster.setInvmuster(null);
			mMuster.setStandort1(null);
			mMuster.setStandort2(null);
			mMuster.setStandort3(null);
			mMuster.setKzabgang(null);
			mMuster.setDatumzugang(null);
			mMuster.setDatumabgang(null);
			mMuster.setMenge(null);
			mMuster.setNoaanlbu(null);
			mMuster.setApplid(null);
			mMuster.setAnlkey(null);
			mMuster.setBatchnum(null);
			mMuster.setIskoppelnummer(null);
			mMuster.setGrundabgang(null);
			mMuster.setDatumstatusaenderung(null);
			mMuster.setDatumerfassung(null);
			mMuster.setDatumletzteinventur(null);
			mMuster.setUseridstatusaenderung(null);

			// Both branches build a TreeMap keyed by free-field name, so iteration is alphabetical
			// and the first entry wins on duplicate names. A stored record contributes its
			// existing free fields. A new record gets the definitions for its mandant, buckr,
			// haupttyp and untertyp, so the types from the file decide which free fields exist.
			Map<String, Freifeld> freifelder;
			if (dbMuster != null) {
				// The stored id is copied onto the clone, and its buckr always replaces the row's;
				// the earlier check already rejected a differing non-blank buckr.
				mMuster.setId(dbMuster.getId());
				// Auf vorhandenem Muster Buchungskreis setzen sowie Nummer, Haupttyp, Untertyp, Bezeichnung, 
				// Beschreibung und Einheit aus dem dbMuster übernehmen, falls nicht in der Datei vorhanden
				mMuster.setBuckr(dbMuster.getBuckr());
				// Only null counts as missing, so an empty string from the file is kept instead of
				// the stored value.
				if (mMuster.getNummer() == null)
					mMuster.setNummer(dbMuster.getNummer());
				if (mMuster.getHaupttyp() == null)
					mMuster.setHaupttyp(dbMuster.getHaupttyp());
				if (mMuster.getUntertyp() == null)
					mMuster.setUntertyp(dbMuster.getUntertyp());
				if (mMuster.getBez() == null)
					mMuster.setBez(dbMuster.getBez());
				if (mMuster.getBeschreib() == null)
					mMuster.setBeschreib(dbMuster.getBeschreib());
				if (mMuster.getEinheit() == null)
					mMuster.setEinheit(dbMuster.getEinheit());
				// withfoto always comes from the stored record, whatever the file holds.
				mMuster.setWithfoto(dbMuster.getWithfoto());
				// vorhandene Freifelder des bestehenden Musters holen
				freifelder = serviceProvider.getInventarService().getFreifelder(user, dbMuster, false, false)
						.stream()
						.collect(Collectors.toMap(
								Freifeld::getName,
								f -> f,
								(x,y) -> x,
								TreeMap::new)
						);
			} else {
				// Neues Muster
				// Freifelder holen
				freifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user, mMuster.getMandant(), mMuster.getBuckr(), mMuster.getHaupttyp(), mMuster.getUntertyp(), null).stream()
					.collect(Collectors.toMap(
								Freifeld::getName,
								f -> f,
								(x,y) -> x,
								TreeMap::new)
					);
			}
			// Visibility is evaluated against the clone and the free fields gathered above, before
			// any file values are merged into them.
			List<String> rubrikenSichtbar;
			try {
				// Namen der sichtbaren Rubriken ohne Bewegungsrubriken ermitteln
				rubrikenSichtbar = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true)
					.stream()
					.filter(r -> {
					// The visibility calculation can throw checked exceptions, which cannot leave
					// the stream lambda directly. They are wrapped here and rethrown as
					// ServiceException once the stream ends.
					try {
						if (!r.isBewegung()) {
							// A rubric counts as visible when it has no visibility expression or
							// the calculated result is neither "A" nor "N".
							return Optional.ofNullable(r.getFsichtbar()).orElse("").isBlank()
									|| !List.of("A", "N").contains(serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, buckr, mMuster, r, freifelder).toUpperCase());
						} else {
							return false;
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}).map(Rubrik::getRubrik).collect(Collectors.toList());
			} catch (RuntimeException e) {
				throw new ServiceException(e);
			}
			// Free-field data in the row is compressed; each kept field is looked up by its name
			// in the decompressed XML text.
			String inFreifelder = B2Utils.decompress(mMuster.getFreeitemsdata());
			for (Map.Entry<String, Freifeld> f : freifelder.entrySet()) {
				if (rubrikenSichtbar.contains(f.getValue().getRubrik())) {
					// A null result keeps the stored or default value, and fields of hidden
					// rubrics never take file values. For example, a stored value "5" in a hidden
					// rubric stays "5" even if the file says "7".
					String val = Freifeld.extractDataFromXmlString(f.getKey(), inFreifelder);
					if (val != null)
						f.getValue().setValue(val);
				}
			}
			// The whole map, including untouched fields, replaces the row's free-field data, so
			// file values for names not in the map are not saved.
			mMuster.setFreeitemsdata(Freifeld.toXMLString(freifelder.values()));

			// Datensatz importieren
			mMuster.setHistorycomment("Import");
			// Saving is the last step, so any exception above leaves nothing written for this row.
			serviceProvider.getInventarService().saveInventar(user, mMuster, null, null, false);
		} else {
			// Every row fails in such a mode, and if skipped, each one ends up in the error file.
			throw new ServiceException("Modus " + mode.name() + " wird nicht unterstützt.");
		}
	}

}
