/*
 * Loads per-application field-definition XML documents from classpath resources, queries them with
 * XPath and turns the matching feld elements into data items, message containers and table
 * definitions. getAnlTabDocument parses a document per application ID and mode and caches it, and
 * getResultList runs an XPath selector over that document and caches the element list; the other
 * methods build on these two. The create...Req/Resp methods take a message from MessageFactory and
 * register into its containers the fields chosen by the isPKey, isSKey, isData and isQueryDisplay
 * flags. The ...FromXml methods copy a feld element's attributes and definition children into a
 * DtaAnlTabField, an AnlTabFeldDef or a tree of AnlTabFormat objects.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathFactory;

public abstract class XML {
	
	/**
	 * Keyed by applID + applMode as passed in; a value may be null when the ID or mode is blank or
	 * no resource was found, and containsKey in getAnlTabDocument still counts that as a hit.
	 */
	private static Map documentCache;
	private static Map elementCache;
	/**
	 * Keyed by applID + applMode + selector and holding the element list from getResultList; a
	 * stored null counts as a miss there, so the XPath step is tried again, but getAnlTabDocument
	 * then answers from its own cache.
	 */
	private static Map resultListCache;
	private static Map resultMapCache;
	
	static {
		
		documentCache = new HashMap();
		elementCache = new HashMap();
		resultListCache = new HashMap();
		resultMapCache = new HashMap();
		
	}
	
	
	public static String getValueFromDocument(String applID, String applMode, String selector, String location) {
		
		// An empty location result is allowed by default, so a missing node gives null rather than
		// an exception.
		return XML.getValueFromDocument(applID, applMode, selector, location, true);
		
	}

	@SuppressWarnings("unchecked")
	public static String getValueFromDocument(String applID, String applMode, String selector, String location, boolean zulaessigeLeereAntwort) {
		
		try {
			
			List<Element> rList = XML.getResultList(applID, applMode, selector); 
			
			// Problembehandeln
			if (rList == null || rList.size() == 0) {
				return null;
			}
			
			// The selector must identify exactly one element, such as a single feld by name; two
			// or more matches are an error, while no match or no document gives null above.
			if (rList.size() != 1) {
				throw new RuntimeException("getValueFromDocument: Suchkriterium " + selector + " erzeugt kein eindeutiges Ergebnis.");
			}
			
			String ret = null;
			
			Element aktNode = rList.get(0);
			
			// location is evaluated relative to the single matched element, so "@name" reads its
			// attribute and "bezeichnung" reads a child element.
			Object o = XPathFactory.instance().compile(location).evaluateFirst(aktNode);
			
			// With zulaessigeLeereAntwort true, a null result skips this block and null is
			// returned; with false, a null result is neither Attribute nor Element, so it reaches
			// the throw below.
			if (o != null || !zulaessigeLeereAntwort) {
				if (o instanceof Attribute) {
					ret = ((Attribute)o).getValue();
				} else if (o instanceof Element) {
					ret = ((Element)o).getTextNormalize();
				} else {
					throw new RuntimeException("getValueFromDocument: Ergebnis muss ein Attribute oder Element sein.");
				}
			}
			
			return ret;
		}
		catch (Exception e) {
			// Every failure, including the two above, is logged and then rethrown wrapped in a
			// RuntimeException.
			B2Protocol.getInstance().printError(e);
			throw new RuntimeException(e);
		}
		
	}

	public static void registerItemsFromResource(String applID, String applMode, B3DataGroupItem dataGroupItem, boolean isPKey, boolean isSKey, boolean isData) {
		XML.registerItemsFromResource(applID, applMode, dataGroupItem, isPKey, isSKey, isData, false);
	}
	
	public static void registerItemsFromResource(String applID, String applMode, B3DataGroupItem dataGroupItem, boolean isPKey, boolean isSKey, boolean isData, boolean isQueryDisplay) {
		
		// Builds an XPath union with one branch per requested flag; for isPKey and isData it
		// becomes "//feld[@isPKey='X'] | //feld[@isData='X'] | ".
		StringBuffer fCond = new StringBuffer();
		
		if (isPKey)
			fCond.append("//feld[@isPKey='X'] | ");
		
		if (isSKey)
			fCond.append("//feld[@isSKey='X'] | ");
		
		if (isData)
			fCond.append("//feld[@isData='X'] | ");
		
		if (isQueryDisplay)
			fCond.append("//feld[@isQueryDisplay='X'] | ");
			
		String s = fCond.toString();
		// Cuts the trailing "| " and leaves a harmless space. At least one flag must be true: with
		// none, s is empty and substring(0, -2) throws before the try block.
		s = s.substring(0, s.length() - 2);

		try {
			
			// The union is an XPath node-set, so a feld carrying several of the chosen flags is
			// registered only once.
			@SuppressWarnings("unchecked")
			List<Element> l = getResultList(applID, applMode, s);
			
			for (Element e : l) {
				
				// Each matching feld element becomes an AnlTabField, whose data item is added to
				// the target container.
				FreeItem fi = new AnlTabField(e);
				dataGroupItem.registerItem(fi.getDataItem());
				
			}
			
		}
		catch (Exception e) {
			B2Protocol.getInstance().printError(e);
			throw new RuntimeException(e);
		}

		
	}

	/**
	 * Copies values from a map of AnlTabField objects into the items of dtaItems with the same
	 * field name; null entries, fields without a data item and names absent from dtaItems are
	 * skipped. Each item found must be a B2DataElementItem, or the cast fails.
	 */
	public static void mapAtf2AnlDta(Map atfMap, B3DataGroupItem dtaItems) {
		
		Iterator it = atfMap.values().iterator();
		while (it.hasNext()) {
			
			AnlTabField f = (AnlTabField) it.next();
			
			if (f == null) 
				continue;
			
			B2DataItem di = f.getDataItem();
			
			if (di == null) 
				continue;
			
			B2DataItem t = dtaItems.getItemByFieldName(di.getFieldName());
			if (t != null)
				((B2DataElementItem)t).copyFrom(f.getDataItem());
				
		}
		
	}

	
	public static B3MessageQryRequest createQryReq(String applID, String applMode, String userID) {
		
		// The user ID goes into the search-key container's configParams before the isSKey fields
		// are added from the XML.
		B3MessageQryRequest r = MessageFactory.newQryReq(MessageFactory.qryAnlReq);
		((DtaReqContainer)r.sKey).configParams.setContent(userID);
		registerItemsFromResource(applID, applMode, r.sKey, false, true, false);
		
		return r;
		
	}
	
	public static B3MessageQryResponse createQryResp(String applID, String applMode) {
		return XML.createQryResp(applID, applMode, false);
	}
	
	public static B3MessageQryResponse createQryResp(String applID, String applMode, boolean withRefKey) {
		
		B3MessageQryResponse ret = MessageFactory.newQryResp(MessageFactory.qryAnlResp);
		
		// Every row in the response gets the same layout: key fields and query display fields,
		// plus the data fields when withRefKey is true.
		for (int i = 0; i < ret.zeile.length; i++) {

			registerItemsFromResource(applID, applMode, ret.getZeile(i), true, false, withRefKey, true);
			
		}
		
		return ret;
		
	}
	
	public static B3MessagePutRequest createPutReq(String applID, String applMode, String userID) {
	
		B3MessagePutRequest ret = MessageFactory.newPutReq(MessageFactory.putAnlReq);

		((DtaReqContainer)ret.getPKeyZeile(0)).configParams.setContent(userID);
		registerItemsFromResource(applID, applMode, ret.getPKeyZeile(0), true, false, false);
		registerItemsFromResource(applID, applMode, ret.getDataZeile(0), false, false, true);
		
		return ret;
		
	}
	
	public static B3MessagePutResponse createPutResp(String applID, String applMode) {
	
		B3MessagePutResponse ret = MessageFactory.newPutResp(MessageFactory.putAnlResp);
		// The put response carries both key and data fields in a single container.
		registerItemsFromResource(applID, applMode, ret.data, true, false, true);
		
		return ret;
		
	}
	
	public static B3MessageGetRequest createGetReq(String applID, String applMode, String userID) {
		
		B3MessageGetRequest ret = MessageFactory.newGetReq(MessageFactory.getAnlReq);
		((DtaReqContainer)ret.pKey).configParams.setContent(userID);
		registerItemsFromResource(applID, applMode, ret.pKey, true, false, false);
		
		return ret;
		
	}
	
	public static B3MessageGetResponse createGetResp(String applID, String applMode) {
		
		B3MessageGetResponse ret = MessageFactory.newGetResp(MessageFactory.getAnlResp);
		// Key fields are added to the get response only for application IDs starting with "sap";
		// for other IDs it holds data fields only.
		registerItemsFromResource(applID, applMode, ret.data, applID.startsWith("sap"), false, true);
		
		return ret;
		
	}
	
	/**
	 * Fills a DtaAnlTabField from a feld element, taking its table key from dtaAnlTabPKey and its
	 * field name from the name attribute. The element must have a definition child, or the first
	 * getChildText on defelt fails with a NullPointerException.
	 */
	public static DtaAnlTabField createDtaAnlTabFieldFromXml(DtaAnlTabPKey dtaAnlTabPKey, Element felditem) {

		DtaAnlTabField dtaAnlTabField = new DtaAnlTabField();
		dtaAnlTabField.pKey.tabKey.copyFrom(dtaAnlTabPKey);
		
		// pKey
		dtaAnlTabField.pKey.fieldName.fromExternalString(felditem.getAttributeValue("name"));
		
		// data
		dtaAnlTabField.data.bezeichnung.fromExternalString(felditem.getChildText("bezeichnung"));

		// A missing modus child defaults to "A".
		String s = felditem.getChildText("modus");
		if (s != null)
			dtaAnlTabField.data.modus.fromExternalString(s);
		else
			dtaAnlTabField.data.modus.fromExternalString("A");
		
		Element defelt = felditem.getChild("definition");
		dtaAnlTabField.data.datatyp.fromExternalString(defelt.getChildText("datatyp"));
		
		// A missing kategorie child defaults to "Manuell".
		s = defelt.getChildText("kategorie");
		if (s != null)
			dtaAnlTabField.data.kategorie.fromExternalString(s);
		else
			dtaAnlTabField.data.kategorie.fromExternalString("Manuell");
		
		s = defelt.getChildText("formel");
		if (s != null)
			dtaAnlTabField.data.formel.fromExternalString(s);
		
		s = defelt.getChildText("werte");
		if (s != null)
			dtaAnlTabField.data.werte.fromExternalString(s);
		
		// len and scale are parsed with Integer.valueOf, so non-numeric text raises
		// NumberFormatException.
		s = defelt.getChildText("len");
		if (s != null)
			dtaAnlTabField.data.len.setContent(Integer.valueOf(s));
		
		s = defelt.getChildText("scale");
		if (s != null)
			dtaAnlTabField.data.scale.setContent(Integer.valueOf(s));
		
		s = defelt.getChildText("dateformat");
		if (s != null)
			dtaAnlTabField.data.dateformat.fromExternalString(s);
		
		// Flag children count as true only when they read exactly "X"; a missing child sets false,
		// except withsign below.
		s = defelt.getChildText("withthousandseparator");
		if (s != null)
			dtaAnlTabField.data.withthousandseparator.setContent(s.equals("X"));
		else
			dtaAnlTabField.data.withthousandseparator.setFalse();
		
		s = defelt.getChildText("withleadingzeroes");
		if (s != null)
			dtaAnlTabField.data.withleadingzeroes.setContent(s.equals("X"));
		else
			dtaAnlTabField.data.withleadingzeroes.setFalse();
		
		s = defelt.getChildText("blankwhenzeroes");
		if (s != null)
			dtaAnlTabField.data.blankwhenzeroes.setContent(s.equals("X"));
		else
			dtaAnlTabField.data.blankwhenzeroes.setFalse();
		
		// Unlike the other flags, a missing withsign child defaults to true here, while
		// createAnlTabFeldDefFromXml treats it as false.
		s = defelt.getChildText("withsign");
		if (s != null)
			dtaAnlTabField.data.withsign.setContent(s.equals("X"));
		else
			dtaAnlTabField.data.withsign.setTrue();
		
		s = defelt.getChildText("keyformat");
		if (s != null)
			dtaAnlTabField.data.keyformat.fromExternalString(s);
		
		s = defelt.getChildText("fillchar");
		if (s != null)
			dtaAnlTabField.data.fillchar.fromExternalString(s);
			
		s = defelt.getChildText("alignment");
		if (s != null)
			dtaAnlTabField.data.alignment.fromExternalString(s);
				
		return dtaAnlTabField;
		
	}
	
	/**
	 * Copies mandant, buckr and tabname from anlTab and the field name from the name attribute;
	 * the remaining properties are read only from elements named feld, so other element names get
	 * just these keys.
	 */
	public static AnlTabFeldDef createAnlTabFeldDefFromXml(AnlTab anlTab, Element felditem) {
		
		AnlTabFeldDef ret = new AnlTabFeldDef();
		
		ret.setMandant(anlTab.getMandant());
		ret.setBuckr(anlTab.getBuckr());
		ret.setTabname(anlTab.getTabname());
		
		ret.setFieldname(felditem.getAttributeValue("name"));
		
		if (felditem.getName().equals("feld")) {
		
			ret.setBezeichnung(felditem.getChildText("bezeichnung"));
			// Optional.ofNullable supplies the default when the child is missing; modus defaults
			// to "A".
			ret.setModus((String)Optional.ofNullable(felditem.getChildText("modus")).orElse("A"));
			
			Element defelt = felditem.getChild("definition");
			ret.setDatatyp(defelt.getChildText("datatyp"));
			String len = defelt.getChildText("len");
			// scale is set only together with len, and defaults to 0; for len "10" with no scale
			// child the field gets len 10 and scale 0.
			if (len != null) {
				ret.setLen(Integer.valueOf(len));
				String k = defelt.getChildText("scale");
				if (k == null) k = "0";
				ret.setScale(Integer.valueOf(k));
			}
			
			ret.setKategorie((String)Optional.ofNullable(defelt.getChildText("kategorie")).orElse("Manuell"));
			
			ret.setFormel(defelt.getChildText("formel"));
			ret.setWerte(defelt.getChildText("werte"));
			
			ret.setWiththousandseparator("X".equals(defelt.getChildText("withthousandseparator")));
			ret.setWithleadingzeroes("X".equals(defelt.getChildText("withleadingzeroes")));
			ret.setBlankwhenzeroes("X".equals(defelt.getChildText("blankwhenzeroes")));
			ret.setWithsign("X".equals(defelt.getChildText("withsign")));
			ret.setKeyformat(defelt.getChildText("keyformat"));
			ret.setFillchar((String)Optional.ofNullable(defelt.getChildText("fillchar")).orElse(" "));
			ret.setAlignment(defelt.getChildText("alignment"));
			ret.setDateformat(defelt.getChildText("dateformat"));
		
			ret.setIspkey("X".equals(felditem.getAttributeValue("isPKey")));
			ret.setIsadditiv("X".equals(felditem.getAttributeValue("isadditiv")));
			ret.setIsquerydisplay("X".equals(felditem.getAttributeValue("isQueryDisplay")));
			ret.setIsvirtualmarker("X".equals(felditem.getAttributeValue("isVirtualMarker")));
			ret.setOnlyadmin("X".equals(felditem.getAttributeValue("onlyadmin")));
			ret.setIsmodeprotected("X".equals(felditem.getAttributeValue("ismodeprotected")));
			ret.setIsquelleprotected("X".equals(felditem.getAttributeValue("isquelleprotected")));
			
			// Fields read from the XML are always marked as predefined.
			ret.setIspredefined(Boolean.TRUE);
		
			// The four visibility modes start as null and are replaced only by attributes present
			// on a visibility child.
			ret.setModuspkeyzuord(null);
			ret.setModuspkeyinv(null);
			ret.setModuspkeyanl(null);
			ret.setModusskey(null);
			
			ret.setDbfieldname(felditem.getChildText("dbfieldname"));
			
			ret.setAction((String)Optional.ofNullable(felditem.getChildText("action")).orElse(""));
			
			Element item = felditem.getChild("visibility");
			if (item != null) {
				String s = item.getAttributeValue("skey");
				if (s != null)
					ret.setModusskey(s);
				s = item.getAttributeValue("pkeyZuord");
				if (s != null)
					ret.setModuspkeyzuord(s);
				s = item.getAttributeValue("pkeyInv");
				if (s != null)
					ret.setModuspkeyinv(s);
				s = item.getAttributeValue("pkeyAnl");
				if (s != null)
					ret.setModuspkeyanl(s);
			}
		
		}
		
		return ret;
		
	}
	
	/**
	 * Recursively turns the container's child elements into AnlTabFormat objects, each holding its
	 * own converted children, so the result mirrors the element tree.
	 */
	private static List createAnlTabFormatListFromXml(AnlTab anlTab, Element container) {
		
		List r = new ArrayList();
		
		container.getChildren().forEach(
				element -> {
					
					String s = element.getName();
					
					// The element name is checked with String.contains against the pipe-separated
					// list of layout element names.
					if ("feld|head1|head2|head3|line|text1|text2".contains(s)) {
						AnlTabFormat anlTabFormat = new AnlTabFormat();
						anlTabFormat.setMandant(anlTab.getMandant());
						anlTabFormat.setBuckr(anlTab.getBuckr());
						anlTabFormat.setTabname(anlTab.getTabname());
						anlTabFormat.setFieldname(element.getAttributeValue("name"));
						anlTabFormat.setText(element.getAttributeValue("text"));
						anlTabFormat.setFormat(s);
						anlTabFormat.getChildren().addAll(createAnlTabFormatListFromXml(anlTab, element));
						r.add(anlTabFormat);
					}
			
				});
		
		return r;
		
	}
	
	/**
	 * Returns an empty list when no document exists for the table's application ID and mode.
	 */
	public static List createAnlTabFormatListFromXml(AnlTab anlTab) {
		
		List r = new ArrayList();
		
		Document doc = getAnlTabDocument(anlTab.getApplid(), anlTab.getApplmode().toString());
		if (doc != null) {
			r = createAnlTabFormatListFromXml(anlTab, doc.getRootElement());
		}
		return r;
		
	}
	
	public static Document getAnlTabDocument(String applID, String applMode) {

		if (XML.documentCache.containsKey(applID + applMode))
			return (Document)XML.documentCache.get(applID + applMode);
		
		Document ret = null;

		// A blank ID or mode is cached as null, so later calls return null without searching for a
		// resource.
		if (applID.trim().length() == 0 || applMode.trim().length() == 0) {
			XML.documentCache.put(applID + applMode, ret);
			return ret;
		}
		
		SAXBuilder sax = new SAXBuilder();
		
		// In mode "Dialog" with parameter anlexp set to "true", the file name gets a "_anlexp"
		// suffix, while the cache key keeps the plain mode. For ID " abc " this gives
		// "/anlbu/abc/dialog_anlexp.xml".
		String newApplMode = applMode;
		if (applMode.equals("Dialog")) {
			String anlexp = B2Parameter.getInstance().get("anlexp", "false");
			if (anlexp.equalsIgnoreCase("true"))
				newApplMode += "_anlexp";
		}
		
		if (B2Parameter.getInstance().get("ISCLIENT", "false").equalsIgnoreCase("true")) {
			
			 DialogController controller = DialogController.getInstance();
			 B3MessageGetRequest req = MessageFactory.newGetReq(MessageFactory.getFileReq);
			 B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getFileResp);
			 DtaFileRequest reqCont = (DtaFileRequest)req.pKey;
			 DtaFileResponse respCont = (DtaFileResponse)resp.data;
			
			 // The client request uses the same resource path as the server branch below.
			 reqCont.fileName.fromExternalString("/anlbu/" + applID.trim() + "/" + newApplMode.trim().toLowerCase() + ".xml");
			 
			 throw new NullPointerException();
			
		}
		else {
			
			String applIDTrim = applID.trim();
			String newApplModeTrim = newApplMode.trim().toLowerCase();
			String fileName = "/anlbu/" + applIDTrim + "/" + newApplModeTrim + ".xml";
			// The resource is looked up on the classpath; when it is missing, ret stays null and
			// that null is cached.
			InputStream inputStream = Methods.class.getResourceAsStream(fileName);
			if (inputStream != null) {
				// try-with-resources closes the stream even when parsing fails; parse errors are
				// wrapped in a RuntimeException and nothing is cached.
				try (InputStream in = inputStream) {
					ret = sax.build(in);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
	
		}
		
		XML.documentCache.put(applID + applMode, ret);
		
		return ret;
		
	}
	
	public static List getResultList(String applID, String applMode, String selector) {

		List ret = (List)resultListCache.get(applID + applMode + selector);
		
		if (ret == null) {

			Document document = getAnlTabDocument(applID, applMode);
			
			if (document != null) {
				try {
					// Filters.element() keeps only element nodes from the result, which is what
					// lets callers treat the list as List<Element>.
					ret = XPathFactory.instance().compile(selector, Filters.element()).evaluate(document);
				}
				catch (Exception e)	{
					throw new RuntimeException(e);
				}
			}
			
			resultListCache.put(applID + applMode + selector, ret);
			
		}
		
		return ret;
		
	}

}
