/*
 * Reads and writes inventory items (Inventar) with their movement rows (Bewegung, BewColValue),
 * history, photos, saved search criteria and per-user batch lists (Stapel), mostly through
 * SQLHelper and the shared getSql() connection. Searches share one SQL builder, buildSelectString,
 * which combines permissions, master-data filters, free-field search columns, date ranges and
 * status filters into a FROM/WHERE text for getInventare and getInventarCount. Creating, updating,
 * checking, refreshing and deleting a single item go through a local B2Connection request
 * ("INVPUT" or "INVGET") built from a DtaInv data group. Afterwards the service stores photos,
 * movements and history directly in SQL. reorgInventar and sammelAenderung do their own cleanup,
 * template inheritance, formula recomputation and validateInvData checks, then write with
 * updatePrimaryKey and log the difference through writeHistorie and getInventarDiff.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.freeItems.FreifeldException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.SuchKriteriumFreifeld;
import de.ixnovo.Kai.pojo.Suchfelder;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.Status;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.enumeration.Zuordnung;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Implementierung für InventarService
 */
@Primary
@Service
@CacheConfig()
public class InventarServiceImpl extends AbstractKaiServiceImpl implements InventarService {

	@Override
	public Inventar getInventarById(User user, Long id) {
		return getPojoById(id, Inventar.class);
	}
	
	/**
	 * Looks up one item by mandant and number through the SKEY_MANDANT_NUMMER search key. Unlike
	 * the overload below, the booking circle is not part of the key.
	 */
	@Override
	public Inventar getInventar(User user, String mandant, String nummer) {
    	Inventar invSK = new Inventar();
    	invSK.setMandant(mandant);
    	invSK.setNummer(nummer);
    	return (Inventar) SQLHelper.selectSearchKey(getSql(), invSK, "SKEY_MANDANT_NUMMER");
	}

	/**
	 * Same lookup narrowed by booking circle, which the pojo keeps in its buckr property.
	 * saveInventar uses it to re-read the stored record, and saveBewegungen uses it to check that
	 * an item exists; both treat null as not found.
	 */
	@Override
	public Inventar getInventar(User user, String mandant, String haushalt, String nummer) {
    	Inventar invSK = new Inventar();
    	invSK.setMandant(mandant);
    	invSK.setBuckr(haushalt);
    	invSK.setNummer(nummer);
    	return (Inventar) SQLHelper.selectSearchKey(getSql(), invSK, "SKEY_MANDANT_BUCKR_NUMMER");
	}

	/**
	 * Finds the item that carries a given foreign key within a mandant by querying inventar_view
	 * directly. It returns null when no row matches. SQLException and ParseException are wrapped
	 * in ServiceException.
	 */
	@Override
	public Inventar getInventarByFS(User user, String mandant, String fstext)
			throws ServiceException {
		Inventar inv = null;
		try {
			ResultSet rs = getSql().executeQuery("select "
					+ SQLHelper.createSelectString(Inventar.class)
					+ " from inventar_view where mandant=? and fremdschluessel=?", new Object[] { mandant, fstext });
			try {
				// Only the first matching row is mapped. Foreign keys are written into
				// inventarfremd by insertOrUpdateFremdschluessel, which turns duplicate-key errors
				// into a ServiceException.
				if (rs.next()) {
					inv = new Inventar();
					SQLHelper.setContent(rs, inv);
				}
			} finally {
				// Closing in finally releases the result set even when setContent throws.
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new ServiceException(e);
		}
		return inv;
	}

	/**
	 * Builds one paged search statement. The database-specific select prefix and suffix wrap the
	 * column list for alias i, and buildSelectString supplies FROM and WHERE. When a pojo is
	 * passed, SQLHelper adds a condition derived from it and the order fields. buildSelectString
	 * writes its values as literals, so the values from buildTokenParams are the statement's only
	 * bind parameters.
	 */
	@Override
	public List<Inventar> getInventare(User user, Buchungskreis buchungskreis, Suchkriterium suchkriterium,
			List<String> orderFields, Inventar pojo, int maxRows) {
		StringBuilder sql = new StringBuilder();
		sql.append("select");
		// getSelectPrefix and getSelectSuffix put the database's row-limit syntax around the
		// query. Callers in this class pass -1 when they want every row, as getMusterList does.
		sql.append(getSql().getSelectPrefix(maxRows));
		sql.append(SQLHelper.createSelectString("i", Inventar.class));
		sql.append(buildSelectString(user, buchungskreis, suchkriterium));
		// The extra condition is joined with " and ". This works because the text from
		// buildSelectString ends in a complete condition: the template-range test or a later
		// clause.
		if (pojo != null) {
			sql.append(" and ");
			sql.append(SQLHelper.buildTokenWhere("i", pojo, orderFields));
		}
		sql.append(getSql().getSelectSuffix(SQLHelper.getOrderString("i", orderFields), maxRows));
		
		return SQLHelper.selectAll(getSql(), sql.toString(), SQLHelper.buildTokenParams(pojo, orderFields), Inventar.class);
	}
	
	/**
	 * Returns number-to-description pairs for one booking circle, optionally narrowed to a main
	 * type and a sub type, with template numbers excluded. The TreeMap sorts by the formatted
	 * number. If two stored numbers format to the same text, the later row replaces the earlier
	 * one.
	 */
	@Override
	public Map<String, String> getInventarNumBezList(User user, Buchungskreis buckr, String hauptTyp, String unterTyp)
			throws ServiceException {
		Map<String, String> result = new TreeMap<>();
		IFormatter invNumFormatter = InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
		try {
			// Empty strings mean "no filter"; both arguments must be non-null for isEmpty. The
			// branches test hauptTyp first, so unterTyp only narrows the result when hauptTyp is
			// also given.
			if (hauptTyp.isEmpty())
				hauptTyp = null;
			if (unterTyp.isEmpty())
				unterTyp = null;
			// Both bounds are concatenated into the SQL as literals. A number is dropped when
			// range[0] <= nummer <= range[1] in the database's string order.
			String[] range = Methods.getTemplateRange();
			ResultSet rs;
			if (hauptTyp == null) {
				rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and not (nummer>='" + range[0] + "' and nummer<='" + range[1] + "') "
						+ getSql().getSelectSuffix("haushalt, nummer", -1),
						new Object[] { buckr.getMandant(), buckr.getBuckr() });
			} else if (unterTyp == null) {
				rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=? and not (nummer>='" + range[0] + "' and nummer<='" + range[1] + "') "
						+ getSql().getSelectSuffix("haushalt, nummer", -1),
						new Object[] { buckr.getMandant(), buckr.getBuckr(), hauptTyp });
			} else {
				rs = getSql().executeQuery("select nummer,bezeichnung from inventar_view where mandant=? and haushalt=? and haupttyp=? and untertyp=? and not (nummer>='" + range[0] + "' and nummer<='" + range[1] + "') "
						+ getSql().getSelectSuffix("haushalt, nummer", -1),
						new Object[] { buckr.getMandant(), buckr.getBuckr(), hauptTyp, unterTyp });
			}
			try {
				// The stored number goes through the circle's number formatter (formatOutput)
				// before it becomes the map key, so keys appear in display form.
				while (rs.next())
					result.put(invNumFormatter.formatOutput(rs.getString(1)), rs.getString(2));
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new ServiceException(e);
		}
		return result;
	}
	
