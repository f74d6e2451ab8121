/*
 * Manages AnlTab tableaus and their field definitions (AnlTabFeldDef): reads them by id or by
 * search key, merges field definitions described in XML application documents with stored rows,
 * and validates, cleans, inserts, updates and deletes both kinds of record. Read methods are
 * cached in the "ANLAGENTABLEAU" cache, and each write method is transactional, evicts every entry
 * of that cache and writes a journal entry after a successful change. Saving a new tableau needs
 * its XML document and then creates its field rows from that document. Saving a field definition
 * needs the owning tableau to exist, and its formula check draws on Freifelder and on other
 * tableau fields.
 */
package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.AnlBuProxy;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@org.springframework.cache.annotation.CacheConfig(cacheNames={"ANLAGENTABLEAU"})
@Primary
@Service
public class AnlagenTableauServiceImpl extends AbstractKaiServiceImpl implements AnlagenTableauService {

	@Override
	@Cacheable
	public AnlTab getAnlTabById(User user, Long id)
	{
		return getPojoById(id, AnlTab.class);
	}
	
	@Override
	@Cacheable
	public AnlTabFeldDef getAnlTabFeldDefById(User user, Long id)
	{
		return getPojoById(id, AnlTabFeldDef.class);
	}
	
	// Finds one field definition by client, booking circle, tableau name and field name through
	// the composite search key named in the query.
	@Override
	@Cacheable
	public AnlTabFeldDef getAnlTabFeldDef(User user, Buchungskreis buchungskreis, 
		String tabName, String fieldName)
	{
		AnlTabFeldDef filter = new AnlTabFeldDef();
		filter.setMandant(buchungskreis.getMandant());
		filter.setBuckr(buchungskreis.getBuckr());
		filter.setTabname(tabName);
		filter.setFieldname(fieldName);
		return (AnlTabFeldDef) SQLHelper.selectSearchKey(getSql(), filter, "SKEY_MANDANT_BUCKR_TABNAME_FIELDNAME");
	}
	
	// Unlike getTableau, this lookup does not fall back to the "0000" booking circle.
	@Override
	@Cacheable
	public AnlTab getAnlTab(User user, Buchungskreis buchungskreis, String tabName)
	{
		AnlTab filter = new AnlTab();
		filter.setMandant(buchungskreis.getMandant());
		filter.setBuckr(buchungskreis.getBuckr());
		filter.setTabname(tabName);
		return getPojoByName(filter, "SKEY_MANDANT_BUCKR_TABNAME");
	}
	
	@Override
	@WebCacheMethod
	@Cacheable
	public List<AnlTab> getAllAnlTabs(User user, 
		@WebCacheParam Buchungskreis buchungskreis, boolean showInactive)
	{
		return getAllPojos(buchungskreis, AnlTab.class, showInactive);
	}
	
