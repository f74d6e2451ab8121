/*
 * Imports one Inventar per writeItem call through the inventory service, branching on the import
 * mode held by PojoWriter. REORG and REORGWITHDEL pass the item straight to reorgInventar. INSERT,
 * INSUPD and UPDATE first check the Buchungskreis, the number and the Fremdschluessel and look up
 * any stored item. They then merge the input with that item, check the asset-link permissions,
 * fill free fields from the compressed XML and from a template, and save. The constructor fetches
 * the Buchungskreis parameters and the number formatter once, and every later writeItem call
 * reuses them.
 */
package de.ixnovo.Kai.server.batch.inventare;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.spring.PojoHelper;

import lombok.SneakyThrows;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class InventarPojoWriter extends PojoWriter<Inventar> {

    /**
     * Parameters of the writer's Buchungskreis, used only for the org-unit and area labels in the
     * permission error messages.
     */
    private final Buchungskreis buckrParam;
    /**
     * Resolved from the Buchungskreis's invnumformatclass; imported numbers pass through it before
     * any lookup, so lookups by number use the Buchungskreis's own format.
     */
    private final IInvNumFormatter formatter;
    /**
     * Passed unchanged to saveInventar as its last argument.
     */
    private final Boolean test;
    /**
     * Set on every cloned item before the mode branch, so reorg calls carry it too.
     */
    private final String historyComment;

    public InventarPojoWriter(String jobName,
                              ServiceProvider serviceProvider,
                              User user,
                              Buchungskreis buckr,
                              ImportMode importMode,
                              Boolean test,
                              String historyComment) {
        // The mode, buckr, user and serviceProvider fields read in writeItem are not declared here
        // and come from the superclass.
        super(jobName, serviceProvider, user, buckr, importMode);

        // buckr must not be null, because the formatter is read from it on the next line.
        this.buckrParam = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
        // The cast requires the factory to return an IInvNumFormatter for the configured class
        // name, otherwise construction fails.
        this.formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
        this.test = test;
        this.historyComment = historyComment;
    }

    /**
     * Forwards to the superclass only when the MaBu has no buckr; a MaBu with a buckr set is
     * ignored here.
     */
    @Override
    protected void setMaBu(MaBu maBu) {
        if(maBu.getBuckr() == null) {
            super.setMaBu(maBu);
        }
    }

    @Override
    @SneakyThrows
    public void writeItem(Inventar inventar) {
        // All setters below change input, the object returned by createPojoClone, never the
        // inventar argument.
        Inventar input = (Inventar) PojoHelper.createPojoClone(inventar);
        Inventar existingInventar = null;
        input.setHistorycomment(historyComment);
        // The two reorg modes differ only in the boolean flag and skip every validation and merge
        // step below.
        if(mode==ImportMode.REORG) {
            serviceProvider.getInventarService().reorgInventar(user, input, false);
        } else if(mode==ImportMode.REORGWITHDEL) {
            serviceProvider.getInventarService().reorgInventar(user, input, true);
        } else if(mode==ImportMode.INSERT || mode==ImportMode.INSUPD || mode==ImportMode.UPDATE) {
            // The mandant always comes from the writer's Buchungskreis, whatever the import row
            // contains.
            input.setMandant(buckr.getMandant());
            // use Buckr and Number to determine if this is an insert, update or error
            if("0000".equals(input.getBuckr())) {
                // An input buckr of "0000" is cleared to empty, and because of the else the number
                // is then left unformatted; a null buckr still gets its number formatted.
                input.setBuckr("");
            } else if (input.getNummer()!=null) {
                // Nummer des Inventares in Buchungskreis-spezifisches Format bringen
                String invNumber = formatter.formatOutput(input.getNummer());
                // Formatting happens before the template-range check and the lookups, so both see
                // the formatted number.
                input.setNummer(invNumber);
            }
            // A non-blank input buckr must equal the writer's buckr, unless the writer's buckr is
            // "0000", which accepts any buckr that exists for the mandant. Example: writer "0000",
            // input "0100" that is not found gives "ungültig"; writer "0100", input "0200" gives
            // "Falscher Buchungskreis".
            if(!Optional.ofNullable(input.getBuckr()).orElse("").isBlank()) {
                if(buckr.getBuckr().equals("0000") || buckr.getBuckr().equals(input.getBuckr())) {
                    Buchungskreis buckr2 = serviceProvider.getMandantenService().getBuchungskreis(user, input.getMandant(), input.getBuckr());
                    if(buckr2==null)
                        throw new ServiceException("Buchungskreis "+input.getBuckr()+" ungültig.");
                } else
                    throw new ServiceException("Falscher Buchungskreis "+input.getBuckr()+".");
            }
            if(!Optional.ofNullable(input.getNummer()).orElse("").isBlank()) {
                // Numbers in the template range are rejected, so an import can neither create nor
                // overwrite a template item.
                if(Methods.isInTemplateRange(input.getNummer())) {
                    throw new ServiceException("Inventar kann nicht als Muster importiert werden.");
                }
            }
            // INSERT never looks up a stored item, so existingInventar stays null and INSERT
            // always takes the new-item path.
            if(mode!=ImportMode.INSERT) {
                // Only UPDATE demands a number or Fremdschluessel; INSUPD with neither falls
                // through with no stored item and is handled as an insert.
                if(mode==ImportMode.UPDATE && Optional.ofNullable(input.getNummer()).orElse("").isBlank() && Optional.ofNullable(input.getFremdschluessel()).orElse("").isBlank()) {
                    throw new ServiceException("Inventarnummer oder Fremdschlüssel erforderlich.");
                }
                // The number takes precedence, and the Fremdschluessel is used only when the
                // number is blank. For INSUPD a missed lookup is not an error and leads to an
                // insert.
                if(!Optional.ofNullable(input.getNummer()).orElse("").isBlank()) {
                    existingInventar = serviceProvider.getInventarService().getInventar(user, input.getMandant(), input.getNummer());
                    if(mode==ImportMode.UPDATE && existingInventar==null) {
                        throw new ServiceException("Inventar "+input.getNummer()+" nicht vorhanden.");
                    }
                } else if(!Optional.ofNullable(input.getFremdschluessel()).orElse("").isBlank()) {
                    existingInventar = serviceProvider.getInventarService().getInventarByFS(user, input.getMandant(), input.getFremdschluessel());
                    if(mode==ImportMode.UPDATE && existingInventar==null) {
                        throw new ServiceException("Inventar mit Fremdschlüssel "+input.getFremdschluessel()+" nicht vorhanden.");
                    }
                }
                // A given input buckr must match the stored item's buckr; this dereferences the
                // stored buckr, so stored items are expected to have one.
                if(existingInventar!=null && !Optional.ofNullable(input.getBuckr()).orElse("").isBlank()
                        && !existingInventar.getBuckr().equals(input.getBuckr())) {
                    throw new ServiceException("Falscher Buchungskreis "+input.getBuckr()+".");
                }
                // A writer bound to a specific Buchungskreis may not change items of another one;
                // only "0000" may reach all of them.
                if(existingInventar!=null && !buckr.getBuckr().equals("0000")
                        && !buckr.getBuckr().equals(existingInventar.getBuckr())) {
                    throw new ServiceException("Falscher Buchungskreis "+existingInventar.getBuckr()+".");
                }
            }
            // p may be null, which is handled like the lowest level: p_anl below 2 forbids
            // changing noaanlbu, below 3 forbids changing applid, anlkey and iskoppelnummer.
            Permission p = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
            // A null anlbu means no asset accounting for this Buchungskreis; the asset fields are
            // then taken from the stored item or, for new items, cleared.
            AnlbuMetaData anlbu = serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckr);

            Map<String, Freifeld> freifelder;
            if(existingInventar != null) {
                // A non-blank abinummer blocks any change; the message names the item's buckr only
                // when the writer works on "0000".
                if(!Optional.ofNullable(existingInventar.getAbinummer()).orElse("").isBlank()) {
                    if(buckr.getBuckr().equals("0000"))
                        throw new ServiceException("Inventargut kann wegen laufender Inventur "+existingInventar.getBuckr()+"/"+existingInventar.getAbinummer()+" nicht geändert werden.");
                    else
                        throw new ServiceException("Inventargut kann wegen laufender Inventur "+existingInventar.getAbinummer()+" nicht geändert werden.");
                }
                // The id and buckr always come from the stored item, so the save targets that
                // record even when the item was found by Fremdschluessel.
                input.setId(existingInventar.getId());
                input.setBuckr(existingInventar.getBuckr());
                // A null field means not supplied and keeps the stored value; any non-null value,
                // even an empty string, overwrites it.
                if(input.getNummer() == null)
                    input.setNummer(existingInventar.getNummer());
                if(input.getFremdschluessel() == null)
                    input.setFremdschluessel(existingInventar.getFremdschluessel());
                if(input.getHaupttyp() == null)
                    input.setHaupttyp(existingInventar.getHaupttyp());
                if(input.getUntertyp() == null)
                    input.setUntertyp(existingInventar.getUntertyp());
                if(input.getOrgeinheit() == null)
                    input.setOrgeinheit(existingInventar.getOrgeinheit());
                if(input.getBereich() == null)
                    input.setBereich(existingInventar.getBereich());
                if(input.getInvmuster() == null)
                    input.setInvmuster(existingInventar.getInvmuster());
                if(input.getBez() == null)
                    input.setBez(existingInventar.getBez());
                if(input.getBeschreib() == null)
                    input.setBeschreib(existingInventar.getBeschreib());
                if(input.getStandort1() == null)
                    input.setStandort1(existingInventar.getStandort1());
                if(input.getStandort2() == null)
                    input.setStandort2(existingInventar.getStandort2());
                if(input.getStandort3() == null)
                    input.setStandort3(existingInventar.getStandort3());
                if(input.getKzabgang() == null)
                    input.setKzabgang(existingInventar.getKzabgang());
                // Null keeps the stored date, a date at epoch time 0 clears it, and any other date
                // replaces it; the same holds for the exit date below.
                if(input.getDatumzugang() == null)
                    input.setDatumzugang(existingInventar.getDatumzugang());
                else
                    // Zugangsdatum löschen möglich
                    if(input.getDatumzugang().getTime()==0)
                        input.setDatumzugang(null);
                if(input.getDatumabgang() == null)
                    input.setDatumabgang(existingInventar.getDatumabgang());
                else
                    // Abgangsdatum löschen möglich
                    if(input.getDatumabgang().getTime()==0)
                        input.setDatumabgang(null);
                if(input.getMenge() == null)
                    input.setMenge(existingInventar.getMenge());
                if(input.getEinheit() == null)
                    input.setEinheit(existingInventar.getEinheit());
                // Without asset accounting these four fields and the Koppelnummer flag always keep
                // their stored values, whatever the import row says.
                if(input.getNoaanlbu() == null || anlbu==null)
                    input.setNoaanlbu(existingInventar.getNoaanlbu());
                if(input.getApplid() == null || anlbu==null)
                    input.setApplid(existingInventar.getApplid());
                if(input.getAnlkey() == null || anlbu==null)
                    input.setAnlkey(existingInventar.getAnlkey());
                if(input.getBatchnum() == null || anlbu==null)
                    input.setBatchnum(existingInventar.getBatchnum());
                if(input.getIskoppelnummer() == null || anlbu==null)
                    input.setIskoppelnummer(existingInventar.getIskoppelnummer());
                if(input.getGrundabgang() == null)
                    input.setGrundabgang(existingInventar.getGrundabgang());

                /*
                 !!! Folgende Felder werden nicht eingelesen!
                  */

                input.setWithfoto(existingInventar.getWithfoto());
                // These values are copied from the stored item even when the import supplies them.
                input.setDatumstatusaenderung(existingInventar.getDatumstatusaenderung());
                input.setDatumerfassung(existingInventar.getDatumerfassung());
                input.setDatumletzteinventur(existingInventar.getDatumletzteinventur());
                input.setUseridstatusaenderung(existingInventar.getUseridstatusaenderung());

                if(anlbu!=null) {
                    // The checks compare merged values, so a field left null in the import already
                    // equals the stored one and passes. Example: p_anl 1, stored noaanlbu false,
                    // input true gives an error; input null passes.
                    if(p==null || p.getP_anl().intValue()<2) {
                        if(!Objects.equals(input.getNoaanlbu(), existingInventar.getNoaanlbu())) {
                            throw new ServiceException("Keine Berechtigung zur Änderung der Anlagenverknüpfung.");
                        }
                    }
                    // anlkey is compared trimmed with null treated as "", and iskoppelnummer with
                    // null treated as false, so " A1" against "A1" or null against false counts as
                    // unchanged.
                    if(p==null || p.getP_anl().intValue()<3) {
                        // bei Rechte 2 sind Koppelnummercounter und Schlüssel Read Only
                        if(!(Objects.equals(input.getApplid(), existingInventar.getApplid())
                                && Optional.ofNullable(input.getAnlkey()).orElse("").trim()
                                .equals(Optional.ofNullable(existingInventar.getAnlkey()).orElse("").trim())
                                && Optional.ofNullable(input.getIskoppelnummer()).orElse(false)
                                .equals(Optional.ofNullable(existingInventar.getIskoppelnummer()).orElse(false)))) {
                            throw new ServiceException("Keine Berechtigung zur Änderung der Anlagenverknüpfung.");
                        }
                    }

                    // Runs after the merge, so a stored anlkey combined with an imported noaanlbu
                    // of true is also rejected.
                    if (Boolean.TRUE.equals(input.getNoaanlbu()) && input.getAnlkey()!=null && !input.getAnlkey().isBlank()) {
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ungültig: \"nicht zuordnen\" und Anlagennummer angegeben.", "noaanl", "anlkey");
                    }
                    if (Boolean.TRUE.equals(input.getIskoppelnummer()) && (input.getAnlkey() == null || input.getAnlkey().isBlank())) {
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ungülig: keine Koppelnummer angegeben.", "iskoppelnummer", "anlkey");
                    }
                    if (Boolean.TRUE.equals(input.getIskoppelnummer()) && !anlbu.getCanReimport()) {
                        throw new ServiceValidationException("Koppelnummern sind für "+anlbu.getApplid()+" nicht zulässig", "iskoppelnummer");
                    }
                }
                // alle Freifelder holen
                freifelder = serviceProvider.getInventarService().getFreifelder(user, existingInventar, false, false).stream().
                        collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
            } else {
                // neuer Inventargegenstand
                if(anlbu!=null) {
                    // For a new item there is nothing to compare, so any non-default asset value
                    // counts as a change and needs the matching p_anl level.
                    if (p == null || p.getP_anl().intValue() < 2) {
                        if(Boolean.TRUE.equals(input.getNoaanlbu())) {
                            throw new ServiceException("Keine Berechtigung zur Änderung der Anlagenverknüpfung.");
                        }
                    }
                    if(p==null || p.getP_anl().intValue()<3) {
                        if((input.getApplid()!=null && !input.getApplid().isBlank())
                                || (input.getAnlkey()!=null && !input.getAnlkey().isBlank())
                                || Boolean.TRUE.equals(input.getIskoppelnummer())) {
                            throw new ServiceException("Keine Berechtigung zur Änderung der Anlagenverknüpfung.");
                        }
                    }
                    if (Boolean.TRUE.equals(input.getNoaanlbu()) && input.getAnlkey()!=null && !input.getAnlkey().isBlank()) {
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ungültig: \"nicht zuordnen\" und Anlagennummer angegeben.", "noaanl", "anlkey");
                    }
                    if (Boolean.TRUE.equals(input.getIskoppelnummer()) && (input.getAnlkey()==null || input.getAnlkey().isBlank())) {
                        throw new ServiceValidationException("Zuordnung zur Anlagenbuchhaltung ungülig: keine Koppelnummer angegeben.", "iskoppelnummer", "anlkey");
                    }
                    if (Boolean.TRUE.equals(input.getIskoppelnummer()) && !anlbu.getCanReimport()) {
                        throw new ServiceValidationException("Koppelnummern sind für "+anlbu.getApplid()+" nicht zulässig", "iskoppelnummer");
                    }
                } else {
                    // keine Anlagenfelder vorhanden
                    input.setNoaanlbu(null);
                    input.setApplid(null);
                    input.setAnlkey(null);
                    input.setIskoppelnummer(null);
                }

                // A zero-time date means empty for new items too, so it is stored as null.
                if(input.getDatumzugang()!=null && input.getDatumzugang().getTime()==0) {
                    input.setDatumzugang(null);
                }
                if(input.getDatumabgang()!=null && input.getDatumabgang().getTime()==0) {
                    input.setDatumabgang(null);
                }

                /*
                 !!! Folgende Felder werden nicht eingelesen!
                  */

                    input.setDatumstatusaenderung(null);
                    input.setDatumerfassung(null);
                    input.setDatumletzteinventur(null);
                    input.setUseridstatusaenderung(null);

                // The free-field definitions are chosen by mandant, buckr, haupttyp and untertyp;
                // the TreeMap keeps the first field per name and orders them by name.
                freifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user, input.getMandant(), input.getBuckr(), input.getHaupttyp(), input.getUntertyp(), null).stream().collect(Collectors.toMap(Freifeld::getName, f->f,
                        (f1,f2) -> f1, TreeMap::new));
            }
            List<String> visibleRubriken;
            try {
                // freifelder is assigned in two branches and so is not effectively final; this
                // copy lets the lambda read it.
                final Map<String, Freifeld> visibleFreifelder = freifelder;
                // Keeps the names of rubrics that are not Bewegung rubrics and either have no
                // fsichtbar rule or whose computed visibility, upper-cased, is neither "A" nor
                // "N".
                visibleRubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
                        .filter(r -> {
                            try {
                                return !r.isBewegung()
                                        && (Optional.ofNullable(r.getFsichtbar()).orElse("").isBlank()
                                        || !List.of("A", "N").contains(serviceProvider.getRubrikService()
                                        .calcRubrikSichtbarkeit(user, buckr, input, r, visibleFreifelder).toUpperCase()));
                            } catch(Exception ex) {
                                // The lambda cannot throw checked exceptions, so they are wrapped
                                // here and turned into a ServiceException by the outer catch,
                                // which also wraps any other runtime failure.
                                throw new RuntimeException(ex);
                            }
                        })
                        .map(Rubrik::getRubrik)
                        .collect(Collectors.toList());
            } catch(RuntimeException ex) {
                throw new ServiceException(ex);
            }
            // Berechtigung prüfen
            if(!serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckr,
                    input.getOrgeinheit(), input.getBereich(), false)) {
                // The message uses the org-unit label when no area is given and the area label
                // otherwise.
                if(Optional.ofNullable(input.getBereich()).orElse("").isBlank())
                    throw new ServiceException("Keine Berechtigung für "+buckrParam.getBezeichnungorgeinheit()+" "+input.getOrgeinheit()+".");
                else
                    throw new ServiceException("Keine Berechtigung für "+buckrParam.getBezeichnungbereich()+" "+input.getOrgeinheit()+"/"+input.getBereich()+".");
            }
            // freeitemsdata holds compressed XML; null is decompressed as "", and any field not
            // found there keeps its current or stored value.
            String freeItemsXMLString = B2Utils.decompress(Optional.ofNullable(input.getFreeitemsdata()).orElse(""));
            for(Map.Entry<String, Freifeld> ff: freifelder.entrySet()) {
                // nur sichtbare Rubriken einlesen
                if(visibleRubriken.contains(ff.getValue().getRubrik())) {
                    String value = Freifeld.extractDataFromXmlString(ff.getKey(), freeItemsXMLString);
                    if(value != null) {
                        ff.getValue().setValue(value);
                    }
                }
            }
            // Vorlagenwerte setzen
            if(!Optional.ofNullable(input.getInvmuster()).orElse("").isBlank()) {
                // Unlike the lookups above, the template is searched within the item's buckr as
                // well as its mandant.
                Inventar template = serviceProvider.getInventarService().getInventar(user, input.getMandant(), input.getBuckr(), input.getInvmuster());
                if(template != null) {
                    // leere Bezeichnung aus der Vorlage übernehmen, sonst muss sie übereinstimmen
                    if(Optional.ofNullable(input.getBez()).orElse("").isBlank()) {
                        input.setBez(template.getBez());
                    } else if(!input.getBez().trim().equalsIgnoreCase(template.getBez().trim())) {
                        throw new ServiceException("Abweichende Bezeichnung zur Vorlage "+template.getNummer());
                    }
                    // The template's description is copied only on INSERT; updates keep the merged
                    // value.
                    if(mode==ImportMode.INSERT && Optional.ofNullable(input.getBeschreib()).orElse("").isBlank()) {
                        input.setBeschreib(template.getBeschreib());
                    }
                    // alle Freifelder der Vorlage einlesen
                    for(Freifeld fVorlage: serviceProvider.getInventarService()
                            .getFreifelder(user, template, true, true)) {
                        // Flag "H" fills empty fields and requires non-empty ones to match the
                        // template; flag "W" only fills empty fields, and only on INSERT. Fields
                        // missing from this item's definitions are skipped.
                        if("H".equals(fVorlage.getFreifeldDef().getMusterflag())) {
                            // Wert des Freifeldes aktualisieren
                            Freifeld fInventar = freifelder.get(fVorlage.getName());
                            if(fInventar == null) continue;
                            if(fInventar.isEmpty()) {
                                fInventar.setValue(fVorlage.getValue());
                            } else {
                                if(!fInventar.isEqual(fVorlage.getValue())) {
                                    throw new ServiceException(fInventar.getName()+": abweichender Feldinhalt zur Vorlage "+template.getNummer());
                                }
                            }
                        } else {
                            if("W".equals(fVorlage.getFreifeldDef().getMusterflag()) && mode==ImportMode.INSERT) {
                                Freifeld fInventar = freifelder.get(fVorlage.getName());
                                if(fInventar == null) continue;
                                if(fInventar.isEmpty()) {
                                    fInventar.setValue(fVorlage.getValue());
                                }
                            }
                        }
                    }
                } else {
                    // A missing template is an error only for INSERT; INSUPD and UPDATE then save
                    // without template values.
                    if(mode==ImportMode.INSERT) {
                        throw new ServiceException("Vorlage " + input.getInvmuster() + " nicht vorhanden.");
                    }
                }
            }
            // prepare for save by Inventarservice.saveinventar
            input.setFreeitemsdata(Freifeld.toXMLString(freifelder.values()));
            // save
            serviceProvider.getInventarService().saveInventar(user, input, null, null, test);
        } else {
            // Any mode not handled above is rejected by name.
            throw new ServiceException("Modus " + mode.name() + " wird nicht unterstützt.");
        }
    }
}
