/*
 * Holds the client-side state for one inventory record and talks to the server through a remote
 * connection to search, open, edit and save it. searchInvList turns the session's search
 * selections into where and join clauses and pages through the results. getInvDaten then opens one
 * record: it aligns location and type fields with cached master data, reads the photo in pieces,
 * builds free fields, movements per rubric and history, and snapshots all of it so hasChanged and
 * cancelInv can compare or roll back. saveInventar, saveBewegung and sammelInventar write edits
 * back, sending photos and batch payloads in 32767-byte pieces. Most methods read fields set by
 * getInvDaten, so it must run first.
 */
package de.ixnovo.kaidroid.inventar;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.UserSession;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.client.freeitemsdef.FidMethods;
import de.ixnovo.Kai.client.select.FreeItemsRestriction;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutData;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.utils.comparator.InvComparator;
import de.ixnovo.Kai.utils.comparator.RubrikComparator;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.kaidroid.KaiDroidMethods;
import de.ixnovo.kaidroid.inventar.sonstiges.BewegungContext;
import de.ixnovo.kaidroid.inventar.sonstiges.SucheBewegungContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Each instance works on one current record at a time. reset clears only the per-record state;
 * search results, batch lists and the last operation code stay.
 */
public class KaiDroidInv {

	/**
	 * Operation codes sent as the second argument of server requests. The BEW_, MODE_ and OPE_DEL
	 * constants share the same strings, so IWRT, IUPD and IDEL mean the same whichever name is
	 * used.
	 */
	public static final String BEW_OPE_DEL = "IDEL";
	public static final String BEW_OPE_UPD = "IUPD";
	public static final String BEW_OPE_WRT = "IWRT";
	public static final String MODE_WRT = "IWRT";
	public static final String MODE_UPD = "IUPD";
	/**
	 * CHCK makes saveInventar return the server's message before any photo is written and before
	 * the record is pushed onto the session's inventory stack.
	 */
	public static final String OPE_CHECK = "CHCK";
	/**
	 * Modes for searchInvList. Start recreates the result list, the paging token and the total
	 * count; next appends the following page.
	 */
	public static final String INV_MODE_START = "INVSTART";
	public static final String INV_MODE_NEXT = "INVNEXT";
	public static final String OPE_DEL = "IDEL";
	/**
	 * Page sizes. readHistDaten and getBewDaten keep at most this many rows per call and show the
	 * more button only when a page is full.
	 */
	private final int MAX_HISTORIE_COUNT = 10;
	private final int MAX_BEW_COUNT = 10;

	/**
	 * Set only by the count query of a starting search; later pages leave it unchanged.
	 */
	private int totalRecordCount = 0;
	private DtaInv dtaInv;
	private byte[] fotoDaten;
	private ArrayList<DtaHisDetail> histDetails;
	/**
	 * Shared by compute, getInvDaten and refreshBewDaten. Each of them re-initialises it with a
	 * different free-item map, so it stays bound to whichever map was used last.
	 */
	private FormelParser formelParser = new FormelParser();
	private FormelParser mFormelParser;
	private Map<String, FreeItem> freeItems;
	private Map<String, FreeItem> origFreeItems;
	/**
	 * Free fields of the pattern record. ergaenzeMInv fills them and the copy loop in
	 * initMusterFelder reads them.
	 */
	private Map<String, FreeItem> mFreeItems;
	private Map<String, DtaRubrik> rubriken;
	private Map<String, DtaRubrik> rubrikenOhneBew;
	private DtaInv mInv;
	/**
	 * Snapshot taken near the end of getInvDaten. hasChanged compares against it, cancelInv
	 * restores from it, and saveInventar takes the system-assigned link fields from it.
	 */
	private DtaInv origInv;
	private byte[] origFotoDaten;
	/**
	 * Movement contexts keyed by the trimmed rubric key, one for each visible rubric whose
	 * bewegung flag is set.
	 */
	private Map<String, BewegungContext> bewegungen;
	private boolean histMorebutton;
	/**
	 * Paging position of the history query. completeInvContext starts it at a high key, and
	 * readHistDaten moves it to the timestamp of the last row it read.
	 */
	private B2DataElementKeyItem histToken;
	private ArrayList<DtaHis> historie;
	private DtaHis selectedHistorie;
	/**
	 * Paging position of the inventory search. A start search creates it and each page advances
	 * it.
	 */
	private B2DataElementKeyItem invToken;

	/**
	 * Master-data choices that initGrunddaten loads for the current record's parent keys. That
	 * method reassigns them, so these empty maps only show until the first load.
	 */
	private Map<String, DtaHType> hTypeMap = new TreeMap<String, DtaHType>();
	private Map<String, DtaUType> uTypeMap = new TreeMap<String, DtaUType>();
	private Map<String, DtaGebaeude> gebaeudeMap = new TreeMap<String, DtaGebaeude>();
	private Map<String, DtaEtage> etagenMap = new TreeMap<String, DtaEtage>();
	private Map<String, DtaRaum> raumMap = new TreeMap<String, DtaRaum>();
	private Map<String, DtaOrgEinheit> orgMap = new TreeMap<String, DtaOrgEinheit>();
	private Map<String, DtaBereich> berMap = new TreeMap<String, DtaBereich>();
	private Map<String, DtaMengenEinheit> uniMap = new TreeMap<String, DtaMengenEinheit>();

	/**
	 * Choices for the pattern selection, rebuilt in completeInvContext.
	 */
	private List<DtaInv> musterList;

	private Buchungskreis buckr;
	private DtaGebaeude gebaeude;
	private DtaEtage etage;
	private DtaRaum raum;
	private DtaHType hType;
	private DtaUType uType;
	private DtaMengenEinheit einheit;
	private DtaOrgEinheit orgEinheit;
	private DtaBereich bereich;

	private List<DtaInv> invList;
	private String opecod;

	private boolean userDarfOeffnen;
	private FormelFunctions formelFunctions;

	/**
	 * Batch settings. isEinzel chooses between one payload uploaded for anzahl copies and a list
	 * of records edited one by one; isFortlaufend and isMitInvnr control how numbers are sent.
	 */
	private boolean isEinzel;
	private int anzahl;
	private boolean isFortlaufend;
	private boolean isMitInvnr;
	private boolean isMitFremdsl;
	/**
	 * Parallel lists. Entry i of fotoListSammel is the photo of entry i of inventarListSammel, and
	 * fehlerSammel maps the same index to the server's error text.
	 */
	private List<DtaInv> inventarListSammel = new ArrayList<DtaInv>();
	private Map<Integer,String> fehlerSammel = new HashMap<Integer,String>();
	private List<byte[]> fotoListSammel = new ArrayList<byte[]>();

	private KaiDroidSessionData kaiData;
	private B2Connection con;
	private KaiDroidApplication kaiApp;

	/**
	 * Takes the session singleton and the remote connection from the application. It also sets the
	 * process-wide number formatter to GenericPattern10 before any search or batch call formats
	 * numbers.
	 */
	public KaiDroidInv(KaiDroidApplication app) {
		kaiApp = app;
		kaiData = KaiDroidSessionData.getInstance();
		con = kaiApp.getRemoteCon();
		InvNumFormatterFactory fmFactory = InvNumFormatterFactory
				.getInstance();
		fmFactory.setFormatter(GenericPattern10.class.getName());
		reset();
	}

	/**
	 * Clears only per-record state. Search results, master-data maps, the pattern list, batch
	 * lists and opecod stay. histToken gets a fresh key and histMorebutton starts true.
	 */
	public void reset() {
		dtaInv = null;
		fotoDaten = null;
		rubriken = null;
		rubrikenOhneBew = null;
		freeItems = null;
		mInv = null;
		bewegungen = null;
		historie = null;
		selectedHistorie = null;
		histDetails = null;
		origInv = null;
		origFotoDaten = null;
		origFreeItems = null;
		buckr = null;
		gebaeude = null;
		etage = null;
		raum = null;
		hType = null;
		uType = null;
		einheit = null;
		orgEinheit = null;
		bereich = null;
		histToken = new B2DataElementKeyItem(100);
		histMorebutton = true;
		formelFunctions = null;
	}