	// Builds the field list in three steps: one definition per XML element matched by xpath,
	// stored attributes laid over those elements, then stored free fields added. A tableau without
	// applid or applmode gets no XML fields, and one without tabname gets no stored data.
	@Override
	@WebCacheMethod
	@Cacheable
	public List<AnlTabFeldDef> getAnlTabFeldDefs(User user,
		@WebCacheParam Buchungskreis buchungskreis, AnlTab anlTab, String xpath, boolean includeFreifelder)
	{
		List<AnlTabFeldDef> ret = new ArrayList<>();
		
		if (anlTab.getApplid() != null && anlTab.getApplmode() != null) {
			List<Element> elements = XML.getResultList(anlTab.getApplid(), anlTab.getApplmode().name(), xpath);
			if (elements != null) {
				for (Element element : elements) {
					AnlTabFeldDef newDef = XML.createAnlTabFeldDefFromXml(anlTab, element);
					// Unsaved definitions get distinct temporary ids by position: the third
					// matched element gets Const.BASE_TEMPID + 2.
					newDef.setId(Const.BASE_TEMPID + ret.size());
					ret.add(newDef);
				}
			}
		}
		if (anlTab.getTabname() != null) {
			AnlTabFeldDef filter = new AnlTabFeldDef();
			filter.setMandant(anlTab.getMandant());
			filter.setBuckr(anlTab.getBuckr());
			filter.setTabname(anlTab.getTabname());
			
			List<AnlTabFeldDef> existing = SQLHelper.selectAllSearchKey(getSql(), filter, "SKEY_MANDANT_BUCKR_TABNAME");
			if (!existing.isEmpty()) {
				// If two stored rows share a field name, the merge function keeps the first one.
				Map<String,AnlTabFeldDef> existingMap = existing.stream()
					.collect(Collectors.toMap(AnlTabFeldDef::getFieldname, def -> def, (a, b) -> a, TreeMap::new));
				// Client, booking circle and tableau name are set only when stored rows exist.
				// Otherwise the definitions keep whatever the XML conversion set.
				ret.forEach(def -> { 
					def.setMandant(anlTab.getMandant());
					def.setBuckr(anlTab.getBuckr());
					def.setTabname(anlTab.getTabname());
					AnlTabFeldDef existingDef = existingMap.get(def.getFieldname());
					// Only the user-editable attributes and the id are copied from the stored row,
					// so layout values such as datatype and length still come from the XML.
					if (existingDef != null) {
						def.setId(existingDef.getId());
						def.setModus(existingDef.getModus());
						def.setKategorie(existingDef.getKategorie());
						def.setFormel(existingDef.getFormel());
						def.setWerte(existingDef.getWerte());
						def.setSource(existingDef.getSource());
						def.setUpdatemode(existingDef.getUpdatemode());
						def.setBemerkung(existingDef.getBemerkung());
					}
				});
				
				// Freifelder
				existing.stream()
					.filter(def -> def.getFieldname().startsWith("X") || def.getFieldname().startsWith("Z"))
					.forEach(def -> {
						// Stored free fields are appended after the XML fields, unless ret already
						// contains an equal definition.
						if (!ret.contains(def))
							ret.add(def);
					});
			}
		}
		
		if (!includeFreifelder) {
			// The filter goes by name prefix, so X or Z fields that come from the XML are also
			// removed, not only the appended stored ones.
			ret.removeIf(def -> def.getFieldname().startsWith("X") || def.getFieldname().startsWith("Z"));
		}
		
		return ret;
	}
	
	@Override
	@WebCacheMethod
	@Cacheable
	public List<AnlTabFormat> getAnlTabFormatList(User user,
		Buchungskreis buchungskreis, AnlTab anlTab)
	{
		return XML.createAnlTabFormatListFromXml(anlTab);
	}
	
	// Probes the three XML documents in a fixed order, so the list is always in the order Dialog,
	// Import, Export. It is empty when no document exists for applID.
	@Override
	@Cacheable
	public List<String> getApplModes(User user, String applID)
	{
		List<String> ret = new ArrayList<>();
		
		if (XML.getAnlTabDocument(applID, "Dialog") != null)
			ret.add("Dialog");
		
		if (XML.getAnlTabDocument(applID, "Import") != null)
			ret.add("Import");
		
		if (XML.getAnlTabDocument(applID, "Export") != null)
			ret.add("Export");
		
		return ret;
	}
	
	@Override
	@Cacheable
	public List<String> getAnlTabFeldUpdateModes(User user, String applId)
	{
		List<String> ret = new ArrayList<>();
		
		// The registry entry is used as a raw map, and only its keys are returned as the update
		// modes. An unknown applId yields an empty list.
		Map updateModes = (Map) AnlBuProxy.abgleichApplIDs.get(applId);
		if (updateModes != null)
			ret.addAll(updateModes.keySet());
		
		return ret;
	}
	