	/**
	 * Counts the items of the same search that getInventare runs, without paging or a pojo
	 * condition. Reusing buildSelectString keeps permissions and filters identical between the
	 * count and the list. An empty result set counts as 0.
	 */
	@Override
	@SneakyThrows
	public Integer getInventarCount(User user, Buchungskreis buchungskreis, Suchkriterium suchkriterium) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*)");
		sql.append(buildSelectString(user, buchungskreis, suchkriterium));
		
		try {
			ResultSet rs = getSql().executeQuery(sql.toString(), null);
			try {
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException|ParseException e) {
			throw new DatabaseException(e);
		}
	}
	
	/**
	 * Produces the text from " from ..." through the end of the WHERE clause for alias i. Values
	 * are inlined as literals rather than bind parameters. The order is: permission check,
	 * optional change-history subquery, optional movement join, mandant and circle, number list,
	 * text and master-data filters, org-unit permissions, template range, free-field search
	 * columns, date range, status, asset assignment, batch list, direct filters and the caller's
	 * raw sqlWhere.
	 */
	@SneakyThrows
	private StringBuilder buildSelectString(User user, Buchungskreis buckr, Suchkriterium kriterium) {
		StringBuilder sql = new StringBuilder();
		// A null permission refuses the search. So does p_online 0, unless the criterion is a
		// template search (SuchArt.M), which is allowed with p_online 0.
		Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr, ManBuckrMode.ALL);
		if (perm == null || (perm.getP_online() == 0 && (kriterium.getSuchart()==null || kriterium.getSuchart()!=SuchArt.M)))
            throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung für Buchungskreis " + buckr.getMandant() + "/" + buckr.getBuckr());
		// The circle is loaded with its parameters because getApplId needs the dialog tableau
		// setting for the assignment filters further down.
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		String datumVon, datumBis;
		// Datum für sql erstellen
		datumVon = kriterium.getDatumvon()==null?null:Const.SDF_yyyyMMdd.format(kriterium.getDatumvon());
		// Both dates are formatted with Const.SDF_yyyyMMdd, or stay null when not set. They are
		// compared as text: against stored date columns, and in the change list as prefixes of the
		// history timestamp.
		datumBis = kriterium.getDatumbis()==null?null:Const.SDF_yyyyMMdd.format(kriterium.getDatumbis());

		// sql from aufbauen
		if (kriterium.getListart() == ListArt.AENDERUNG) {
			// nur Inventargüter mit Historieneinträgen im Zeitraum
			sql.append(" from (select distinct mandant, haushalt, nummer from historie where");
			// For the change list, FROM starts with a distinct mandant/haushalt/nummer set from
			// historie, so an item appears once however many history rows match. Each
			// appendToWhere leaves a trailing " and". The haushalt condition is skipped when the
			// circle is "0000".
			appendToWhere(sql, "mandant", buckr.getMandant(), "and", true);
			if (!buckr.getBuckr().equals("0000"))
				appendToWhere(sql, "haushalt", buckr.getBuckr(), "and", true);
			// The text2 test needs no connector of its own because the appendToWhere call before
			// it already ended with " and".
			sql.append(" text2 <> '");
			sql.append(B2Convert.fill("", 50));
			sql.append("'");
			// kennzdatumbis "bis" takes precedence and gives the range datumVon..datumBis.
			// Otherwise kennzdatumvon "=", "von" or "bis" gives one day, from, or up to datumVon.
			// For example, with dates D1 and D2 the bounds become D1 followed by ten zeros and D2
			// followed by ten nines, so every timestamp that starts with a day between them
			// matches.
			if ("bis".equals(kriterium.getKennzdatumbis())) {
				sql.append(" and zeitstempel>='").append(datumVon).append("0000000000'");
				sql.append(" and zeitstempel<='").append(datumBis).append("9999999999'");
			} else if ("=".equals(kriterium.getKennzdatumvon())) {
				sql.append(" and zeitstempel>='").append(datumVon).append("0000000000'");
				sql.append(" and zeitstempel<='").append(datumVon).append("9999999999'");
			} else if ("von".equals(kriterium.getKennzdatumvon())) {
				sql.append(" and zeitstempel>='").append(datumVon).append("0000000000'");
			} else if ("bis".equals(kriterium.getKennzdatumvon())) {
				sql.append(" and zeitstempel<='").append(datumVon).append("9999999999'");
			}
			// The distinct history set is inner-joined to inventar_view as alias i, so every later
			// condition on i applies unchanged.
			sql.append(") h inner join inventar_view i on i.mandant=h.mandant and i.haushalt=h.haushalt and i.nummer=h.nummer");
		} else {
			sql.append(" from inventar_view i");
		}

		// sind Bewegungsfelder mit Werten gefüllt?
		List<SuchKriteriumFreifeld> bewegList = kriterium.getBewegungenwerte().stream().filter(wert -> wert.getKey()!=null).toList();
		// Movement criteria become one OR-ed condition per field against bewcolvalue. The joined
		// distinct set b keeps only items with at least one matching value row, each item once.
		if (!bewegList.isEmpty()) {
			StringBuilder where = new StringBuilder();
			for (SuchKriteriumFreifeld wert : bewegList) {
				// Criteria without a first operator or first compare value add nothing.
				if (wert.getOp1() == null || wert.getCv1() == null)
					continue;
				List<Rubrik> rubriken = new ArrayList<>();
				rubriken.add(serviceProvider.getRubrikService().getRubrik(user, buckr, wert.getRubrik()));
				// The key packs three parts: characters 0-2 are the main type, 3-5 the sub type,
				// and the rest the field name, each trimmed. For example, "K1 U1 PREIS" gives
				// "K1", "U1" and "PREIS". Keys must therefore be at least six characters long.
				String hauptTyp = wert.getKey().substring(0, 3).trim();
				String unterTyp = wert.getKey().substring(3, 6).trim();
				String dbFeld = wert.getKey().substring(6).trim();
				Optional<Freifeld> first = serviceProvider.getFreifeldDefService().getFreifeldList(user,
						buckr.getMandant(), buckr.getBuckr(), hauptTyp, unterTyp, rubriken)
						.stream().filter(freifeld -> freifeld.getName().equals(dbFeld)).findFirst();
				// If the field name is not defined for that rubric and type, the criterion
				// contributes nothing.
				if (first.isPresent()) {
					try {
						// Each compare value is parsed into the field's data item and rendered
						// back with toCompareString, so the literal has the format stored in
						// bewcolvalue.value. cv2 is parsed into the same item afterwards, which is
						// why value is captured before value2.
						FreeItem item = new FreeItem(first.get());
						String value = null, value2 = null;
						if (wert.getCv1() != null) {
							item.getDataItem().fromCompareString(wert.getCv1());
							value = sqlLiteral(item.getDataItem().toCompareString().trim());
						}
						if (wert.getCv2() != null) {
							item.getDataItem().fromCompareString(wert.getCv2());
							value2 = sqlLiteral(item.getDataItem().toCompareString().trim());
						}
						where.append("rubrik='").append(sqlLiteral(wert.getRubrik())).append("'").append(" and name='")
								.append(sqlLiteral(wert.getKey().substring(6).trim())).append("'");
						where.append(" and ");
						// "von" together with op2 "bis" gives a closed range, and a lone "von" or
						// "bis" gives one bound. For "=", the value is used as a LIKE pattern when
						// it already contains %, as a contains-match (%v%) for string items, and
						// as equality otherwise. Every condition ends with "or ".
						if ("von".equalsIgnoreCase(wert.getOp1()) && "bis".equalsIgnoreCase(wert.getOp2())) {
							where.append("value>='").append(value).append("'")
									.append(" and value<='").append(value2).append("' ");
						}else if ("von".equalsIgnoreCase(wert.getOp1())) {
							where.append("value>='").append(value).append("' ");
						} else if ("bis".equalsIgnoreCase(wert.getOp1())) {
							where.append("value<='").append(value).append("' ");
						} else if ("=".equalsIgnoreCase(wert.getOp1())) {
							if (value.contains("%")) {
								where.append("value like '").append(value).append("' ");
							} else if (item.getDataItem() instanceof B2DataElementStringItem) {
								where.append("value like '%").append(value).append("%' ");
							} else {
								where.append("value='").append(value).append("' ");
							}
						}
						where.append("or ");
					} catch (FreeItemException e) {
						throw new ServiceException(e);
					}
				}
			}
			// Deleting four characters strips the final " or ". For example, "value='5' or "
			// becomes "value='5'" before it is wrapped into the subquery joined as b.
			if (!where.isEmpty()) {
				where.delete(where.length()-4, where.length());
				sql.append(" inner join (select distinct mandant,haushalt,nummer from bewcolvalue where mandant='")
						.append(buckr.getMandant()).append("' and (")
						.append(where)
						.append(")) b on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer");
			}
		}

		// Where-Clause aufbauen
		sql.append(" where");
		// The main WHERE always restricts the mandant and, unless the circle is "0000", the
		// haushalt. Each call ends with " and", so the next fragment must start directly with a
		// condition.
		String mandant = buckr.getMandant();
		appendToWhere(sql, "i.mandant", mandant, "and", true);
		if (!buckr.getBuckr().equals("0000"))
			appendToWhere(sql, "i.haushalt", buckr.getBuckr(), "and", true);
		// nummernList, je 10 Nummern in einer IN-Liste
		if (kriterium.getNummernList() != null && !kriterium.getNummernList().isEmpty()) {
        	// The number list is split into IN lists of ten joined by OR. Before the 11th, 21st,
        	// and so on, the trailing comma is removed and ") or i.nummer IN (" is opened. With
        	// twelve numbers the result is IN (n1..n10) or i.nummer IN (n11,n12). The
        	// AtomicInteger is the counter the lambda is allowed to change.
        	AtomicInteger size10 = new AtomicInteger(0);
        	sql.append(" (i.nummer IN (");
        	kriterium.getNummernList().forEach(i -> {
        		if (size10.get()!=0 && size10.get()%10==0) {
            		sql.deleteCharAt(sql.length()-1);
            		sql.append(") or i.nummer IN (");
        		}
        		size10.getAndIncrement();
        		sql.append("'").append(sqlLiteral(i)).append("'").append(",");
        	});
        	// Removes the comma after the last number, closes both parentheses and adds the " and"
        	// connector.
        	sql.deleteCharAt(sql.length()-1);
        	sql.append(")) and ");
		}
		// wollen wir nach einem bestimmten Inventargut suchen?
		appendToWhere(sql, "i.nummer", kriterium.getInvnummer(), "and", false);
		// Number and foreign key are passed with exact=false, so they match as contains (%value%)
		// unless the user typed a % wildcard.
		appendToWhere(sql, "i.fremdschluessel", kriterium.getFremdschluessel(), "and", false);
		// The free text is searched in the description, the long text, or both. With both flags
		// the two LIKE conditions are grouped with "or"; the second call passes a null operator so
		// no connector follows it, and ") and" closes the group. With neither flag the text is
		// ignored.
		if (!Optional.ofNullable(kriterium.getInvbez()).orElse("").trim().isEmpty()) {
			// suchen wir im Bezeichnungsfeld oder im Beschreibungsfeld?
			if (kriterium.isIssuchebez() && kriterium.isIssuchebes()) {
				sql.append("(");
				appendToWhere(sql, "i.bezeichnung", kriterium.getInvbez(), "or", false);
				appendToWhere(sql, "i.beschreibung", kriterium.getInvbez(), null, false);
				sql.append(") and");
			} else if (kriterium.isIssuchebez()) {
				appendToWhere(sql, "i.bezeichnung", kriterium.getInvbez(), "and", false);
			} else if (kriterium.isIssuchebes()) {
				appendToWhere(sql, "i.beschreibung", kriterium.getInvbez(), "and", false);
			}
		}
		// These master-data filters use equality. For null or blank values appendToWhere appends
		// nothing, not even the operator, so the " and" chain stays intact.
		appendToWhere(sql, "i.haupttyp", kriterium.getHaupttyp(), "and", true);
		appendToWhere(sql, "i.untertyp", kriterium.getUntertyp(), "and", true);
		appendToWhere(sql, "i.gebaeude", kriterium.getStandort1(), "and", true);
		appendToWhere(sql, "i.etage", kriterium.getStandort2(), "and", true);
		appendToWhere(sql, "i.raum", kriterium.getStandort3(), "and", true);
		appendToWhere(sql, "i.orgeinheit", kriterium.getOrgeinheit(), "and", true);
		appendToWhere(sql, "i.bereich", kriterium.getBereich(), "and", true);
		appendToWhere(sql, "i.invMuster", kriterium.getInvmuster(), "and", true);
		// The range serves both kinds of search. Normal searches add " and not" in front, which
		// excludes template numbers. For SuchArt.M that prefix is not written, so only numbers
		// inside the template range are selected.
		String[] range = Methods.getTemplateRange();
		// wenn nicht Muster-Liste
		if (kriterium.getSuchart() != SuchArt.M) {
			// Berechtigungen nach Org-Einheit und Bereich prüfen
			StringBuilder oeConds = new StringBuilder();
			// Each non-blank org unit in the permission forms one alternative, together with the
			// area at the same index if there is one. A % in either value switches that part to
			// LIKE. The alternatives are OR-ed in one parenthesised group.
			String[] oeArray = perm.getOeList();
			String[] beArray = perm.getBeList();
			for (int i=0; i<oeArray.length; i++) {
				String oe = oeArray[i];
				if (Optional.ofNullable(oe).orElse("").trim().isEmpty())
					continue;
				oeConds.append("orgeinheit");
				oeConds.append(oe.contains("%") ? " like '" : "='").append(oe).append("'");
				// beArray may be shorter than oeArray. Positions without an area entry restrict
				// only the org unit.
				String be = beArray.length > i ? beArray[i] : null;
				if (!Optional.ofNullable(be).orElse("").trim().isEmpty()) {
					oeConds.append(" and bereich").append(be.contains("%") ? " like '" : "='").append(be).append("'");
				}
				oeConds.append(" or ");
			}
			// Taking length-4 cuts off the trailing " or " before the group is closed with ")
			// and".
			if (!oeConds.isEmpty()) {
				sql.append("(").append(oeConds, 0, oeConds.length()-4).append(") and");
			}

			// The correlated subquery requires p_online > 0 for the permission user on the row's
			// own mandant and haushalt. It takes the greatest buckr among that user's matching
			// permission rows, then the highest p_online among those rows with that buckr. AND
			// binds tighter than OR, so a permission row with blank mandant matches whatever its
			// buckr is.
			User permUser = serviceProvider.getUserService().getPermUser(user);
			sql.append(" (select max(p_online) from permissions where userid='").append(permUser.getUserid()).append("'");
			sql.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt)) and buckr=(select max(buckr) from permissions where userid='").append(permUser.getUserid()).append("'");
			sql.append(" and (mandant='' or mandant=' ' or mandant=i.mandant and (buckr='' or buckr=' ' or buckr=i.haushalt))))>0");
			sql.append(" and not");
		}
		sql.append(" (i.nummer>='").append(range[0]).append("'");
		sql.append(" and i.nummer<='").append(range[1]).append("')");

		// wollen wir nach Freifeldschlüssel suchen?
		if (kriterium.getFreeitemswerte()!=null && !kriterium.getFreeitemswerte().isEmpty()) {
			// Free-field criteria are matched against the search columns suchfeld1, suchfeld2, ...
			// that updateSuchFelder fills from each field's compare value. The definitions are
			// keyed by name for the criterion's type, and the first one wins on duplicates.
			Map<String, Freifeld> freifelderDef = serviceProvider.getFreifeldDefService().getFreifeldList(user,
					buckr.getMandant(), buckr.getBuckr(), kriterium.getHaupttyp(), kriterium.getUntertyp(), null)
					.stream().collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
			StringBuilder freifeldWhere = new StringBuilder();
			for (SuchKriteriumFreifeld freifeldWert : kriterium.getFreeitemswerte()) {
				// Criteria without a positive search-field index have no column to compare and are
				// skipped. So are names that are not defined for the type.
				if (freifeldWert.getIndex() <= 0)
					continue;
				// Null compare values become empty literals, so a "von" without cv1 compares
				// against ''.
				String pKey = sqlLiteral(freifeldWert.getCv1() != null ? freifeldWert.getCv1() : "");
				String pKey2 = sqlLiteral(freifeldWert.getCv2() != null ? freifeldWert.getCv2() : "");
				Freifeld freifeldDef = freifelderDef.get(freifeldWert.getKey().substring(6).trim());
				if (freifeldDef==null)
					continue;
				// The criterion's index selects the column; for example, index 3 targets
				// suchfeld3.
				String fieldName = "suchfeld" + freifeldWert.getIndex();
				// Upper bounds wrap the column in nullif(col,' '). A single-blank value then
				// becomes NULL and fails the comparison instead of counting as below the bound.
				// Lower bounds are written without it.
				if ("von".equalsIgnoreCase(freifeldWert.getOp1()) && "bis".equalsIgnoreCase(freifeldWert.getOp2())) {
					freifeldWhere.append(fieldName)
							.append(">='").append(pKey).append("'")
							.append(" and nullif(")
							.append(fieldName)
							.append(",' ')<='").append(pKey2).append("' and ");
				} else if ("von".equalsIgnoreCase(freifeldWert.getOp1())) {
					freifeldWhere.append(fieldName)
							.append(">='").append(pKey).append("' and ");
				} else if ("bis".equalsIgnoreCase(freifeldWert.getOp1())) {
					freifeldWhere.append("nullif(")
							.append(fieldName)
							.append(",' ')<='").append(pKey).append("' and ");
				} else if ("=".equalsIgnoreCase(freifeldWert.getOp1())) {
					// For "=", a field of data type "Schalter" needs exact equality. Other types
					// match as contains (%v%), or, when the user typed a %, as that pattern with
					// an extra % appended: "ab%" becomes like 'ab%%'.
					if (freifeldDef.getFreifeldDef().getDatatyp().equals("Schalter")) {
						freifeldWhere.append(fieldName).append("='").append(pKey).append("' and ");
					} else if (!pKey.contains("%")) {
						freifeldWhere.append(fieldName).append(" like '%").append(pKey).append("%' and ");
					} else {
						freifeldWhere.append(fieldName).append(" like '").append(pKey).append("%' and ");
					}
				}
			}
			// Each piece ends in "' and ", and length-4 removes the final "and ", leaving a
			// trailing blank. The whole group is then attached with " and ".
			if (!freifeldWhere.isEmpty())
				sql.append(" and ").append(freifeldWhere, 0, freifeldWhere.length()-4);
		}

		// Zeitraum von bis prüfen mit Listenart
		if (datumVon != null || datumBis != null) {
			// The list type chooses the date column. BESTAND keeps items that were in stock on the
			// dates. ZUGANG, ABGANG, ERFASST, LETZTEINV and LETZTESTAT filter datumZugang,
			// datumAbgang, datumerfassung, datumletzteinvent and datumstatusaenderung. The markers
			// work as in the change list: "bis" on kennzdatumbis gives datumVon..datumBis,
			// otherwise kennzdatumvon gives one day, from, or up to datumVon.
			if (kriterium.getListart() == ListArt.BESTAND) {
				// Stock over a range means received by datumBis and not gone before datumVon. A
				// blank, single-blank or null datumAbgang counts as never gone. For "=" on day D:
				// an item received on or before D and leaving after D is counted, but one leaving
				// exactly on D is not, because the test is datumAbgang > D.
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumZugang<='").append(datumBis).append("'");
					sql.append(" and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumZugang<='").append(datumVon).append("'");
					sql.append(" and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and (i.datumAbgang='' or i.datumAbgang=' ' or i.datumAbgang is null or i.datumAbgang>'").append(datumVon).append("')");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					// "bis" alone only requires receipt on or before datumVon. nullif keeps
					// single-blank receipt dates out.
					sql.append(" and nullif(i.datumZugang,' ')<='").append(datumVon).append("'");
				}
			} else if (kriterium.getListart() == ListArt.ZUGANG) {
				// For the movement-type lists, the closed range checks both bounds on the same
				// column, and "=" needs the stored value to equal the formatted day exactly.
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumZugang>='").append(datumVon).append("'");
					sql.append(" and nullif(i.datumZugang,' ')<='").append(datumBis).append("'");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumZugang='").append(datumVon).append("'");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumZugang>='").append(datumVon).append("'");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and nullif(i.datumZugang,' ')<='").append(datumVon).append("'");
				}
			} else if (kriterium.getListart() == ListArt.ABGANG) {
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumAbgang>='").append(datumVon).append("'");
					sql.append(" and nullif(i.datumAbgang,' ')<='").append(datumBis).append("'");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumAbgang='").append(datumVon).append("'");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumAbgang>='").append(datumVon).append("'");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and nullif(i.datumAbgang,' ')<='").append(datumVon).append("'");
				}
			} else if (kriterium.getListart() == ListArt.ERFASST) {
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumerfassung>='").append(datumVon).append("'");
					sql.append(" and nullif(i.datumerfassung,' ')<='").append(datumBis).append("'");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumerfassung='").append(datumVon).append("'");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumerfassung>='").append(datumVon).append("'");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and nullif(i.datumerfassung,' ')<='").append(datumVon).append("'");
				}
			} else if (kriterium.getListart() == ListArt.LETZTEINV) {
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumletzteinvent>='").append(datumVon).append("'");
					sql.append(" and nullif(i.datumletzteinvent,' ')<='").append(datumBis).append("'");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumletzteinvent='").append(datumVon).append("'");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumletzteinvent>='").append(datumVon).append("'");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and nullif(i.datumletzteinvent,' ')<='").append(datumVon).append("'");
				}
			} else if (kriterium.getListart() == ListArt.LETZTESTAT) {
				if ("bis".equals(kriterium.getKennzdatumbis())) {
					sql.append(" and i.datumstatusaenderung>='").append(datumVon).append("'");
					sql.append(" and nullif(i.datumstatusaenderung,' ')<='").append(datumBis).append("'");
				} else if ("=".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumstatusaenderung='").append(datumVon).append("'");
				} else if ("von".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and i.datumstatusaenderung>='").append(datumVon).append("'");
				} else if ("bis".equals(kriterium.getKennzdatumvon())) {
					sql.append(" and nullif(i.datumstatusaenderung,' ')<='").append(datumVon).append("'");
				}
			}
		}
		// Status prüfen
		if (kriterium.getStatus() == Status.NICHTS) {
			// NICHTS selects active items whose kzAbgang is a single blank or null. A, U and L
			// select that exact flag. Any other status, including null, adds no status filter.
			sql.append(" and (i.kzAbgang=' ' or kzAbgang is null)");
		} else {
			if (kriterium.getStatus() == Status.A)
				sql.append(" and i.kzAbgang='A'");
			else if (kriterium.getStatus() == Status.U)
				sql.append(" and i.kzAbgang='U'");
			else if (kriterium.getStatus() == Status.L)
				sql.append(" and i.kzAbgang='L'");
		}
		// AnlBu-Flags prüfen
		if (kriterium.getSuchart() == SuchArt.A) {
			// These filters apply only for SuchArt.A. Zuordnung N selects items with noaanlbu 'X';
			// every other value requires noaanlbu<>'X'. Then O means no application id, and A
			// means an application id that is set and differs from the circle's own. Everything
			// else requires the circle's own id, where X also needs an asset key without coupling
			// flag, K a coupling number, F no asset key, and the rest an asset key.
			if (kriterium.getZuordnung() == Zuordnung.N) {
				sql.append(" and noaanlbu='X'");
			} else {
				sql.append(" and noaanlbu<>'X'");
				if (kriterium.getZuordnung() == Zuordnung.O) {
					sql.append(" and (aapplid = '' or aapplid = ' ' or aapplid is null)");
				} else if (kriterium.getZuordnung() == Zuordnung.A) {
					// getApplId returns a single blank when the circle has no dialog tableau, and
					// that blank is what these comparisons then use.
					sql.append(" and aapplid <> '").append(getApplId(user, buckrParams)).append("'");
					sql.append(" and aapplid <> '' and aapplid <> ' ' and not aapplid is null");
				} else {
					sql.append(" and aapplid = '").append(getApplId(user, buckrParams)).append("'");
					if (kriterium.getZuordnung() == Zuordnung.X) {
						sql.append(" and (iskoppelnummer='' or iskoppelnummer=' ' or iskoppelnummer is null) and anlkey<>'' and anlkey<>' ' and not anlkey is null");
					} else if (kriterium.getZuordnung() == Zuordnung.K) {
						sql.append(" and iskoppelnummer='X'");
					} else if (kriterium.getZuordnung() == Zuordnung.F) {
						sql.append(" and (anlkey='' or anlkey=' ' or anlkey is null)");
					} else {
						sql.append(" and anlkey<>'' and anlkey<>' ' and not anlkey is null");
					}
				}
			}
		}
		// Stapel berücksichtigen
		if (kriterium.isStapel()) {
			// Restricts the search to numbers on the caller's batch list for this mandant. For a
			// specific circle, rows stored under "0000" count as well.
			sql.append(" and i.nummer in (select nummer from stapel s where ");
			appendToWhere(sql, "s.mandant", buckr.getMandant(), "and", true);
			if (!buckr.getBuckr().equals("0000"))
				sql.append(" (s.haushalt='0000' or s.haushalt='").append(buckr.getBuckr()).append("') and");
			appendToWhere(sql, "s.userid", user.getUserid(), "and", true);
			if (kriterium.getSuchart() == null)
				kriterium.setSuchart(SuchArt.I);
			sql.append(" trim(s.modus)='").append(kriterium.getSuchart().name()).append("' and");
			if (kriterium.getSuchart() == SuchArt.A) {
				if (kriterium.getZuordnung() != null) {
					sql.append(" trim(s.zuordnung)='").append(kriterium.getZuordnung().name()).append("' and");
				}
			}
			// Every fragment in the subquery ends with " and". Deleting three characters removes
			// the last "and" before the closing parenthesis.
			sql.delete(sql.length() - 3, sql.length());
			sql.append(")");
		}
		
		// These are optional direct filters. Asset key and batch number are trimmed on both sides
		// before comparing, and the application id is compared as given.
		if (kriterium.getApplid()!=null && !kriterium.getApplid().isBlank())
			sql.append(" and i.aapplid='").append(sqlLiteral(kriterium.getApplid())).append("'");
		if (kriterium.getAnlkey()!=null && !kriterium.getAnlkey().isBlank())
			sql.append(" and trim(i.anlkey)='").append(sqlLiteral(kriterium.getAnlkey().trim())).append("'");

		if (kriterium.getBatchnum()!=null && !kriterium.getBatchnum().isBlank())
			sql.append(" and trim(i.batchnum)='").append(sqlLiteral(kriterium.getBatchnum().trim())).append("'");
		
		// sqlWhere is appended verbatim without a connector, so it must bring its own leading "
		// and ...".
		if (kriterium.getSqlWhere()!=null && !kriterium.getSqlWhere().isBlank())
			sql.append(kriterium.getSqlWhere());
		
		return sql;
	}
	
	/**
	 * For a non-blank string, appends " field='value'" (exact) or a LIKE condition. For an enum,
	 * appends " field='value'" using its string form. Then " operator" follows when one is given.
	 * Null and blank strings append nothing at all. Non-exact matching wraps the value in % on
	 * both sides unless it already contains %: "abc" becomes like '%abc%', and "ab%" stays like
	 * 'ab%'.
	 */
	private void appendToWhere(StringBuilder sql, String field, Object value, String operator, boolean exact) {
		if (value instanceof String) {
			if (((String) value).isBlank()) {
				value = null;
			} else {
				value = sqlLiteral(value);
				if (exact) {
					sql.append(" ").append(field).append("=").append("'").append(value).append("'");
				} else {
					// sonst mit like rein
					if (!((String)value).contains("%"))
						sql.append(" ").append(field).append(" like ").append("'%").append(value).append("%'");
					else
						sql.append(" ").append(field).append(" like ").append("'").append(value).append("'");
				}
			}
		} else if (value instanceof Enum) {
			sql.append(" ").append(field).append("=").append("'").append(value).append("'");
		}
		
		if (value != null && operator != null) {
			sql.append(" ").append(operator);
		}
	}

	/**
	 * Prepares a value for use inside single quotes. Each ' is doubled, and for the database types
	 * "MariaDB" and "MySql" each backslash is doubled too. For example, a'b\c becomes a''b\\c
	 * there and a''b\c elsewhere. String.valueOf turns null into the text "null".
	 */
	private String sqlLiteral(Object value) {
		String literal = String.valueOf(value).replace("'", "''");
		// MariaDB und MySQL werten im Literal auch den Backslash als Escape-Zeichen
		String db = getSql().getDataBaseType();
		return "MariaDB".equals(db) || "MySql".equals(db) ? literal.replace("\\", "\\\\") : literal;
	}

	/**
	 * Returns the application id of the circle's dialog tableau. When the circle has no dialog
	 * tableau, or the tableau service returns null, it returns a single blank. The circle must
	 * carry its parameters, as buckrParams does in buildSelectString.
	 */
	private String getApplId(User user, Buchungskreis buckr) {
		if (!Optional.ofNullable(buckr.getDialogtab()).orElse("").isEmpty()) {
			AnlTab dialogTableau = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
			if (dialogTableau!=null)
				return dialogTableau.getApplid();
		}
		return " ";
	}

	/**
	 * Creates, updates or only checks one item. A changed asset key is first verified in asset
	 * accounting. Then the item goes to the server as an INVPUT request, the stored row is
	 * re-read, movements are stored and refreshed, scrapping runs when required, and finally the
	 * photo is inserted, updated or deleted with a history entry. The method is transactional and
	 * clears the INVENTAR cache.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames={"INVENTAR"})
	@SneakyThrows
	public Inventar saveInventar(User user, Inventar inv, List<BewColValue> bewegungen, byte[] foto, boolean isPlausi) {
		Inventar result = null;

		Buchungskreis buckr = getBuckr(user, inv);
		B3MessagePutRequest req = null;
		B3MessagePutResponse resp = null;
		B2Connection connection0 = null;
		B2ConnectionClient connectionClient = null;
		Inventar inventarOld = null;
		try {
			// prüfen auf eine zugeordnete Anlagennummer
			if (!Optional.ofNullable(inv.getNoaanlbu()).orElse(Boolean.FALSE) &&
					!Optional.ofNullable(inv.getApplid()).orElse("").isBlank() &&
					!Optional.ofNullable(inv.getAnlkey()).orElse("").isBlank() &&
					!Optional.ofNullable(buckr.getDialogtab()).orElse("").isBlank()) {
				// The asset check runs only when the item is linked to asset accounting (noaanlbu
				// not true, application id and asset key set) and the circle has a dialog tableau.
				String anlkey = "";
				// For an existing item the stored asset key is fetched, so an unchanged key is not
				// looked up again. inventarOld is kept for the status comparison after saving and
				// stays null when this block does not run.
				if (inv.getId()!=null) {
					// das alte Inventargut prüfen, liegt die Anlagennummer vor?
					inventarOld = getInventarById(user, inv.getId());
					if (inventarOld!=null)
						anlkey = inventarOld.getAnlkey();
				}
				// Coupling numbers are not looked up in asset accounting.
				if (!Boolean.TRUE.equals(inv.getIskoppelnummer())) {
					// Anlagennummer geändert?
					if (!Optional.ofNullable(inv.getAnlkey()).orElse("").equals(anlkey)) {
						// existiert Anlagennummer in der Anlagenbuchhaltung?
						AnlTab dialogTableau = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
						// The lookup happens only when the dialog tableau belongs to the same
						// application id. getAnlage's return value is not used, so the call
						// matters only through any exception it raises.
						if (dialogTableau.getApplid().equals(inv.getApplid())) {
							// prüfen ob AnlBu-Satz vorhanden ist
							Collection<AnlTabFeldDef> keyFelder = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, dialogTableau, "//feld[@isPKey='X']", false);
							Map<String, Object> keyWerte = new LinkedHashMap<>();
							String keyStr = inv.getAnlkey();
							// The key is cut into the tableau's primary-key fields by their
							// lengths. For example, "ABCD12345" with lengths 4 and 5 gives "ABCD"
							// and "12345". A shorter key such as "AB" gives "AB" and "", because
							// each length is capped by what remains.
							for (AnlTabFeldDef f : keyFelder) {
								int len = Math.min(keyStr.length(), f.getLen());
								keyWerte.put(f.getFieldname(), keyStr.substring(0, len));
								keyStr = keyStr.substring(len);
							}
							serviceProvider.getAnlagenService().getAnlage(user, buckr, keyWerte);
						}
					}
				}
			}
			// When a photo array is passed, withfoto becomes whether it has bytes, so an empty
			// array leads to deleting the stored photo further down. With null, withfoto stays as
			// the caller sent it.
			if (foto!=null)
				inv.setWithfoto(foto.length>0);
			Inventar inventar = inv;
			// The key and data parts of the DtaInv group fill the first row of the put request.
			DtaInv dtaInv = (DtaInv) PojoConverter.convertToDataGroup(inventar, DtaInv.class);
			req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			resp = MessageFactory.newPutResp(MessageFactory.putInvResp);
			req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
			req.getDataZeile(0).copyFrom(dtaInv.data);

			// Each call opens its own B2Connection to "localhost" over Http under the caller's
			// user id. If the client is an RmiDispatcher, it is given the service from
			// getIpLen10Service.
			Properties prop = new Properties();
			prop.setProperty("Connection", "Http");
			prop.setProperty("server.address", "localhost");
			connection0 = new B2Connection(prop, "Kai", "03.00");
			connection0.setUser(user.getUserid(), null);
			connectionClient = connection0.getConnectionClient();
			if (connectionClient instanceof RmiDispatcher)
				((RmiDispatcher) connectionClient).setService(serviceProvider.getIpLen10Service());
			try {
				// The command is CHCK for a plausibility check, IWRT for an item without id, and
				// IUPD otherwise. Return code 0 merges the response data into the item; any other
				// code raises the connection message. The connection is closed in either case.
				if (0 == connection0.anfragen3("INVPUT", isPlausi ? "CHCK" : inventar.getId()==null ? "IWRT" : "IUPD", req, resp))
					result = (Inventar) PojoConverter.convertToPojo(resp.data, inventar);
				else
					throw new ServiceException(connection0.getMessage());
			} finally {
				connection0.close();
			}
			// A plausibility check ends here with the converted response. It is not reloaded, and
			// no movements or photo are handled.
			if (isPlausi)
				return result;

			// Re-reads the stored row by mandant, circle and number, so the result reflects what
			// the server wrote.
			result = getInventar(user, buckr.getMandant(), buckr.getBuckr(), result.getNummer());

			// Movements are written only when a list is passed. reorgInventar2 then requests a
			// server refresh so the item reflects the new movements.
			if (bewegungen!=null) {
				saveBewegungen(result, bewegungen);
				result = reorgInventar2(user, result);
			}
			// Scrapping runs when inventarOld is null or when the status changed and the old
			// status was neither A nor L. && binds tighter than ||, so a null inventarOld alone is
			// enough.
			if (inventarOld==null || !Optional.ofNullable(result.getKzabgang()).orElse("").trim().equals(inventarOld.getKzabgang())
					&& !"A".equals(inventarOld.getKzabgang()) && !"L".equals(inventarOld.getKzabgang())) {
				serviceProvider.getAnlagenService().verschrottung(user, result);
			}
			// A null photo leaves the stored photo alone. Otherwise withfoto false deletes it, and
			// a null withfoto keeps it.
			if (foto==null)
				return result;
			if (!Boolean.TRUE.equals(result.getWithfoto())) {
				if (Boolean.FALSE.equals(result.getWithfoto())) {
					deleteFoto(user, result);
				}
				return result;
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e1) {
			throw new ServiceException(B2Protocol.getInstance().error(e1));
		}
		// Foto verkleinern und speichern
		byte[] fotoBytes;
		// The single-element array is a counter the lambda can change. The callback returns false
		// for its first 101 calls and true from the 102nd on.
		int[] calls = {0};
		try {
			fotoBytes = Methods2.shrinkFoto(foto, () -> calls[0]++ > 100);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		try {
			InventarFoto pojo = new InventarFoto();
			pojo.setMandant(result.getMandant());
			pojo.setBuckr(result.getBuckr());
			pojo.setNummer(result.getNummer());
			pojo.setDaten(fotoBytes);
			// Inserts when no photo row exists for mandant, circle and number, otherwise updates
			// it. Each success writes a photo history entry, and an affected-row count other than
			// 1 raises DatabaseException.
			if (0 == SQLHelper.countSearchKey(getSql(), pojo, "SKEY_MANDANT_BUCKR_NUMMER")) {
				if (1 == SQLHelper.insert(getSql(), pojo))
					writeFotoHistorie(user, pojo, "Foto wurde eingefügt.");
				else
					throw new DatabaseException("Einfügen des Fotos fehlgeschlagen.");
			} else {
				if (1 == SQLHelper.updateSearchKey(getSql(), pojo, "SKEY_MANDANT_BUCKR_NUMMER"))
					writeFotoHistorie(user, pojo, "Foto wurde geändert.");
				else
					throw new DatabaseException("Änderung des Fotos fehlgeschlagen.");
			}
		} catch (ServiceException e2) {
			throw e2;
		} catch (Exception e2) {
			throw new ServiceException(B2Protocol.getInstance().error(e2));
		}

		return result;
	}

	/**
	 * Re-derives a stored item in place. Items in a running inventory (abinummer set) and users
	 * below p_online 2 are refused, and org unit and area permission are checked. Then status and
	 * template data are cleaned, movement fields reworked, template fields inherited and formulas
	 * recomputed. After validation, withfoto, freeitemsdata and the search fields are refreshed.
	 * Row and history are written only when something changed.
	 */
	@Override
	@Transactional
	@SneakyThrows
	public Inventar reorgInventar(User user, Inventar origInventar,
								  Boolean removeUnknownFreeitems) {
		if (!Optional.ofNullable(origInventar.getAbinummer()).orElse("").isBlank()) {
			throw new ServiceException("Inventargut kann wegen laufender Inventur " + origInventar.getAbinummer() + " nicht reorganisiert werden.");
		}

		Buchungskreis buckr1 = serviceProvider.getMandantenService().getBuchungskreis(user, origInventar.getMandant(), origInventar.getBuckr());
		Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, buckr1, ManBuckrMode.ALL);
		if (perm == null || perm.getP_online() < 2)
			throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung zur Änderung von Inventaren.");
		Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr1);

		// prüfen ob Berechtigung zur OrgEinheit und Bereich besteht
		serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, buckr, origInventar.getOrgeinheit(), origInventar.getBereich(), Boolean.TRUE);

		// The clone keeps the state before the reorg. It is the comparison base for the change
		// check and the old side of validation and history.
		Inventar orig = (Inventar) PojoHelper.createPojoClone(origInventar);

		// When removeUnknownFreeitems is set and the status is L, the item is deleted completely
		// and the clone taken before the delete is returned.
		if (removeUnknownFreeitems && "L".equals(origInventar.getKzabgang())) {
			// Inventargüter im Status Gelöscht werden, sofern gewünscht, komplett gelöscht
			serviceProvider.getInventarService().deleteInventar(user, origInventar);
			return orig;
		}

		// Cleanup runs first so the free-field maps below are read from the cleaned freeitemsdata.
		cleanupInventarData(origInventar);
		cleanupMusterData(user, origInventar);
		reorgBewegungsFelder(user, buckr, origInventar);

		// freifelder comes from the working item and is changed below by template inheritance and
		// formulas. freifelder0 comes from the untouched clone and serves as the old side.
		Map<String, Freifeld> freifelder = getFreifelder(user, origInventar, Boolean.FALSE, Boolean.FALSE).stream().collect(Collectors.toMap(Freifeld::getName, f->f, (f1,f2) -> f1, TreeMap::new));
		Map<String, Freifeld> freifelder0 = getFreifelder(user, orig, Boolean.FALSE, Boolean.FALSE).stream().collect(Collectors.toMap(Freifeld::getName, f->f, (f1,f2) -> f1, TreeMap::new));

		// Musterfelder in den Daten aktualisieren
		updateMusterFelder(user, buckr, origInventar, freifelder);

		// Formelfelder mit Formel aktualisieren
		List<String> messages = FormelParserNG.updateFormelFelder(serviceProvider, user, buckr, origInventar, freifelder, true, true);
		// The first formula message aborts the reorg.
		if (!messages.isEmpty())
			throw new ServiceException(messages.getFirst());

		// allgemeine Prüfungen
		validateInvData(user, buckr, origInventar, freifelder, orig, freifelder0, ValidateMode.SAVE, false, false, true);

		// w_foto aktualisieren
		InventarFoto foto = new InventarFoto();
		foto.setMandant(origInventar.getMandant());
		foto.setBuckr(origInventar.getBuckr());
		foto.setNummer(origInventar.getNummer());
		// withfoto is set from whether a photo row exists, whatever its previous value was.
		origInventar.setWithfoto(SQLHelper.countSearchKey(getSql(), foto, "SKEY_MANDANT_BUCKR_NUMMER")>0);

		// updateSuchFelder reads the fields again from freeitemsdata, so the updated values must
		// be serialised before it runs.
		origInventar.setFreeitemsdata(Freifeld.toXMLString(freifelder.values()));
		updateSuchFelder(user, origInventar);

		// PojoHelper.equals decides whether anything changed. An unchanged item returns the clone
		// and writes neither the row nor history.
		if (!PojoHelper.equals(origInventar, orig)) {
			// wenn's geändert wurde, muss es auch gespeichert werden
			if (1 == SQLHelper.updatePrimaryKey(getSql(), origInventar)) {
				// in die Inventar-Historie das Ergebnis dieser Reorganisation rein
				writeHistorie(user, origInventar, freifelder, orig, freifelder0,
						"Reorg", null, null, null);
			} else {
				throw new ServiceException("Update-Fehler im Reorg: " + origInventar.getNummer());
			}
		} else {
			origInventar = orig;
		}
		return origInventar;
	}

	/**
	 * Asks the server to refresh a stored item. It sends the item's primary key in an INVGET
	 * request with command IRFR and returns the response data converted onto origInventar. A
	 * non-zero code raises the number plus the connection message. Clears the INVENTAR cache.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames={"INVENTAR"})
	@SneakyThrows
	public Inventar reorgInventar2(User user, Inventar origInventar) {
		// Inventargut wird für Reorganisation in DataGroups konvertiert
		try {
			DtaInv dtaInv = (DtaInv) PojoConverter.convertToDataGroup(origInventar, DtaInv.class);
			// Messages zur Anforderung anlegen
			B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getInvReq);
			B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getInvResp);
			req.pKey.copyFrom(dtaInv.pKey);

			Properties prop = new Properties();
			prop.setProperty("Connection", "Http");
			prop.setProperty("server.address", "localhost");
			B2Connection conn = new B2Connection(prop, "Kai", "03.00");
			conn.setUser(user.getUserid(), null);
			B2ConnectionClient connectionClient = conn.getConnectionClient();
			if (connectionClient instanceof RmiDispatcher)
				((RmiDispatcher) connectionClient).setService(serviceProvider.getIpLen10Service());
			try {
				if (0 == conn.anfragen3("INVGET", "IRFR", req, resp)) {
					return (Inventar) PojoConverter.convertToPojo(resp.data, origInventar);
				} else
					throw new ServiceException(origInventar.getNummer() + ": " + conn.getMessage());
			} finally {
				conn.close();
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Deletes an item in three steps: first its photo (with history), then every batch-list row
	 * with this mandant and number, then an INVPUT request with command IDEL and no response
	 * object.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames={"INVENTAR"})
	@SneakyThrows
	public void deleteInventar(User user, Inventar inv) {
		Buchungskreis buckr = getBuckr(user, inv);
		B3MessagePutRequest req = null;
		B2Connection connection0 = null;
		B2ConnectionClient connectionClient = null;
		// deleteFoto runs before the try block, so its exceptions reach the caller without
		// wrapping.
		deleteFoto(user, inv);
		try {
			// löscht auch die Stapelzeilen für dieses Inventar
			Stapel stapelPojo = new Stapel();
			stapelPojo.setMandant(buckr.getMandant());
			stapelPojo.setNummer(inv.getNummer());
			// The search key is mandant plus number, so batch rows of every user and circle for
			// this number are removed.
			SQLHelper.deleteSearchKey(getSql(), stapelPojo, "SKEY_MANDANT_NUMMER");

			DtaInv dtaInv = (DtaInv) PojoConverter.convertToDataGroup(inv, DtaInv.class);
			req = MessageFactory.newPutReq(MessageFactory.putInvReq);
			req.getPKeyZeile(0).copyFrom(dtaInv.pKey);
			req.getDataZeile(0).copyFrom(dtaInv.data);

			Properties prop = new Properties();
			prop.setProperty("Connection", "Http");
			prop.setProperty("server.address", "localhost");
			connection0 = new B2Connection(prop, "Kai", "03.00");
			connection0.setUser(user.getUserid(), null);
			connectionClient = connection0.getConnectionClient();
			if (connectionClient instanceof RmiDispatcher)
				((RmiDispatcher) connectionClient).setService(serviceProvider.getIpLen10Service());
			try {
				if (0 != connection0.anfragen3("INVPUT", "IDEL", req, null))
					throw new ServiceException(connection0.getMessage());
			} finally {
				connection0.close();
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Returns the photo row for the item's mandant, circle and number.
	 */
	@Override
	public InventarFoto getFoto(User user, Inventar inv) {
    	InventarFoto fotoSK = new InventarFoto();
    	fotoSK.setMandant(inv.getMandant());
    	fotoSK.setBuckr(inv.getBuckr());
    	fotoSK.setNummer(inv.getNummer());
    	return (InventarFoto) SQLHelper.selectSearchKey(getSql(), fotoSK, "SKEY_MANDANT_BUCKR_NUMMER");
	}

	/**
	 * Löscht ein Foto für ein Inventar und schreibt ggf. einen Historie-Eintrag
	 * 
	 * @param user
	 * @param inv 
	 * @throws DatabaseException 
	 * @throws ServiceValidationException 
	 */
	private void deleteFoto(User user, Inventar inv) throws DatabaseException, ServiceValidationException {
		// A history entry is written only when a row was actually deleted, so deleting an item
		// that has no photo adds no photo history.
		InventarFoto foto = new InventarFoto();
		foto.setMandant(inv.getMandant());
		foto.setBuckr(inv.getBuckr());
		foto.setNummer(inv.getNummer());
		int n = SQLHelper.deleteSearchKey(getSql(), foto, "SKEY_MANDANT_BUCKR_NUMMER");
		if (n>0) {
			writeFotoHistorie(user, foto, "Foto wurde gelöscht.");
		}
	}

	/**
	 * Historieneintrag für Foto-Änderungen (Insert|Update|Delete) schreiben.
	 * 
	 * @param user
	 * @param pojo
	 * @param comment
	 * @throws DatabaseException 
	 * @throws ServiceValidationException 
	 */
	private void writeFotoHistorie(User user, InventarFoto pojo, String comment) throws DatabaseException, ServiceValidationException {
		// Photo history rows carry the comment in text1. No Hisdetail rows are written for them.
		Historie historie = new Historie();
		historie.setMandant(pojo.getMandant());
		historie.setBuckr(pojo.getBuckr());
		historie.setNummer(pojo.getNummer());
		historie.setZeitstempel(Methods.getCurrentDateTime());
		historie.setText1(comment);
		historie.setUserid(user.getUserid());
		if (1 != SQLHelper.insert(getSql(), historie))
			throw new DatabaseException("Schreiben des Historieneintrags fehlgeschlagen");
	}

	/**
	 * Loads the template named in inv.invmuster within the item's mandant and circle. Results are
	 * cached in MUSTER.
	 */
	@Override
	@Cacheable(cacheNames = "MUSTER")
	public Inventar getMuster(User user, Inventar inv) {
		Inventar q = new Inventar();
		q.setMandant(inv.getMandant());
		q.setBuckr(inv.getBuckr());
		q.setNummer(inv.getInvmuster());
		return (Inventar) SQLHelper.selectSearchKey(getSql(), q, "SKEY_MANDANT_BUCKR_NUMMER");
	}

	/**
	 * Lists all templates of a circle. With SuchArt.M, buildSelectString selects only numbers
	 * inside the template range and accepts p_online 0. They are ordered by number without a row
	 * limit.
	 */
	@Override
	@WebCacheMethod
	@Cacheable(cacheNames = "MUSTER")
	public List<Inventar> getMusterList(User user, @WebCacheParam Buchungskreis buckr) {
		Suchkriterium suchkriterium = new Suchkriterium();
		suchkriterium.setSuchart(SuchArt.M);
		List<String> orderFields = new ArrayList<>();
		orderFields.add("nummer");
		return getInventare(user, buckr, suchkriterium, orderFields, null, -1);
	}

	/**
	 * Templates are saved like items but without movements, and the MUSTER cache is cleared.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames = "MUSTER")
	public Inventar saveMuster(User user, @WebCacheParam Inventar inv, byte[] foto) {
		return saveInventar(user, inv, null, foto, false);
	}

	/**
	 * Templates are deleted like items, and the MUSTER cache is cleared.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames = "MUSTER")
	public void deleteMuster(User user, @WebCacheParam Inventar inv) {
		deleteInventar(user, inv);
	}

	/**
	 * Applies one set of changes to many items in two passes. In ISTS every item is changed and
	 * validated, but the loop continues before adding it, so the result collects only items that
	 * were not found or failed with a ServiceException. If any were collected, they are returned.
	 * Otherwise ISUP repeats the work, skips unchanged items, writes the changed ones and returns
	 * them together with any item that failed only in this pass.
	 */
	@Override
	@Transactional
	@SneakyThrows
	public List<Inventar> sammelAenderung(User user,
			Buchungskreis buckr, SammelAenderung sammler, List<Long> iids) {
		Buchungskreis toBuckr = null;
		// In each field, an id of 0 means "clear": an empty pojo is used, and its getter supplies
		// the unset value. A null id means "leave unchanged".
		if (sammler.getDstbuckrid()!=null)
			toBuckr = sammler.getDstbuckrid() == 0 ? new Buchungskreis() : serviceProvider.getMandantenService().getBuchungskreisById(user, sammler.getDstbuckrid());
		Standort1 standort1 = null;
		if (sammler.getStandort1id()!=null)
			standort1 = sammler.getStandort1id() == 0L ? new Standort1() : serviceProvider.getStandortService().getStandort1ById(user, sammler.getStandort1id());
		Standort2 standort2 = null;
		if (sammler.getStandort2id()!=null)
			standort2 = sammler.getStandort2id() == 0L ? new Standort2() : serviceProvider.getStandortService().getStandort2ById(user, sammler.getStandort2id());
		Standort3 standort3 = null;
		if (sammler.getStandort3id()!=null)
			standort3 = sammler.getStandort3id() == 0L ? new Standort3() : serviceProvider.getStandortService().getStandort3ById(user, sammler.getStandort3id());
		HauptTyp haupttyp = null;
		if (sammler.getHaupttypid()!=null)
			haupttyp = sammler.getHaupttypid() == 0L ? new HauptTyp() : serviceProvider.getTypService().getHaupttypById(user, sammler.getHaupttypid());
		UnterTyp untertyp = null;
		if (sammler.getUntertypid()!=null)
			untertyp = sammler.getUntertypid() == 0L ? new UnterTyp() : serviceProvider.getTypService().getUntertypById(user, sammler.getUntertypid());
		OrgEinheit orgeinheit = null;
		if (sammler.getOrgeinheitid()!=null)
			orgeinheit = sammler.getOrgeinheitid() == 0L ? new OrgEinheit() : serviceProvider.getOrgEinheitService().getOrgeinheitById(user, sammler.getOrgeinheitid());
		Bereich bereich = null;
		if (sammler.getBereichid()!=null)
			bereich = sammler.getBereichid() == 0L ? new Bereich() : serviceProvider.getOrgEinheitService().getBereichById(user, sammler.getBereichid());
		Timestamp datumabgang = sammler.getDatumabgang();
		String newStatus = sammler.getStatus();
		String grundAbgang = sammler.getGrundabgang();
		Timestamp datumzugang = sammler.getDatumzugang();

		// Permission is checked on the target circle when one is given, otherwise on the source
		// circle. p_online must be at least 2.
		Buchungskreis newBuckr = toBuckr != null ? toBuckr : buckr;
		Buchungskreis newBuckr1 = serviceProvider.getMandantenService().getBuchungskreisParams(user, newBuckr);
		Permission perm = serviceProvider.getUserService().getCompactBuckrPermissions(user, user, newBuckr1, ManBuckrMode.ALL);
		if (perm == null || perm.getP_online() < 2)
			throw new ServiceException("Benutzer " + user.getUserid() + " hat keine Berechtigung zur Änderung von Inventaren.");

		List<Inventar> result = new ArrayList<>();
		String[] pass = {"ISTS", "ISUP"};
		for (String cmd : pass) {
			for (Long id : iids) {
				// Items are reloaded in each pass, so ISUP starts from the stored data rather than
				// from the ISTS results.
				Inventar inv2 = getInventarById(user, id);
				if (inv2 == null) {
					inv2 = new Inventar();
					inv2.setId(id);
					inv2.setHistorycomment("Inventar nicht gefunden.");
				} else {
					// inv is the changed clone. inv2 keeps the stored state as the old side for
					// validation, the change check and history.
					Inventar inv = (Inventar) PojoHelper.createPojoClone(inv2);
					if (toBuckr != null)
						inv.setBuckr(toBuckr.getBuckr());
					if (standort1 != null)
						inv.setStandort1(standort1.getStandort1());
					if (standort2 != null)
						inv.setStandort2(standort2.getStandort2());
					if (standort3 != null)
						inv.setStandort3(standort3.getStandort3());
					if (haupttyp != null)
						inv.setHaupttyp(haupttyp.getHaupttyp());
					if (untertyp != null)
						inv.setUntertyp(untertyp.getUntertyp());
					if (orgeinheit != null)
						inv.setOrgeinheit(orgeinheit.getOrgeinheit());
					if (bereich != null)
						inv.setBereich(bereich.getBereich());
					if (datumabgang != null)
						inv.setDatumabgang(datumabgang);
					if (grundAbgang != null)
						inv.setGrundabgang(grundAbgang);
					if (datumzugang != null)
						inv.setDatumzugang(datumzugang);
					// For a blank status, the reason and leaving date are cleared. For A, a given
					// leaving date is kept, or the current time is stamped when none was given.
					// Any other status clears the leaving date even when one was passed: for
					// example, U always ends with no leaving date.
					if (newStatus != null) {
						inv.setKzabgang(newStatus);
						if (newStatus.trim().isEmpty()) {
							inv.setGrundabgang("");
							inv.setDatumabgang(null);
						} else if (newStatus.trim().equals("A")) {
							if (datumabgang==null)
								inv.setDatumabgang(new Timestamp(System.currentTimeMillis()));
						} else {
							inv.setDatumabgang(null);
						}
					}

					try {
						// prüfen ob Berechtigung zur OrgEinheit und Bereich besteht
						serviceProvider.getOrgEinheitService().checkOrgeinheitBereichBerechtigung(user, newBuckr1, inv.getOrgeinheit(), inv.getBereich(), Boolean.TRUE);
						Map<String, Freifeld> freifelder = getFreifelder(user, inv, Boolean.FALSE, Boolean.FALSE).stream().collect(Collectors.toMap(Freifeld::getName, f->f, (f1, f2)->f1, TreeMap::new));
						Map<String, Freifeld> freifelder0 = getFreifelder(user, inv2, Boolean.FALSE, Boolean.FALSE).stream().collect(Collectors.toMap(Freifeld::getName, f->f, (f1, f2)->f1, TreeMap::new));
						// Formelfelder mit Formel aktualisieren
						List<String> messages = FormelParserNG.updateFormelFelder(serviceProvider, user, newBuckr1, inv, freifelder, true, true);
						if (!messages.isEmpty())
							throw new ServiceException(messages.getFirst());
						cleanupInventarData(inv);
						// Status-change time and user are set only when the trimmed status differs
						// from the stored one.
						if (Optional.ofNullable(inv.getKzabgang()).orElse("").trim().equals(Optional.ofNullable(inv2.getKzabgang()).orElse("").trim())) {
							// Status unverändert, keine Statusänderung fortschreiben
						} else {
							inv.setDatumstatusaenderung(new Timestamp(System.currentTimeMillis()));
							inv.setUseridstatusaenderung(user.getUserid());
						}
						// allgemeine Prüfungen
						validateInvData(user, newBuckr1, inv, freifelder, inv2, freifelder0, ValidateMode.SAVE, false, false, true);
						inv.setFreeitemsdata(Freifeld.toXMLString(freifelder.values()));
						// im Prüflauf und bei unveränderten Inventargütern nichts speichern und nichts zurückliefern
						if (!cmd.equals("ISUP") || PojoHelper.equals(inv, inv2))
							continue;
						// This point is reached only in the ISUP pass and only for items that
						// PojoHelper.equals finds changed. In ISTS and for unchanged items, the
						// continue before it also skips adding the item to the result.
						if (SQLHelper.updatePrimaryKey(getSql(), inv) != 1)
							throw new ServiceException("Update-Fehler");
						// When the circle changed, the dependent history, detail, movement,
						// movement-value and photo rows move to the new haushalt. The parameters
						// are new haushalt, old mandant, old haushalt and number.
						if (!inv.getBuckr().equals(inv2.getBuckr())) {
							try {
								Object[] params = {inv.getBuckr(), inv2.getMandant(), inv2.getBuckr(), inv2.getNummer()};
								getSql().executeUpdate("update historie set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
								getSql().executeUpdate("update hisdetail set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
								getSql().executeUpdate("update bewegungen set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
								getSql().executeUpdate("update bewcolvalue set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
								getSql().executeUpdate("update inventarfoto set haushalt=? where mandant=? and haushalt=? and nummer=?", params);
							} catch (SQLException | ParseException e) {
								throw new DatabaseException(e);
							}
						}
						// Fremdschlüssel pflegen
						insertOrUpdateFremdschluessel(inv, false);
						// Search fields are rebuilt from the freeitemsdata set above. A foreign
						// key already used by another item makes the call above this line raise a
						// ServiceException, which is handled by the catch below.
						updateSuchFelder(user, inv);
						// Scrapping follows the same rule as in saveInventar: only after a status
						// change, and never when the old status was A or L.
						if (Optional.ofNullable(inv.getKzabgang()).orElse("").trim().equals(inv2.getKzabgang()) || "A".equals(inv2.getKzabgang()) || "L".equals(inv2.getKzabgang())) {
							// keine Verschrottung
						} else {
							serviceProvider.getAnlagenService().verschrottung(user, inv);
						}
						// The history entry records the difference to inv2 with the action
						// "Sammeländerung".
						writeHistorie(user, inv, freifelder, inv2, freifelder0, "Sammeländerung", null, null, null);
					} catch (ServiceException e) {
						// A ServiceException does not stop the batch. Its message becomes the
						// historycomment of the changed clone, which then replaces inv2 in the
						// result.
						inv.setHistorycomment(e.getMessage());
					}
					inv2 = inv;
				}

				result.add(inv2);
			}
			if (cmd.equals("ISTS")) {
				// Fehler im Prüflauf? Dann nur die fehlerhaften Inventargüter zurückliefern
				if (result.stream().anyMatch(inv -> !inv.getHistorycomment().isEmpty()))
					break;
				// Liste für den Speicherlauf leeren
				result.clear();
			}
		}
		return result;
	}

	/**
	 * Creates one item per number from a template pojo. Each clone gets id null, so saveInventar
	 * sends IWRT, plus the number and the foreign key at the same index; fremdschluessel must be
	 * at least as long as nummern. Failures are collected as "position: message" with the
	 * zero-based index, so a failure of the second number is stored under "2: ..." with value 1.
	 * Any failure raises one ServiceException carrying the whole map.
	 */
	@Override
	@Transactional
	public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> nummern, List<String> fremdschluessel, Inventar inv, byte[] foto) throws ServiceException {
		Map<String, Integer> errors = new LinkedHashMap<>();
		for (int i = 0; i<nummern.size(); i++) {
			try {
				Inventar inventar = (Inventar) PojoHelper.createPojoClone(inv);
				// die ID bitte auf null setzen
				inventar.setId(null);
				inventar.setNummer(nummern.get(i));
				inventar.setFremdschluessel(fremdschluessel.get(i));
				saveInventar(user, inventar, null, foto, false);
			} catch (Throwable th) {
				errors.put((i+1) + ": " + th.getMessage(), i);
			}
		}
		if (!errors.isEmpty())
			throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
		return nummern.size();
	}

	/**
	 * Same as above, but for fully prepared items with one photo per position. fotoList needs an
	 * entry for every item, and null leaves the photo alone. The message comes from the root cause
	 * found by B2Utils.getCause.
	 */
	@Override
	@Transactional
	public Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> invList, List<byte[]> fotoList) throws ServiceException {
		Map<String, Integer> errors = new LinkedHashMap<>();
		for (int i = 0; i<invList.size(); i++) {
			try {
				Inventar inventar = (Inventar) PojoHelper.createPojoClone(invList.get(i));
				inventar.setId(null);
				byte[] foto = fotoList.get(i);
				saveInventar(user, inventar, null, foto, false);
			} catch (Throwable th) {
				errors.put((i+1) + ": " + B2Utils.getCause(th).getMessage(), i);
			}
		}
		if (!errors.isEmpty())
			throw new ServiceException("Inventargüter konnten nicht angelegt werden.", errors);
		return invList.size();
	}

	/**
	 * Sets or clears the asset-accounting link on the selected items and saves each through
	 * saveInventar. noAA clears every link field and sets noaanlbu. Without key fields, the given
	 * asset key, batch number and application id are stored, and a non-blank key marks a coupling
	 * number. With key fields, the asset key is built from the circle's dialog tableau. Returns
	 * the last built key, or an empty string.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames = "INVENTAR")
	@SneakyThrows
	public String setAnlbuZuo(User user, Mandant mandant, Boolean noAA,
                              String applid, Map<String,Object> keyFelder, List<Long> selNum,
							  String anlkey, String batchnum) {

		StringBuilder sbAnlkey = new StringBuilder();
		Buchungskreis buckr = null;
		for (Long id : selNum) {
			Inventar inv = getInventarById(user, id);
			// noAA is unboxed here, so it must be non-null.
			if (noAA) {
				inv.setNoaanlbu(Boolean.TRUE);
				inv.setApplid(null);
				inv.setAnlkey(null);
				inv.setIskoppelnummer(Boolean.FALSE);
				inv.setBatchnum(null);
			} else {
				boolean kkz = false;
				// wurden Anlagenschlüsselfelder angegeben? die Anlagennummer ist aus allen Feldern zusammen zu bilden
				if (keyFelder==null) {
					// Without key fields the values are taken over as given.
					inv.setNoaanlbu(Boolean.FALSE);
					inv.setAnlkey(anlkey);
					// wurde die Anlagennummer angegeben?
					// dann wird die Anlagennummer zur Kopplungsnummer
					if (anlkey!=null && !anlkey.isBlank())
						kkz = true;
					inv.setIskoppelnummer(kkz);
					inv.setBatchnum(batchnum);
					inv.setApplid(applid);
				} else {
					// wenn der Buchungskreis anders als der vom Inventargut ist, müssen wir den Buchungskreis und das Dialogtableau neu ermitteln
					if (buckr==null || !buckr.getBuckr().equals(inv.getBuckr())) {
						// The built key depends on the circle's dialog tableau, so it is rebuilt
						// only when the circle differs from the previous item's. Consecutive items
						// of the same circle reuse sbAnlkey.
						sbAnlkey.setLength(0);
						buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
						buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
						// prüfen ob das Dialogtableau dem übermittelten applid entspricht
						if (applid!=null) {
							// A dialog tableau with a different application id rejects the whole
							// call.
							AnlTab dialogTableau = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
							if (!applid.equals(dialogTableau.getApplid()))
								throw new ServiceException("Anlagentableau nicht kompatibel!");
							// die Anlagennummer neu zusammenbauen, wenn übermittelte Schlüssel und Datenfelder vorhanden sind
							Collection<AnlTabFeldDef> keyFelder2 = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, dialogTableau, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
							// Key and data fields go into a TreeMap sorted by field name, each
							// filled with the caller's value of that name. Only primary-key fields
							// contribute, each rendered by toExternalString and concatenated in
							// name order: key fields A and B give A's text followed by B's.
							if (keyFelder2!=null) {
								Map<String, AnlTabField> musterFelder = keyFelder2.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
									try {
										AnlTabField result = new AnlTabField(f);
										Object content = keyFelder.get(result.getName());
										if (content!=null)
											result.setStringValue(content.toString());
										return result;
									} catch (FreeItemException e) {
										// The checked FreeItemException is rethrown unchecked
										// because the mapping lambda cannot throw it.
										throw new RuntimeException(e);
									}
								}, (f1,f2) -> f1, TreeMap::new));
								for (AnlTabField anlTabField : musterFelder.values())
									if (anlTabField.isPKey())
										sbAnlkey.append(anlTabField.getDataItem().toExternalString());
							}
						}
					}
					// In this branch the coupling flag and batch number are cleared.
					inv.setNoaanlbu(Boolean.FALSE);
					inv.setApplid(applid);
					inv.setAnlkey(sbAnlkey.toString());
					inv.setIskoppelnummer(null);
					inv.setBatchnum(null);
				}
			}
			saveInventar(user, inv, null, null, false);
		}
		return sbAnlkey.toString();
	}

	/**
	 * Returns the free-field definitions for the item's mandant, circle and types, with values
	 * taken from its compressed freeitemsdata. With hideN or hideA, rubrics are filtered first and
	 * then passed to getFreifeldList; without either flag, rubriken stays null.
	 */
	@Override
	@SneakyThrows
	public List<Freifeld> getFreifelder(User user, Inventar invtar, Boolean hideN, Boolean hideA) {
		List<Rubrik> rubriken = null;
		if (hideN || hideA) {
			// wir müssen die Rubriken ermitteln, sofern sie unsichtbar sind
			Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user,
					invtar.getMandant(), invtar.getBuckr());
			Map<String, Freifeld> freifelder = new TreeMap<>();
			try {
				rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream()
						.filter(rubrik -> {
							// Movement rubrics, and rubrics whose visibility is blank or "J" in
							// quotes, are always kept. "N" or "A" in quotes is used as it stands.
							// Any other entry is evaluated by calcRubrikSichtbarkeit against the
							// item's fields. A result of N (quoted or not) removes the rubric when
							// hideN is set, and A removes it when hideA is set.
							if (rubrik.isBewegung())
								return true;
							String fsichtbar = Objects.requireNonNullElse(rubrik.getFsichtbar(), "");
							if (fsichtbar.isBlank() || fsichtbar.equals("\"J\""))
								return true;
							if (!fsichtbar.equals("\"N\"") && !fsichtbar.equals("\"A\"")) {
								try {
									// The unfiltered field map is loaded once, at the first rubric
									// that needs evaluation, and shared by all later ones. Calling
									// with both flags false does not enter the filtering branch
									// again.
									if (freifelder.isEmpty()) {
										freifelder.putAll(serviceProvider.getInventarService().getFreifelder(user,
														invtar, Boolean.FALSE, Boolean.FALSE).stream().collect(
														Collectors.toMap(Freifeld::getName, (Freifeld f) -> f,
																(f1, f2) -> f2, TreeMap::new)));
									}
									// Rubriksichtbarkeit berechnen
									fsichtbar = serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, buckr, invtar, rubrik, freifelder).toUpperCase();
								} catch (Exception e) {
									// Exceptions are wrapped unchecked inside the stream filter
									// and turned into ServiceException outside it.
									throw new RuntimeException(e);
								}
							}
							if (hideN && ("\"N\"".equals(fsichtbar) || "N".equals(fsichtbar)))
								return false;
							if (hideA && ("\"A\"".equals(fsichtbar) || "A".equals(fsichtbar)))
								return false;
							return true;
						}).collect(Collectors.toList());
			} catch (RuntimeException e) {
				throw new ServiceException(e);
			}
		}
		List<Freifeld> freifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user,
				invtar.getMandant(), invtar.getBuckr(), invtar.getHaupttyp(), invtar.getUntertyp(), rubriken);
		// The data is decompressed once, and each field's value is extracted by its name. Items
		// without freeitemsdata return the definitions without values set.
		if (!Optional.ofNullable(invtar.getFreeitemsdata()).orElse("").isEmpty()) {
			// gab es freie Felder?
			String data = B2Utils.decompress(invtar.getFreeitemsdata());
			freifelder.forEach(freifeld -> freifeld.setValue(Freifeld.extractDataFromXmlString(freifeld.getName(), data)));
		}
		return freifelder;
	}

	@Override
	public Bewegung getBewegungById(User user, Long id) {
		return getPojoById(id, Bewegung.class);
	}
	
	/**
	 * Loads one movement by the full key: mandant, circle, number, rubric and lfdnr.
	 */
	@Override
	public Bewegung getBewegung(User user, String mandant, String haushalt, String rubrik, String nummer, Long lfdnr) {
    	Bewegung qb = new Bewegung();
    	qb.setMandant(mandant);
    	qb.setBuckr(haushalt);
    	qb.setNummer(nummer);
    	qb.setRubrik(rubrik);
    	qb.setLfdnr(lfdnr);
    	return (Bewegung) SQLHelper.selectSearchKey(getSql(), qb, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
	}
	
	@Override
	public BewColValue getBewColValueById(User user, Long id) {
		return getPojoById(id, BewColValue.class);
	}
	
	/**
	 * Pages through one rubric's movements of an item, ordered by lfdnr and descending when
	 * isInverted. pojo2 is an optional position row whose condition and parameters follow the four
	 * fixed parameters in this order.
	 */
	@Override
	public List<Bewegung> getBewegungen(User user, Inventar pojo, Rubrik rubrik,
			Bewegung pojo2, int maxRows, boolean isInverted) {
		List<String> orderFields = new ArrayList<String>();
		if (isInverted)
			orderFields.add("lfdnr desc");
		else
			orderFields.add("lfdnr");

		List<Object> params = new ArrayList<Object>();
		params.add(pojo.getMandant());
		params.add(pojo.getBuckr());
		params.add(pojo.getNummer());
		params.add(rubrik.getRubrik());
		params.addAll(SQLHelper.buildTokenParams(pojo2, orderFields));

		StringBuilder sql = new StringBuilder();
		sql.append("select");
		sql.append(getSql().getSelectPrefix(maxRows));
		sql.append(SQLHelper.createSelectString(Bewegung.class));
		sql.append("from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=?");
		if (pojo2 != null) {
			sql.append(" and ");
			sql.append(SQLHelper.buildTokenWhere(null, pojo2, orderFields));
		}
		sql.append(getSql().getSelectSuffix(SQLHelper.getOrderString(orderFields), maxRows));
		
		return SQLHelper.selectAll(getSql(), sql.toString(), params, Bewegung.class);
	}

	/**
	 * Returns the value rows of one rubric whose lfdnr lies between minBew's and bew0's inclusive;
	 * the other keys come from bew0. reorgBewegungsFelder passes the same movement twice to get
	 * exactly its values. isSorted selects descending order.
	 */
	@Override
	public List<BewColValue> getBewegWerte(User user, Bewegung bew0, Bewegung minBew, boolean isSorted) {
		List<Object> params = new ArrayList<Object>();
		params.add(bew0.getMandant());
		params.add(bew0.getBuckr());
		params.add(bew0.getNummer());
		params.add(bew0.getRubrik());
		params.add(minBew.getLfdnr());
		params.add(bew0.getLfdnr());

		StringBuilder sql = new StringBuilder();
		sql.append("select");
		sql.append(SQLHelper.createSelectString(BewColValue.class));
		sql.append("from bewcolvalue where mandant=? and haushalt=? and nummer=? and rubrik=? and lfdnr between ? and ?");
		if (isSorted)
			sql.append(getSql().getSelectSuffix("lfdnr desc", -1));
		else
			sql.append(getSql().getSelectSuffix("lfdnr", -1));
		
		return SQLHelper.selectAll(getSql(), sql.toString(), params, BewColValue.class);
	}
	
	/**
	 * Counts the movements of one rubric for the item through a search key.
	 */
	@Override
	public Integer getBewegungCount(User user, Inventar pojo, Rubrik rubrik) {
		Bewegung q = new Bewegung();
		q.setMandant(pojo.getMandant());
		q.setBuckr(pojo.getBuckr());
		q.setNummer(pojo.getNummer());
		q.setRubrik(rubrik.getRubrik());
		return SQLHelper.countSearchKey(getSql(), q, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK");
	}

	/**
	 * Returns the value rows of one movement, meaning those with the same key and lfdnr.
	 */
	@Override
	public List<BewColValue> getAllBewegungen(User user, Bewegung bew) {
		BewColValue bcv = new BewColValue();
		bcv.setMandant(bew.getMandant());
		bcv.setBuckr(bew.getBuckr());
		bcv.setRubrik(bew.getRubrik());
		bcv.setNummer(bew.getNummer());
		bcv.setLfdnr(bew.getLfdnr());
		return SQLHelper.selectAllSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
	}

	/**
	 * Groups the incoming value rows by item number, loading each item once with the mandant and
	 * circle of its first row. An unknown item aborts before anything is written. The groups are
	 * then saved in ascending number order by the private overload.
	 */
	@Override
	@Transactional
	public void saveBewegungen(User user, List<BewColValue> bcvList) throws ServiceException {
		// Inventargut mit seinen Bewegungswerten
		record InvBeweg(Inventar inv, List<BewColValue> beweg) {}

		Map<String, InvBeweg> bcvMap = new TreeMap<String, InvBeweg>();
		for (BewColValue bcv : bcvList) {
			// alle Zeilen eines Inventargutes ermitteln
			InvBeweg ib = bcvMap.get(bcv.getNummer());
			if (ib==null) {
				Inventar inv = getInventar(user, bcv.getMandant(), bcv.getBuckr(), bcv.getNummer());
				if (inv==null)
					throw new ServiceException("Inventar " + bcv.getNummer() + " nicht vorhanden.");
				bcvMap.put(bcv.getNummer(), ib = new InvBeweg(inv, new ArrayList<BewColValue>()));
			}
			ib.beweg().add(bcv);
		}
		// Inventargut/Zeilen abspeichern
		for (Map.Entry<String, InvBeweg> ibe : bcvMap.entrySet()) {
			saveBewegungen(ibe.getValue().inv(), ibe.getValue().beweg());
		}
	}
	
	/**
	 * Writes the value rows of one item after stamping each row with the item's key. Rows with
	 * lfdnr >= Const.BASE_TEMPID carry a temporary number. The first named row with such a number
	 * creates a Bewegung with max(lfdnr)+1 and records temporary to real in nrMatrix, so later
	 * rows with the same temporary number get the real one. Finally all named rows are
	 * batch-inserted.
	 */
	@SneakyThrows
	private void saveBewegungen(Inventar inv, List<BewColValue> bcvList) {
		try {
			List<Bewegung> bwKeys = new ArrayList<>();
			Map<Long, Long> nrMatrix = new HashMap<>();
			for (BewColValue bcv : bcvList) {
				bcv.setMandant(inv.getMandant());
				bcv.setBuckr(inv.getBuckr());
				bcv.setNummer(inv.getNummer());
				// Example with two named rows carrying temporary number T and no stored movements.
				// The first row gets max = NULL, which getLong reads as 0, so it creates lfdnr 1
				// and maps T to 1. The second row is translated to 1 and, when Bewegung equality
				// compares these key fields, is found in bwKeys, so no second movement is created.
				if (bcv.getLfdnr()!=null && bcv.getLfdnr()>=Const.BASE_TEMPID) {
					// Temp-ID in echte ID umwandeln
					bcv.setLfdnr(nrMatrix.getOrDefault(bcv.getLfdnr(), bcv.getLfdnr()));
				}
				Bewegung bwSK = new Bewegung();
				bwSK.setMandant(bcv.getMandant());
				bwSK.setBuckr(bcv.getBuckr());
				bwSK.setNummer(bcv.getNummer());
				bwSK.setRubrik(bcv.getRubrik());
				bwSK.setLfdnr(bcv.getLfdnr());
				// Wert ist nicht gefüllt?
				if (bcv.getName()==null) {
					// vorhandene Bewegung löschen
					if (bcv.getLfdnr()!=null && bcv.getLfdnr()<Const.BASE_TEMPID) {
						// Deleting needs a real number. A nameless row with a temporary number is
						// simply not inserted.
						SQLHelper.deleteSearchKey(getSql(), bwSK, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
						SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
					}
				} else {
					// For an existing movement, the stored values are deleted once, at its first
					// named row, before the new set is inserted.
					if (!bwKeys.contains(bwSK)) {
						bwKeys.add(bwSK);
						// vorhandene Bewegung: alte Werte vorher löschen
						if (bcv.getLfdnr()!=null && bcv.getLfdnr()<Const.BASE_TEMPID) {
							SQLHelper.deleteSearchKey(getSql(), bcv, "SKEY_MANDANT_BUCKR_NUMMER_RUBRIK_LFDNR");
						} else {
							// neue Bewegung anlegen, um die Lfd-Nummer zu erhalten
							ResultSet rs = getSql().executeQuery("select max(lfdnr) from bewegungen where mandant=? and haushalt=? and nummer=? and rubrik=? ",
									new Object[] {bwSK.getMandant(), bwSK.getBuckr(), bwSK.getNummer(), bwSK.getRubrik()});
							try {
								if (rs.next()) {
									bwSK.setLfdnr(rs.getLong(1)+1L);
									SQLHelper.insert(getSql(), bwSK);
									nrMatrix.put(bcv.getLfdnr(), bwSK.getLfdnr());
									bcv.setLfdnr(bwSK.getLfdnr());
								}
							} finally {
								getSql().close(rs);
							}
						}
					}
				}
			}
			// batchInsert counts as failed when it returns anything non-null. Only rows with a
			// name are inserted.
			if (SQLHelper.batchInsert(getSql(), bcvList.stream().filter(bcv -> bcv.getName()!=null).toList())!=null)
				throw new ServiceException("Bewegungen konnten nicht gespeichert werden.");
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(B2Protocol.getInstance().error(e));
		}
	}

	/**
	 * Sums one decimal free field over all value rows of an item's rubric. Each stored compare
	 * string is parsed into the field's decimal item and its content is added. Non-decimal fields
	 * and unknown field names give zero, and an unknown rubric raises ServiceException. Results
	 * are cached in INVENTAR.
	 */
	@Override
	@Cacheable(cacheNames = "INVENTAR")
	@WebCacheMethod
	@SneakyThrows
	public BigDecimal getBewegSum(User user, Inventar pojo, String rubrik, String freifeld) {
		BigDecimal result = BigDecimal.ZERO;
		try {
			Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, pojo.getMandant(), pojo.getBuckr());
			// Rubrik für Freifelder holen
			List<Rubrik> rubriken = new ArrayList<>();
			Rubrik rub = serviceProvider.getRubrikService().getRubrik(user, buckr, rubrik);
			if (rub == null)
				throw new ServiceException("Rubrik " + rubrik + " nicht vorhanden.");
			rubriken.add(rub);
			// Freifeld holen
    		List<Freifeld> freifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user,
    				pojo.getMandant(), pojo.getBuckr(), pojo.getHaupttyp(), pojo.getUntertyp(), rubriken).stream().filter(f -> f.getName().equals(freifeld)).toList();
    		if (!freifelder.isEmpty()) {
    			FreeItem fie = new FreeItem(freifelder.getFirst());
    			// Only decimal data items can be summed; any other type returns the zero start
    			// value.
    			if (!(fie.getDataItem() instanceof B2DataElementDecimalItem))
    				return result;
    			B2DataElementDecimalItem dec = (B2DataElementDecimalItem) fie.getDataItem();
    			// Bewegungen holen
    			ResultSet rs = getSql().executeQuery("select value from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
    					new Object[] {pojo.getMandant(), pojo.getBuckr(), rubrik, pojo.getNummer(), freifeld});
    			try {
    				while (rs.next()) {
    					// The same data item is reused for every row. A NumberFormatException from
    					// getContent is logged at FINE level and that row is skipped.
    					dec.fromCompareString(rs.getString(1));
    					// aufsummieren
    					try {
							result = result.add(dec.getContent());
						} catch (NumberFormatException e) {
							// ungültige Werte werden übergangen
							B2Protocol.getInstance().printError(Level.FINE, e);
						}
    				}
    			} finally {
    				getSql().close(rs);
    			}
    		}
		} catch (SQLException | ParseException | FreeItemException e) {
			throw new DatabaseException(e);
		}
		return result;
	}
	
	/**
	 * With freifeld null, counts the rubric's movements. Otherwise counts the value rows with that
	 * field name across the rubric's movements. Cached in INVENTAR, which saveInventar,
	 * reorgInventar2, deleteInventar and setAnlbuZuo clear.
	 */
	@Override
	@Cacheable(cacheNames = "INVENTAR")
	@WebCacheMethod
	public Integer getBewegCount(User user, Inventar inventar, String rubrik, String freifeld) throws DatabaseException {
		try {
			ResultSet rs;
			if (freifeld==null)
				rs = getSql().executeQuery("select count(*) from bewegungen where mandant=? and haushalt=? and rubrik=? and nummer=?",
						new Object[] {inventar.getMandant(), inventar.getBuckr(), rubrik, inventar.getNummer()});
			else
				rs = getSql().executeQuery("select count(*) from bewcolvalue where mandant=? and haushalt=? and rubrik=? and nummer=? and name=?",
						new Object[] {inventar.getMandant(), inventar.getBuckr(), rubrik, inventar.getNummer(), freifeld});
			try {
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}
	}

	/**
	 * Pages through history newest first, taking rows with zeitstempel below the position.
	 */
	@Override
	public List<Historie> getHistorie(User user, Inventar pojo, Historie pojo2,
			int maxRows) {
		List<Object> params = new ArrayList<Object>();
		params.add(pojo.getMandant());
		params.add(pojo.getBuckr());
		params.add(pojo.getNummer());
		// Without a position row, a string of eighteen nines is the upper bound for the first
		// page. Otherwise the position row's timestamp is the bound.
		params.add(pojo2==null ? "999999999999999999" : pojo2.getZeitstempel());
		
		String s = "select" + getSql().getSelectPrefix(maxRows);
		s += SQLHelper.createSelectString(Historie.class);
		s += "from historie where mandant=? and haushalt=? and nummer=? and zeitstempel<?";
		s += getSql().getSelectSuffix("zeitstempel desc", maxRows);
		return SQLHelper.selectAll(getSql(), s, params, Historie.class);
	}

	@Override
	public Historie getHistorieById(User user, Long id) {
		return getPojoById(id, Historie.class);
	}
	
	@Override
	public Integer getHistorieCount(User user, Inventar pojo) {
		Historie q = new Historie();
		q.setMandant(pojo.getMandant());
		q.setBuckr(pojo.getBuckr());
		q.setNummer(pojo.getNummer());
		return SQLHelper.countSearchKey(getSql(), q, "SKEY_MANDANT_BUCKR_NUMMER");
	}

	/**
	 * Pages through the detail rows of one history entry (same key and timestamp), highest lfdnr
	 * first.
	 */
	@Override
	public List<Hisdetail> getHisdetail(User user, Historie pojo, Hisdetail pojo2,
			int maxRows) {
		List<Object> params = new ArrayList<Object>();
		params.add(pojo.getMandant());
		params.add(pojo.getBuckr());
		params.add(pojo.getNummer());
		params.add(pojo.getZeitstempel());
		// Without a position row, Integer.MAX_VALUE starts at the top. Otherwise paging continues
		// below the position row's lfdnr.
		params.add(pojo2==null ? Integer.MAX_VALUE : pojo2.getLfdnr().intValue());
		
		String s = "select" + getSql().getSelectPrefix(maxRows);
		s += SQLHelper.createSelectString(Hisdetail.class);
		s += "from hisdetail where mandant=? and haushalt=? and nummer=? and zeitstempel=? and lfdnr<?";
		s += getSql().getSelectSuffix("lfdnr desc", maxRows);
		return SQLHelper.selectAll(getSql(), s, params, Hisdetail.class);
	}

	/**
	 * Returns the caller's saved search criteria for one circle. Cached in SUCHKRITERIEN.
	 */
	@Override
	@WebCacheMethod
	@Cacheable("SUCHKRITERIEN")
	public List<Suchkriterium> getAllSuchkriterien(User user, @WebCacheParam Buchungskreis buckr) {
		Suchkriterium q = new Suchkriterium();
		q.setMandant(buckr.getMandant());
		q.setBuckr(buckr.getBuckr());
		q.setUserid(user.getUserid());
		return SQLHelper.selectAllSearchKey(getSql(), q, "SKEY_MANDANT_BUCKR_USERID");
	}

	@Override
	@Cacheable("SUCHKRITERIEN")
	public Suchkriterium getSuchkriteriumById(User user, Long id) {
		return getPojoById(id, Suchkriterium.class);
	}

	/**
	 * Saves a named criterion per mandant, circle, user and name. If a row with that name exists,
	 * it is overwritten under its id; otherwise a new row is inserted with id null. The stored
	 * clone is returned.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames = "SUCHKRITERIEN")
	public Suchkriterium saveSuchkriterium(User user, @WebCacheParam Suchkriterium kriterium1)
			throws DatabaseException, ServiceValidationException {
		Suchkriterium kriterium = kriterium1;
		// The caller's user id is written into the passed object before validation and cloning, so
		// the caller's instance changes too.
		kriterium.setUserid(user.getUserid());
		validateSuchkriterium(kriterium);
		kriterium = (Suchkriterium) PojoHelper.createPojoClone(kriterium);
		if (kriterium.getSuchart()==SuchArt.M) {
			kriterium.setFremdschluessel(null);
			kriterium.setStandort1(null);
			kriterium.setStandort2(null);
			kriterium.setStandort3(null);
			kriterium.setOrgeinheit(null);
			kriterium.setBereich(null);
		}
		// Template criteria first drop foreign key, locations, org unit and area, so those values
		// never reach the stored row.
		Suchkriterium pojo = (Suchkriterium) SQLHelper.selectSearchKey(getSql(), kriterium, "SKEY_MANDANT_BUCKR_USERID_NAME");
		if (pojo == null) {
			kriterium.setId(null);
			SQLHelper.insert(getSql(), kriterium);
			return kriterium;
		}
		kriterium.setId(pojo.getId());
		SQLHelper.updatePrimaryKey(getSql(), kriterium);
		return kriterium;
	}

	/**
	 * Deletes by mandant, circle, user id and name as they are set in the passed criterion.
	 * Returns true only when exactly one row was removed.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries=true, cacheNames = "SUCHKRITERIEN")
	public Boolean deleteSuchkriterium(User user, @WebCacheParam Suchkriterium kriterium)
			throws ServiceValidationException {
		validateSuchkriterium(kriterium);
		int n = SQLHelper.deleteSearchKey(getSql(), kriterium, "SKEY_MANDANT_BUCKR_USERID_NAME");
		return n == 1;
	}

	/**
	 * Mandant, circle, user id and name must be non-empty. Each ServiceValidationException names
	 * the offending field.
	 */
	private void validateSuchkriterium(Suchkriterium kriterium)
			throws ServiceValidationException {
		if (kriterium.getMandant() == null || kriterium.getMandant().isEmpty()) {
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		}
		if (kriterium.getBuckr() == null || kriterium.getBuckr().isEmpty()) {
			throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
		}
		if (kriterium.getUserid() == null || kriterium.getUserid().isEmpty()) {
			throw new ServiceValidationException("Benutzer erforderlich.", "userid");
		}
		if (kriterium.getName() == null || kriterium.getName().isEmpty()) {
			throw new ServiceValidationException("Name erforderlich.", "name");
		}
	}
	
	/**
	 * Loads the circle's batch rows through getAllPojos and keeps only the caller's. Cached in
	 * STAPEL.
	 */
	@Override
	@Cacheable(cacheNames = "STAPEL")
	@WebCacheMethod
	public List<Stapel> getStapel(User user, @WebCacheParam Buchungskreis buckr) {
		List<Stapel> stapel = getAllPojos(buckr, Stapel.class, true);
		return stapel.stream().filter(s -> s.getUserid().equals(user.getUserid())).toList();
	}
	
	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true, cacheNames = "STAPEL")
	public Boolean deleteStapel(User user, Buchungskreis buckr) {
		Stapel pojo = new Stapel();
		pojo.setMandant(buckr.getMandant());
		pojo.setBuckr(buckr.getBuckr());
		pojo.setUserid(user.getUserid());
		int n = 0;
		// Circle "0000" clears the caller's rows for the whole mandant; other circles clear only
		// that circle's rows. Returns whether anything was deleted.
		if (buckr.getBuckr().equals("0000"))
			n = SQLHelper.deleteSearchKey(getSql(), pojo, "SKEY_MANDANT_USERID");
		else
			n = SQLHelper.deleteSearchKey(getSql(), pojo, "SKEY_MANDANT_BUCKR_USERID");
		return n>0;
	}
	
	/**
	 * The numbers are removed first so that adding one again does not duplicate it. The result is
	 * inserted rows minus removed rows: adding three numbers, one of them already present, returns
	 * 3 - 1 = 2.
	 */
	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true, cacheNames = "STAPEL")
	public Integer addToStapel(User user, Buchungskreis buckr, List<String> nummern) throws DatabaseException, ServiceValidationException {
		int result = 0;
		result -= removeFromStapel(user, buckr, nummern);
		for (String nummer : nummern) {
			Stapel pojo = new Stapel();
			pojo.setMandant(buckr.getMandant());
			pojo.setBuckr(buckr.getBuckr());
			pojo.setUserid(user.getUserid());
			pojo.setSuchart(SuchArt.I);
			pojo.setNummer(nummer);
			result += SQLHelper.insert(getSql(), pojo);
		}
		return result;
	}
	
	/**
	 * Deletes by mandant, user and number, so a matching row under any circle is removed. Returns
	 * the total count deleted.
	 */
	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true, cacheNames = "STAPEL")
	public Integer removeFromStapel(User user, Buchungskreis buckr, List<String> nummern) {
		int result = 0;
		for (String nummer : nummern) {
			Stapel pojo = new Stapel();
			pojo.setMandant(buckr.getMandant());
			pojo.setBuckr(buckr.getBuckr());
			pojo.setUserid(user.getUserid());
			pojo.setSuchart(SuchArt.I);
			pojo.setNummer(nummer);
			result += SQLHelper.deleteSearchKey(getSql(), pojo, "SKEY_MANDANT_USERID_NUMMER");
		}
		return result;
	}

	/**
	 * Collects every item number of a mandant from the inventar table, plus the numbers in the
	 * ranges of active walk lists. Duplicates are kept.
	 */
	@Override
	@SneakyThrows
	public List<String> getAllInventarNummern(User user, String mandant) {
		try {
			List<String> result = new ArrayList<>();
			ResultSet rs = getSql().executeQuery("select nummer from inventar where mandant=?", new Object[] {mandant});
			try {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			} finally {
				getSql().close(rs);
			}
			// aktive Gangliste ermitteln
			rs = getSql().executeQuery("select g.mandant, g.haushalt, g.numvon, g.numbis from gangliste g" +
					" left join abistamm a on g.mandant=a.mandant and g.haushalt=a.haushalt and g.abinummer=a.abinummer" +
					" where g.mandant=? and trim(coalesce(g.numvon,''))<>'' and a.status<4", new Object[] {mandant});
			// Only walk-list rows with a non-blank numvon and a matching abistamm row with status
			// below 4 pass. For unmatched rows the left join gives a.status NULL, and a NULL fails
			// the test.
			try {
				while (rs.next()) {
					Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, rs.getString(1), rs.getString(2));
					if (buckr != null) {
						IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buckr.getInvnumformatclass());
						// Ranges are expanded only when the circle's formatter can increment. Both
						// bounds go through formatOutput before the loop.
						if (formatter.canIncrement()) {
							String von = formatter.formatOutput(rs.getString(3));
							String bis = formatter.formatOutput(rs.getString(4));
							// Numbers are compared as strings, so the loop relies on formatted
							// numbers of equal width. Example: "0001" to "0003" yields 0001, 0002
							// and 0003 when incrementNumber adds one.
							while (von.compareTo(bis)<=0) {
								result.add(von);
								von = formatter.incrementNumber(von);
							}
						}
					}
				}
			} finally {
				getSql().close(rs);
			}
			return result;
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}
	}
	
	/**
	 * A blank status clears the leaving reason, and any status other than A clears the leaving
	 * date. For example, status U keeps its reason but loses its date.
	 */
	private void cleanupInventarData(Inventar inventar) {
		if (inventar.getKzabgang() == null || inventar.getKzabgang().isBlank())
			inventar.setGrundabgang(null);
		if (!"A".equals(inventar.getKzabgang()))
			inventar.setDatumabgang(null);
	}
	
	/**
	 * Musterdaten bereinigen, falls die Nummer im Template-Bereich liegt
	 * 
	 * @param user
	 * @param inventar
	 */
	private void cleanupMusterData(User user, Inventar inventar) {
		// Only numbers inside the template range are changed. Location, quantity, org data,
		// status, foreign key, leaving, inventory and status-change data and every
		// asset-accounting field are cleared.
		if (Methods.isInTemplateRange(inventar.getNummer())) {
			inventar.setStandort1(null);
			inventar.setStandort2(null);
			inventar.setStandort3(null);
			inventar.setMenge(null);
			inventar.setOrgeinheit(null);
			inventar.setBereich(null);
			inventar.setKzabgang(null);
			inventar.setFremdschluessel(null);
			inventar.setDatumabgang(null);
			inventar.setDatumletzteinventur(null);
			inventar.setDatumstatusaenderung(null);
			inventar.setUseridstatusaenderung(null);
			inventar.setGrundabgang(null);
			inventar.setApplid(null);
			inventar.setAnlkey(null);
			inventar.setBatchnum(null);
			inventar.setIskoppelnummer(null);
			inventar.setNoaanlbu(null);

			// freie Felder mit Musterflag "N" leeren
			List<Freifeld> freifelder = getFreifelder(user, inventar, Boolean.FALSE, Boolean.FALSE);
			// Fields whose definition has template flag N are emptied, and all fields are written
			// back into freeitemsdata.
			freifelder.forEach(freifeld -> {
				if ("N".equals(freifeld.getFreifeldDef().getMusterflag()))
					freifeld.setValue(null);
			});
			inventar.setFreeitemsdata(Freifeld.toXMLString(freifelder));
		}
	}
	
	/**
	 * Bewegungsfelder mit Muster-Editlogic überarbeiten
	 * 
	 * @param user
	 * @param buckr mit Parametern
	 * @param inventar
	 */
	@SneakyThrows
	private void reorgBewegungsFelder(User user, Buchungskreis buckr, Inventar inventar) {
		// For every changeable movement rubric, reworks each stored movement of the item. A field
		// map is filled with the movement's values and formulas are recomputed. List-bound fields
		// are forced onto a valid list entry. Every value row whose field now differs is updated.
		List<Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user,buckr, true).stream()
				.filter(r -> r.isBewegung() && r.isAenderbar()).toList();
		// nur weitermachen, wenn änderbare Bewegungsrubriken vorhanden sind
		if (rubriken.isEmpty())
			return;
		
		Boolean hideN = Boolean.FALSE;
		Boolean hideA = Boolean.FALSE;
		List<Freifeld> freifelder1 = getFreifelder(user, inventar, hideN, hideA);
		for (Rubrik rub : rubriken) {
			// lese alle Bewegungen des Inventargutes für die gewählte Rubrik ein
			List<Bewegung> beweg = getBewegungen(user, inventar, rub, null, -1, true);
			if (!beweg.isEmpty()) {
				// Rubrik freie Felder einlesen
				List<Freifeld> freifelderRub = serviceProvider.getFreifeldDefService().getFreifeldList(user,
						inventar.getMandant(), inventar.getBuckr(), inventar.getHaupttyp(), inventar.getUntertyp(), List.of(rub));
				if (!freifelderRub.isEmpty()) {
					// haben wir einen Muster?
					Map<String, Freifeld> mfMap = null;
					if (inventar.getInvmuster() != null && !inventar.getInvmuster().isBlank()) {
						// Muster-Werte Editlogic einmal vorab holen
						mfMap = freifelderRub.stream().filter(f -> "H".equals(f.getFreifeldDef().getMusterflag()))
								.collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
					}
					// alle Freifelder aus Bestand und dem der gerade durchlaufenen Rubrik mappen
					Map<String, Freifeld> freifeldMap = Stream.of(freifelder1, freifelderRub).flatMap(Collection::stream)
							.collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
					// alle Bewegungen des Inventargutes durchlaufen
					for (Bewegung b : beweg) {
						// In freifeldMap the item's fields come first in the stream, so on a name
						// clash the item's Freifeld object is used. When the item has a template,
						// fields with template flag H take their value from mfMap instead of from
						// the movement.
						List<BewColValue> bcvList = getBewegWerte(user, b, b, true);
						if (!bcvList.isEmpty()) {
							// Freifelder mit den Werten der Bewegung füllen, Musterwerte haben Vorrang
							for (BewColValue bcv : bcvList) {
								Freifeld ff = freifeldMap.get(bcv.getName());
								if (ff == null)
									continue;
								// kommt Muster dran?
								Freifeld mf = null;
								if (mfMap != null)
									mf = mfMap.get(bcv.getName());
								if (mf != null)
									ff.setValue(mf.getValue(), true);
								else
									ff.setValue(bcv.getValue(), true);
							}
							// Formelfelder berechnen
							FormelParserNG parser = new FormelParserNG();
							// Formulas are computed over the combined map, so movement fields can
							// use item field values.
							parser.init(freifeldMap, new FormelFunctionsNG(serviceProvider, user, buckr, inventar), false);
							parser.computeAllFormeln(false);
							// Wertelisten prüfen und geänderte Werte übernehmen
							for (BewColValue bcv : bcvList) {
								Freifeld ff = freifeldMap.get(bcv.getName());
								if (ff==null)
									continue;
								// Only non-empty fields are checked against their list, which can
								// be a String[] or a Map keyed by the allowed values. A value not
								// in the list is replaced by the first entry; for a Map, that is
								// the first key in its iteration order.
								if (!ff.isEmpty()) {
									// Wertelisten
									if (ff.getWerte() instanceof String[]) {
										String[] werte = (String[]) ff.getWerte();
										if (werte != null) {
											boolean ok = false;
											for (String s : werte)
												if (ff.isEqual(s)) {
													ok = true;
													break;
												}
											if (!ok && werte.length > 0)
												ff.setValue(werte[0], true);
										}
									} else if (ff.getWerte() instanceof Map) {
										@SuppressWarnings("unchecked")
										Map<String, String> werteMap = (Map<String, String>) ff.getWerte();
										boolean ok = false;
										for (String wert : werteMap.keySet()) {
											if (ff.isEqual(wert)) {
												ok = true;
												break;
											}
										}
										if (!ok && !werteMap.isEmpty())
											ff.setValue(werteMap.keySet().iterator().next(), true);
									}
								}
								// Feldinhalt geändert?
								if (!ff.isEmpty()) {
									// Only fields whose value now differs from the stored string
									// are written back. An emptied field leaves its row untouched.
									if (!ff.isEqual(bcv.getValue())) {
										bcv.setValue(ff.getStringValue());
										SQLHelper.updatePrimaryKey(getSql(), bcv);
									}
								} 
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mustererbung der freien Felder für allgemeine Freifelder
	 * 
	 * @param user
	 * @param buckr
	 * @param inventar
	 * @param freifelder
	 */
	private void updateMusterFelder(User user, Buchungskreis buckr, Inventar inventar, Map<String, Freifeld> freifelder) {
		// wenn nicht im Template-Nummernkreis
		if (!Methods.isInTemplateRange(inventar.getNummer())) {
			// Stammdaten und Felder mit Musterflag "H" vom Muster übernehmen
			Inventar q = getInventar(user, buckr.getMandant(), buckr.getBuckr(), inventar.getInvmuster());
    		// Applies to non-template items only. A template whose main or sub type differs
    		// (ignoring case) is unlinked, and so is a template that cannot be found. Otherwise
    		// the description (bez) and unit are copied from it.
    		if (q != null) {
    			if (!Optional.ofNullable(inventar.getHaupttyp()).orElse("").equalsIgnoreCase(q.getHaupttyp()) ||
    					!Optional.ofNullable(inventar.getUntertyp()).orElse("").equalsIgnoreCase(q.getUntertyp()))
    				// der Typ darf sich im Mustersatz nicht ändern
    				inventar.setInvmuster(null);
    			else {
    				// Stammdaten einzeln fortschreiben
    				// Beschreibung wird nicht übernommen
    				inventar.setBez(q.getBez());
    				inventar.setEinheit(q.getEinheit());
    				// gab es freie Felder?
					Boolean hideN = Boolean.FALSE;
					Boolean hideA = Boolean.FALSE;
					// The template's fields are read with both hide flags off, so fields of hidden
					// rubrics are inherited too. Each template field with flag H overwrites the
					// item's field of the same name in the passed map.
					List<Freifeld> freifelder2 = getFreifelder(user, q, hideN, hideA);
					if (!freifelder2.isEmpty()) {
    					for (Freifeld ff : freifelder2) {
    						FreifeldDef fd = ff.getFreifeldDef();
    						if ("H".equals(fd.getMusterflag())) {
    							Freifeld freifeldDef = freifelder.get(ff.getName());
								if (!freifeldDef.isEqual(ff.getValue()))
    								freifeldDef.setValue(ff.getValue());
    						}
    					}
    				}
    			}
    		} else {
    			// so einen Muster gibt es gar nicht
    			inventar.setInvmuster(null);
    		}
		}
	}
	
	/**
	 * Befüllt die Suchfelder zum Inventargut neu
	 * 
	 * @param user
	 * @param inventar
	 * @throws DatabaseException
	 * @throws ServiceValidationException
	 * @throws FreifeldException
	 */
	private void updateSuchFelder(User user, Inventar inventar) throws DatabaseException, ServiceValidationException, FreifeldException {
		// Rebuilds the search-field row of an item. The existing row for mandant and number is
		// deleted, then one Suchfelder row is inserted. Each field whose definition has a
		// non-null, non-zero suchfeldnr puts its compare value into that slot; a field with number
		// 3, for example, fills the slot that buildSelectString queries as suchfeld3.
		Suchfelder suchfelder = new Suchfelder();
		suchfelder.setMandant(inventar.getMandant());
		suchfelder.setNummer(inventar.getNummer());
		SQLHelper.deleteSearchKey(getSql(), suchfelder, "SKEY_MANDANT_NUMMER");
		Boolean hideN = Boolean.FALSE;
		Boolean hideA = Boolean.FALSE;
    	for (Freifeld ff : getFreifelder(user, inventar, hideN, hideA)) {
			Integer lfdnr = ff.getFreifeldDef().getSuchfeldnr();
			if (lfdnr==null || lfdnr==0)
				continue;
    		suchfelder.setSuchfeld(lfdnr, ff.getCompareValue());
    	}
    	// The row is inserted even when no field has a search-field number.
    	SQLHelper.insert(getSql(), suchfelder);
	}
	
	/**
	 * Validiert das Inventar(gut) inkl. der freien Felder
	 *
	 * @param user
	 * @param buckr
	 *            - Buchungskreis mit Parametern
	 * @param inventar
	 *            - zu speichernder Inventarsatz
	 * @param freifelder
	 *            - freie Felder inkl. Werte
	 * @param inventar0
	 *            - aktueller Inventarsatz - ist null, wenn es ein neu anzulegender Satz ist
	 * @param freifelder0
	 *            - dazu freie Felder inkl. Werte
	 * @param saveMode
	 *            - Prüfmodus
	 * @param isLaptopOrIdv
	 *            - wenn true, werden die Laptop-Pflichtfelder geprüft, sonst die Pflichtfelder
	 * @param isKorrBap
	 *            - wenn true, entfallen die Prüfungen gegen laufende Inventuren
	 * @param chkFormelfelder
	 *            - wenn true, werden Wertelisten-Felder mit ANLBU-Formel übersprungen
	 * @throws ServiceException 
	 */
	@Override
	public void validateInvData(User user, Buchungskreis buckr, Inventar inventar, Map<String, Freifeld> freifelder,
			Inventar inventar0, Map<String, Freifeld> freifelder0, ValidateMode saveMode, boolean isLaptopOrIdv, boolean isKorrBap, boolean chkFormelfelder) throws ServiceException {
		// Mandant and circle are always required; everything else is skipped for
		// ValidateMode.DELETE. Templates get type and unit checks and must not carry location, org
		// unit, foreign key, asset link, leaving date, status or reason. Other items are checked
		// against their template, dates, master data and running inventories. Finally the free
		// fields of all non-movement rubrics are checked.
		if (inventar.getMandant()==null || inventar.getMandant().isBlank())
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (inventar.getBuckr()==null || inventar.getBuckr().isBlank())
			throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
		if (saveMode != ValidateMode.DELETE) {
			if (inventar.getBez()==null || inventar.getBez().isBlank())
				throw new ServiceValidationException("Bezeichnung erforderlich.", "bez");
			if ("unbekanntes Inventargut".equalsIgnoreCase(inventar.getBez().trim()))
				throw new ServiceValidationException("Ungültige Bezeichnung \"unbekanntes Inventargut\".", "bez");
			// Prüfen auf Muster
			if (Methods.isInTemplateRange(inventar.getNummer())) {
				// Haupttyp erforderlich und gültig?
				if (inventar.getHaupttyp()==null || inventar.getHaupttyp().isBlank()) {
					// A blank main type is an error only when the circle defines main types at
					// all. The same pattern is used for sub type, unit, org unit, area and
					// locations: the value is required only when a catalogue exists, and a given
					// value must exist in it.
					if (serviceProvider.getTypService().getHauptTypCount(user, buckr)>0)
						throw new ServiceValidationException("Typ erforderlich.", "haupttyp");
				} else {
					HauptTyp haupttyp = serviceProvider.getTypService().getHaupttyp(user, buckr, inventar.getHaupttyp());
					if (haupttyp == null)
						throw new ServiceValidationException("Typ \"" + inventar.getHaupttyp() + "\" nicht vorhanden.", "haupttyp");
					// Untertyp erforderlich und gültig?
					if (inventar.getUntertyp()==null || inventar.getUntertyp().isBlank()) {
						if (serviceProvider.getTypService().getUnterTypCount(user, buckr, haupttyp)>0)
							throw new ServiceValidationException("U-Typ erforderlich.", "untertyp");
					} else {
						// prüfen ob untertyp existiert
						UnterTyp untertyp = serviceProvider.getTypService().getUntertyp(user,
								buckr, inventar.getHaupttyp(), inventar.getUntertyp());
						if (untertyp == null)
							throw new ServiceValidationException("U-Typ \"" + inventar.getUntertyp() + "\" nicht vorhanden.", "untertyp");
					}
				}
				// Mengeneinheit erforderlich und gültig?
				if (inventar.getEinheit()==null || inventar.getEinheit().isBlank()) {
					if (serviceProvider.getMengenEinheitService().getMengenEinheitCount(user, buckr)>0)
						throw new ServiceValidationException("Mengeneinheit erforderlich.", "einheit");
				} else {
					if (serviceProvider.getMengenEinheitService().getMengeneinheit(user, buckr, inventar.getEinheit()) == null)
						throw new ServiceValidationException("Mengeneinheit \"" + inventar.getEinheit() + "\" nicht vorhanden.", "einheit");
				}
				// Standort leer?
				if (inventar.getStandort1()!=null && !inventar.getStandort1().isBlank())
					throw new ServiceValidationException("Muster dürfen keinen Standort enthalten.", "standort1");
				// Organisationsklassen leer?
				if (inventar.getOrgeinheit()!=null && !inventar.getOrgeinheit().isBlank())
					throw new ServiceValidationException("Muster dürfen keine " + buckr.getBezeichnungorgeinheiten() + " enthalten.", "orgeinheit");
				// Fremdschlüssel leer?
				if (inventar.getFremdschluessel()!=null && !inventar.getFremdschluessel().isBlank())
					throw new ServiceValidationException("Muster dürfen keinen Fremdschlüssel enthalten.", "fremdschluessel");
				// Anlagenbuchhaltungsbezug?
				if (inventar.getApplid()!=null && !inventar.getApplid().isBlank())
					throw new ServiceValidationException("Muster dürfen keine Verbindung zur Anlagenbuchhaltung enthalten.", "applid");
				if (inventar.getAnlkey()!=null && !inventar.getAnlkey().isBlank())
					throw new ServiceValidationException("Muster dürfen keine Anlagennummer enthalten.", "anlkey");
				if (inventar.getBatchnum()!=null && !inventar.getBatchnum().isBlank())
					throw new ServiceValidationException("Muster dürfen keine Batchnummer enthalten.", "batchnum");
				// Abgangsdatum leer?
				if (inventar.getDatumabgang()!=null)
					throw new ServiceValidationException("Muster dürfen kein Abgangsdatum enthalten.", "datumabgang");
				// Status leer?
				if (inventar.getKzabgang()!=null && !inventar.getKzabgang().isBlank())
					throw new ServiceValidationException("Muster dürfen keinen Status enthalten.", "kzabgang");
				// Grund Abgang leer?
				if (inventar.getGrundabgang()!=null && !inventar.getGrundabgang().isBlank())
					throw new ServiceValidationException("Muster dürfen keinen Abgangsgrund enthalten.", "grundabgang");
			} else {
				// nicht im Template-Bereich
				// Bezeichnung und Felder mit Musterflag "H" müssen der Vorlage entsprechen
				if (inventar.getInvmuster()!=null && !inventar.getInvmuster().isBlank() && (inventar0 == null || !Methods.equals(inventar.getInvmuster(), inventar0.getInvmuster()))) {
					// Template consistency is checked only when the template reference is new or
					// changed. The description must equal the template's, and every field with
					// flag H must match the template's value. Mismatches raise a plain
					// ServiceException without a field name.
					Inventar muster = serviceProvider.getInventarService().getMuster(user,inventar);
					if (muster == null)
						throw new ServiceValidationException("Vorlage \"" + inventar.getInvmuster() + "\" nicht vorhanden.", "invmuster");
					if (!Methods.equals(inventar.getBez(), muster.getBez()))
						throw new ServiceException("Abweichende Bezeichnung zur Vorlage " + muster.getNummer());
					Boolean hideN = Boolean.FALSE;
					Boolean hideA = Boolean.FALSE;
					for (Freifeld ff : serviceProvider.getInventarService().getFreifelder(user,muster, hideN, hideA)) {
						FreifeldDef fd = ff.getFreifeldDef();
						if ("H".equals(fd.getMusterflag())) {
							Freifeld freifeld = freifelder.get(ff.getName());
							if (!ff.isEqual(freifeld.getValue()))
								throw new ServiceException(
									freifeld.getName()
												+ ": abweichender Feldinhalt zur Vorlage "
												+ muster.getNummer());
						}
					}
				}
				// Datum-Abgang < Datum-Zugang?
				if (inventar.getDatumabgang()!=null && inventar.getDatumzugang()!=null && inventar.getDatumabgang().compareTo(inventar.getDatumzugang())<0) {
					// A leaving date before the receipt date is rejected; equal dates pass.
					throw new ServiceValidationException("Datum Abgang liegt vor Datum Zugang.", "datumabgang");
				}
				// Type checks run only for new items or when main or sub type changed. An existing
				// item whose unchanged type is no longer in the catalogue therefore still passes.
				if (inventar0 == null || !Methods.equals(inventar0.getHaupttyp(), inventar.getHaupttyp()) || !Methods.equals(inventar0.getUntertyp(), inventar.getUntertyp())) {
					// wenn Haupttyp leer...
					if (inventar.getHaupttyp()==null || inventar.getHaupttyp().isBlank()) {
						// ...wenn einer vorhanden sein sollte, ist bei Speicherung abzuweisen
						if (serviceProvider.getTypService().getHauptTypCount(user, buckr)>0)
							throw new ServiceValidationException("Typ erforderlich.", "haupttyp");
					} else {
						// Haupttyp angegeben -> prüfen ob vorhanden
						HauptTyp haupttyp = serviceProvider.getTypService().getHaupttyp(user, buckr, inventar.getHaupttyp());
						if (haupttyp == null)
							throw new ServiceValidationException("Typ \"" + inventar.getHaupttyp() + "\" nicht vorhanden.", "haupttyp");
						// Untertyp erforderlich?
						if (inventar.getUntertyp()==null || inventar.getUntertyp().isBlank()) {
							if (serviceProvider.getTypService().getUnterTypCount(user, buckr, haupttyp)>0)
								throw new ServiceValidationException("U-Typ erforderlich.", "untertyp");
						} else {
							// prüfen ob untertyp existiert
							UnterTyp untertyp = serviceProvider.getTypService().getUntertyp(user,
								buckr, inventar.getHaupttyp(), inventar.getUntertyp());
							if (untertyp == null)
								throw new ServiceValidationException("U-Typ \"" + inventar.getUntertyp() + "\" nicht vorhanden.", "untertyp");
						}
					}
				}
				// wenn sich was bei OrgEinheit geändert hat...
				if (inventar0 == null ||
					!Methods.equals(inventar0.getOrgeinheit(), inventar.getOrgeinheit()) ||
					!Methods.equals(inventar0.getBereich(), inventar.getBereich())) {
					// wenn die OrgEinheit leer ist...
					if (inventar.getOrgeinheit()==null || inventar.getOrgeinheit().isBlank()) {
						// ... wenn eine vorhanden sein sollte, ist bei Speicherung abzuweisen
						if (serviceProvider.getOrgEinheitService().getOrgeinheitCount(user, buckr)>0)
							throw new ServiceValidationException(buckr.getBezeichnungorgeinheit() + " erforderlich.", "orgeinheit");
					} else {
						// OrgEinheit angegeben -> prüfen ob vorhanden
						OrgEinheit orgeinheit = serviceProvider.getOrgEinheitService().getOrgeinheit(user, buckr, inventar.getOrgeinheit());
						if (orgeinheit == null)
							throw new ServiceValidationException(buckr.getBezeichnungorgeinheit() + " \"" + inventar.getOrgeinheit() + "\" nicht vorhanden.", "orgeinheit");
						// Bereich erforderlich?
						if (inventar.getBereich()==null || inventar.getBereich().isBlank()) {
							if (serviceProvider.getOrgEinheitService().getBereichCount(user, buckr, orgeinheit)>0)
								throw new ServiceValidationException(buckr.getBezeichnungbereich() + " erforderlich.", "bereich");
						} else {
							// prüfen ob bereich existiert
							Bereich bereich = serviceProvider.getOrgEinheitService().getBereich(user,
								buckr, inventar.getOrgeinheit(), inventar.getBereich());
							if (bereich == null)
								throw new ServiceValidationException(buckr.getBezeichnungbereich() + " \"" + inventar.getBereich() + "\" nicht vorhanden.", "bereich");
						}
					}
				}
				// wenn sich was bei Standort geändert hat...
				if (inventar0 == null ||
						!Methods.equals(inventar0.getStandort1(), inventar.getStandort1()) ||
						!Methods.equals(inventar0.getStandort2(), inventar.getStandort2()) ||
						!Methods.equals(inventar0.getStandort3(), inventar.getStandort3())) {
					// wenn Standort leer...
					if (inventar.getStandort1()==null || inventar.getStandort1().isBlank()) {
						// ... wenn ein Standort vorhanden sein sollte, ist bei Speicherung abzuweisen
						if (serviceProvider.getStandortService().getStandort1Count(user, buckr)>0)
							throw new ServiceValidationException(buckr.getBezeichnunggebaeude() + " erforderlich.", "standort1");
					} else {
						// Standort(1) angegeben -> prüfen ob vorhanden
						Standort1 standort1 = serviceProvider.getStandortService().getStandort1(user, buckr, inventar.getStandort1());
						// Location checks cascade. standort2 is required only when the chosen
						// standort1 has sub-locations, and standort3 only when the chosen
						// standort2 has them.
						if (standort1 == null)
							throw new ServiceValidationException(buckr.getBezeichnunggebaeude() + " \"" + inventar.getStandort1() + "\" nicht vorhanden.", "standort1");
						// Standort(2) erforderlich?
						if (inventar.getStandort2()==null || inventar.getStandort2().isBlank()) {
							// wenn für Standort(1) Standort(2) existiert, ist bei Speicherung abzuweisen
							if (serviceProvider.getStandortService().getStandort2Count(user, buckr, standort1)>0)
								throw new ServiceValidationException(buckr.getBezeichnungetage() + " erforderlich.", "standort2");
						} else {
							// Standort(2) angegeben -> prüfen ob vorhanden
							Standort2 standort2 = serviceProvider.getStandortService().getStandort2(user,
								buckr, inventar.getStandort1(), inventar.getStandort2());
							if (standort2 == null)
								throw new ServiceValidationException(buckr.getBezeichnungetage() + " \"" + inventar.getStandort2() + "\" nicht vorhanden.", "standort2");
							// Standort(3) erforderlich?
							if (inventar.getStandort3()==null || inventar.getStandort3().isBlank()) {
								// wenn für Standort(2) Standort(3) existiert, ist bei Speicherung abzuweisen
								if (serviceProvider.getStandortService().getStandort3Count(user, buckr, standort2)>0)
									throw new ServiceValidationException(buckr.getBezeichnungraum() + " erforderlich.", "standort3");
							} else {
								// prüfen ob standort3 existiert
								Standort3 standort3 = serviceProvider.getStandortService().getStandort3(user,
									buckr, inventar.getStandort1(), inventar.getStandort2(), inventar.getStandort3());
								if (standort3 == null)
									throw new ServiceValidationException(buckr.getBezeichnungraum() + " \"" + inventar.getStandort3() + "\" nicht vorhanden.", "standort3");
							}
						}
					}
				}
				// wenn sich was bei Menge geändert hat...
				if ((inventar0 == null || !Methods.equals(inventar0.getMenge(), inventar.getMenge())) &&
					(inventar.getMenge()==null || inventar.getMenge().signum()==0)) {
					// Quantity must be non-null and non-zero when the item is new or its quantity
					// changed. An unchanged zero passes.
					throw new ServiceValidationException("Menge erforderlich.", "menge");
				}
				// wenn sich was bei Einheit geändert hat...
				if (inventar0 == null || !Methods.equals(inventar0.getEinheit(), inventar.getEinheit())) {
					// wenn EinheitSchlüssel leer...
					if (inventar.getEinheit()==null || inventar.getEinheit().isBlank()) {
						// ...wenn eine vorhanden sein sollte, ist bei Speicherung abzuweisen
						if (serviceProvider.getMengenEinheitService().getMengenEinheitCount(user, buckr)>0)
							throw new ServiceValidationException("Mengeneinheit erforderlich.", "einheit");
					} else {
						// EinheitSchlüssel angegeben -> prüfen ob vorhanden
						if (serviceProvider.getMengenEinheitService().getMengeneinheit(user,
							buckr, inventar.getEinheit()) == null)
							throw new ServiceValidationException("Mengeneinheit \"" + inventar.getEinheit() + "\" nicht vorhanden.", "einheit");
					}
				}
				// (nicht beim BAP)
				// untersuchen, ob ein offener Inventurlauf die Änderung oder Anlage verhindert
				if (!isKorrBap) {
					// Änderung
					if (inventar0 != null && (
							!Methods.equals(inventar0.getStandort1(), inventar.getStandort1()) ||
							!Methods.equals(inventar0.getStandort2(), inventar.getStandort2()) ||
							!Methods.equals(inventar0.getStandort3(), inventar.getStandort3()) ||
							!Methods.equals(inventar0.getHaupttyp(), inventar.getHaupttyp()) ||
							!Methods.equals(inventar0.getUntertyp(), inventar.getUntertyp()) ||
							!Methods.equals(inventar0.getOrgeinheit(), inventar.getOrgeinheit()) ||
							!Methods.equals(inventar0.getBereich(), inventar.getBereich()) ||
							!Methods.equals(inventar0.getKzabgang(), inventar.getKzabgang())
							)) {
						// For existing items, changing location, type, org unit, area or status
						// must not conflict with a running inventory area. The message from
						// checkInventarAgainstAbiBereich is embedded in the new one.
						try {
							serviceProvider.getInventurService().checkInventarAgainstAbiBereich(inventar);
						} catch (ServiceValidationException e) {
							throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + e.getMessage() + " nicht geändert werden.");
						}
						// While the item belongs to a running inventory (abinummer set), changing
						// application id, asset key or noaanlbu is refused once the item is
						// recorded in inventartmp for that inventory.
						if (!Optional.ofNullable(inventar.getAbinummer()).orElse("").isBlank() && (
								!Methods.equals(inventar0.getApplid(), inventar.getApplid()) ||
								!Methods.equals(inventar0.getAnlkey(), inventar.getAnlkey()) ||
								!Methods.equals(inventar0.getNoaanlbu(), inventar.getNoaanlbu())
								)) {
							// ist das Inventargut bereits in der laufenden Inventur erfasst?
							try {
								ResultSet rs = getSql().executeQuery("select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=? and nummer=?",
										new Object[] {inventar.getMandant(), inventar.getBuckr(), inventar.getAbinummer(), inventar.getNummer()});
								try {
									if (rs.next() && rs.getInt(1)>0)
										throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + inventar.getAbinummer() + " nicht geändert werden.");
								} finally {
									getSql().close(rs);
								}
							} catch (SQLException | ParseException e) {
								throw new DatabaseException(e);
							}
						}
					} else if (inventar0 == null) {
						// Anlage
						try {
							// New items are checked against running inventory areas as well.
							serviceProvider.getInventurService().checkInventarAgainstAbiBereich(inventar);
						} catch (ServiceValidationException e) {
							throw new ServiceValidationException("Inventargut kann wegen laufender Inventur " + e.getMessage() + " nicht angelegt werden.");
						}
					}
				}
			}
			// Freie Felder prüfen, Sichtbarkeit der Rubrik je Rubrik nur einmal berechnen
			Map<String, Boolean> rubrikSichtbar = new HashMap<>();
			// Rubrics are mapped by code, and the last one wins on duplicates. Each field must
			// belong to a known rubric. Movement rubrics are skipped, and visibility is computed
			// at most once per rubric through rubrikSichtbar.
			List<Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr, true);
			Map<String, Rubrik> rubrikMap = rubriken.stream().collect(Collectors.toMap(Rubrik::getRubrik, r -> r, (r1,r2) -> r2, TreeMap::new));
			for (Freifeld freifeld : freifelder.values()) {
				Rubrik rubrik = rubrikMap.get(freifeld.getRubrik());
				if (rubrik==null)
					throw new ServiceValidationException("Rubrik \"" + freifeld.getRubrik() + "\" nicht vorhanden.");
				// Bewegungen werden hier übersprungen
				if (rubrik.isBewegung())
					continue;
				// kommt Werteliste dran?
				FreifeldDef fd1 = freifeld.getFreifeldDef();
				// List-bound fields (category starting with "Werte") are checked when filled, or
				// when marked as laptop sync field. With chkFormelfelders, a field whose formula
				// contains ANLBU in any case is skipped; "anlbu(x)" matches, for example.
				if (fd1.getKategorie().startsWith("Werte") && (!freifeld.isEmpty() || Boolean.TRUE.equals(fd1.getLaptopsyncfeld()))) {
					// Formel-Feld AnlBu? -> Feld wird ggf. übersprungen
					if (chkFormelfelder && Optional.ofNullable(fd1.getFormel()).orElse("").matches("(?i).*ANLBU(.*).*"))
						continue;
					// prüfen, ob im Freifeld gespeicherter Wert in der Werteliste überhaupt enthalten ist
					boolean found = false;
					// found stays false when getWerte is neither a String[] nor a Map, so such a
					// field fails this check.
					if (freifeld.getWerte() instanceof String[]) {
						for (String w : (String[]) freifeld.getWerte()) {
							if (freifeld.isEqual(w)) {
								found = true;
								break;
							}
						}
					} else if (freifeld.getWerte() instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, String> werte = (Map<String, String>) freifeld.getWerte();
						found = werte.keySet().stream().anyMatch(freifeld::isEqual);
					}
					if (!found)
						throw new ServiceValidationException(freifeld.getName() + ": Wert \"" + freifeld.getStringValue() + "\" nicht in der Werteliste vorhanden.");
				}
				// Pflichtfeld (Sicht Laptop oder IDV)
				if (isLaptopOrIdv && fd1.getLaptoppflichtfeld() == 1 || !isLaptopOrIdv && fd1.getPflichtfeld() == 1) {
					// isLaptopOrIdv chooses between the laptop flag and the normal flag. Flag 1
					// makes a field mandatory in a rubric that is not evaluated as "N": empty
					// fails for new items, and for existing items only when the field was filled
					// before, so an already-empty field can still be saved. Flag 2 rejects any
					// content and reports the value.
					Boolean rubSichtbar = rubrikSichtbar.get(rubrik.getRubrik());
					if (rubSichtbar == null) {
						// Sichtbarkeit prüfen wegen Pflichtfeld in verdeckten Rubriken
						rubSichtbar = !serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, buckr, inventar, rubrik, freifelder).equalsIgnoreCase("N");
						rubrikSichtbar.put(rubrik.getRubrik(), rubSichtbar);
					}
					if (rubSichtbar && freifeld.isEmpty()) {
						// neu angelegt und leer
						if (inventar0 == null) {
							throw new ServiceValidationException("Freifeld \"" + freifeld.getBezeichnung() + "\" muss gefüllt werden.");
						} else {
							Freifeld freifeld0 = freifelder0 != null ? freifelder0.get(freifeld.getName()) : null;
							// vorher gefüllt und jetzt leer
							if (freifeld0 != null && !freifeld0.isEmpty())
								throw new ServiceValidationException("Freifeld \"" + freifeld.getBezeichnung() + "\" muss gefüllt werden.");
						}
					}
				} else if ((isLaptopOrIdv && fd1.getLaptoppflichtfeld() == 2 || !isLaptopOrIdv && fd1.getPflichtfeld() == 2) && !freifeld.isEmpty()) {
					// Feld darf nicht gefüllt sein
					throw new ServiceValidationException("Meldung: " + freifeld.getStringValue());
				}
			}
		}
	}

	/**
	 * Writes one Historie row with a status-based text and, when there are details, Hisdetail rows
	 * numbered from 0. For an existing item an empty diff returns at once, even when notes were
	 * passed.
	 */
	private void writeHistorie(User user, Inventar inv, Map<String, Freifeld> freifelder, Inventar inv0, Map<String, Freifeld> freifelder0,
		String action, String zaehlNotiz1, String zaehlNotiz2, String nachNotiz) throws ServiceException {
		String timestamp = Methods.getCurrentDateTime();

		List<Hisdetail> changes = null;
		String comment = null, text2 = null;
		if (inv0!=null) {
			// Unterschiede auflisten
			changes = getInventarDiff(inv, freifelder.values(), inv0, freifelder0.values());
			// Old blank and new A, for example, gives "Inventargut abgegangen". With action
			// "Reorg" the text becomes "Inventargut abgegangen (Reorg)".
			if (changes.isEmpty())
				return;
			if ("A".equals(inv.getKzabgang())) {
				if ("A".equals(inv0.getKzabgang()))
					comment = "abgegangenes Inventargut geändert";
				else
					comment = "Inventargut abgegangen";
			} else if ("L".equals(inv.getKzabgang())) {
				if ("L".equals(inv0.getKzabgang()))
					comment = "gelöschtes Inventargut geändert";
				else
					comment = "Inventargut gelöscht";
			} else if ("U".equals(inv.getKzabgang())) {
				if ("U".equals(inv0.getKzabgang()))
					comment = "ungeklärtes Inventargut geändert";
				else
					comment = "Status Inventargut ungeklärt";
			} else if (Optional.ofNullable(inv.getKzabgang()).orElse("").isBlank()) {
				// The switch has a case for null, so a null old status goes to the default branch
				// instead of throwing.
				switch (inv0.getKzabgang()) {
				case "A", "L" -> comment = "Inventargut zugegangen";
				case "U" -> comment = "Status Inventargut geklärt";
				case null, default -> {
					if (Methods.isInTemplateRange(inv.getNummer()))
						comment = "Muster geändert";
					else
						comment = "Inventargut geändert";
				}
				}
			} else {
				// A new status other than A, L, U or blank gives an empty comment.
				comment = "";
			}
		} else {
			// New items get "Muster angelegt" or "Inventargut angelegt", with a suffix for status
			// A, L or U.
			StringBuilder sb = new StringBuilder();
			if (Methods.isInTemplateRange(inv.getNummer()))
				sb.append("Muster angelegt");
			else
				sb.append("Inventargut angelegt");
			if ("A".equals(inv.getKzabgang()))
				sb.append(" (Abgang)");
			else if ("L".equals(inv.getKzabgang()))
				sb.append(" (gelöscht)");
			else if ("U".equals(inv.getKzabgang()))
				sb.append(" (Status ungeklärt)");
			comment = sb.toString();
		}

		// Notes become extra detail rows after the diff rows with fixed field names, in the order
		// ZAEHLBEMERKUNG2, ZAEHLBEMERKUNG1, NACHBEMERKUNG.
		if (zaehlNotiz2!=null && !zaehlNotiz2.trim().isEmpty()) {
			if (changes==null)
				changes = new ArrayList<>();
			Hisdetail des = new Hisdetail();
			des.setMandant(inv.getMandant());
			des.setBuckr(inv.getBuckr());
			des.setNummer(inv.getNummer());
			des.setFeldname("ZAEHLBEMERKUNG2");
			des.setNewvalue(zaehlNotiz2);
			changes.add(des);
		}
		if (zaehlNotiz1!=null && !zaehlNotiz1.trim().isEmpty()) {
			if (changes==null)
				changes = new ArrayList<>();
			Hisdetail des = new Hisdetail();
			des.setMandant(inv.getMandant());
			des.setBuckr(inv.getBuckr());
			des.setNummer(inv.getNummer());
			des.setFeldname("ZAEHLBEMERKUNG1");
			des.setNewvalue(zaehlNotiz1);
			changes.add(des);
		}
		if (nachNotiz!=null && !nachNotiz.trim().isEmpty()) {
			if (changes==null)
				changes = new ArrayList<>();
			Hisdetail des = new Hisdetail();
			des.setMandant(inv.getMandant());
			des.setBuckr(inv.getBuckr());
			des.setNummer(inv.getNummer());
			des.setFeldname("NACHBEMERKUNG");
			des.setNewvalue(nachNotiz);
			changes.add(des);
		}

		// The trimmed action is appended in parentheses.
		if (!Optional.ofNullable(action).orElse("").isBlank()) {
			comment += " (" + action.trim() + ")";
		}
		
		// Historientabellen füllen
		Historie history = new Historie();
		history.setMandant(inv.getMandant());
		history.setBuckr(inv.getBuckr());
		history.setNummer(inv.getNummer());
		history.setZeitstempel(timestamp);
		history.setText1(comment);
		history.setUserid(user.getUserid());
		// Kennzeichen für vorhandene Detailsätze
		if (changes!=null && !changes.isEmpty()) {
			// text2 "+" marks that detail rows follow. Without details text2 stays null.
			text2 = "+";
		}
		history.setText2(text2);
		if (1 == SQLHelper.insert(getSql(), history)) {
			if (text2 != null) {
				int i = 0;
				for (Hisdetail det : changes) {
					det.setMandant(history.getMandant());
					det.setBuckr(history.getBuckr());
					det.setNummer(history.getNummer());
					det.setZeitstempel(history.getZeitstempel());
					// Values pass through Methods.truncate with limit 50, and each detail gets its
					// position as lfdnr, which getHisdetail pages on.
					det.setOldvalue(Methods.truncate(det.getOldvalue(), 50));
					det.setNewvalue(Methods.truncate(det.getNewvalue(), 50));
					det.setLfdnr(i);
					i++;
				}
				// batchInsert counts as failed when it returns anything non-null.
				if (SQLHelper.batchInsert(getSql(), changes)!=null)
					throw new ServiceException("Historie für Inventargut " + inv.getNummer() + " konnte nicht geschrieben werden.");
			}
		} else {
			throw new ServiceException("Historie für Inventargut " + inv.getNummer() + " konnte nicht geschrieben werden.");
		}
	}

	@Override
	public List<Hisdetail> getInventarDiff(Inventar inv, Collection<Freifeld> freifelder, Inventar inv0,
			Collection<Freifeld> freifelder0) {
		// Collects Hisdetail rows through Methods.getDiff, old value first and new second. Master
		// fields are compared one by one. Location, organisation, type and asset link are each
		// compared as a group under one name. Free fields are compared only when the raw
		// freeitemsdata strings differ: both sets are merged by name into [old, new] pairs and
		// reported as "#name", in HashMap order.
		List<Hisdetail> changes = new ArrayList<>();
		// Inventar Stammdaten
		Methods.getDiff(changes, "HAUSHALT", inv0.getBuckr(), inv.getBuckr());
		Methods.getDiff(changes, "FREMDSCHLUESSEL", inv0.getFremdschluessel(), inv.getFremdschluessel());
		Methods.getDiff(changes, "BEZEICHNUNG", inv0.getBez(), inv.getBez());
		Methods.getDiff(changes, "BESCHREIBUNG", inv0.getBeschreib(), inv.getBeschreib());
		Methods.getDiff(changes, "MENGE", inv0.getMenge(), inv.getMenge());
		Methods.getDiff(changes, "EINHEIT", inv0.getEinheit(), inv.getEinheit());
		Methods.getDiff(changes, "DATUMZUGANG", inv0.getDatumzugang(), inv.getDatumzugang());
		Methods.getDiff(changes, "KZABGANG", inv0.getKzabgang(), inv.getKzabgang());
		Methods.getDiff(changes, "DATUMABGANG", inv0.getDatumabgang(), inv.getDatumabgang());
		Methods.getDiff(changes, "GRUNDABGANG", inv0.getGrundabgang(), inv.getGrundabgang());
		Methods.getDiff(changes, "INVMUSTER", inv0.getInvmuster(), inv.getInvmuster());
		// Standort
		Methods.getDiff(changes, "STANDORT", inv0.getStandort1(), inv.getStandort1(), inv0.getStandort2(),
				inv.getStandort2(), inv0.getStandort3(), inv.getStandort3());
		// Organisation
		Methods.getDiff(changes, "ORGANISATION", inv0.getOrgeinheit(), inv.getOrgeinheit(),
				inv0.getBereich(), inv.getBereich());
		// Typen
		Methods.getDiff(changes, "TYP", inv0.getHaupttyp(), inv.getHaupttyp(),
				inv0.getUntertyp(), inv.getUntertyp());
		// Anlagenbuchhaltung
		Methods.getDiff(changes, "ANLKEY", inv0.getApplid(), inv.getApplid(),
				inv0.getAnlkey(), inv.getAnlkey(), inv0.getNoaanlbu(), inv.getNoaanlbu());
		Methods.getDiff(changes, "ISKOPPELNUMMER", inv0.getIskoppelnummer(), inv.getIskoppelnummer());
		// Freie Felder
    	if (!Optional.ofNullable(inv0.getFreeitemsdata()).orElse("").equals(inv.getFreeitemsdata())) {
    		// Compareliste für Inventargut bilden
    		Stream.concat(freifelder0.stream(), freifelder.stream())
    			.collect(Collectors.toMap(Freifeld::getName, f -> new Freifeld[]{f, null}, (f1,f2) -> new Freifeld[] {f1[0], f2[0]}))
    			.forEach((k,v) -> Methods.getDiff(changes, "#" + k, v));
    	}
		return changes;
	}

	/**
	 * Speichert den Fremdschlüssel mit Unique-Index
	 * 
	 * @param inv
	 * @param isAdd
	 * @throws ServiceException
	 */
	private void insertOrUpdateFremdschluessel(Inventar inv, boolean isAdd) throws ServiceException {
		// Keeps inventarfremd in step with the item's foreign key. With isAdd, it inserts only a
		// non-blank key. Otherwise a blank key deletes the row, and a non-blank key is updated, or
		// inserted when the update touched no row.
		try {
			try {
				if (isAdd) {
					if (inv.getFremdschluessel() == null || inv.getFremdschluessel().isBlank()) {
						// nix tun
						return;
					}
					getSql().executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)", new Object[] {inv.getMandant(), inv.getNummer(), inv.getFremdschluessel()}); 
				} else {
					if (inv.getFremdschluessel() == null || inv.getFremdschluessel().isBlank()) {
						// kein Fremdschlüssel: Eintrag löschen
						getSql().executeUpdate("delete from inventarfremd where mandant=? and nummer=?",
								new Object[] { inv.getMandant(), inv.getNummer() });
						return;
					}
					if (0 == getSql().executeUpdate("update inventarfremd set fremdschluessel=? where mandant=? and nummer=?",
						new Object[] { inv.getFremdschluessel(), inv.getMandant(), inv.getNummer() })) {
						getSql().executeUpdate("insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)", new Object[] {inv.getMandant(), inv.getNummer(), inv.getFremdschluessel()}); 
					}
				}
			} catch (SQLException e) {
				// Fremdschlüssel bereits vergeben?
				if (getSql().isDuplicateKey(e)) {
					// A duplicate-key error becomes a ServiceException naming the item that
					// already holds this foreign key, or a general message when no holder is
					// found. Other SQL errors become DatabaseException.
					ResultSet rs = getSql().executeQuery("select nummer from inventarfremd where mandant=? and fremdschluessel=?", new Object[] {inv.getMandant(), inv.getFremdschluessel()});
					try {
						if (rs.next()) {
							// Konflikt
							throw new ServiceException("Fremdschlüssel wird bereits für Inventar " + rs.getString(1).trim() + " verwendet.");
						} else
							throw new ServiceException("Fremdschlüssel kann nicht abgespeichert werden.");
					} finally {
						getSql().close(rs);
					}
				} else
					throw e;
			}
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	@Transactional
	public void deleteBewegung(User user, Bewegung bewegung) {}

}