	/**
	 * Builds a where clause from the session selections and fetches one page of matching records
	 * through INVQRY/IQRY, appending it to invList. The server token in invToken carries the
	 * position between calls, so a next call must follow a start call.
	 */
	public void searchInvList(String mode) throws Exception {
		if (mode == INV_MODE_START) {
			invList = new ArrayList<DtaInv>();
			invToken = new B2DataElementKeyItem(100);
		}

		B3MessageQryRequest request = null;
		B3MessageQryResponse response = null;
		int retcode;

		StringBuffer where = new StringBuffer();
		// A number typed into the search matches either the inventory number or the foreign key.
		// Both conditions are or-ed inside one parenthesised group that starts with and.
		if (!kaiData.getSelects().getNummer().isContentEmpty()) {
			IInvNumFormatter fm = (IInvNumFormatter) InvNumFormatterFactory.getInstance()
					.getFormatter();
			B2DataElementStringItem searchNummer = new B2DataElementStringItem(fm.getSize());
			searchNummer.setDbFieldName(new DtaInv().pKey.nummer.getDbFieldName());
			searchNummer.setContent(kaiData.getSelects().getNummer()
					.toString());
			B2DataElementStringItem searchFremdsl = new B2DataElementStringItem(new DtaInv().data.fremdschluessel.extLen());
			searchFremdsl.setDbFieldName(new DtaInv().data.fremdschluessel.getDbFieldName());
			searchFremdsl.setContent(kaiData.getSelects()
					.getNummer().toString());
			where.append(" ");
			AbstractSql.appendToWhere(where, searchNummer, "=", "and (", false,
					30, false, "i");
			AbstractSql.appendToWhere(where, searchFremdsl, "=", "or", false,
					50, false, "i");
			where.append(")");
		} else {
			where.append(" ");
		}

		B2DataElementStringItem searchBez = new B2DataElementStringItem(new DtaInv().data.bez.extLen());
		searchBez.setDbFieldName(new DtaInv().data.bez.getDbFieldName());
		B2DataElementStringItem searchBesch = new B2DataElementStringItem(new DtaInv().data.beschreib.extLen());
		searchBesch.setDbFieldName(new DtaInv().data.beschreib.getDbFieldName());
		if (kaiData.getSelects().isChkBez())
			searchBez.setContent(kaiData.getSelects().getBez().toString());
		if (kaiData.getSelects().isChkBesch())
			searchBesch.setContent(kaiData.getSelects().getBez().toString());

		// The text search applies only when text was entered. With both boxes ticked, bez and
		// beschreib are or-ed in one group; otherwise only the ticked field is tested.
		if (!kaiData.getSelects().getBez().isContentEmpty()) {
			if (kaiData.getSelects().isChkBez()
					&& kaiData.getSelects().isChkBesch()) {
				where.append("and (");
				AbstractSql.appendToWhere(where, searchBez, "=", "", false,
						-1, true, "i");
				AbstractSql.appendToWhere(where, searchBesch, "=", "or", false,
						-1, true, "i");
				where.append(")");
			} else if (kaiData.getSelects().isChkBez()) {
				AbstractSql.appendToWhere(where, searchBez, "=", false, -1,
						true, "i");
			} else if (kaiData.getSelects().isChkBesch()) {
				AbstractSql.appendToWhere(where, searchBesch, "=", false, -1,
						true, "i");
			}
		}

		// Master-data selections become equality conditions on the i alias, added in this fixed
		// order.
		AbstractSql.appendToWhere(where, kaiData.getSelects().gethType().pKey.haupttyp, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getuType().pKey.untertyp, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getGebaeude().pKey.gebaeude, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getEtage().pKey.etage, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getRaum().pKey.raum, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getOrgEinheit().pKey.orgeinheit, "=", false, -1, true, true,"i");
		AbstractSql.appendToWhere(where, kaiData.getSelects().getBereich().pKey.bereich, "=", false, -1, true, true,"i");

		// Records whose number lies inside the template range are excluded from every search, so
		// template records never show in the list.
		String[] templateRange = Methods.getTemplateRange();
		where.append("and not (i.nummer>='" + templateRange[0]
				+ "' and i.nummer<='" + templateRange[1] + "') ");
		// Free-field restrictions compare against the column named suchfeld plus the field's
		// number. A multi-valued field is first flattened into a string item sized to its value.
		for (FreeItemsRestriction fiRestriction : kaiData.getSelects()
				.getRestrictions()) {
			if (fiRestriction.restriction != null
					&& fiRestriction.restriction.trim().length() > 0) {
				B2DataElementItem suchValue;
				if(fiRestriction.value1.getDataType().equals("Multi")) {
					StringBuffer concatMulti = new StringBuffer();
					concatMulti.append(fiRestriction.value1.getStringValue());
					suchValue = new B2DataElementStringItem(concatMulti.length());
					suchValue.fromExternalString(concatMulti.toString());
				}
				else
					suchValue = fiRestriction.value1.getDataItem();
				suchValue.setDbFieldName("suchfeld"
						+ fiRestriction.value1.getSuchfeldNr());
				AbstractSql.appendToWhere(where, suchValue,
						Methods.translateComparator(fiRestriction.restriction),
						true, 50, false, "i");
			}
			// An upper bound is added only when a second comparator and a non-empty second value
			// exist. The extra condition excludes rows whose search column equals the padded empty
			// string built by B2Convert.fill.
			if (fiRestriction.restriction2 != null
					&& fiRestriction.restriction2.trim().length() > 0
					&& fiRestriction.value2 != null
					&& !fiRestriction.value2.getDataItem().isContentEmpty()) {
				fiRestriction.value2.getDataItem().setDbFieldName(
						"suchfeld" + fiRestriction.value2.getSuchfeldNr());
				AbstractSql.appendToWhere(where, fiRestriction.value2
						.getDataItem(), "<=", true, 50, false, "i");
				where.append(" and ");
				where.append(fiRestriction.value2.getDataItem().getDbFieldName());
				where.append("<>'");
				where.append(B2Convert.fill("", 50));
				where.append("'");

			}
		}

		// The date range, list type, status and the movement join from getBewegungenJoin travel in
		// the search key alongside the where clause.
		request = MessageFactory.newQryReq(MessageFactory.qryInvReq);
		response = MessageFactory.newQryResp(MessageFactory.qryInvResp);

		((DtaInvSKey01) request.sKey).manHH.copyFrom(kaiApp.getManHH());
		((DtaInvSKey01) request.sKey).kennzDatumVon.setContent(kaiData
				.getSelects().getKennzVon());
		((DtaInvSKey01) request.sKey).datumVon.copyFrom(kaiData.getSelects()
				.getVon());
		((DtaInvSKey01) request.sKey).kennzDatumBis.setContent(kaiData
				.getSelects().getKennzBis());
		((DtaInvSKey01) request.sKey).datumBis.copyFrom(kaiData.getSelects()
				.getBis());

		((DtaInvSKey01) request.sKey).listArt.setContent(kaiData.getSelects().getArtAnz());
		((DtaInvSKey01) request.sKey).status.setContent(kaiData.getSelects().getStatus());

		((DtaInvSKey01) request.sKey).joinKlausel.fromExternalString(getBewegungenJoin());

		((DtaInvSKey01) request.sKey).whereKlausel.fromExternalString(where
				.toString());
		request.token.copyFrom(invToken);

		retcode = con.anfragen3("INVQRY", "IQRY", request,
				response);
		if (retcode != 0)
			throw new RuntimeException(con.getMessage());
		// Rows become keys of a TreeMap ordered by InvComparator, so each page is sorted and rows
		// the comparator treats as equal appear once. invToken takes the response token only when
		// at least one row came back.
		Map<DtaInv, DtaInv> anfang = new TreeMap<DtaInv, DtaInv>(
				new InvComparator());
		for (int i = 0; i < response.count.getContent(); i++) {
			anfang.put((DtaInv) response.getZeile(i).clone(), null);
			invToken.copyFrom(response.token);
		}
		invList.addAll(anfang.keySet());

		// Only a starting search asks for the total. It resends the same request with CNT and
		// reads the count from the first row.
		if (mode == INV_MODE_START) {
			response = MessageFactory
					.newQryResp(MessageFactory.qryCountResp);
			retcode = con.anfragen3("INVQRY", "CNT",
					request, response);

			if (retcode != 0)
				throw new RuntimeException(con.getMessage());
			totalRecordCount = ((DtaCountData) response.getZeile(0)).count
					.getContent();
		}
	}

	/**
	 * Builds an inner join against a distinct subquery on bewcolvalue, which keeps only inventory
	 * numbers that have at least one matching movement value. It returns an empty string when no
	 * movement search is set or no restriction has a value, so the query then has no join.
	 */
	private String getBewegungenJoin() throws Exception {
		StringBuilder where = new StringBuilder();

		if (kaiData.getSelects().getBewegungen() != null
				&& !kaiData.getSelects().getBewegungen().isEmpty()) {

			StringBuilder valueWhere = new StringBuilder();

			// Freifelder
			for (SucheBewegungContext context : kaiData.getSelects()
					.getBewegungen()) {
				for (FreeItemsRestriction restriction : context
						.getRestrictions()) {

					// A restriction counts only when its free-item definition, comparator and
					// first value are all present. Each one that counts adds rubrik, name and
					// value conditions followed by ' or '.
					if (restriction.dtaFreeItem != null
							&& restriction.restriction != null
							&& (restriction.value1 != null)
							&& !restriction.value1.isEmpty()) {

						valueWhere.append("rubrik='");
						valueWhere.append(context.getRubrik().pKey.rubrik
								.getContent().trim());
						valueWhere.append("' and ");

						valueWhere.append("name='");
						valueWhere
								.append(restriction.dtaFreeItem.pKey.name
										.getContent().trim());
						valueWhere.append("' and ");

						// Date items use their stored content instead of toString; trailing blanks
						// are dropped in both cases.
						String von = B2Convert
								.withoutTrailingBlanks((restriction.value1
										.getDataItem() instanceof B2DataElementDateItem) ? (((B2DataElementDateItem) restriction.value1
										.getDataItem()).getContent())
										: restriction.value1.getDataItem()
												.toString());

						appendSqlRestiction(valueWhere, "value",
								restriction.restriction, von);

						if (restriction.restriction2 != null
								&& restriction.restriction2.trim().length() > 0
								&& (restriction.value2 != null)
								&& !restriction.value2.isEmpty()) {
							valueWhere.append("and ");

							String bis = B2Convert
									.withoutTrailingBlanks((restriction.value2
											.getDataItem() instanceof B2DataElementDateItem) ? (((B2DataElementDateItem) restriction.value2
											.getDataItem()).getContent())
											: restriction.value2.getDataItem()
													.toString());

							// The range is checked on the compare strings. If bis sorts before
							// von, both items get the attribute X and the search aborts with a
							// message for a date or a number, depending on the data type.
							if (restriction.value2.getDataItem()
									.toCompareString()
									.compareTo(
											restriction.value1.getDataItem()
													.toCompareString()) < 0) {
								restriction.value1.getDataItem().setFAttribut('X');
								restriction.value2.getDataItem().setFAttribut('X');
								if (restriction.dtaFreeItem.data.datatyp
										.getContent().trim().equals("Datum"))
									throw new Exception(
											"Bis-Datum liegt vor Von-Datum.");
								else
									throw new Exception(
											"Bis-Zahl liegt vor Von-Zahl.");
							}

							appendSqlRestiction(valueWhere, "value",
									restriction.restriction2, bis);
						}
						// The trailing ' or ' is cut off below by dropping the last four
						// characters. Example: rubric R, name N and von 5 give rubrik='R' and
						// name='N' and value>='5', wrapped in ( ) b and joined on mandant,
						// haushalt and nummer.
						valueWhere.append(" or ");
					}
				}
			}

			if (valueWhere.length() > 0) {

				where.append("inner join ");

				where.append("(");
				where.append("select distinct mandant,haushalt,nummer");
				where.append(" from ");
				where.append("bewcolvalue");
				where.append(" where ");
				where.append("mandant='");
				where.append(kaiApp.getManHH().getMandant().trim());
				where.append("' and ");

				// With Buchungskreis 0000 no haushalt condition is added, so values of every
				// haushalt of the mandant match.
				if (!kaiApp.getManHH().getBucKr().equals("0000")) {
					where.append("haushalt='");
					where.append(kaiApp.getManHH().getBucKr().trim());
					where.append("' and ");
				}

				where.append(" (");
				where.append(valueWhere.substring(0,
						valueWhere.length() - 4));
				where.append(")) b ");

				where.append("on i.mandant=b.mandant and i.haushalt=b.haushalt and i.nummer=b.nummer");

			}
		}

		return where.toString();
	}