	@Override
	@Transactional
	@OldCacheEvict
	@org.springframework.cache.annotation.CacheEvict(allEntries = true)
	@SneakyThrows
	public AnlTab saveAnlTab(User user, AnlTab anlTab)
	{
		// Validation runs before the branch, so both insert and update require client, booking
		// circle, name, description, applid and applmode.
		validateAnlTab(anlTab, ValidateMode.SAVE);
		
		if (anlTab.getId() == null) {
			// insert
			try {
				// A tableau for booking circle "0000" is checked for duplicates by client and name
				// across all booking circles. Any other booking circle is checked only within
				// itself.
				String field = "0000".equals(anlTab.getBuckr()) ? "SKEY_MANDANT_TABNAME" : "SKEY_MANDANT_BUCKR_TABNAME";
				int count = countPojos(anlTab, field, !"0000".equals(anlTab.getBuckr())).intValue();
				if (count > 0)
					throw new ServiceValidationException("Tableau \"" + anlTab.getTabname() + "\" ist bereits vorhanden.", "tabname");
				
				Document doc = XML.getAnlTabDocument(anlTab.getApplid(), anlTab.getApplmode().name());
				if (doc == null)
					throw new ServiceException("Anlagen-Tableau nicht vorhanden: " + anlTab.getApplid() + "/" + anlTab.getApplmode().name());
				
				// The root element's version attribute is stored on the tableau, so the XML
				// document has to carry one.
				anlTab.setVersion(Integer.valueOf(doc.getRootElement().getAttributeValue("version")));
				// Field rows are created only when exactly one tableau row was inserted, but the
				// journal entry below is written either way.
				if (SQLHelper.insert(getSql(), anlTab) == 1) {
					// Tabellenfelder anlegen
					Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user,
						anlTab.getMandant(), anlTab.getBuckr());
					
					// The XML field definitions are loaded with free fields included, so stored
					// X/Z fields with the same tableau name are copied as well.
					List<AnlTabFeldDef> fieldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, 
						buchungskreis, anlTab, "//feld", true);
					fieldDefs.forEach(fieldDef -> {
						// The temporary or stored ids from getAnlTabFeldDefs are cleared so the
						// batch insert creates new rows. The description is cut to its first 50
						// characters.
						fieldDef.setId(null);
						fieldDef.setMandant(anlTab.getMandant());
						fieldDef.setBuckr(anlTab.getBuckr());
						fieldDef.setTabname(anlTab.getTabname());
						if (fieldDef.getBezeichnung().length() > 50)
							fieldDef.setBezeichnung(fieldDef.getBezeichnung().substring(0, 50));
					});
					// A non-null result from the batch insert counts as failure here.
					if (SQLHelper.batchInsert(getSql(), fieldDefs) != null)
						throw new ServiceException("Tableau-Felder konnten nicht abgespeichert werden.");
				}
				
				// Journal
				serviceProvider.getJournalService().log("ATBPUT", "IWRT", 
					user, null, anlTab, 
					0, "Tableau \"" + anlTab.getTabname() + "\" angelegt.");
				
				return anlTab;
			}	catch (SQLRuntimeException e)	{
				// A duplicate key can still occur if another insert wins between the count check
				// and this insert. It is reported on the tabname field like the count check.
				if (getSql().isDuplicateKey(e))
					throw new ServiceValidationException("Tableau \"" + anlTab.getTabname() + "\" bereits vorhanden.", "tabname");
				throw e;
			}
		}
		else {
			// update
			if (SQLHelper.updatePrimaryKey(getSql(), anlTab) == 0)
				throw new ServiceValidationException("Tableau \"" + anlTab.getTabname() + "\" nicht vorhanden.", "tabname");
			serviceProvider.getJournalService().log("ATBPUT", "IUPD", 
				user, null, anlTab, 
				0, "Tableau \"" + anlTab.getTabname() + "\" geändert.");
		}

		return anlTab;
	}
	
	@Override
	@Transactional
	@OldCacheEvict
	@org.springframework.cache.annotation.CacheEvict(allEntries = true)
	public Boolean deleteAnlTab(User user, AnlTab anlTab) throws ServiceException
	{
		// In DELETE mode validation also refuses the delete while any booking circle still names
		// this tableau.
		validateAnlTab(anlTab, ValidateMode.DELETE);
		
		// Tabellenfelder löschen
		AnlTabFeldDef deleteInfo = new AnlTabFeldDef();
		deleteInfo.setMandant(anlTab.getMandant());
		deleteInfo.setBuckr(anlTab.getBuckr());
		deleteInfo.setTabname(anlTab.getTabname());
		// Field rows are removed by client, booking circle and tableau name before the tableau row
		// itself.
		SQLHelper.deleteSearchKey(getSql(), deleteInfo, "SKEY_MANDANT_BUCKR_TABNAME");
		
		// Tabelle löschen
		if (SQLHelper.deletePrimaryKey(getSql(), anlTab) == 0)
			return false;
		
		// Journal
		serviceProvider.getJournalService().log("ATBPUT", "IDEL", 
			user, null, anlTab, 
			0, "Tableau \"" + anlTab.getTabname() + "\" gelöscht.");
		
		return true;
	}
	
	@Override
	@Transactional
	@OldCacheEvict
	@org.springframework.cache.annotation.CacheEvict(allEntries = true)
	public AnlTabFeldDef saveAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceException
	{
		// Both lookups go through serviceProvider, and a missing tableau stops the save before any
		// numbering or validation.
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user,
			anlTabFeldDef.getMandant(), anlTabFeldDef.getBuckr());
		
		AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user,
			buchungskreis, anlTabFeldDef.getTabname());
		if (anlTab == null)
			throw new ServiceException("Anlagentableau \"" + anlTabFeldDef.getTabname() + "\" nicht vorhanden.");	
		
		// insert
		if (anlTabFeldDef.getId() == null) {
			// New fields of an Import tableau are numbered with prefix X, all others with prefix
			// Z. Any field name sent by the caller is overwritten.
			String prefix = anlTab.getApplmode() == ApplMode.Import ? "X" : "Z";

			// ermitteln nächste Freifeld-Nummer
			try {
				int nr = 1;
				// Takes the highest existing name with the prefix and reads the four characters
				// after the prefix. Because names are zero-padded to four digits, string order
				// matches number order.
				ResultSet rs = getSql().executeQuery("select substring(max(fieldname),2,4) from anltabfields where mandant=? and haushalt=? and tabname=? "
					+ "and fieldname like ?", 
					anlTab.getMandant(), anlTab.getBuckr(), anlTab.getTabname(), prefix + "%");
				try {
					if (rs.next()) {
						String nrs = rs.getString(1);
						if (nrs != null) {
							try {
								// Worked example: if the highest name is Z0007, nrs is "0007" and
								// nr becomes 8, giving Z0008. With no matching row nrs is null and
								// the first name is Z0001.
								nr = nr + Integer.valueOf(nrs);
							}
							catch (NumberFormatException e)	{
								// A suffix that is not numeric is logged, and nr stays at 1.
								B2Protocol.getInstance().printError(e);
							}
						}
					}
				}	finally	{
					getSql().close(rs);
				}
				anlTabFeldDef.setFieldname(prefix + new DecimalFormat("0000").format(nr));

				validateAnlTabFeldDef(user, buchungskreis, anlTab, anlTabFeldDef, ValidateMode.SAVE);
				// The cleaned clone, not the caller's object, is inserted, journaled and returned.
				anlTabFeldDef = cleanUpAnlTabFeldDef(anlTabFeldDef);
				
				try {
					SQLHelper.insert(getSql(), anlTabFeldDef);
				}	catch (SQLRuntimeException e)	{
					// A concurrent save can pick the same next number, and its insert then fails
					// here as a duplicate key reported on fieldname.
					if (getSql().isDuplicateKey(e))
						throw new ServiceValidationException("Tableau-Feld \"" + anlTabFeldDef.getFieldname() + "\" bereits vorhanden.", "fieldname");
					throw e;
				}

				// Journal
				serviceProvider.getJournalService().log("ATFPUT", "IWRT", 
					user, null, anlTabFeldDef, 
					0, "Tableau-Feld \"" + anlTabFeldDef.getFieldname() + "\" angelegt.");
				
				return anlTabFeldDef;				
			}	catch (SQLException | ParseException e)	{
				throw new ServiceException(e);
			}
		}
		// update
		else {
			// Updates keep the field name sent by the caller and go through the same validation
			// and cleanup as inserts.
			validateAnlTabFeldDef(user, buchungskreis, anlTab, anlTabFeldDef, ValidateMode.SAVE);
			anlTabFeldDef = cleanUpAnlTabFeldDef(anlTabFeldDef);
			
			// Zero updated rows means no row has this primary key.
			if (SQLHelper.updatePrimaryKey(getSql(), anlTabFeldDef) == 0)
				throw new ServiceValidationException("Tableau-Feld \"" + anlTabFeldDef.getFieldname() + "\" nicht gefunden.", "fieldname");
			
			// Journal
			serviceProvider.getJournalService().log("ATFPUT", "IUPD", 
				user, null, anlTabFeldDef, 
				0, "Tableau-Feld \"" + anlTabFeldDef.getFieldname() + "\" geändert.");
			
			return anlTabFeldDef;
		}
	}

	@Override
	@Transactional
	@OldCacheEvict
	@org.springframework.cache.annotation.CacheEvict(allEntries = true)
	public Boolean deleteAnlTabFeldDef(User user, AnlTabFeldDef anlTabFeldDef) throws ServiceValidationException
	{
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user,
			anlTabFeldDef.getMandant(), anlTabFeldDef.getBuckr());
		
		AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, anlTabFeldDef.getId());

		// DELETE mode checks only client, booking circle, tableau name and field name, so the
		// tableau passed here is not used by that check.
		validateAnlTabFeldDef(user, buchungskreis, anlTab, anlTabFeldDef, ValidateMode.DELETE);
		
		// delete
		if (SQLHelper.deletePrimaryKey(getSql(), anlTabFeldDef) == 0)
			return false;
		
		// Journal
		serviceProvider.getJournalService().log("ATFPUT", "IDEL", 
			user, null, anlTabFeldDef, 
			0, "Tableau-Feld \"" + anlTabFeldDef.getFieldname() + "\" gelöscht.");
		
		return true;
	}
	
	@Override
	@WebCacheMethod
	@Cacheable
	public AnlTab getDialogTableau(User user,
		@WebCacheParam Buchungskreis buchungskreis)
	{
		// The tableau name configured on the booking circle for the mode is resolved through
		// getTableau, including its "0000" fallback.
		return getTableau(user, buchungskreis, buchungskreis.getDialogtab());
	}
	
	@Override
	@WebCacheMethod
	@Cacheable
	public AnlTab getImportTableau(User user,
		@WebCacheParam Buchungskreis buchungskreis)
	{
		return getTableau(user, buchungskreis, buchungskreis.getImporttab());
	}
	
	@Override
	@WebCacheMethod
	@Cacheable
	public AnlTab getExportTableau(User user,
		@WebCacheParam Buchungskreis buchungskreis)
	{
		return getTableau(user, buchungskreis, buchungskreis.getExporttab());
	}
	
	// Example: booking circle "0100" whose dialog tableau is "T1" is first looked up under "0100".
	// If that finds nothing, it is looked up under "0000". Null is returned when neither exists.
	private AnlTab getTableau(User user, Buchungskreis buchungskreis, String name)
	{
		AnlTab filter = new AnlTab();
		filter.setMandant(buchungskreis.getMandant());
		filter.setBuckr(buchungskreis.getBuckr());
		filter.setTabname(name);
		
		AnlTab anlTab = (AnlTab) SQLHelper.selectSearchKey(getSql(), filter, "SKEY_MANDANT_BUCKR_TABNAME");
		if (anlTab == null && !"0000".equals(buchungskreis.getBuckr())) {
			filter.setBuckr("0000");
			anlTab = (AnlTab) SQLHelper.selectSearchKey(getSql(), filter, "SKEY_MANDANT_BUCKR_TABNAME");
		}
		
		return anlTab;
	}
	
	// Key fields are checked in every mode. SAVE also needs description, applid and applmode, and
	// DELETE instead checks that no booking circle still uses the tableau.
	private void validateAnlTab(AnlTab anlTab, ValidateMode validateMode) throws ServiceException
	{
		// basic
		if (anlTab.getMandant() == null || anlTab.getMandant().isEmpty())
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (anlTab.getBuckr() == null || anlTab.getBuckr().isEmpty())
			throw new ServiceValidationException("Buchrungskreis erforderlich.", "buckr");
		if (anlTab.getTabname() == null || anlTab.getTabname().isEmpty())
			throw new ServiceValidationException("Tableau-Name erforderlich.", "tabname");
		
		if (validateMode != ValidateMode.DELETE) {
			if (anlTab.getBezeichnung() == null || anlTab.getBezeichnung().isEmpty())
				throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
			if (anlTab.getApplid() == null || anlTab.getApplid().isEmpty())
				throw new ServiceValidationException("Appl.-ID erforderlich.", "applid");
			if (anlTab.getApplmode() == null)
				throw new ServiceValidationException("Tableau-Art erforderlich.", "applmode");
		}
		else {
			// Prüfen, ob das Tableau noch in einem Buchungskreis verwendet wird
			try {
				ResultSet rs;
				if (anlTab.getBuckr().equals("0000")) {
					// The column name is built from the mode, so Dialog checks dialogtab, Import
					// checks importtab and Export checks exporttab. For a "0000" tableau every
					// booking circle of the client counts.
					rs = getSql().executeQuery("select count(*) from buchungskreise where mandant=? and "
						+ anlTab.getApplmode().name().toLowerCase() + "tab=?",
						anlTab.getMandant(), anlTab.getTabname());
				}
				else {
					// A tableau of a specific booking circle counts only as used by rows of that
					// booking circle or of "0000".
					rs = getSql().executeQuery("select count(*) from buchungskreise where mandant=? and "
						+ "(buckr='0000' or buckr=?) and "
						+ anlTab.getApplmode().name().toLowerCase() + "tab=?",
						anlTab.getMandant(), anlTab.getBuckr(), anlTab.getTabname());				
				}
				try {
					if (rs.next()) {
						int cnt = rs.getInt(1);
						// A tableau in use is reported as a plain ServiceException with the usage
						// count, not as a field validation error.
						if (cnt > 0)
							throw new ServiceException("Das Tableau \"" + anlTab.getTabname() + "\" wird noch in " + cnt + " Buchungskreisen verwendet.");
					}
				}	finally	{
					getSql().close(rs);
				}
			}	catch (SQLException|ParseException e)	{
				throw new ServiceException(e);
			}
		}
	}
	
	// Checks run in a fixed order, and the first failing rule throws with the name of the form
	// field concerned. In DELETE mode only the four key fields are checked.
	private void validateAnlTabFeldDef(
		User user, Buchungskreis buchungskreis, 
		AnlTab anlTab, AnlTabFeldDef anlTabFeldDef, ValidateMode validateMode)
		throws ServiceValidationException
	{
		// basic
		if (anlTabFeldDef.getMandant() == null || anlTabFeldDef.getMandant().isEmpty())
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (anlTabFeldDef.getBuckr() == null || anlTabFeldDef.getBuckr().isEmpty())
			throw new ServiceValidationException("Buchrungskreis erforderlich.", "buckr");
		if (anlTabFeldDef.getTabname() == null || anlTabFeldDef.getTabname().isEmpty())
			throw new ServiceValidationException("Tableau-Name erforderlich.", "tabname");
		if (anlTabFeldDef.getFieldname() == null || anlTabFeldDef.getFieldname().isEmpty())
			throw new ServiceValidationException("Feldname erforderlich.", "fieldname");

		if (validateMode != ValidateMode.DELETE) {
			// Fields named with prefix X need a source reference. A null source is treated like an
			// empty one.
			if (anlTabFeldDef.getFieldname().startsWith("X") && Optional.ofNullable(anlTabFeldDef.getSource()).orElse("").isEmpty())
				throw new ServiceValidationException("Freifeld-Referenz erforderlich.", "quelle");				
			if (anlTabFeldDef.getBezeichnung() == null || anlTabFeldDef.getBezeichnung().isEmpty())
				throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");			
			if (anlTabFeldDef.getDatatyp() == null || anlTabFeldDef.getDatatyp().isEmpty())
				throw new ServiceValidationException("Datentyp erforderlich.", "datatyp");

			// Datentypen
			if (!Const.fidDataTypes.contains(anlTabFeldDef.getDatatyp()))
				throw new ServiceValidationException("Ungültiger Datentyp.", "datatyp");
			if (anlTabFeldDef.getDatatyp().equals("Datum")) {
				if (anlTabFeldDef.getDateformat() == null || anlTabFeldDef.getDateformat().isEmpty())
					throw new ServiceValidationException("Format erforderlich.", "dateformat");
			}
			else if (anlTabFeldDef.getDatatyp().equals("Schlüssel")) {
				// Schlüssel and Text fields need a length from 1 to 255.
				if (anlTabFeldDef.getLen() == null || anlTabFeldDef.getLen() < 1 || anlTabFeldDef.getLen() > 255)
					throw new ServiceValidationException("Länge zwischen 1 und 255 erforderlich.", "len");
				if (anlTabFeldDef.getAlignment() == null || anlTabFeldDef.getAlignment().isEmpty())
					throw new ServiceValidationException("Ausrichtung erforderlich.", "ausrichtung");
				if (anlTabFeldDef.getKeyformat() == null || anlTabFeldDef.getKeyformat().isEmpty())
					throw new ServiceValidationException("Format erforderlich.", "format");
				if (anlTabFeldDef.getKeyformat().equals("nur Zahlen")) {
					// With key format "nur Zahlen", a non-empty fill character is checked against
					// space and the digits, and a goodCharacters result below 1 rejects it.
					if (!anlTabFeldDef.getFillchar().isEmpty() && B2Convert.goodCharacters(anlTabFeldDef.getFillchar(), " 0123456789") < 1)
						throw new ServiceValidationException("Ungültiges Füllzeichen für Format \"nur Zahlen\"", "fillchar");
				}
			}
			else if (anlTabFeldDef.getDatatyp().equals("Text")) {
				if (anlTabFeldDef.getLen() == null || anlTabFeldDef.getLen() < 1 || anlTabFeldDef.getLen() > 255)
					throw new ServiceValidationException("Länge zwischen 1 und 255 erforderlich.", "len");
			}
			else if (anlTabFeldDef.getDatatyp().equals("Zahlen")) {
				// Zahlen fields allow a length from 1 to 18 and 0 to 12 decimal places.
				if (anlTabFeldDef.getLen() == null || anlTabFeldDef.getLen() < 1 || anlTabFeldDef.getLen() > 18)
					throw new ServiceValidationException("Länge zwischen 1 und 18 erforderlich.", "len");
				if (anlTabFeldDef.getScale() == null || anlTabFeldDef.getScale() < 0 || anlTabFeldDef.getScale() > 12)
					throw new ServiceValidationException("Nachkommastellen zwischen 0 und 12 erforderlich.", "scale");
			}

			// Kategorien
			if (anlTabFeldDef.getKategorie() == null || anlTabFeldDef.getKategorie().isEmpty())
				throw new ServiceValidationException("Kategorie erforderlich.", "kategorie");
			if (!Const.fidKategorien.contains(anlTabFeldDef.getKategorie()))
				throw new ServiceValidationException("Ungültige Kategorie.", "kategorie");
			// Only fields whose name starts with A require a mode.
			if (anlTabFeldDef.getFieldname().startsWith("A")) {
				if (anlTabFeldDef.getModus() == null || anlTabFeldDef.getModus().isEmpty())
					throw new ServiceValidationException("Modus erforderlich.", "modus");
			}

			if (anlTabFeldDef.getKategorie().equals("Werte")) {
				if (anlTabFeldDef.getWerte() == null || anlTabFeldDef.getWerte().isEmpty())
					throw new ServiceValidationException("Werteliste erforderlich.", "werte");
				try {
					// The value list is checked by splitting it on ';' against a data item built
					// from this definition. Any exception from that becomes a validation error on
					// werte.
					Methods.split(anlTabFeldDef.getWerte()
						, ';', FreeItem.createDataItem((DtaFreeItem) PojoConverter.convertToDataGroup(anlTabFeldDef, DtaFreeItem.class)));
				}	catch (Exception e)	{
					throw new ServiceValidationException(e.getMessage(), "werte");
				}
			}
			else if (anlTabFeldDef.getKategorie().equals("Formel") || anlTabFeldDef.getKategorie().equals("Werte2")) {
				// A null formula is set to "" on the caller's object itself. An empty formula is
				// allowed for Formel but not for Werte2.
				if (anlTabFeldDef.getFormel() == null)
					anlTabFeldDef.setFormel("");

				if (anlTabFeldDef.getKategorie().equals("Werte2") && anlTabFeldDef.getFormel().isEmpty())
					throw new ServiceValidationException("Formel erforderlich.", "formel");	
				
				try {
					// Freifelder
					Map freifelder = serviceProvider.getFreifeldDefService()
							.getFreifeldList(user, anlTabFeldDef.getMandant(), anlTabFeldDef.getBuckr(), null, null, null)
							.stream()
							.map(p -> {
								try {
									// FreeItemException is checked, so it is wrapped to leave the
									// lambda and unwrapped again in the catch below.
									return new FreeItem(p);
								} catch (FreeItemException e) {
									throw new RuntimeException(e);
								}
							})
							.collect(Collectors.toMap(FreeItem::getName, p -> p, (a, b) -> a, TreeMap::new));

					// Tabellenfelder
					serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(
							user, buchungskreis, anlTab, "//feld", true)
							.stream()
							.forEach(p -> {
								try {
									// This tableau's fields are added next and replace any
									// Freifeld with the same name.
									freifelder.put(p.getFieldname(), new AnlTabField(p));
								} catch (FreeItemException e) {
									throw new RuntimeException(e);
								}
							});
					
					// Wenn Import, dann zusätzlich die Tabellenfelder von Dialog nutzen
					if (anlTab.getApplmode() == ApplMode.Import) {
						// The Dialog filter has applid and mode but no tableau name, so only the
						// Dialog XML fields are added. They replace earlier entries with the same
						// name.
						AnlTab dialogFilter = new AnlTab();
						dialogFilter.setApplid(anlTab.getApplid());
						dialogFilter.setApplmode(ApplMode.Dialog);
						serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(
								user, buchungskreis, dialogFilter, "//feld", true)
							.stream()
							.forEach(p -> {
								try {
									freifelder.put(p.getFieldname(), new AnlTabField(p));
								} catch (FreeItemException e) {
									throw new RuntimeException(e);
								}
							});
					}

					// Syntax-Check
					FormelParser.checkFormel(new AnlTabField(anlTabFeldDef), freifelder, null, new FormelFunctions(serviceProvider, user, buchungskreis));
				}	catch (FreeItemException e)	{
					throw new ServiceValidationException(e.getMessage(), e, "formel");
				}	catch (RuntimeException e)	{
					// RuntimeExceptions that carry a FreeItemException from the lambdas above
					// become validation errors on formel. All others are rethrown unchanged.
					if (e.getCause() instanceof FreeItemException)
						throw new ServiceValidationException(e.getCause().getMessage(), (FreeItemException) e.getCause(), "formel");
					throw e;
				}
			}
		}
	}
	
	// Works on a clone, so the caller's object stays unchanged, and returns a copy without format
	// settings that do not apply to its datatype or category.
	private AnlTabFeldDef cleanUpAnlTabFeldDef(AnlTabFeldDef anlTabFeldDef)
	{
		anlTabFeldDef = (AnlTabFeldDef) PojoHelper.createPojoClone(anlTabFeldDef);

		// nicht benötigte Felder entleeren
		if ("Datum".equals(anlTabFeldDef.getDatatyp())) {
			anlTabFeldDef.setAlignment("");
			anlTabFeldDef.setBlankwhenzeroes(false);
			anlTabFeldDef.setFillchar("");
			anlTabFeldDef.setKeyformat("");
			anlTabFeldDef.setLen(0);
			anlTabFeldDef.setScale(0);
			anlTabFeldDef.setWithleadingzeroes(false);
			anlTabFeldDef.setWiththousandseparator(false);
			anlTabFeldDef.setWithsign(false);

		}
		else if ("Schalter".equals(anlTabFeldDef.getDatatyp())) {
			anlTabFeldDef.setAlignment("");
			anlTabFeldDef.setBlankwhenzeroes(false);
			anlTabFeldDef.setDateformat("");
			anlTabFeldDef.setFillchar("");
			anlTabFeldDef.setKeyformat("");
			anlTabFeldDef.setLen(0);
			anlTabFeldDef.setScale(0);
			anlTabFeldDef.setWithleadingzeroes(false);
			anlTabFeldDef.setWiththousandseparator(false);
			anlTabFeldDef.setWithsign(false);			
		}
		else if ("Schlüssel".equals(anlTabFeldDef.getDatatyp())) {
			// Schlüssel keeps length, alignment, fill character and key format. It keeps
			// blank-when-zeroes only for key format "nur Zahlen".
			if (!"nur Zahlen".equals(anlTabFeldDef.getKeyformat()))
				anlTabFeldDef.setBlankwhenzeroes(false);
			anlTabFeldDef.setDateformat("");
			anlTabFeldDef.setScale(0);
			anlTabFeldDef.setWithleadingzeroes(false);
			anlTabFeldDef.setWiththousandseparator(false);
			anlTabFeldDef.setWithsign(false);
		}
		else if ("Text".equals(anlTabFeldDef.getDatatyp())) {
			anlTabFeldDef.setAlignment("");
			anlTabFeldDef.setBlankwhenzeroes(false);
			anlTabFeldDef.setDateformat("");
			anlTabFeldDef.setFillchar("");
			anlTabFeldDef.setKeyformat("");
			anlTabFeldDef.setScale(0);
			anlTabFeldDef.setWithleadingzeroes(false);
			anlTabFeldDef.setWiththousandseparator(false);
			anlTabFeldDef.setWithsign(false);
		}
		else if ("Schalter".equals(anlTabFeldDef.getDatatyp())) {
			anlTabFeldDef.setAlignment("");
			anlTabFeldDef.setBlankwhenzeroes(false);
			anlTabFeldDef.setDateformat("");
			anlTabFeldDef.setFillchar("");
			anlTabFeldDef.setKeyformat("");
			anlTabFeldDef.setLen(0);
			anlTabFeldDef.setScale(0);
			anlTabFeldDef.setWithleadingzeroes(false);
			anlTabFeldDef.setWiththousandseparator(false);
			anlTabFeldDef.setWithsign(false);
		}
		else if ("Zahlen".equals(anlTabFeldDef.getDatatyp())) {
			anlTabFeldDef.setAlignment("");
			anlTabFeldDef.setDateformat("");
			anlTabFeldDef.setFillchar("");
			anlTabFeldDef.setKeyformat("");
		}

		// Manuell fields lose both formula and value list, and Werte fields lose only the formula.
		// Formel and Werte2 keep both.
		if ("Manuell".equals(anlTabFeldDef.getKategorie())) {
			anlTabFeldDef.setFormel(null);
			anlTabFeldDef.setWerte(null);
		}
		else if ("Werte".equals(anlTabFeldDef.getKategorie())) {
			anlTabFeldDef.setFormel(null);
		}

		// The mode is stored trimmed and upper-cased, so " ab " becomes "AB".
		if (anlTabFeldDef.getModus() != null)
			anlTabFeldDef.setModus(anlTabFeldDef.getModus().trim().toUpperCase());
		
		return anlTabFeldDef;
	}
	
}
