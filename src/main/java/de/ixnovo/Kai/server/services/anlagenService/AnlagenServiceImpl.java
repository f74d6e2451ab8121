package de.ixnovo.Kai.server.services.anlagenService;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.AuthorizationException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.MessageFactory;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptor;
import de.ixnovo.Kai.utils.GDPdU.TableDescriptorFactory;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.RmiDispatcher;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Service;

@Primary
@Service
@CacheConfig
public class AnlagenServiceImpl extends AbstractKaiServiceImpl implements AnlagenService {

	/**
	 * Builds the capability flags of the backend application for a Buchungskreis and caches them
	 * in "CONNECTION". The result is null when the Buchungskreis has noanlbu set, has no
	 * connection name, or its connection lookup returns null. Otherwise each listed flag is set to
	 * the application's answer, or to false when the application lacks that method.
	 */
	@Override
	@WebCacheMethod
	@Cacheable(cacheNames = "CONNECTION")
	@SneakyThrows
	public AnlbuMetaData getAnlBuMetaData(
			final User user,
			final @WebCacheParam Buchungskreis buckrParam)
	{
		Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckrParam);
		if (!buckr.getNoanlbu() && buckr.getConname() != null)
		{
			Connection conn = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());
			if (conn != null)
			{
				AnlbuMetaData data = new AnlbuMetaData();
				data.setApplid(conn.getApplid());
				data.setName(Const.anlBuNames.get(conn.getApplid()));

				try
				{
					// The capability class is loaded by name from the application id; an id "abc"
					// would give "de.ixnovo.abc.Application". If it cannot be loaded, the outer
					// catch wraps the ClassNotFoundException in a ServiceException.
					Class<?> clazz = Class.forName("de.ixnovo." + conn.getApplid() + ".Application");
					String[] methodNames = new String[]{"canDialogNeuanlage", "canAnlagenAbgleich", "canVerschrottung",
							"canDialogVerbinden", "canDirektUeberleitung", "canDateiUeberleitung", "canGDPdUImport",
							"canFileImport", "doesFileImportWithHeadline", "canExportNeuerfassungen",
							"doesNeuanlageWithExportTableau", "supportsNummernKreis", "canStatistik", "canReimport"};
					// Each capability name maps to a Boolean setter named "set" plus the
					// capitalized name, so canStatistik pairs with setCanStatistik. A missing
					// setter throws from getMethod outside the inner try, which aborts the whole
					// lookup as a ServiceException.
					for (String methodName : methodNames)
					{
						Method mset = AnlbuMetaData.class.getMethod("set" + B2Convert.capitalize(methodName), Boolean.class);
						try
						{
							Method mget = clazz.getMethod(methodName);
							// invoke with a null receiver calls the method as a static method. Its
							// return value goes to the setter unchanged, so it must be a Boolean
							// for that reflective call to succeed.
							Object ret = mget.invoke(null);
							mset.invoke(data, ret);
						} catch (NoSuchMethodException e)
						{
							// Methode fehlt in der Anwendung: Faehigkeit nicht vorhanden.
							mset.invoke(data, Boolean.FALSE);
						}
					}
					return data;
				} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e)
				{
					throw new ServiceException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Runs one paged search ("ANLQRY"/"IQRY") and returns one block of records, each as a map of
	 * field name to the string form of the item. The search key comes from the tableau fields
	 * flagged isSKey, filled from req by field name. Paging state travels in the "__TOKEN" entry
	 * of the last returned map: the caller passes it back as theToken to get the next block and
	 * stops on "__EOL".
	 */
	@Override
	@SneakyThrows
	public List<Map<String, Object>> getAnlagen(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> req,
			final List<String> fields,
			final String theToken,
			int blockSize)
	{
		// Response
		List<Map<String, Object>> rsp = new ArrayList<>();
		String token = theToken;

		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isSKey='X']", true);
		// Turns each field definition into an AnlTabField keyed by field name in a TreeMap, so
		// keys are sorted and a duplicate name keeps the first definition. An absent or null
		// request value leaves the field at its initial value. FreeItemException is checked and
		// cannot leave the lambda, so it is wrapped in a RuntimeException, which propagates out of
		// the method.
		Map<String, AnlTabField> skey = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
			try
			{
				AnlTabField atf = new AnlTabField(f);
				Object value = req.get(atf.getName());
				if (value != null)
					atf.setStringValue(value.toString());
				return atf;
			} catch (FreeItemException e)
			{
				throw new RuntimeException(e);
			}
		}, (f1, f2) -> f1, TreeMap::new));

		// Speicher für Request und Response erstellen.
		B3MessageQryRequest qryReq = createQryReq(conn, user, skey);
		B3MessageQryResponse qryRsp = createQryResp(conn);

		// Kommunikation
		if (token != null && !token.isBlank())
			qryReq.token.setContent(token);
		// A non-blank incoming token was copied into the request just above, while a null or blank
		// one leaves the request's token untouched. handleReturnCode throws for any non-zero rc,
		// so the response below is read only after a successful call.
		int rc = connAnlbu.anfragen3("ANLQRY", "IQRY", qryReq, qryRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);

		// Response-Daten verarbeiten und speichern
		if (qryRsp.count.getContent() > 0)
		{
			for (int i = 0; i < qryRsp.count.getContent(); i++)
			{
				B3AbstractDataGroupItem drc = qryRsp.getZeile(i);

				// Alle B2D-Items auf der Anlbu-Seite in einer Map speichern.
				Map<String, Object> valueMap = new HashMap<>();
				// Each row becomes a HashMap of field name to item.toString(). Values therefore
				// reach the caller as strings whatever the backend type, and the field order of
				// the row is not kept.
				drc.getFields().forEach(d -> valueMap.put(d.getFieldName(), d.toString()));

				// Datensatz in die Antwort aufnehmen.
				rsp.add(valueMap);

				// Read once per row, but only the value left after the last row is used below, as
				// the continuation token of the block.
				token = qryRsp.token.getContent();
			}
		}

		// Wenn nichts geliefert wurde, soll ein Token mit "__EOL" gefuellt werden.
		if (rsp.isEmpty()) {
			Map<String, Object> m = new HashMap<>();
			m.put("__TOKEN", "__EOL");
			rsp.add(m);
		} else {
			// Entry-Token fuellen:
			// - gemaess dem Token lt. ANLBU
			// - oder "__EOL", wenn der DatensatzPuffer nicht vollstaendig ist.
			rsp.getLast().put("__TOKEN", rsp.size() < blockSize ? "__EOL" : token);
		}

		// Example with blockSize 50: 50 rows give the last map the backend token, 12 rows give it
		// "__EOL", and no rows give a single map that holds only "__TOKEN"="__EOL". A block that
		// is exactly full still carries a token, so the caller makes one more call, which may come
		// back empty.
		return rsp;
	}

	/**
	 * Reads one asset record ("ANLGET"/"IANZ") by its primary key. Field definitions flagged
	 * isPKey or isData are filled from req, the mapping puts the key into the get request's pKey
	 * row, and the result merges the sent key values with every field of the response data row.
	 */
	@Override
	@SneakyThrows
	public Map<String, Object> getAnlage(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> req)
	{
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
		Map<String, AnlTabField> skey = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
			try
			{
				AnlTabField atf = new AnlTabField(f);
				Object value = req.get(atf.getName());
				if (value != null)
					atf.setStringValue(value.toString());
				return atf;
			} catch (FreeItemException e)
			{
				throw new RuntimeException(e);
			}
		}, (f1, f2) -> f1, TreeMap::new));

		// Speicher für Request und Response erstellen.
		B3MessageGetRequest getReq = createGetReq(conn, user, skey);
		B3MessageGetResponse getRsp = createGetResp(conn);

		// Kommunikation
		int rc = connAnlbu.anfragen3("ANLGET", "IANZ", getReq, getRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);

		// The key values from the request are inserted first and the backend values second, so a
		// backend field with the same name overwrites the sent key value. CONFIGPARAMS, the
		// compressed configuration text, is left out of the result, and the TreeMap returns the
		// names in sorted order.
		B3AbstractDataGroupItem valueElement = getRsp.data;

		// Alle B2D-Items in einer map speichern.
		Map<String, Object> itemMap = new TreeMap<>();
		// Die uebergebenen Parameter einfuegen.
		for (B2DataItem item : getReq.pKey.getFields())
			if (!"CONFIGPARAMS".equalsIgnoreCase(item.getFieldName()))
				itemMap.put(item.getFieldName(), item.toString());
		// Und die aus der ANLBU
		for (B2DataItem item : valueElement.getFields())
			itemMap.put(item.getFieldName(), item.toString());

		return itemMap;
	}

	/**
	 * Counts the matching records with the same isSKey search as getAnlagen, but with function
	 * "ICNT". The response uses the count layout from MessageFactory instead of the application's
	 * dialog layout, and the number is read from row 0 cast to DtaCountData. Paging tokens play no
	 * part here.
	 */
	@Override
	@SneakyThrows
	public Integer getAnlagenCount(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> req)
	{
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isSKey='X']", true);
		Map<String, AnlTabField> skey = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
			try
			{
				AnlTabField atf = new AnlTabField(f);
				Object value = req.get(atf.getName());
				if (value != null)
					atf.setStringValue(value.toString());
				return atf;
			} catch (FreeItemException e)
			{
				throw new RuntimeException(e);
			}
		}, (f1, f2) -> f1, TreeMap::new));

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Speicher für Request und Response erstellen.
		B3MessageQryRequest qryReq = createQryReq(conn, user, skey);
		B3MessageQryResponse qryRsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);

		// Kommunikation
		int rc = connAnlbu.anfragen3("ANLQRY", "ICNT", qryReq, qryRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);

		return ((DtaCountData) qryRsp.getZeile(0)).count.getContent();
	}

	/**
	 * Fetches statistics for one record ("ANLDLG"/"STAT"). The key is sent in a put request on the
	 * "Dialog" layout that is built only from the isPKey fields, while the answer is read with a
	 * get-response layout. As in getAnlage, the result merges the sent key values with the
	 * returned data.
	 */
	@Override
	@SneakyThrows
	public Map<String, Object> getStatistik(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> req)
	{
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isPKey='X']", true);
		Map<String, AnlTabField> pkey = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
			try
			{
				AnlTabField atf = new AnlTabField(f);
				Object value = req.get(atf.getName());
				if (value != null)
					atf.setStringValue(value.toString());
				return atf;
			} catch (FreeItemException e)
			{
				throw new RuntimeException(e);
			}
		}, (f1, f2) -> f1, TreeMap::new));

		// Speicher für Request und Response erstellen.
		B3MessagePutRequest opnReq = createPutReq(conn, user, pkey, "Dialog");
		B3MessageGetResponse opnRsp = createGetResp(conn);

		// Kommunikation
		int rc = connAnlbu.anfragen3("ANLDLG", "STAT", opnReq, opnRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);

		B3AbstractDataGroupItem valueElement = opnRsp.data;

		// Alle B2D-Items in einer map speichern.
		Map<String, Object> itemMap = new TreeMap<>();
		// Die uebergebenen Parameter einfuegen.
		for (B2DataItem item : opnReq.getPKeyZeile(0).getFields())
			if (!"CONFIGPARAMS".equalsIgnoreCase(item.getFieldName()))
				itemMap.put(item.getFieldName(), item.toString());
		// Und die aus der ANLBU
		for (B2DataItem item : valueElement.getFields())
			itemMap.put(item.getFieldName(), item.toString());

		return itemMap;
	}

	/**
	 * Loads id/description pairs for a combo box through "ANLBOX" and caches them in "CONNECTION".
	 * request[0] is the function code sent with every call, and request[1..] are its parameters.
	 * An empty map comes back without contacting the backend when the user has no asset permission
	 * for the Buchungskreis or no connection is configured.
	 */
	@Override
	@WebCacheMethod
	@Cacheable(cacheNames = "CONNECTION")
	public Map<String, String> getAnlbu(
			final @AuthenticationPrincipal User user,
			final @WebCacheParam Buchungskreis buckr,
			final String[] request) throws ServiceException {
		final Map<String, String> response = new TreeMap<>();

		// Verbindung nur wenn ein Lesezugriff auf anlagen moeglich ist
		var compactBuckr = serviceProvider.getUserService().getCompactBuckrPermissions(
				user, user, buckr, ManBuckrMode.ALL);

		// A p_anl permission of 0 is treated as no read access to assets; any other value lets the
		// lookup go on.
		if (compactBuckr.getP_anl().intValue() == 0)
			return response;

		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection connection = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (connection == null)
			return response;

		// Connection open
		B2Connection connAnlbu = getConnection(user, connection);

		// Anfrage an den Server
		final B3MessageQryRequest req = (B3MessageQryRequest) MessageFactory.newQryReq(MessageFactory.qryAnlComboReq);
		final B3MessageQryResponse rsp = (B3MessageQryResponse) MessageFactory.newQryResp(MessageFactory.qryAnlComboResp);
		// The combo request's search key is a DtaComboBoxSKey. Besides configParams, its
		// parameters are registered dynamically in the loop below.
		DtaComboBoxSKey skey = (DtaComboBoxSKey) req.sKey;
		skey.configParams.setContent(getConfigparams(connection, user));
		// The loop starts at 1 because request[0] is the function code. Each parameter becomes a
		// string item sized to its own length and registered as P1, P2 and so on. For example,
		// {"F","10","AB"} yields P1="10" (length 2) and P2="AB".
		for (int i = 1; i < request.length; i++)
		{
			B2DataElementStringItem item = new B2DataElementStringItem(request[i].length());
			item.setContent(request[i]);
			skey.registerItem("P" + i, item);
		}

		// kommunizieren
		int rc = connAnlbu.anfragen3("ANLBOX", request[0], req, rsp);

		// Rückgabewert prüfen.
		handleReturnCode(rc, connAnlbu.getMessage(), connection);

		// Blockgroesse der Antwort
		int bufferLen = rsp.zeile.length;
		// Sonderfall Kirp
		if (connection.getApplid().equalsIgnoreCase("kirp"))
			bufferLen = 40;

		// solange Daten geliefert werden
		while (rc == 0 && rsp.count.getContent() != 0)
		{
			// Verarbeiten
			for (int i = 0; i < rsp.count.getContent(); i++)
			{
				// Each row maps its trimmed pKey.iD to its trimmed data.bez. An id that repeats
				// across pages overwrites the earlier description, and the TreeMap returns the ids
				// in string order.
				DtaComboBox data = (DtaComboBox) rsp.getZeile(i);
				response.put(data.pKey.iD.toString().trim(), data.data.bez.toString().trim());
			}

			// schon alles da?
			if (rsp.count.getContent() < bufferLen)
				break;

			// sonst nachladen
			req.token.copyFrom(rsp.token);
			// A full page, meaning a count equal to bufferLen (the response's row capacity, or 40
			// for application id "kirp"), may have more after it. So the backend token is copied
			// into the request and the same request is sent again. Example with bufferLen 40:
			// pages of 40 and then 15 rows give 55 entries, and the loop stops on the short page.
			// The rc of these follow-up calls is not passed to handleReturnCode, so a non-zero rc
			// ends the loop and the rows gathered so far are returned.
			rc = connAnlbu.anfragen3("ANLBOX", request[0], req, rsp);
		}

		return response;
	}

	/**
	 * Creates a record ("ANLPUT"/"IWRT") from map, which is keyed by tableau field name. Every
	 * isPKey and isData field is built, including those missing from map, and validateAnlbuFields
	 * checks them before anything is sent; an empty mandatory field stops the call with a
	 * ServiceException. The return value is the new record's key, made from the backend's values
	 * of the key fields.
	 */
	@Override
	@SneakyThrows
	public String createAnlage(User user, Buchungskreis buckr, Map<String, Object> map) {
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
		Map<String, AnlTabField> fields = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
			try
			{
				AnlTabField atf = new AnlTabField(f);
				Object value = map.get(atf.getName());
				if (value != null)
					atf.setStringValue(value.toString());
				return atf;
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}, (f1, f2) -> f1, TreeMap::new));

		// Speicher für Request und Response erstellen.
		validateAnlbuFields(fields);
		B3MessagePutRequest ptReq = createPutReq(conn, user, fields, "Dialog");
		B3MessagePutResponse ptRsp = createPutResp(conn, "Dialog");

		// Kommunikation
		int rc = connAnlbu.anfragen3("ANLPUT", "IWRT", ptReq, ptRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);

		// PKey-Daten in einem String zusammensetzen.
		StringBuilder result = new StringBuilder();
		// fields is a TreeMap, so the key parts are joined in ascending field-name order with no
		// separator. For example, key fields A with value "01" and B with value "0042" give
		// "010042".
		for (AnlTabField f : fields.values())
			if (f.isPKey())
				result.append(ptRsp.data.getItemByFieldName(f.getName()));
		return result.toString();
	}

	/**
	 * Updates a record ("ANLPUT"/"IUPD") with only the fields whose names are keys in map. A key
	 * mapped to null still counts as sent and keeps the field at its initial value. Only these
	 * fields are validated, so a mandatory field that the caller leaves out is not checked here.
	 */
	@Override
	public void updateAnlage(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> map) throws ServiceException {
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		// Anlagentableau des Buchungskreises laden.
		AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
		Map<String, AnlTabField> fields = fdefs.stream()
				.filter(fd -> map.containsKey(fd.getFieldname()))
				.collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
					try {
						AnlTabField atf = new AnlTabField(f);
						Object value = map.get(atf.getName());
						if (value != null)
							atf.setStringValue(value.toString());
						return atf;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}, (f1, f2) -> f1, TreeMap::new));

		// Speicher für Request und Response erstellen.
		validateAnlbuFields(fields);
		B3MessagePutRequest ptReq = createPutReq(conn, user, fields, "Dialog");
		// The request's data row can hold layout fields beyond the mapped ones, so every name not
		// in map is deregistered below, which sends only the fields the caller gave. The names are
		// first copied into a TreeSet, so that deRegister changes the row only while a separate
		// copy of the names is being walked.
		B3MessagePutResponse ptRsp = createPutResp(conn, "Dialog");

		// entferne die nicht uebergebenen Felder aus der Datenzeile
		new TreeSet<>(ptReq.getDataZeile(0).fieldNames()).stream().filter(f -> !map.containsKey(f)).forEach(f -> {
			ptReq.getDataZeile(0).deRegister(f);
		});

		// Kommunikation
		int rc = connAnlbu.anfragen3("ANLPUT", "IUPD", ptReq, ptRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);
	}

	@Override
	@SneakyThrows
	public void importAnlage(User user, Buchungskreis buckr, Map<String, Object> zeileMap) {
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		if (serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckrParams).getCanGDPdUImport())
		{
			B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAnlReq);
			B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAnlResp);
			DtaReqContainer zeile = (DtaReqContainer) request.getPKeyZeile(0);
			zeile.configParams.setContent(getConfigparams(conn, user));
			TableDescriptor td = (TableDescriptor) zeileMap.get("@TD");
			if (td == null)
				throw new ServiceException("Kein TableDescriptor für Datensatz vorhanden.");
			// When the factory names a berater or mandant field that the descriptor's columns did
			// not supply, the code takes its value straight from zeileMap. That value must already
			// be a B2DataItem there, because it is cast rather than converted.
			TableDescriptorFactory tdf = (TableDescriptorFactory) zeileMap.get("@TDF");
			if (tdf == null)
				throw new ServiceException("Kein TableDescriptorFactory für Datensatz vorhanden.");
			// Table Data: Daten in B2D-Gruppe packen.
			B3DataGroupItem group = createDataGroup(td, zeileMap);
			// Wenn beraterFieldName gesetzt, dann dessen DataItem in die Datengroup einfuegen.
			if (tdf.getBeraterFieldName() != null && group.getItemByFieldName(tdf.getBeraterFieldName()) == null)
				group.registerItem((B2DataItem) zeileMap.get(tdf.getBeraterFieldName()));
			// Wenn mandantFieldName gesetzt, dann dessen DataItem in die Datengroup einfuegen.
			if (tdf.getMandantFieldName() != null && group.getItemByFieldName(tdf.getMandantFieldName()) == null)
				group.registerItem((B2DataItem) zeileMap.get(tdf.getMandantFieldName()));

			// Table Name: Als PKey.
			B2DataElementStringItem tdName = new B2DataElementStringItem(td.getName().length());
			// The table-name item is sized to the name's own length so that the whole name fits.
			// It goes into the key row as TABLENAME, next to the data group registered as
			// TABLEDATA.
			tdName.fromExternalString(td.getName());
			zeile.registerItem("TABLENAME", tdName);
			// Table Data: Daten in B2D-Gruppe packen.
			zeile.registerItem("TABLEDATA", group);

			// und ab gehts
			int rc = connAnlbu.anfragen3("ANLIMP", "IMP", request, response);
			handleReturnCode(rc, connAnlbu.getMessage(), conn);
		}
		else
		{
			// Wenn kein GDPDU-Import in der ANLBU, dann setzen wir auf die Anlagentableau.

			// Anlagentableau des Buchungskreises laden.
			AnlTab atb = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

			// Felddefinitionen laden.
			Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, atb, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
			// In this branch the fields are first filled from zeileMap by their dialog names, the
			// same way as in the other methods.
			Map<String, AnlTabField> fields = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
				try
				{
					AnlTabField atf = new AnlTabField(f);
					Object value = zeileMap.get(atf.getName());
					if (value != null)
						atf.setStringValue(value.toString());
					return atf;
				} catch (FreeItemException e)
				{
					throw new RuntimeException(e);
				}
			}, (f1, f2) -> f1, TreeMap::new));

			try
			{
				// Formeln berechnen.
				FormelParser formelParser = new FormelParser();
				formelParser.init(fields, new FormelFunctions(serviceProvider, user, buckrParams));
				// computeAllFormeln(true) returns error texts, and only the first one is raised.
				// The catch at the end of this block wraps every Exception, this ServiceException
				// included, in a new ServiceException.
				List<String> sFormelErrors = formelParser.computeAllFormeln(true);
				if (sFormelErrors != null && !sFormelErrors.isEmpty())
					throw new ServiceException(sFormelErrors.getFirst());

				// DB-Felder der Anlagentabelle als Mapping zu den tatsächlichen Feldern der Tabelle holen.
				Map<String, String> map = fields.keySet().stream().collect(Collectors.toMap(f -> f, f -> {
					// Datenbankfeldname des Dialogfeldes aus der Anwendungsbeschreibung holen.
					String sValue = XML.getValueFromDocument(atb.getApplid(), "Dialog", "//feld[@name='" + f + "']", "./dbfieldname");
					// A dialog field with no dbfieldname in the application description maps to
					// "?". The lookup below then finds a value only if the row has a column
					// literally named "?".
					return sValue == null ? "?" : sValue;
				}, (k1, k2) -> k1, TreeMap::new));

				// Second pass: a value that zeileMap holds under the field's database name
				// replaces the value taken from the dialog name, so a row keyed by database column
				// names still fills the fields. This runs after the formulas, so such a value also
				// replaces what a formula put into that field.
				for (AnlTabField f : fields.values())
				{
					String anlbuFieldName = map.get(f.getName());
					if (anlbuFieldName != null)
					{
						// Wert aus dem importierten Datensatz uebernehmen, falls vorhanden.
						Object o = zeileMap.get(anlbuFieldName);
						if (o != null)
							f.setStringValue(o.toString());
					}
				}
			} catch (Exception e)
			{
				throw new ServiceException(e);
			}
		}
	}

	/**
	 * Sends "ANLIMP"/"DEL" for the one table named by the row's TableDescriptor. Unlike
	 * importAnlage, the key row here also carries the berater and mandant items, taken from the
	 * data group, beside TABLENAME. Nothing is sent when the backend lacks canGDPdUImport, but the
	 * request is prepared and the connection object created before that check.
	 */
	@Override
	public void clearSpiegelTable(
			final User user,
			final Buchungskreis buckr,
			final Map<String, Object> zeileMap)
			throws ServiceException
	{
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putAnlReq);
		B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putAnlResp);
		DtaReqContainer zeile = (DtaReqContainer) request.getPKeyZeile(0);
		zeile.configParams.setContent(getConfigparams(conn, user));

		if (serviceProvider.getAnlagenService().getAnlBuMetaData(user, buckrParams).getCanGDPdUImport())
		{
			TableDescriptor td = (TableDescriptor) zeileMap.get("@TD");
			if (td == null)
				throw new ServiceException("Kein TableDescriptor für Datensatz vorhanden.");
			TableDescriptorFactory tdf = (TableDescriptorFactory) zeileMap.get("@TDF");
			if (tdf == null)
				throw new ServiceException("Kein TableDescriptorFactory für Datensatz vorhanden.");
			// Table Data: Daten in B2D-Gruppe packen.
			B3DataGroupItem group = createDataGroup(td, zeileMap);
			// Wenn beraterFieldName gesetzt, dann dessen DataItem in die Datengroup einfuegen.
			if (tdf.getBeraterFieldName() != null && group.getItemByFieldName(tdf.getBeraterFieldName()) == null)
				group.registerItem((B2DataItem) zeileMap.get(tdf.getBeraterFieldName()));
			// Wenn mandantFieldName gesetzt, dann dessen DataItem in die Datengroup einfuegen.
			if (tdf.getMandantFieldName() != null && group.getItemByFieldName(tdf.getMandantFieldName()) == null)
				group.registerItem((B2DataItem) zeileMap.get(tdf.getMandantFieldName()));

			// Table Name: Als PKey.
			B2DataElementStringItem tdName = new B2DataElementStringItem(td.getName().length());
			tdName.fromExternalString(td.getName());
			zeile.registerItem("TABLENAME", tdName);
			// Wenn beraterFieldName gesetzt, dann dessen DataItem in die PKey-Zeile einfuegen.
			if (tdf.getBeraterFieldName() != null)
				zeile.registerItem(tdf.getBeraterFieldName(), group.getItemByFieldName(tdf.getBeraterFieldName()));
			// Wenn mandantFieldName gesetzt, dann dessen DataItem in die PKey-Zeile einfuegen.
			if (tdf.getMandantFieldName() != null)
				zeile.registerItem(tdf.getMandantFieldName(), group.getItemByFieldName(tdf.getMandantFieldName()));

			// und ab gehts
			int rc = connAnlbu.anfragen3("ANLIMP", "DEL", request, response);
			handleReturnCode(rc, connAnlbu.getMessage(), conn);
		}
	}

	/**
	 * Sends "ANLIMP"/"ADEL", keyed by the two dialog fields whose dbfieldname is InventarStamm.Bnr
	 * and InventarStamm.Mnr. The caller supplies no values for them: the isSKey fields are created
	 * empty, and the only source of their values is computeAllFormeln(false), run with a
	 * FormelFunctions context for this user and Buchungskreis.
	 */
	@Override
	public void clearSpiegelDB(
			final User user,
			final Buchungskreis buckr)
			throws ServiceException
	{
		// Buchungskreis holen
		Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);

		// Connection holen
		Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
		if (conn == null)
			throw new ServiceException("Verbindungskonfiguration zur Anlagenbuchhaltung ungültig.");
		// Anlagentableau des Buchungskreises laden.
		AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());

		// Felddefinitionen laden.
		Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, anlTab, "//feld[@isSKey='X']", true);

		// Feld-Definitionen in Tableaufelder wandeln.
		Map<String, AnlTabField> map;
		try
		{
			map = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
				try
				{
					AnlTabField atf = new AnlTabField(f);
					return atf;
				} catch (FreeItemException e)
				{
					throw new RuntimeException(e);
				}
			}, (f1, f2) -> f1, TreeMap::new));
			FormelParser formelParser = new FormelParser();
			formelParser.init(map, new FormelFunctions(serviceProvider, user, buckrParams));
			formelParser.computeAllFormeln(false);
		} catch (Exception e)
		{
			throw new ServiceException(e);
		}

		// Verbindung holen
		B2Connection connAnlbu = getConnection(user, conn);

		B3MessagePutRequest ptReq = MessageFactory.newPutReq(MessageFactory.putAnlReq);
		B3MessagePutResponse ptRsp = MessageFactory.newPutResp(MessageFactory.putAnlResp);
		DtaReqContainer zeile = (DtaReqContainer) ptReq.getPKeyZeile(0);
		zeile.configParams.setContent(getConfigparams(conn, user));

		// ANLIMP/ADEL Anlagen-Spiegeltabelle löschen
		String valueFromDocument = XML.getValueFromDocument(conn.getApplid(), "Dialog", "//feld[dbfieldname='InventarStamm.Bnr']", "./@name");
		// Both resolved field names must be among the isSKey fields, because map.get would
		// otherwise return null. The names come from conn's application id, while the map was
		// built from the Buchungskreis' dialog tableau.
		zeile.registerItem(valueFromDocument, (map.get(valueFromDocument)).getDataItem());
		valueFromDocument = XML.getValueFromDocument(conn.getApplid(), "Dialog", "//feld[dbfieldname='InventarStamm.Mnr']", "./@name");
		zeile.registerItem(valueFromDocument, (map.get(valueFromDocument)).getDataItem());

		int rc = connAnlbu.anfragen3("ANLIMP", "ADEL", ptReq, ptRsp);
		handleReturnCode(rc, connAnlbu.getMessage(), conn);
	}

	/**
	 * Reports a scrapped asset to the backend ("ANLPUT"/"IDEL"). It acts only when all of these
	 * hold: kzabgang is "A", grundabgang contains "SCHROTT" in any letter case, anlkey is not
	 * blank, and iskoppelnummer is not TRUE. A connection must also exist, share the item's
	 * application id and report canVerschrottung. In every other case the method returns without
	 * doing anything.
	 */
	@Override
	public void verschrottung(User user, Inventar inventar) throws ServiceException
	{
		// Alles nur machen bei Abgang und Grund enthält das Wort "schrott"
		if ("A".equals(inventar.getKzabgang())
				&& Optional.ofNullable(inventar.getGrundabgang()).orElse("").toUpperCase().contains("SCHROTT")
				// Bei fehlenden Schlüssel oder NurKoppelnummer wird nicht verschrottet
				&& !Optional.ofNullable(inventar.getAnlkey()).orElse("").isBlank()
				&& !Boolean.TRUE.equals(inventar.getIskoppelnummer()))
		{
			Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, inventar.getMandant(), inventar.getBuckr());
			Buchungskreis buckrParams = serviceProvider.getMandantenService().getBuchungskreisParams(user, buckr);
			Connection conn = serviceProvider.getConnectionService().getConnection(user, buckrParams, buckrParams.getConname());
			if (conn != null && conn.getApplid().equals(inventar.getApplid()) && can(conn, "canVerschrottung"))
			{
				B2Connection connAnlbu = getConnection(user, conn);
				AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckrParams, buckrParams.getDialogtab());
				Properties props = new Properties();
				if (conn.getConfigparams() != null)
					try
					{
						// The stored configparams are compressed property text. They are
						// decompressed and parsed here only to read dialogKoppelnummerFeld below.
						props.load(new StringReader(B2Utils.decompress(conn.getConfigparams())));
					} catch (IOException e)
					{
						throw new ServiceException(e);
					}
				// Schlüsselfelder aus der Anlagentabelle holen
				Collection<AnlTabFeldDef> fdefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckrParams, anlTab, "//feld[@isPKey='X']", false);
				Map<String, Object> values = new LinkedHashMap<>();
				String skey = inventar.getAnlkey();
				// The stored anlkey is one concatenated string, cut into the primary-key fields in
				// definition order, each piece at most that field's length. Example:
				// "0012345678AB" with key lengths 4 and 6 gives "0012" and "345678", and the rest,
				// "AB", is dropped. A key that is too short leaves the later fields shorter or
				// empty.
				for (AnlTabFeldDef fdef : fdefs)
				{
					int l = Math.min(skey.length(), fdef.getLen());
					values.put(fdef.getFieldname(), skey.substring(0, l));
					skey = skey.substring(l);
				}
				Map<String, AnlTabField> fields = fdefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, f -> {
					try
					{
						AnlTabField atf = new AnlTabField(f);
						Object value = values.get(atf.getName());
						if (value != null)
							atf.setStringValue(value.toString());
						return atf;
					} catch (FreeItemException e)
					{
						throw new RuntimeException(e);
					}
				}, (f1, f2) -> f1, TreeMap::new));

				// Abgangsdatum in das Koppelnummerfeld (lt. Konfiguration oder Anwendungsbeschreibung) eintragen.
				String name = props.getProperty("dialogKoppelnummerFeld",
						XML.getValueFromDocument(conn.getApplid(), "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));
				// The field name comes from the property dialogKoppelnummerFeld when it is set,
				// and otherwise from the field flagged isKoppelNummer in the application
				// description; that default is looked up even when the property exists. If the
				// tableau has no field of that name, no date is sent. The date, today when none is
				// stored, is written with Const.SDF_ddMMyyyy and replaces any key field of the
				// same name.
				Optional<AnlTabFeldDef> findFirst = serviceProvider.getAnlagenTableauService()
						.getAnlTabFeldDefs(user, buckrParams, anlTab, "//feld[@name='" + name + "']", false).stream().findFirst();
				if (findFirst.isPresent())
					try
					{
						AnlTabField atf = new AnlTabField(findFirst.get());
						atf.setStringValue(Const.SDF_ddMMyyyy.format(inventar.getDatumabgang() == null ? new Date() : inventar.getDatumabgang()));
						fields.put(atf.getName(), atf);
					} catch (FreeItemException e)
					{
						throw new ServiceException(e);
					}
				// Speicher für Request und Response erstellen.
				B3MessagePutRequest ptReq = createPutReq(conn, user, fields, "Dialog");
				// Kommunikation
				int rc = connAnlbu.anfragen3("ANLPUT", "IDEL", ptReq, null);
				handleReturnCode(rc, connAnlbu.getMessage(), conn);
			}
		}
	}

	/**
	 * Eine Verbindung öffnen.
	 *
	 * @param user fragender User
	 * @param conn Verbindungsdefinition
	 * @return Verbindung zum RCP Partner
	 */
	private B2Connection getConnection(final User user, final Connection conn) throws ServiceException
	{
		// Translates the stored Connection into the Properties that a B2Connection expects and
		// opens it under the user's id; a null conn gives null. Type "client" is sent as "local".
		// A type other than http, https, IpLen5 or IpLen10 gets only the Connection property.
		if (conn != null)
		{
			// Kommunikationskonfiguration aus der Konfiguration generieren.
			String type = conn.getType();
			if (type.equalsIgnoreCase("client"))
				type = "local";
			Properties connProps = new Properties();
			connProps.setProperty("Connection", type);
			if (type.equalsIgnoreCase("http") || type.equalsIgnoreCase("https"))
			{
				String[] sa = conn.getUrl().split(":", 2);
				if (sa.length == 2)
				{
					sa = sa[1].substring(2).split("/", 2);
					String[] sa2 = sa[0].split(":", 2);
					connProps.setProperty("server.address", sa2[0]);
					if (sa2.length == 2)
						connProps.setProperty("server.port", sa2[1]);
					if (sa.length == 2)
						connProps.setProperty("server.servlet.contextPath", "/" + sa[1].split("/",2)[0]);
				}
				// A non-empty proxyserver turns the proxy on. conn.getPort() serves as proxy.port
				// on this path, and as the port of Ip-Adresse on the IpLen path. SSL is on only
				// for the type https.
				connProps.setProperty("proxy.enabled", Boolean.toString(!Optional.ofNullable(conn.getProxyserver()).orElse("").isEmpty()));
				connProps.setProperty("proxy.address", Optional.ofNullable(conn.getProxyserver()).orElse(""));
				connProps.setProperty("proxy.port", conn.getPort() + "");
				connProps.setProperty("client.ssl.enabled", Boolean.toString("https".equalsIgnoreCase(type)));
				connProps.setProperty("Timeout", conn.getTimeout() + "");
				if (conn.getServercertificate() != null)
				{
					connProps.setProperty("ServerCertificate", conn.getServercertificate());
					// Certificate passphrases are passed through B2Utils.decryptAES, and only when
					// the matching certificate is set.
					connProps.setProperty("ServerCertificatePassPhrase", B2Utils.decryptAES(conn.getServercertificatepassphrase()));
				}
				if (conn.getClientcertificate() != null)
				{
					connProps.setProperty("ClientCertificate", conn.getClientcertificate());
					connProps.setProperty("ClientCertificatePassPhrase", B2Utils.decryptAES(conn.getClientcertificatepassphrase()));
				}
			}
			else if (type.equalsIgnoreCase("IpLen5") || type.equalsIgnoreCase("IpLen10"))
			{
				connProps.setProperty("Ip-Adresse", conn.getUrl() + ":" + conn.getPort());
				connProps.setProperty("Timeout", conn.getTimeout() + "");
			}
			B2Connection connAnlbu;
			try
			{
				// Any failure while building the connection is wrapped in a ServiceException.
				connAnlbu = new B2Connection(connProps, conn.getApplid(), "03.00");
			} catch (Exception e)
			{
				throw new ServiceException(e);
			}
			B2ConnectionClient connectionClient = connAnlbu.getConnectionClient();
			connAnlbu.setUser(user.getUserid(), null);
			// When the transport is an RmiDispatcher, it is handed the IpLen10 service from the
			// provider.
			if (connectionClient instanceof RmiDispatcher)
				((RmiDispatcher) connectionClient).setService(serviceProvider.getIpLen10Service());
			return connAnlbu;
		}
		return null;
	}

	private String getConfigparams(final Connection conn, final User user)
	{
		// Builds newline-separated key=value text and returns it compressed. The order is user and
		// password (only when the connection has a non-empty user id), then ConnectionID as
		// mandant-buckr-name, then ExtendedAuthentication, then the connection's own decompressed
		// configparams. ExtendedAuthentication is true unless getMandant or the licence check
		// throws a ServiceException; other exceptions propagate.
		StringBuilder temp = new StringBuilder();
		if (!Optional.ofNullable(conn.getUserid()).orElse("").isEmpty())
		{
			temp.append("user=").append(conn.getUserid()).append("\n");
			temp.append("password=").append(conn.getPasswd()).append("\n");
		}
		temp.append("ConnectionID=").append(conn.getMandant()).append("-").append(conn.getBuckr()).append("-").append(conn.getName()).append("\n");
		try
		{
			Mandant mand = serviceProvider.getMandantenService().getMandant(user, conn.getMandant());
			serviceProvider.getLizenzService().checkAnlBuExtendedAuthentication(mand);
			temp.append("ExtendedAuthentication=true\n");
		} catch (ServiceException e)
		{
			temp.append("ExtendedAuthentication=false\n");
		}
		if (conn.getConfigparams() != null)
			temp.append(B2Utils.decompress(conn.getConfigparams()));
		return B2Utils.compress(temp.toString());
	}

	private B3MessageQryRequest createQryReq(final Connection conn, final User user, final Map<String, AnlTabField> skey)
	{
		// Uses the "Dialog" layout of the connection's application, and XML.mapAtf2AnlDta fills
		// the search-key row from the given fields.
		B3MessageQryRequest req = XML.createQryReq(conn.getApplid(), "Dialog", getConfigparams(conn, user));
		XML.mapAtf2AnlDta(skey, req.sKey);
		return req;
	}

	private B3MessageQryResponse createQryResp(final Connection conn)
	{
		return XML.createQryResp(conn.getApplid(), "Dialog");
	}

	private B3MessageQryResponse createQryResp(final Connection conn, final boolean wholeRecords)
	{
		// Passes the wholeRecords flag through to XML.createQryResp on the "Dialog" layout.
		return XML.createQryResp(conn.getApplid(), "Dialog", wholeRecords);
	}

	private B3MessagePutRequest createPutReq(final Connection conn, final User user, final Map<String, AnlTabField> map)
	{
		// Picks the "Export" layout when the application reports doesNeuanlageWithExportTableau,
		// and "Dialog" otherwise. The same field map fills both the key row and the data row.
		B3MessagePutRequest req = XML.createPutReq(conn.getApplid(), can(conn, "doesNeuanlageWithExportTableau") ? "Export" : "Dialog", getConfigparams(conn, user));
		XML.mapAtf2AnlDta(map, req.getPKeyZeile(0));
		XML.mapAtf2AnlDta(map, req.getDataZeile(0));
		return req;
	}

	private B3MessagePutResponse createPutResp(final String applid)
	{
		return XML.createPutResp(applid, "Dialog");
	}

	private B3MessagePutRequest createPutReq(final Connection conn, final User user, final Map<String, AnlTabField> map, final String layout)
	{
		// Same as the overload above but with an explicit layout; each caller in this class passes
		// "Dialog".
		B3MessagePutRequest req = XML.createPutReq(conn.getApplid(), layout, getConfigparams(conn, user));
		XML.mapAtf2AnlDta(map, req.getPKeyZeile(0));
		XML.mapAtf2AnlDta(map, req.getDataZeile(0));
		return req;
	}

	private B3MessagePutResponse createPutResp(final Connection conn, final String layout)
	{
		return XML.createPutResp(conn.getApplid(), layout);
	}

	private B3MessageGetRequest createGetReq(final Connection conn, final User user, final Map<String, AnlTabField> skey)
	{
		B3MessageGetRequest getReq = XML.createGetReq(conn.getApplid(), "Dialog", getConfigparams(conn, user));
		XML.mapAtf2AnlDta(skey, getReq.pKey);
		return getReq;
	}

	private B3MessageGetResponse createGetResp(final Connection conn)
	{
		return XML.createGetResp(conn.getApplid(), "Dialog");
	}

	private boolean can(final Connection conn, final String capability)
	{
		// Reads one capability by calling the static no-argument method of that name on the
		// application class. Only a Boolean result counts. A missing class or method, a
		// non-Boolean result or any error gives false, and errors other than a missing method are
		// logged through B2Protocol.
		try
		{
			Class<?> clazz = Class.forName("de.ixnovo." + conn.getApplid() + ".Application");
			Method mget = clazz.getMethod(capability);
			Object o = mget.invoke(null);
			if (o instanceof Boolean)
				return (boolean) o;
		} catch (NoSuchMethodException e)
		{
			// Methode nicht vorhanden
		} catch (Exception e)
		{
			// Andere Fehler protokollieren.
			B2Protocol.getInstance().printError(e);
		}
		return false;
	}

	/**
	 * Ermittelt den Modus eines Tableaufeldes, ggf. ueber ein modesteuerndes Feld.
	 *
	 * @param atf       auszuwertendes AnlTabFeld
	 * @param direction Index des Modus
	 * @param valuesMap Felder, aus denen ein modesteuerndes Feld gelesen wird
	 * @return the mode given by the ANLTAB (AnlTabField)
	 */
	private String getAtfMode(final AnlTabField atf, final int direction, final Map<String, AnlTabField> valuesMap)
	{
		// A mode string starting with "Z" names a controlling field. That field's current string
		// value becomes the mode, clamped by string comparison to the range "A" to "D": "" becomes
		// "A", "F" becomes "D" and "B" stays "B". If valuesMap lacks the controlling field, the
		// "Z" string itself is returned.
		String refmode = atf.getMode(direction);
		if (refmode.startsWith("Z"))
		{
			// Modesteuerndes Feld?
			final AnlTabField fi = valuesMap.get(refmode);
			if (fi != null)
			{
				refmode = fi.getStringValue();
				// Werte unter A werden zu A, Werte ueber D zu D.
				if (refmode.compareTo("A") < 0)
					refmode = "A";
				else if (refmode.compareTo("D") > 0)
					refmode = "D";
			}
		}
		return refmode;
	}

	/**
	 * Prueft die Pflichtfelder, bevor die Werte an die ANLBU gesendet werden.
	 *
	 * @param fields The fields we will send to ANLBU
	 * @throws ServiceException a not filled field is mandatory
	 */
	private void validateAnlbuFields(final Map<String, AnlTabField> fields) throws ServiceException
	{
		// Checks the fields in the map's iteration order, which is sorted by name for the TreeMaps
		// built in this class. It stops at the first mandatory field that is empty, or zero for a
		// numeric item. Mode "D" in direction 0 marks a field as mandatory, and a mode still
		// starting with "Z" never does.
		for (final AnlTabField field : fields.values())
		{
			// 1. Field contains value if it should be stored on ANLBU
			final String atfMode = getAtfMode(field, 0, fields);

			// 2. Mode D means mandatory
			boolean mandatory = "D".equals(atfMode);

			// If the field is mandatory and empty, we will set the FAttribut on our side.
			if (mandatory && (field.getDataItem() instanceof B2DataElementNumericItem && ((B2DataElementNumericItem) field.getDataItem()).isContentZero() || field.getDataItem().isContentEmpty()))
			{
				// The F attribute is set on the item before the throw, and the message names the
				// field by its Bezeichnung.
				field.getDataItem().setFAttribut('X');
				throw new ServiceException("Feld \"" + field.getBezeichnung() + "\" erforderlich.");
			}
		}
	}

	private String getRecordAsString(final Map<?, ?> data)
	{
		// Joins only the String values, each followed by ";", in the map's iteration order; values
		// "1", 2 and "x" give "1;x;". createDataGroup uses it to show the row in its error
		// message.
		final StringBuffer result = new StringBuffer();
		for (Object o : data.values())
			if (o instanceof String)
				result.append(o).append(";");
		return result.toString();
	}

	/**
	 * Erzeugt eine Datengruppe aus den Feldern der Tabellenbeschreibung.
	 *
	 * @param td      Tabellenbeschreibung
	 * @param zeileMap Daten
	 * @return B2D-Gruppe
	 * @throws ServiceException ein Wert kann nicht umgewandelt werden
	 */
	private B3DataGroupItem createDataGroup(TableDescriptor td, final Map<?, ?> zeileMap) throws ServiceException {
		// Builds a data group holding a value for each descriptor column that zeileMap supplies.
		// Columns that are missing from zeileMap or mapped to null are left out. For each present
		// column the descriptor's item is cloned as a template, filled from the value's string
		// form and registered under the column name.
		B3DataGroupItem returnValue = new B3DataGroupItem();
		Set<String> fieldNames = td.getFieldNames();
		for (String fieldName : fieldNames) {
			Object entry = zeileMap.get(fieldName);
			if (entry != null) {
				String v = entry.toString();
				B2DataElementItem item = (B2DataElementItem) td.getDataItem(fieldName).clone();
				try {
					// When the decimal symbol is ",", dots are thousands separators, so "1.234,50"
					// becomes "1234.50". Apostrophes are stripped as well, so "1'234.50" becomes
					// "1234.50", and a value left empty after that becomes "0". An empty original
					// value skips this block and goes to fromExternalString.
					if (item instanceof B2DataElementNumericItem && !v.isEmpty()) {
						// Bei Dezimalkomma: Tausenderpunkte entfernen, Komma in Punkt wandeln
						if (td.getDecimalSymbol().equals(",")) {
							v = v.replaceAll("\\.", "");
							v = v.replaceAll(",", ".");
						}
						// Tausendertrennzeichen ' entfernen
						v = v.replaceAll("'", "").trim();
						if (v.isEmpty())
							v = "0";
						BigDecimal bd;
						// A NumberFormatException, as for "12a", is logged here and rethrown to
						// the catch below, which reports the row.
						try {
							bd = new BigDecimal(v.replaceAll("'", "").trim());
						} catch (NumberFormatException e) {
							B2Protocol.getInstance().printError(e);
							throw e;
						}
						// Integer items take bd.intValueExact(): a fraction ("12.7") or a value
						// beyond the int range throws and fails the row.
						if (item instanceof B2DataElementIntegerItem)
							((B2DataElementIntegerItem) item).setContent(bd.intValueExact());
						else
							((B2DataElementDecimalItem) item).setContent(bd);
					} else {
						// Date items and every other non-numeric item, plus numeric items with an
						// empty value, are filled by fromExternalString. In the block above, any
						// numeric item that is not an integer item is cast to
						// B2DataElementDecimalItem.
						if (item instanceof B2DataElementDateItem)
							item.fromExternalString(v);
						else
							item.fromExternalString(v);
					}
				} catch (RuntimeException e) {
					// Any RuntimeException from the conversion (number format, int range or cast)
					// is logged with the item class, the database field name and the raw value,
					// and the whole row is dumped. A ServiceException carrying the message, the
					// row's string values and the column name is then thrown, so one bad cell
					// fails the whole row.
					B2Protocol.getInstance().severe("GDPdUHelper.createDataGroup: (" + item.getClass().getSimpleName() + ") " + item.getDbFieldName() + " = " + v);
					B2Protocol.getInstance().printError(e);
					B2Utils.dumpMap("GDPdUHelper.createDataGroup", zeileMap);
					throw new ServiceException(e.getMessage() + ": " + getRecordAsString(zeileMap), fieldName);
				}
				returnValue.registerItem(fieldName, item);
			}
		}
		return returnValue;
	}

	/**
	 * Wertet den Rueckgabewert der Kommunikation aus.
	 *   41   Kerberos-Anmeldung erforderlich
	 *   42   Anmeldung mit Benutzerkennung und Passwort (basic) erforderlich
	 *   43   NTLM-Anmeldung erforderlich
	 * @param rc den von der Kommunikation gelieferten RC
	 * @param message Meldung fuer die Exception
	 * @param conn for details
	 */
	@SneakyThrows
	private void handleReturnCode(final int rc, final String message, final Connection conn)
	{
		// An rc of 0 returns normally. Codes 41, 42 and 43 become an AuthorizationException with
		// the backend message. For 41 it gets a "Kerberos" entry. For 42 and 43 it gets
		// "KaiAnlbu", an authorization of "basic" or "NTLM", and a realm built as
		// mandant-buckr-name, for example "M1-B1-Main". Any other non-zero code becomes a plain
		// ServiceException. @SneakyThrows lets these checked exceptions leave without a throws
		// clause.
		if (rc == 41 || rc == 42 || rc == 43)
		{
			String realm;
			ServiceException e = new AuthorizationException(message);
			if (rc != 41)
			{
				e.addMessage("KaiAnlbu", null);
				String authorization = null;
				switch (rc)
				{
					case 42:
						authorization = "basic";
						break;
					case 43:
						authorization = "NTLM";
						break;
				}
				realm = conn.getMandant()+"-"+conn.getBuckr()+"-"+conn.getName();
				e.addMessage("realm", realm);
				e.addMessage("KaiAnlbu", null);
				e.addMessage("authorization", authorization);
				e.addMessage("realm", realm);
			}
			else
			{
				e.addMessage("Kerberos", null);
			}
			throw e;
		}
		else if (rc != 0)
		{
			throw new ServiceException(message);
		}
	}

}