	/**
	 * The upper flag wraps the column in LOWER(...). This matches the lower-cased value that
	 * appendSqlRestiction puts into its like pattern.
	 */
	private void appendSqlAttribut(StringBuilder buffer, String attribut,
			boolean upper) {
		if (upper) {
			buffer.append("LOWER(");
		}
		buffer.append(attribut);
		if (upper) {
			buffer.append(")");
		}
	}

	/**
	 * Comparator codes: '=  ' (an equals sign and two blanks) gives a case-insensitive substring
	 * match, von gives >=, and any other code gives <=. Single quotes are doubled before the value
	 * goes between quotes. Example: O'Neil with '=  ' becomes LOWER(value) like '%o''neil%'.
	 */
	private void appendSqlRestiction(StringBuilder buffer, String freiAtr,
			String restriction, String wert) {
		boolean isUpper = "=  ".equals(restriction);

		appendSqlAttribut(buffer, freiAtr, isUpper);

		// Ein ' durch ein '' ersetzen.
		wert = wert.replaceAll("'", "''");

		if ("=  ".equals(restriction)) {
			buffer.append(" like "
					+ "'%"
					+ B2Convert.withoutTrailingBlanks(wert
							.toLowerCase()) + "%'");
		} else if ("von".equals(restriction)) {
			buffer.append(">=" + "'" + wert + "'");
		} else {
			buffer.append("<=" + "'" + wert + "'");
		}
	}

	/**
	 * Entry point for opening a record. In update mode it first reloads the record through INVGET,
	 * using IRFR when readCache is set and IANZ otherwise, and writes it into the caller's object.
	 * The caller's inv becomes dtaInv itself, so later edits change that object.
	 */
	public void getInvDaten(String opecod, DtaInv inv, boolean readCache) throws Exception {
		int retcode;

		if (opecod.equals(KaiDroidInv.MODE_UPD)) {
			B3MessageGetRequest request = MessageFactory
					.newGetReq(MessageFactory.getInvReq);
			B3MessageGetResponse response = MessageFactory
					.newGetResp(MessageFactory.getInvResp);

			request.pKey.copyFrom(inv.pKey);

			retcode = con.anfragen3("INVGET",
					readCache ? "IRFR" : "IANZ", request,
					response);

			if (retcode != 0)
				throw new Exception(con.getMessage());
			inv.copyFrom(response.data);
		}
		// reset runs after the reload but before opecod and dtaInv are set, so everything built
		// below belongs to the record being opened.
		reset();
		this.opecod = opecod;

		dtaInv = inv;

		formelFunctions = new FormelFunctions(RemoteServiceProvider.getInstance(), getUser().getUser(), getUser().getBuckr())
				.setInv(getDtaInv()).setInv(dtaInv);
		if (opecod.equals(KaiDroidInv.MODE_WRT)) {
			// Only new records ask the server about their number; see checkNummer.
			checkNummer();
		}
		completeInvContext();

		// readFotoDaten returns null when the server reports no photo.
		fotoDaten = readFotoDaten(dtaInv.pKey);

		refreshDtaInvFreeItems();

		// Vorbelegungen eintragen, spaeter zum Vergleichen holen
		origInv = new DtaInv();
		// The snapshot is taken after completeInvContext has aligned the master-data fields, so
		// those corrections do not count as user changes in hasChanged.
		origInv.copyFrom(dtaInv);

		origFotoDaten = fotoDaten == null ? null : fotoDaten.clone();

		origFreeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), origInv, null);

		// Formulas are computed on the snapshot's free fields first; compute then rebinds the
		// shared parser to the working free fields. The same XML from the snapshot goes into both
		// records, so their freeItemsData start out equal.
		formelParser.init(origFreeItems, formelFunctions);
		formelParser.computeAllFormeln(false);
		compute();

		origInv.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(origFreeItems, rubriken));

		dtaInv.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(origFreeItems, rubriken));

		// Right 2 of the user session sets isUserDarfOeffnen.
		userDarfOeffnen = kaiApp.getUserSession().granted(2);
	}


	/**
	 * Sends INVGET/INUM for the new record's key; a failing return code stops the record from
	 * opening. The returned key replaces the local one only when a number was typed, so a blank
	 * number stays blank.
	 */
	private void checkNummer() throws Exception {
		int retcode;
		B3MessageGetRequest request = MessageFactory
				.newGetReq(MessageFactory.getInvReq);
		B3MessageGetResponse response = MessageFactory
				.newGetResp(MessageFactory.getInvNumResp);

		request.pKey.copyFrom(dtaInv.pKey);

		retcode = con.anfragen3("INVGET",
				"INUM", request, response);

		if (retcode != 0)
			throw new Exception(con.getMessage());

		// Nur bei gesetzter Nummer den Schluessel aus der Antwort uebernehmen.
		if (!dtaInv.pKey.nummer.getContent().trim().isEmpty())
			dtaInv.pKey.copyFrom(response.data);
	}

	/**
	 * Rebuilds everything derived from dtaInv, and the order matters. Master data is aligned first
	 * because free fields and rubrics depend on the main and sub type. Rubric visibility needs
	 * freeItems and formelFunctions, and getMuster reads opecod, which getInvDaten sets before
	 * calling here. deleteInvSammel also calls this after restoring a record.
	 */
	public void completeInvContext() throws FreeItemException,
			CloneNotSupportedException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {

		buckr = RemoteServiceProvider.getInstance().getMandantenService()
				.getBuchungskreis(kaiApp.getUserSession().getUser(),
						dtaInv.pKey.manHH.getMandant().trim(),
						dtaInv.pKey.manHH.getBucKr().trim());

		initGrunddaten();

		freeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), dtaInv, null);

		rubriken = getRubrikMap();

		// Rubrics without movements keep the position order of rubriken.
		rubrikenOhneBew = new LinkedHashMap<String, DtaRubrik>();
		for (DtaRubrik rubrik : rubriken.values()) {
			if (rubrik.data.bewegung.isFalse()) {
				rubrikenOhneBew.put(rubrik.pKey.rubrik.toString().trim(),
						rubrik);
			}
		}

		compute();

		// muster Inventarnummer
		mInv = getNewMusInv();

		// Historie und Muster
		histToken = new B2DataElementKeyItem(100);
		// History paging starts from this high key, and historie starts empty; getHistDaten fills
		// it page by page.
		histToken.setContent("999999999999999999");
		historie = new ArrayList<DtaHis>();
		
		initMusterList();

		// A movement context is created for each visible rubric whose bewegung flag is set.
		bewegungen = new TreeMap<String, BewegungContext>();

		for (DtaRubrik rubrik : rubriken.values()) {
			if (rubrik.data.bewegung.getContent()) {
				String rubKey = rubrik.pKey.rubrik.toExternalString().trim();
				BewegungContext context = initBewegungContext(rubKey);
				bewegungen.put(rubKey, context);
			}
		}
	}

	/**
	 * The same rule applies to each master-data field. Load the choices for the parent key from
	 * the cache. If there is exactly one, take it whatever the field held; otherwise look up the
	 * field's current value. A miss clears the field and a hit writes the cached key back.
	 * Example: with a single building B1 and an empty gebaeude field, the field becomes B1 and
	 * floors are then loaded for B1.
	 */
	private void initGrunddaten() {

		gebaeudeMap = ((GebaeudeCache) kaiApp.getCacheManager()
				.get(GebaeudeCache.class))
				.getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);

		if (gebaeudeMap.size() == 1) {
			gebaeude = gebaeudeMap.get(gebaeudeMap.keySet().iterator().next());
		} else {
			gebaeude = gebaeudeMap.get(dtaInv.data.gebaeude.toString());
		}
		if (gebaeude == null) {
			dtaInv.data.gebaeude.setContent("");
		} else {
			dtaInv.data.gebaeude.copyFrom(gebaeude.pKey.gebaeude);
		}

		// Floors are loaded for the building key now stored in dtaInv, so this step must follow
		// the building step. Likewise rooms follow floors, sub types follow main types, and areas
		// follow organisational units.
		etagenMap = ((EtageCache) kaiApp.getCacheManager().get(
				EtageCache.class)).getAll(KeyConverter.getGebaudeKey(dtaInv), CacheFilterModes.FLAT);
		if (etagenMap.size() == 1)
			etage = etagenMap.get(etagenMap.keySet().iterator().next());
		else
			etage = etagenMap.get(dtaInv.data.etage.toString());
		if (etage == null) {
			dtaInv.data.etage.setContent("");
		} else {
			dtaInv.data.etage.copyFrom(etage.pKey.etage);
		}

		raumMap = ((RaumCache) kaiApp.getCacheManager().get(RaumCache.class))
				.getAll(KeyConverter.getEtageKey(dtaInv), CacheFilterModes.FLAT);
		if (raumMap.size() == 1)
			raum = raumMap.get(raumMap.keySet().iterator().next());
		else
			raum = raumMap.get(dtaInv.data.raum.toString());
		if (raum == null) {
			dtaInv.data.raum.setContent("");
		} else {
			dtaInv.data.raum.copyFrom(raum.pKey.raum);
		}

		hTypeMap = ((HTypenCache) kaiApp.getCacheManager().get(HTypenCache.class))
				.getAll(dtaInv.pKey.manHH, CacheFilterModes.FLAT);
		if (hTypeMap.size() == 1) {
			hType = hTypeMap.get(hTypeMap.keySet().iterator().next());
		} else {
			hType = hTypeMap.get(dtaInv.data.hauptTyp.toString());
		}
		if (hType == null) {
			dtaInv.data.hauptTyp.setContent("");
		} else {
			dtaInv.data.hauptTyp.copyFrom(hType.pKey.haupttyp);
		}

		uTypeMap = ((UTypenCache) kaiApp.getCacheManager().get(UTypenCache.class))
				.getAll(KeyConverter.getHTypeKey(dtaInv), CacheFilterModes.FLAT);

		if (uTypeMap.size() == 1) {
			uType = uTypeMap.get(uTypeMap.keySet().iterator().next());
		} else {
			uType = uTypeMap.get(dtaInv.data.unterTyp.toString());
		}
		if (uType == null) {
			dtaInv.data.unterTyp.setContent("");
		} else {
			dtaInv.data.unterTyp.copyFrom(uType.pKey.untertyp);
		}

		// OrgEinheit
		orgMap = ((OrgeinheitCache) kaiApp.getCacheManager().get(
				OrgeinheitCache.class)).getAll(dtaInv.pKey.manHH,
				CacheFilterModes.FLAT);
		if (orgMap.size() == 1)
			orgEinheit = orgMap.get(orgMap.keySet().iterator().next());
		else
			orgEinheit = orgMap.get(dtaInv.data.orgEinheit.toString());
		if (orgEinheit == null) {
			dtaInv.data.orgEinheit.setContent("");
		} else {
			dtaInv.data.orgEinheit.copyFrom(orgEinheit.pKey.orgeinheit);
		}

		// bereich
		berMap = ((BereichCache) kaiApp.getCacheManager().get(BereichCache.class))
				.getAll(KeyConverter.getOrgeinheitKey(dtaInv), CacheFilterModes.FLAT);

		if (berMap.size() == 1)
			bereich = berMap.get(berMap.keySet().iterator().next());
		else
			bereich = berMap.get(dtaInv.data.bereich.toString());
		if (bereich == null) {
			dtaInv.data.bereich.setContent("");
		} else {
			dtaInv.data.bereich.copyFrom(bereich.pKey.bereich);
		}

		// einheit
		uniMap = ((MengeneinheitCache) kaiApp.getCacheManager().get(
				MengeneinheitCache.class)).getAll(dtaInv.pKey.manHH,
				CacheFilterModes.FLAT);

		if (uniMap.size() == 1) {
			einheit = uniMap.get(uniMap.keySet().iterator().next());
		} else {
			einheit = uniMap.get(dtaInv.data.einheit.toString());
		}
		if (einheit == null) {
			dtaInv.data.einheit.setContent("");
		} else {
			dtaInv.data.einheit.copyFrom(einheit.pKey.einheit);
		}
	}
	
	/**
	 * Reads the photo in pieces through FOTOGET/IGET. Return code 1 on the first call means no
	 * photo and gives null; any other nonzero code throws. Each piece is appended, and the next
	 * request names the file from the first response and asks from the current total length, until
	 * a piece comes back empty. Example: with pieces of 32767 and 100 bytes, the third request
	 * asks from 32867, gets nothing, and 32867 bytes are returned.
	 */
	private byte[] readFotoDaten(DtaInvPKey pKey) {
		int retcode;
		byte[] fotoDaten = new byte[0];
		
		B3MessageGetRequest reqGetItem = MessageFactory
				.newGetReq(MessageFactory.getFotoReq);
		B3MessageGetResponse respGetItem = MessageFactory
				.newGetResp(MessageFactory.getFotoResp);
		
		((DtaInvFotoGetReq) reqGetItem.pKey).pKey.copyFrom(pKey);
		
		retcode = this.con.anfragen3("FOTOGET",
				"IGET", reqGetItem, respGetItem);
		
		if(retcode==1)
			return null;
		
		if (retcode != 0)
			throw new RuntimeException(this.con.getMessage());
		
		B2DataElementStringItem fileName = new B2DataElementStringItem(255);
		fileName.copyFrom(((DtaInvFotoGetResp) respGetItem.data).fileName);
		
		byte [] data = ((DtaInvFotoGetResp) respGetItem.data).data.daten
				.getByteContent();
		while (data.length > 0) {
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();			
			try {
				bos.write(fotoDaten);
				bos.write(data);
				fotoDaten = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
			
			int readOfs = fotoDaten.length;
			
			reqGetItem = MessageFactory.newGetReq(MessageFactory.getFotoReq);
			respGetItem = MessageFactory.newGetResp(MessageFactory.getFotoResp);
			
			((DtaInvFotoGetReq) reqGetItem.pKey).pKey.copyFrom(pKey);
			((DtaInvFotoGetReq) reqGetItem.pKey).fileName.copyFrom(fileName);
			((DtaInvFotoGetReq) reqGetItem.pKey).pos.setContent("" + readOfs);
			
			retcode = this.con.anfragen3("FOTOGET",
					"IGET", reqGetItem, respGetItem);
			
			if (retcode != 0)
				throw new RuntimeException(this.con.getMessage());
			

			data = ((DtaInvFotoGetResp) respGetItem.data).data.daten
					.getByteContent();
		}
		
		return fotoDaten;
	}

	/**
	 * Sorts all cached rubrics of the mandant by position. It keeps those that have free-field
	 * definitions for the record's main and sub type and whose computed visibility is not N. The
	 * LinkedHashMap keeps that order, keyed by the trimmed rubric key.
	 */
	private Map<String, DtaRubrik> getRubrikMap() throws FreeItemException,
			CloneNotSupportedException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		Map<String, DtaRubrik> retval = new LinkedHashMap<String, DtaRubrik>();

		Collection<DtaRubrik> rubrikenOriginal = kaiApp.getCacheManager()
				.get(RubrikCache.class)
				.getAll(dtaInv.pKey.manHH)
				.values();

		TreeSet<DtaRubrik> treeSet = new TreeSet<DtaRubrik>(new RubrikComparator("Position"));
		treeSet.addAll(rubrikenOriginal);

		for (DtaRubrik rubrik : treeSet) {
			if (!FidMethods.getFreeItemsDef(kaiApp
					.getCacheManager(), dtaInv.pKey.manHH.mandant.toString(),
					dtaInv.pKey.manHH.haushalt.toString(),
					dtaInv.data.hauptTyp.toString(),
					dtaInv.data.unterTyp.toString(), rubrik.pKey.rubrik
							.toString()).isEmpty()) {
				if (!Methods
						.calcRubrikSichtbarkeit(
								formelFunctions,
								rubrik,
								freeItems).equalsIgnoreCase("N"))
					retval.put(rubrik.pKey.rubrik.toString().trim(), rubrik);
			}
		}

		return retval;
	}

	/**
	 * Writes only non-empty free fields into the record's XML field.
	 */
	private void refreshDtaInvFreeItems() {
		dtaInv.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(
				FidMethods.removeEmptyFreeItems(freeItems), rubriken));
	}

	/**
	 * Rebinds the shared parser to the working free fields and evaluates every formula.
	 */
	private void compute() {
		formelParser.init(freeItems, formelFunctions);
		formelParser.computeAllFormeln(false);
	}

	/**
	 * Builds the pattern record's free fields and evaluates their formulas with a separate parser
	 * bound to mInv, leaving the working parser untouched. mInv must be set; initMusterFelder
	 * reads the result.
	 */
	public void ergaenzeMInv() throws FreeItemException {
		mFreeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), mInv, null);
		mFormelParser = new FormelParser();
		mFormelParser.init(mFreeItems, new FormelFunctions(RemoteServiceProvider.getInstance(),
				kaiApp.getUserSession().getUser(), kaiApp.getUserSession().getBuckr()).setInv(mInv));
		mFormelParser.computeAllFormeln(false);
	}

	/**
	 * Applies the pattern named in invMuster to the working record. A template-range pattern
	 * supplies only bez and einheit, plus description and photo for new records. Any other pattern
	 * replaces the whole data part except the link and foreign-key fields. Afterwards free-field
	 * values are copied from mFreeItems, which ergaenzeMInv must have filled.
	 */
	public void initMusterFelder() throws FreeItemException {
		// muster Inventarnummer
		getNewMusInv();

		// kein Muster
		if (mInv == null || dtaInv.data.invMuster.isContentEmpty())
			return;

		boolean inTemplateRange = Methods.isInTemplateRange(dtaInv.data.invMuster.toString());

		// Templatebereich
		if (inTemplateRange) {

			// Bezeichnung und Einheit aus Mustersatz uebernehmen
			dtaInv.data.bez.copyFrom(mInv.data.bez);

			dtaInv.data.einheit.copyFrom(mInv.data.einheit);
			// Beschreibung und Foto nur bei Neuanlage
			if (opecod == MODE_WRT) {
				dtaInv.data.beschreib.copyFrom(mInv.data.beschreib);
				if (Settings.getInstance().isFotosEnabled()) {

					// Foto holen
					fotoDaten = readFotoDaten(mInv.pKey);

					dtaInv.data.withFoto
							.setContent(fotoDaten == null ? false : true);
				}
			}
		} else {
			String gebaeudeMusNr = mInv.data.gebaeude.toString();
			String etageMusNr = mInv.data.etage.toString();
			String raumMusNr = mInv.data.raum.toString();
			String orgEinMusNr = mInv.data.orgEinheit.toString();
			String bereichMusNr = mInv.data.bereich.toString();

			Map<String, DtaRubrik> map = kaiApp.getCacheManager().get(
					RubrikCache.class).getAll(dtaInv.pKey.manHH,
					CacheFilterModes.FLAT);
			// Current free-field values are saved as XML against all rubrics before the data copy
			// changes the types. They are then loaded into the free fields rebuilt for the copied
			// types.
			String freeItemsXml = FreeItem.freeItemsToXMLString(freeItems, map);
			// alle daten erstmal von muster holen
			dtaInv.data.copyFrom(mInv.data);
			// dann Anlagen- und Koppeldaten leer machen
			dtaInv.data.abinummer.setContent("");
			// The application, asset key and batch values and the coupling flag are cleared, so
			// the pattern's values for them are not taken over.
			dtaInv.data.applid.fromExternalString("");
			dtaInv.data.anlkey.fromExternalString("");
			dtaInv.data.batchnum.fromExternalString("");
			dtaInv.data.iskoppelnummer.setFalse();
			// dann fremdschluessel leer machen
			dtaInv.data.fremdschluessel.setContent("");

			// dann Ortsdaten des Musters setzen
			dtaInv.data.gebaeude.setContent(gebaeudeMusNr);
			dtaInv.data.etage.setContent(etageMusNr);
			dtaInv.data.raum.setContent(raumMusNr);
			dtaInv.data.orgEinheit.setContent(orgEinMusNr);
			dtaInv.data.bereich.setContent(bereichMusNr);

			freeItems = FidMethods.getFreeItems(kaiApp.getCacheManager(), dtaInv, null);
			FreeItem.xmlStringToFreeItems(freeItemsXml, freeItems);
			formelParser.init(freeItems, new FormelFunctions(RemoteServiceProvider.getInstance(),
							kaiApp.getUserSession().getUser(), kaiApp.getUserSession()
									.getBuckr()).setInv(dtaInv));
			formelParser.computeAllFormeln(false);

			if (Settings.getInstance().isFotosEnabled()) {

				// Foto holen
				fotoDaten = readFotoDaten(mInv.pKey);

				dtaInv.data.withFoto.setContent(fotoDaten == null ? false
						: true);
			}

			// If the copied data carries no pattern number, mInv becomes an empty record.
			if (dtaInv.data.invMuster.isContentEmpty())
				mInv = new DtaInv();
		}

		// Ggf. Freifelder uebernehmen
		Iterator<String> iterator = freeItems.keySet().iterator();
		while (iterator.hasNext()) {
			String itemName = iterator.next();
			FreeItem freeItem = freeItems.get(itemName);
			FreeItem mFreeItem = mFreeItems.get(itemName);
			if (mFreeItem == null)
				continue;
			// Copy rule: musterFlag H always copies, W copies only for a new record, and a pattern
			// outside the template range copies every field. Example: a W field on an existing
			// record with a template pattern keeps its own value.
			if (freeItem.getMusterFlag().equals("H")
					|| (freeItem.getMusterFlag().equals("W") && opecod == MODE_WRT)
					|| !inTemplateRange) {
				for (int i = 0; i < freeItem.getDataItemCount(); i++)
					freeItem.getDataItem(i)
							.copyFrom(mFreeItem.getDataItem(i));
			}
		}
	}

	/**
	 * Index 0 holds an empty DtaInv ahead of the patterns returned by getMuster.
	 */
	private void initMusterList() {
		musterList = new ArrayList<DtaInv>();
		musterList.add(new DtaInv());
		musterList.addAll(getMuster().values());
	}

	/**
	 * Pages through MUSQRY/IQRY for the record's mandant, main type and sub type, keyed by number.
	 * Any error code throws. For new records the session's inventory stack comes first, and server
	 * patterns with the same number replace those entries in place, because a LinkedHashMap keeps
	 * the first insertion order.
	 */
	private Map<String, DtaInv> getMuster() {
		Map<String, DtaInv> retval = new LinkedHashMap<String, DtaInv>();
		int retcode;
		B3MessageQryRequest reqQryItems = MessageFactory
				.newQryReq(MessageFactory.qryMusReq);
		B3MessageQryResponse resQryItems = MessageFactory
				.newQryResp(MessageFactory.qryInvResp);

		((DtaUTypePKey) reqQryItems.sKey).hauptTypeKey.manHH
				.copyFrom(dtaInv.pKey.manHH);
		((DtaUTypePKey) reqQryItems.sKey).hauptTypeKey.haupttyp
				.copyFrom(dtaInv.data.hauptTyp);
		((DtaUTypePKey) reqQryItems.sKey).untertyp
				.copyFrom(dtaInv.data.unterTyp);

		retcode = this.con.anfragen3("MUSQRY",
				"IQRY", reqQryItems, resQryItems);

		while ((retcode == 0)
				&& (resQryItems.count.getContent() != 0)) {
			for (int i = 0; i < resQryItems.count.getContent(); i++) {
				DtaInv inv = new DtaInv();
				inv.copyFrom(resQryItems.getZeile(i));

				retval.put(inv.pKey.nummer.toString(), inv);
			}
			// A page shorter than the response's row capacity is the last one, so no further
			// request is sent.
			if (resQryItems.count.getContent() < resQryItems.zeile.length)
				break;
			reqQryItems.token.copyFrom(resQryItems.token);
			retcode = this.con.anfragen3("MUSQRY",
					"IQRY", reqQryItems, resQryItems);
		}
		if (retcode != 0) {
			throw new RuntimeException(con.getMessage());
		}

		if (opecod.equals(MODE_WRT)) {
			Map<String, DtaInv> stapel = new LinkedHashMap<String, DtaInv>(
					kaiData.getInventarStack());
			stapel.putAll(retval);
			return stapel;
		}
		return retval;
	}

	/**
	 * Reads the pattern record named by invMuster within the same mandant. Returns null when no
	 * pattern is set and throws, naming the pattern, when the read fails.
	 */
	private DtaInv getNewMusInv() {

		if (dtaInv.data.invMuster.isContentEmpty())
			return null;

		int retcode;
		B3MessageGetRequest reqGetItem = MessageFactory
				.newGetReq(MessageFactory.getInvReq);
		B3MessageGetResponse respGetItem = MessageFactory
				.newGetResp(MessageFactory.getInvResp);

		((DtaInvPKey) reqGetItem.pKey).manHH.copyFrom(dtaInv.pKey.manHH);
		((DtaInvPKey) reqGetItem.pKey).nummer.copyFrom(dtaInv.data.invMuster);

		retcode = con.anfragen3("INVGET", "IANZ", reqGetItem, respGetItem);

		if (retcode != 0)
			throw new RuntimeException("Muster " + dtaInv.data.invMuster.toString() + " nicht vorhanden.");
				
		DtaInv musInv = new DtaInv();
		musInv.copyFrom(respGetItem.data);
		return musInv;
	}

	/**
	 * Creates a movement context with an empty data list and an empty last key. The context is put
	 * into bewegungen only after this returns, so the refreshBewDaten call inside initSelectedItem
	 * does not find it yet and computes no formulas at this point.
	 */
	private BewegungContext initBewegungContext(String rubKey)
			throws FreeItemException {
		BewegungContext retval = new BewegungContext();
		retval.setRubrik(rubKey);

		retval.setFreeItems(readBewFreeItems(rubKey));

		retval.setDaten(new ArrayList<>());
		retval.setLastAnfragenKey(new DtaBewegungenPKey());

		initSelectedItem(retval);

		retval.setBewMoreButton(false);

		return retval;
	}

	/**
	 * Replaces the selected movement with a fresh group item built from the context's free fields
	 * around an empty DtaBewegungen, then recomputes its formulas through refreshBewDaten.
	 */
	public void initSelectedItem(BewegungContext context) {

		DtaBewegungen bPKey = new DtaBewegungen();
		context.setSelectedItem(Methods.createNewBewegungGroupItem(context
				.getFreeItems().values(), bPKey, false));
		refreshBewDaten(context.getRubrik());
	}

	/**
	 * Creates the free fields of one movement rubric, keyed for sorting by a four-character
	 * position key followed by the name; fields without a positive position use 1000. For records
	 * in the template range, fields flagged N and fields of category Formel or Werte2 are left
	 * out. Other records keep every field.
	 */
	private SortedMap<String, FreeItem> readBewFreeItems(String rubrik)
			throws FreeItemException {
		SortedMap<String, FreeItem> retval = new TreeMap<String, FreeItem>();

		B2DataElementStringItem search = new B2DataElementStringItem(
				new DtaRubrik().pKey.rubrik.extLen());
		search.setContent(rubrik);

		Map<String, FreeItem> bFreeItems = FidMethods.createFreeItems(kaiApp
				.getCacheManager(), kaiApp.getUserSession().getMandantString(),
				dtaInv.pKey.manHH.getBucKr(), dtaInv.data.hauptTyp
				.toExternalString(), dtaInv.data.unterTyp
				.toExternalString(), search.toExternalString());

		for (FreeItem freeItem : bFreeItems.values()) {
			if (!Methods.isInTemplateRange(dtaInv.pKey.nummer.toString())
					|| !(freeItem.getMusterFlag().equals("N")
							|| freeItem.getKategorie().equals("Formel") || freeItem
							.getKategorie().equals("Werte2"))) {
				B2DataElementKeyItem pos = new B2DataElementKeyItem(4, '3',
						'0', 1, false, false);
				if (freeItem.getPosition() > 0) {
					pos.fromExternalString("" + freeItem.getPosition());
				} else {
					pos.fromExternalString("1000");
				}

				retval.put(pos + freeItem.getName(), freeItem);
			}
		}
		return retval;
	}

	/**
	 * Loads one page of movements for a rubric. With refreshNecessary false the list is emptied
	 * and paging restarts from the record's key with lfdnr 99999999. With true the query continues
	 * after the last key of the previous page.
	 */
	public void getBewDaten(String rubKey,boolean refreshNecessary) {
		B3MessageQryRequest reqQryItems = null;
		B3MessageQryResponse resQryItems = null;

		BewegungContext context = bewegungen.get(rubKey);

		if (!refreshNecessary) {
			context.setDaten(new ArrayList<>());
			DtaBewegungenPKey lastKey = new DtaBewegungenPKey();
			lastKey.invPKey.copyFrom(dtaInv.pKey);
			lastKey.lfdnr.setContent(99999999);
			context.setLastAnfragenKey(lastKey);
		}

		reqQryItems = MessageFactory.newQryReq(MessageFactory.qryBewReq);
		resQryItems = MessageFactory.newQryResp(MessageFactory.qryBewResp);

		// Suchelement mit allen Freifeldern der Bewegung
		B3AbstractDataGroupItem baseItem = Methods
				.createNewBewegungGroupItem(bewegungen.get(rubKey)
						.getFreeItems().values(), null, false);
		// zusaetzlich den PKey der Bewegung unter einem lokalen Namen ablegen
		DtaBewegungen bPKey = new DtaBewegungen();
		bPKey.pKey.copyFrom(context.getLastAnfragenKey());
		bPKey.pKey.rubrik.copyFrom(rubriken.get(rubKey).pKey.rubrik);
		baseItem.registerItem("_bewegungen", bPKey);
		
		reqQryItems.sKey.copyFrom(baseItem);

		Collection<B3DataGroupItem> erwartet = new ArrayList<>();
		int retcode = con.anfragen3("BEWQRY",
				"IQRY", reqQryItems, resQryItems);
		if (retcode == 0) {
			// At most MAX_BEW_COUNT rows are kept. The last key follows each kept row's
			// _DTA_BEWEGUNGEN_ entry, so the next page starts behind it. A failing query adds
			// nothing and hides the more button.
			for (int i = 0; i < resQryItems.count.getContent()
					&& i < MAX_BEW_COUNT; i++) {
				erwartet.add(resQryItems.getZeile(i));
				context.getLastAnfragenKey().copyFrom(
						((DtaBewegungen) resQryItems.getZeile(i)
								.getItemByFieldName("_DTA_BEWEGUNGEN_")).pKey);
			}
		}

		context.getDaten().addAll(erwartet);
		context.setBewMoreButton(erwartet.size() == MAX_BEW_COUNT);
	}

	/**
	 * Recomputes formulas for the movement being edited. Typed values go from the selected item
	 * into the free fields, the formulas run on clones, and the results are written back into the
	 * selected item. An unknown rubric key does nothing. Afterwards the shared formelParser stays
	 * bound to the clones.
	 */
	public void refreshBewDaten(String rubKey) {
		BewegungContext context = bewegungen.get(rubKey);
		if (context != null) {
			// Aktuelle Eingaben in Freifelder uebertragen
			for (FreeItem freeItem : context.getFreeItems().values()) {
				freeItem.getDataItem().copyFrom(
						context.getSelectedItem().getItemByFieldName(
								freeItem.getName()));
			}
			
			// tmpFreeItems first gets the originals and then their clones under the same keys.
			// Only the clones are evaluated, so the context's free fields keep the typed values.
			Map<String, FreeItem> tmpFreeItems = new HashMap<String, FreeItem>();
			tmpFreeItems.putAll(context.getFreeItems());

			for (Map.Entry<String, FreeItem> fi : context.getFreeItems()
			.entrySet())
				tmpFreeItems.put(fi.getKey(), (FreeItem)fi.getValue().clone());
			
			formelParser.init(tmpFreeItems, formelFunctions);
			formelParser.computeAllFormeln(false);

			// ausgewaehltes Element aktualisieren
			for (FreeItem freeItem : tmpFreeItems.values()) {
				// alle Daten inkopieren
				
				context.getSelectedItem().getItemByFieldName(freeItem.getName())
						.copyFrom(freeItem.getDataItem());
			}
		}
	}

	/**
	 * Writes the selected movement with the given operation code through BEWPUT. A missing rubric
	 * returns a message instead of throwing. A failed put throws after the key item is put back.
	 * On success the first page is reloaded and a blank selected item replaces the saved one.
	 */
	public String saveBewegung(String rubrikKey, String opecod) {
		B3MessagePutRequest reqPutItems = null;
		B3MessagePutResponse resPutItems = null;
		BewegungContext bewContext = bewegungen.get(rubrikKey);

		if (bewContext == null)
			return "Bewegung " + rubrikKey + "nicht vorhanden.";

		reqPutItems = MessageFactory.newPutReq(MessageFactory.putBewReq);
		resPutItems = MessageFactory.newPutResp(MessageFactory.putBewResp);

		// DTA_BEWEGUNGEN-PKey
		DtaBewegungen bewEntry = new DtaBewegungen();
		// The key comes from the selected item's _DTA_BEWEGUNGEN_ entry, with the inventory key
		// and rubric overwritten from the current record.
		bewEntry.copyFrom(bewContext.getSelectedItem().getItemByFieldName(
				"_DTA_BEWEGUNGEN_"));
		bewEntry.pKey.invPKey.copyFrom(dtaInv.pKey);
		bewEntry.pKey.rubrik.copyFrom(rubriken.get(rubrikKey).pKey.rubrik);

		// _DTA_BEWEGUNGEN_ entfernen
		bewContext.getSelectedItem().deRegister(
				"_DTA_BEWEGUNGEN_");
		
		// The key entry is removed from the selected item while the data row is copied, so only
		// free-field values go as data. It is registered again right after the call, whatever the
		// result.
		reqPutItems.getPKeyZeile(0).copyFrom(bewEntry);
		reqPutItems.getDataZeile(0).copyFrom(bewContext.getSelectedItem());

		int retcode = this.con.anfragen3("BEWPUT", opecod, reqPutItems,
				resPutItems);

		// _DTA_BEWEGUNGEN_ wieder dazu
		bewContext.getSelectedItem().registerItem("_DTA_BEWEGUNGEN_",
				bewEntry);

		if (retcode != 0)
			throw new RuntimeException(this.con.getMessage());
		getBewDaten(rubrikKey, false);

		initSelectedItem(bewContext);
		return "";
	}

	/**
	 * Appends the next page of history to historie, continuing from histToken. historie must have
	 * been created by completeInvContext.
	 */
	public void getHistDaten() {

		ArrayList<DtaHis> tmpArray = readHistDaten(histToken);

		historie.addAll(tmpArray);
	}

	/**
	 * Reads up to MAX_HISTORIE_COUNT history rows for the record. histToken moves to the response
	 * token and then to each row's timestamp, ending on the last row kept, where the next page
	 * starts. The more button shows only for a full page. On a failed query both stay unchanged
	 * and an empty list is returned.
	 */
	private ArrayList<DtaHis> readHistDaten(B2DataElementKeyItem token) {
		B3MessageQryRequest reqQryItems = null;
		B3MessageQryResponse resQryItems = null;
		ArrayList<DtaHis> retval = new ArrayList<DtaHis>();

		reqQryItems = MessageFactory.newQryReq(MessageFactory.qryHisReq);
		resQryItems = MessageFactory.newQryResp(MessageFactory.qryHisResp);
		// Hauptparameter
		((DtaHisSKey01) reqQryItems.sKey).invPkey.copyFrom(dtaInv.pKey);
		((DtaHisSKey01) reqQryItems.sKey).whereKlausel.fromExternalString("");

		reqQryItems.token.copyFrom(token);
		int retcode = con.anfragen3("HISQRY", "IQRY",
				reqQryItems, resQryItems);

		if (retcode == 0) {
			histToken.copyFrom(resQryItems.token);
			for (int i = 0; i < resQryItems.count.getContent()
					&& i < MAX_HISTORIE_COUNT; i++) {
				retval.add((DtaHis) resQryItems.getZeile(i));
				histToken.copyFrom(((DtaHis) resQryItems.getZeile(i)).pKey.zeitstempel);
			}
			histMorebutton = (retval.size() == MAX_HISTORIE_COUNT);
		}
		return (retval);
	}

	/**
	 * Reads every detail row of selectedHistorie, paging until an empty or partial page or an
	 * error; an error just ends the list. The start token is Integer.MAX_VALUE.
	 */
	private ArrayList<DtaHisDetail> readHistDetails() {
		B3MessageQryRequest request = null;
		B3MessageQryResponse response = null;

		ArrayList<DtaHisDetail> retval = new ArrayList<DtaHisDetail>();

		request = MessageFactory.newQryReq(MessageFactory.qryHisDetailReq);
		response = MessageFactory.newQryResp(MessageFactory.qryHisDetailResp);

		request.sKey.copyFrom(selectedHistorie.pKey);
		request.token.setContent("2147483647"); // last detail

		int retcode = con.anfragen3("HIDQRY", "IQRY",
				request, response);
		while ((retcode == 0) && (response.count.getContent() != 0)) {
			for (int i = 0; i < response.count.getContent(); i++) {
				DtaHisDetail tmpHisDetailItem = new DtaHisDetail();
				tmpHisDetailItem.copyFrom(response.getZeile(i));

				retval.add(tmpHisDetailItem);
			}
			if (response.count.getContent() < response.zeile.length)
				break;
			request.token.copyFrom(response.token);
			retcode = con.anfragen3("HIDQRY", "IQRY",
					request, response);
		}

		return (retval);
	}

	/**
	 * Reloads the current record from the server with IRFR and rebuilds all derived state in
	 * place.
	 */
	public KaiDroidInv refreshInventar() throws Exception {
		getInvDaten(MODE_UPD, dtaInv, true);
		return this;
	}

	/**
	 * Sends the working record through INVPUT with the given code, or with the code the record was
	 * opened with when the code is null. Link fields are taken from the snapshot, so edits to them
	 * never reach the server. Free fields go as XML without empty entries.
	 */
	public String saveInventar(String opecod) {
		if (opecod==null)
			opecod = this.opecod;

		B3MessagePutRequest reqPutItems = null;
		B3MessagePutResponse resPutItems = null;
		int retcode;

		reqPutItems = MessageFactory.newPutReq(MessageFactory.putInvReq);
		resPutItems = MessageFactory.newPutResp(MessageFactory.putInvResp);

		reqPutItems.getPKeyZeile(0).copyFrom(dtaInv.pKey);
		reqPutItems.getDataZeile(0).copyFrom(dtaInv.data);
		DtaInvData putData = (DtaInvData) reqPutItems.getDataZeile(0);

		// Ggf. in Programm vergebene Nummern wieder uebernehmen
		putData.noaAnlBu.copyFrom(origInv.data.noaAnlBu);
		putData.applid.copyFrom(origInv.data.applid);
		putData.anlkey.copyFrom(origInv.data.anlkey);
		putData.batchnum.copyFrom(origInv.data.batchnum);
		putData.iskoppelnummer.copyFrom(origInv.data.iskoppelnummer);
		if(!origInv.data.applid.isContentEqual(putData.applid) || !origInv.data.anlkey.isContentEqual(putData.anlkey))
			putData.batchnum.setContent("");
		
		putData.freeItemsData.setContent(FreeItem.freeItemsToXMLString(
				FidMethods.removeEmptyFreeItems(freeItems), rubriken));

		retcode = con.anfragen3("INVPUT",
				opecod, reqPutItems, resPutItems);

		String message;

		// Code 0 is success; it adds a newly written record to the session's inventory stack
		// unless the call was only a check. Code 91 also takes the server's record and returns its
		// message but skips the photo step. Any other code throws.
		if (retcode == 0) {
			dtaInv.copyFrom(resPutItems.data);
			message = con.getMessage();
			if (this.opecod.equals(MODE_WRT) && !opecod.equals(OPE_CHECK))
				kaiData.addToInventarStack(dtaInv);
		}
		else if (retcode == 91) {
			dtaInv.copyFrom(resPutItems.data);
			message = con.getMessage();
		}
		else
			throw new RuntimeException(con.getMessage());

		// Photo step. A check or a 91 result stops here. A save with a photo uploads it under the
		// record's key. A delete, or a save without a photo, removes the stored photo and clears
		// the local one.
		if (retcode != 0 || opecod.equals(OPE_CHECK))
			return message;
		
		else if (!opecod.equals(OPE_DEL) && fotoDaten != null) {
			B3AbstractDataGroupItem fotoKey = new DtaInvFotoPKey();			
			fotoKey.copyFrom(dtaInv.pKey);
			saveFoto(((DtaInvFotoPKey)fotoKey), fotoDaten);
			return message;
		}
		else {
			deleteFoto(dtaInv.pKey);
			fotoDaten = null;
			return message;
		}
	}
	
	/**
	 * Uploads the photo through FOTOPUT/IPUT in pieces of 32767 bytes, and each later piece
	 * carries the file name returned for the one before. The loop ends after the first piece
	 * shorter than 32767. Example: 70000 bytes go as 32767, 32767 and 4466; exactly 32767 bytes go
	 * as 32767 followed by an empty piece.
	 */
	private String saveFoto(DtaInvFotoPKey pKey, byte[] fotoData) {
		
		if (fotoData == null)
			return "";
		
		try {
			B3MessagePutRequest reqPutItems = MessageFactory.newPutReq(MessageFactory.putFotoReq);
			B3MessagePutResponse resPutItems = MessageFactory.newPutResp(MessageFactory.putFotoResp);
			
			int bytesToWrite = 32767;
			int writeOfs = 0;
			
			String fileName = "";
			bytesToWrite = Math.min(bytesToWrite, fotoData.length);
			
			boolean later = true;
			
			while (later) {
				
				if (bytesToWrite != 32767)
					later = false;
				
				reqPutItems = MessageFactory.newPutReq(MessageFactory.putFotoReq);
				resPutItems = MessageFactory.newPutResp(MessageFactory.putFotoResp);
				
				((DtaInvFotoPKey) reqPutItems.getPKeyZeile(0)).copyFrom(pKey);
				((DtaInvFotoPutReq) reqPutItems.getDataZeile(0)).fileName.setContent(fileName);

				((DtaInvFotoPutReq) reqPutItems.getDataZeile(0)).dtaInvFoto.data.daten
						.setByteContent(
								Arrays.copyOfRange(fotoData, writeOfs,
										writeOfs + bytesToWrite),
								bytesToWrite);

				int retcode = this.con.anfragen3("FOTOPUT",
						"IPUT", reqPutItems, resPutItems);

				if (retcode != 0)
					throw new RuntimeException(this.con.getMessage());

				writeOfs += bytesToWrite;
				fileName = ((DtaInvFotoPutResp) resPutItems.data).fileName
						.toString().trim();
				bytesToWrite = Math.min(bytesToWrite, fotoData.length - writeOfs);
			}
			return "Foto gespeichert.";
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends FOTOPUT/IDEL for the record key; a nonzero code throws.
	 */
	private void deleteFoto(DtaInvPKey pKey) {
		B3MessagePutRequest reqPutItems = MessageFactory.newPutReq(MessageFactory.putFotoReq);
		B3MessagePutResponse resPutItems = MessageFactory.newPutResp(MessageFactory.putFotoResp);
		
		((DtaInvFotoPKey) reqPutItems.getPKeyZeile(0)).copyFrom(pKey);
		
		int retcode = this.con.anfragen3("FOTOPUT",
				"IDEL", reqPutItems, resPutItems);

		if (retcode != 0)
			throw new RuntimeException(this.con.getMessage());
	}

	/**
	 * Saves a batch. Without isEinzel, the current record and photo are serialised once and
	 * uploaded in 32767-byte pieces through INVPUT/IWRS, each piece repeating the first anzahl
	 * numbers and foreign keys from inventarListSammel. With isEinzel, all collected records go in
	 * one request and their photos follow. Per-entry errors land in fehlerSammel by index.
	 */
	public String sammelInventar() {

		initFehlerSammel();

		if(!isEinzel) {
			String message = "";
			int retcode = 0;
			int bytesToWrite = 0;
			int writeOfs = 0;
			B3MessagePutRequest reqPutItems;
			B3MessagePutResponse resPutItems;
			DtaInvSammelPutResponse sammelResp = new DtaInvSammelPutResponse();
			
			// The number formatter is re-initialised for the record's Buchungskreis before the
			// request is built.
			KaiDroidMethods.initInvNumFormatter(buckr);
			
			DtaInvPKey invPKey = dtaInv.pKey;
			DtaInvData invData = dtaInv.data;
			
			Map<String, DtaRubrik> map = kaiApp.getCacheManager().get(
					RubrikCache.class).getAll(invPKey.manHH,
					CacheFilterModes.FLAT);
			invData.freeItemsData.setContent(FreeItem.freeItemsToXMLString(
					freeItems, map));

			DtaInvSammelPutData objekt = new DtaInvSammelPutData();
			objekt.dtaInvData.copyFrom(invData);

			if (fotoDaten != null && fotoDaten.length > 0) {
				objekt.fotoDaten.setByteContent(fotoDaten);
			}
			
			B2ByteBuffer buffer = new B2ByteBuffer();
			objekt.schreibDich(buffer);
			byte[] puffer = Arrays.copyOf(buffer.buf, buffer.len);
			
			// start file upload
			
			reqPutItems = MessageFactory.newPutReq(MessageFactory.putInvSammelReq);
			resPutItems = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
			
			bytesToWrite = Math.min(32767, puffer.length);
			
			String fileName = "";
			
			boolean later = true;
			
			while (later) {
				
				if (bytesToWrite != 32767)
					later = false;
				
				reqPutItems = MessageFactory.newPutReq(MessageFactory.putInvSammelReq);
				resPutItems = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);
				
				((DtaInvSammelPKey) reqPutItems.getPKeyZeile(0)).manHH.copyFrom(invPKey.manHH);
				// inventarListSammel must hold at least anzahl entries, as initInventarListSammel
				// provides.
				for (int i = 0; i < anzahl; i++) {
					B2DataElementFormatItem nummer = inventarListSammel.get(i).pKey.nummer;
					B2DataElementStringItem fSl = inventarListSammel.get(i).data.fremdschluessel;
					((DtaInvSammelPKey) reqPutItems.getPKeyZeile(0)).nummern.addNummer(nummer.toExternalString(), fSl.toExternalString());
				}

				((DtaInvSammelPKey) reqPutItems.getPKeyZeile(0)).fortlaufend.setContent(!isMitInvnr);
				
				((DtaInvSammelPutRequest) reqPutItems.getDataZeile(0)).fileName.setContent(fileName);

				((DtaInvSammelPutRequest) reqPutItems.getDataZeile(0)).daten
						.setByteContent(
								Arrays.copyOfRange(puffer, writeOfs,
										writeOfs + bytesToWrite),
								bytesToWrite);

				retcode = this.con.anfragen3("INVPUT",
						"IWRS", reqPutItems, resPutItems);

				// Errors abort only on pieces before the last one; the last piece's return code is
				// evaluated below.
				if (later && retcode != 0)
					throw new RuntimeException(this.con.getMessage());

				sammelResp = (DtaInvSammelPutResponse) resPutItems.data;
				
				writeOfs += bytesToWrite;
				fileName = sammelResp.tempFileName
						.getContent();
				bytesToWrite = Math.min(32767, puffer.length - writeOfs);
			}
			
			// On success the list is rebuilt as clones of the current record, one per returned
			// number. Code 99 throws. Any other code records per-entry errors and returns an empty
			// message.
			if(retcode==0) {
				inventarListSammel = new ArrayList<>();
				for(int i=0;i<sammelResp.nummern.nummern.size();i++) {
					DtaInv newDtaInv = (DtaInv) dtaInv.clone();
					newDtaInv.pKey.nummer.copyFrom(sammelResp.nummern.nummern.get(i));
					inventarListSammel.add(newDtaInv);
				}
				message = con.getMessage();
			}
			else if(retcode==99) {
				throw new RuntimeException(con.getMessage());
			}
			else {
				putSammelFehler(sammelResp);
				message = "";
			}
			return message;
		}
		else {
			int retcode;
			String message;
			B3MessagePutRequest reqPutItems;
			B3MessagePutResponse resPutItems;

			reqPutItems = MessageFactory.newPutReq(MessageFactory.putInvReq);
			resPutItems = MessageFactory.newPutResp(MessageFactory.putInvSammelResp);

			reqPutItems.count.setContent(inventarListSammel.size());

			for(int i=0;i<inventarListSammel.size();i++)
			{
				// For running numbers only the first entry keeps its number. Later entries are
				// sent blank and take their numbers from the response.
				if(isFortlaufend && i > 0) {
					inventarListSammel.get(i).pKey.nummer.setContent("");
				}
				reqPutItems.getPKeyZeile(i).copyFrom(inventarListSammel.get(i).pKey);
				reqPutItems.getDataZeile(i).copyFrom(inventarListSammel.get(i).data);
			}
			
			// IWSE when the entries carry their own numbers, IWSF otherwise.
			retcode = con.anfragen3("INVPUT",
					isMitInvnr ? "IWSE" : "IWSF", reqPutItems, resPutItems);

			message = con.getMessage();
			if (retcode != 0) {
				putSammelFehler((DtaInvSammelPutResponse) resPutItems.data);
				return message;
			}

			DtaInvSammelPutResponse resp = (DtaInvSammelPutResponse) resPutItems.data;

			// hat geklappt, vergebene Nummern uebernehmen
			for(int i=0;i<inventarListSammel.size();i++)
				inventarListSammel.get(i).pKey.nummer.copyFrom(resp.nummern.nummern.get(i));
			
			// Photos are uploaded only after the numbers are copied back, because each photo is
			// keyed by its entry's final key.
			saveFotoList();

			return message;
		}
	}

	/**
	 * Writes the returned number and the trimmed error text for each index the response lists.
	 * inventarListSammel must be at least that long.
	 */
	private void putSammelFehler(DtaInvSammelPutResponse response) {
		for(int i=0;i<response.nummern.nummern.size();i++) {
			inventarListSammel.get(i).pKey.nummer.copyFrom(response.nummern.nummern.get(i));
			fehlerSammel.put(i, response.fehlermeldungen.get(i).getContent().trim());
		}		
	}

	/**
	 * Uploads each entry's photo with the same chunking as saveFoto and skips null entries. The
	 * photo list and the record list must be the same length, or nothing is sent.
	 */
	private String saveFotoList() {
		
		if (inventarListSammel.size() != fotoListSammel.size())
			throw new RuntimeException(
					"Länge der Liste der Inventargüter stimmt nicht mit Fotoliste überein.");
		
		try {
			
			for (int i = 0; i < fotoListSammel.size(); i++) {
				DtaInvPKey invPKey = inventarListSammel.get(i).pKey;
				B3AbstractDataGroupItem fotoKey = new DtaInvFotoPKey();			
				fotoKey.copyFrom(invPKey);
				
				byte[] fotoData = fotoListSammel.get(i);
				
				if (fotoData == null)
					continue;
				
				B3MessagePutRequest reqPutItems = MessageFactory.newPutReq(MessageFactory.putFotoReq);
				B3MessagePutResponse resPutItems = MessageFactory.newPutResp(MessageFactory.putFotoResp);
				
				int bytesToWrite = 32767;
				int writeOfs = 0;
				
				String fileName = "";
				bytesToWrite = Math.min(bytesToWrite, fotoData.length);
				
				boolean later = true;
				
				while (later) {
					
					if (bytesToWrite != 32767)
						later = false;
					
					reqPutItems = MessageFactory.newPutReq(MessageFactory.putFotoReq);
					resPutItems = MessageFactory.newPutResp(MessageFactory.putFotoResp);
					
					((DtaInvFotoPKey) reqPutItems.getPKeyZeile(0)).copyFrom(fotoKey);
					((DtaInvFotoPutReq) reqPutItems.getDataZeile(0)).fileName.setContent(fileName);

					((DtaInvFotoPutReq) reqPutItems.getDataZeile(0)).dtaInvFoto.data.daten
							.setByteContent(
									Arrays.copyOfRange(fotoData, writeOfs,
											writeOfs + bytesToWrite),
									bytesToWrite);

					int retcode = this.con.anfragen3("FOTOPUT",
							"IPUT", reqPutItems, resPutItems);

					if (retcode != 0)
						throw new RuntimeException(this.con.getMessage());

					writeOfs += bytesToWrite;
					fileName = ((DtaInvFotoPutResp) resPutItems.data).fileName
							.toString().trim();
					bytesToWrite = Math.min(bytesToWrite, fotoData.length - writeOfs);
				}

			}
			return "";
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Automatic numbering needs a formatter that can increment and a Buchungskreis in the session
	 * that allows it.
	 */
	public boolean isNummernvergabeAutomatischMoeglich() {
		return ((IInvNumFormatter) InvNumFormatterFactory
				.getInstance().getFormatter()).canIncrement() && this.kaiData.getBuckr().getAutoinvnum();
	}

	/**
	 * Starts a fresh batch. Without isEinzel it holds anzahl copies of the current record; the
	 * first keeps its number and foreign key and the rest are blank. fotoListSammel stays empty
	 * here.
	 */
	public void initInventarListSammel() {
		this.resetInvSammel();
		if(!isEinzel) {
			for(int i=0;i<anzahl;i++) {
				DtaInv newDtaInv = new DtaInv();
				newDtaInv.copyFrom((DtaInv) dtaInv.clone());
				if(i>0) {
					newDtaInv.pKey.nummer.setContent("");
					newDtaInv.data.fremdschluessel.setContent("");
				}
				inventarListSammel.add(newDtaInv);
			}
		}
	}
	
	public void initFehlerSammel() {
		fehlerSammel = new HashMap<>();
	}
	
	/**
	 * Stores a copy of the working record and of its photo as the next batch entry, keeping the
	 * two lists the same length. It then blanks the number and foreign key in the working record
	 * so the next entry starts without them.
	 */
	public void addInvSammel() {
		DtaInv newDtaInv = new DtaInv();
		newDtaInv.copyFrom(dtaInv);
		inventarListSammel.add(newDtaInv);
		if(fotoDaten==null)
			fotoListSammel.add(null);
		else {
			byte[] fotoKopie = fotoDaten.clone();	
			fotoListSammel.add(fotoKopie);
		}
		
		// Nummer löschen
		dtaInv.pKey.nummer.setContent("");
		
		// Fremdschlüssel leeren
		dtaInv.data.fremdschluessel.setContent("");
	}

	/**
	 * Takes the last batch entry back into the working record together with its photo and rebuilds
	 * the derived state. An empty batch does nothing.
	 */
	public void deleteInvSammel() throws FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		int size = inventarListSammel.size();
		if (size > 0) {
			dtaInv.copyFrom(inventarListSammel.remove(size-1));
			fotoDaten = fotoListSammel.remove(size-1);
			completeInvContext();
		}
	}
	
	public void resetInvSammel() {
		inventarListSammel = new ArrayList<>();
		fotoListSammel = new ArrayList<>();
	}
	
	/**
	 * Compares the working record, the photo bytes and the free fields with the snapshot. Free
	 * fields differ when their key sets, their item counts or any trimmed string value differ, so
	 * changes in trailing blanks do not count.
	 */
	public boolean hasChanged() {
		
		if (!this.dtaInv.isContentEqual(origInv))
			return true;
		
		if (this.fotoDaten == null && this.origFotoDaten != null)
			return true;
		
		if (this.fotoDaten != null && this.origFotoDaten == null)
			return true;

		if (fotoHasChanged())
			return true;
		
		if (this.freeItems.size() != this.origFreeItems.size())
			return true;
		
		for (Map.Entry<String, FreeItem> e : this.freeItems.entrySet()) {
			String key = e.getKey();
			if (!origFreeItems.containsKey(key))
				return true;
			FreeItem valFi = e.getValue();
			FreeItem origFi = origFreeItems.get(key);
			
			if (valFi.getDataItemCount() != origFi.getDataItemCount())
				return true;
			
			for (int i = 0; i < valFi.getDataItemCount(); i++) {
				B2DataElementItem valFiItem = valFi.getDataItem(i);
				B2DataElementItem origFiItem = origFi.getDataItem(i);
				
				if (!valFiItem.toString().trim().equals(origFiItem.toString().trim()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares byte by byte; two nulls count as unchanged.
	 */
	private boolean fotoHasChanged() {
		if (this.fotoDaten == null && this.origFotoDaten != null)
			return true;
		
		if (this.fotoDaten != null && this.origFotoDaten == null)
			return true;
		
		if (this.fotoDaten == null && this.origFotoDaten == null)
			return false;
		
		return !Arrays.equals(this.fotoDaten, this.origFotoDaten);
	}

	/**
	 * Restores the snapshot. The record content is copied back, the photo array is reused, and the
	 * free fields are cloned so later edits leave origFreeItems intact.
	 */
	public void cancelInv() {
		dtaInv.copyFrom(origInv);
		fotoDaten = origFotoDaten;
		freeItems = new LinkedHashMap<String, FreeItem>();
		for (Map.Entry<String, FreeItem> fi : origFreeItems.entrySet())
			freeItems.put(fi.getKey(), (FreeItem) fi.getValue().clone());
	}

	public List<DtaInv> getInvList() {
		return invList;
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public DtaInv getDtaInv() {
		return dtaInv;
	}
	
	public byte[] getFotoDaten() {
		return fotoDaten;
	}

	/**
	 * Also sets the record's withFoto flag, so passing null clears it.
	 */
	public void setFotoDaten(byte[] fotoDaten) {
		this.fotoDaten = fotoDaten;
		this.dtaInv.data.withFoto.setContent(fotoDaten != null);
	}

	public boolean isUserDarfOeffnen() {
		return userDarfOeffnen;
	}

	public Map<String, DtaRubrik> getRubriken() {
		return rubriken;
	}

	public Map<String, DtaRubrik> getRubrikenOhneBew() {
		return rubrikenOhneBew;
	}

	public Map<String, FreeItem> getFreeItems() {
		return freeItems;
	}

	public DtaInv getmInv() {
		return mInv;
	}

	public void setmInv(DtaInv mInv) {
		this.mInv = mInv;
	}

	public Map<String, FreeItem> getmFreeItems() {
		return mFreeItems;
	}

	public BewegungContext getBewegungContext(String rubKey) {
		return bewegungen.get(rubKey);
	}

	public ArrayList<DtaHis> getHistorie() {
		return historie;
	}

	public DtaHis getSelectedHistorie() {
		return selectedHistorie;
	}

	/**
	 * Setting a history entry reads its details from the server at once.
	 */
	public void setSelectedHistorie(DtaHis selectedHistorie) {
		this.selectedHistorie = selectedHistorie;
		histDetails = readHistDetails();
	}

	public ArrayList<DtaHisDetail> getHistDetails() {
		return histDetails;
	}

	public List<DtaInv> getMusterList() {
		return musterList;
	}

	public Buchungskreis getBuckr() {
		return buckr;
	}

	public DtaHType gethType() {
		return hType;
	}

	public void sethType(DtaHType hType) {
		this.hType = hType;
	}

	public DtaUType getuType() {
		return uType;
	}

	public void setuType(DtaUType uType) {
		this.uType = uType;
	}

	public DtaGebaeude getGebaeude() {
		return gebaeude;
	}

	public void setGebaeude(DtaGebaeude gebaeude) {
		this.gebaeude = gebaeude;
	}

	public DtaEtage getEtage() {
		return etage;
	}

	public void setEtage(DtaEtage etage) {
		this.etage = etage;
	}

	public DtaRaum getRaum() {
		return raum;
	}

	public void setRaum(DtaRaum raum) {
		this.raum = raum;
	}

	public DtaOrgEinheit getOrgEinheit() {
		return orgEinheit;
	}

	public void setOrgEinheit(DtaOrgEinheit orgEinheit) {
		this.orgEinheit = orgEinheit;
	}

	public DtaBereich getBereich() {
		return bereich;
	}

	public void setBereich(DtaBereich bereich) {
		this.bereich = bereich;
	}

	public DtaMengenEinheit getEinheit() {
		return einheit;
	}

	public void setEinheit(DtaMengenEinheit einheit) {
		this.einheit = einheit;
	}

	public Map<String, DtaHType> getHTypeMap() {
		return hTypeMap;
	}

	public Map<String, DtaUType> getUTypeMap() {
		return uTypeMap;
	}

	public Map<String, DtaGebaeude> getGebaeudeMap() {
		return gebaeudeMap;
	}

	public Map<String, DtaEtage> getEtagenMap() {
		return etagenMap;
	}

	public Map<String, DtaRaum> getRaumMap() {
		return raumMap;
	}

	public Map<String, DtaOrgEinheit> getOrgMap() {
		return orgMap;
	}

	public Map<String, DtaBereich> getBerMap() {
		return berMap;
	}

	public Map<String, DtaMengenEinheit> getUniMap() {
		return uniMap;
	}

	public boolean isHistMorebutton() {
		return histMorebutton;
	}

	/**
	 * Needs opecod, which only getInvDaten sets.
	 */
	public boolean isModeWrt() {
		return opecod.equals(MODE_WRT);
	}

	public boolean isEinzel() {
		return isEinzel;
	}

	public void setEinzel(boolean isEinzel) {
		this.isEinzel = isEinzel;
	}

	public int getAnzahl() {
		return anzahl;
	}

	public void setAnzahl(int anzahl) {
		this.anzahl = anzahl;
	}

	public boolean isFortlaufend() {
		return isFortlaufend;
	}

	public void setFortlaufend(boolean isFortlaufend) {
		this.isFortlaufend = isFortlaufend;
	}

	public boolean isMitInvnr() {
		return isMitInvnr;
	}

	public void setMitInvnr(boolean isMitInvnr) {
		this.isMitInvnr = isMitInvnr;
	}

	public boolean isMitFremdsl() {
		return isMitFremdsl;
	}

	public void setMitFremdsl(boolean isMitFremdsl) {
		this.isMitFremdsl = isMitFremdsl;
	}

	public List<DtaInv> getInventarListSammel() {
		return inventarListSammel;
	}
	
	public Map<Integer, String> getFehlerSammel() {
		return fehlerSammel;
	}

	/**
	 * Takes the session from the application on each call.
	 */
	public UserSession getUser() {
		return kaiApp.getUserSession();
	}

	public FormelFunctions getFormelFunctions() {
		return formelFunctions;
	}
}
