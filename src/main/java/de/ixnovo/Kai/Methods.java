/*
 * Collects static helpers for inventory data: field-label maps, string padding and splitting,
 * password re-encryption between a hex AES layout and B2Utils, license conversion from XML to
 * JSON, formula evaluation for barcode texts and section visibility, and merging of Buchungskreis
 * parameter records. It also produces a Gang control number: an Adler32 checksum built either from
 * SQL rows or from pojos loaded through SQLHelper, or fetched ready-made from a server. The two
 * local checksum variants feed the same fields in the same order, so their numbers agree only
 * while that order stays aligned. Several methods set the global InvNumFormatterFactory formatter
 * or modify the arguments passed in.
 */
package de.ixnovo.Kai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.FeldDef;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.pojo.converter.TimestampConverter2;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.B2Connection;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import jakarta.xml.bind.DatatypeConverter;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

public abstract class Methods {
	public static boolean useXMLDialog;

	/**
	 * Maps each internal @-prefixed field code to its German display label. The LinkedHashMap
	 * keeps insertion order, so anything iterating it sees the fields in the order listed.
	 */
	public final static Map<String,String> fieldNameMappings	= new LinkedHashMap<String,String>();
	static {
    	fieldNameMappings.put("@BUCKR","Buchungskreis");
    	fieldNameMappings.put("@INVNUM","Inventar-Nr.");
    	fieldNameMappings.put("@FREMDSL","Fremdschlüssel");
    	fieldNameMappings.put("@BEZ","Bezeichnung");
    	fieldNameMappings.put("@BES","Beschreibung");
    	fieldNameMappings.put("@MENGE","Menge");
    	fieldNameMappings.put("@EINHEIT","Einheit");
    	fieldNameMappings.put("@STANDORT1","Standort1");
    	fieldNameMappings.put("@STANDORT2","Standort2");
    	fieldNameMappings.put("@STANDORT3","Standort3");
    	fieldNameMappings.put("@TYP","Typ");
    	fieldNameMappings.put("@UTYP","Untertyp");
    	fieldNameMappings.put("@ORGEINH","Org.-Einheit");
    	fieldNameMappings.put("@UEINH","U.-Einheit");
    	fieldNameMappings.put("@STATUS","Status");
    	fieldNameMappings.put("@ZUDAT","Zugangsdatum");
    	fieldNameMappings.put("@ABDAT","Abgangsdatum");
    	fieldNameMappings.put("@ABGRUND","Grund für Abgang");
    	fieldNameMappings.put("@VORLAGE","Inventarmuster");
    	fieldNameMappings.put("@APPLID","Anlagenbuchhaltung");
    	fieldNameMappings.put("@ANLKEY","Anlagenschlüssel");
    	fieldNameMappings.put("@NZUO","nicht zuordnen");
    	fieldNameMappings.put("@ISKOPPEL","Koppelnummer");
    	fieldNameMappings.put("@INVENTUR","Inventur");
    	fieldNameMappings.put("@LIDAT","Datum letzte Inventur");
    	fieldNameMappings.put("@ERDAT","Datum Erfassung");
    	fieldNameMappings.put("@STDAT","Datum letzte Statusänderung");
    	fieldNameMappings.put("@STUID","Benutzer letzte Statusänderung");
	}
	/**
	 * Maps history column names to display labels, again in the listed order.
	 */
	public final static Map<String,String> hisFieldNameMappings	= new LinkedHashMap<String,String>();
	static {
		hisFieldNameMappings.put("HAUSHALT","Buchungskreis");
		hisFieldNameMappings.put("NUMMER","Inventar-Nr.");
		hisFieldNameMappings.put("TYP","Typ");
		hisFieldNameMappings.put("ORGANISATION","Org.-Einheit");
		hisFieldNameMappings.put("STANDORT","Standort");
		hisFieldNameMappings.put("INVMUSTER","Vorlage");
		hisFieldNameMappings.put("BEZEICHNUNG","Bezeichnung");
		hisFieldNameMappings.put("BESCHREIBUNG","Beschreibung");
		hisFieldNameMappings.put("KZABGANG","Status");
		hisFieldNameMappings.put("DATUMZUGANG","Zugangsdatum");
		hisFieldNameMappings.put("DATUMABGANG","Abgangsdatum");
		hisFieldNameMappings.put("MENGE","Menge");
		hisFieldNameMappings.put("EINHEIT","Mengeneinheit");
		hisFieldNameMappings.put("ANLKEY","Anlagenschlüssel");
		hisFieldNameMappings.put("NOAANLBU","nicht zuordnen");
		hisFieldNameMappings.put("ISKOPPELNUMMER","Koppelnummer");
		hisFieldNameMappings.put("GRUNDABGANG","Grund für Abgang");
		hisFieldNameMappings.put("ABINUMMER","Inventur");
		hisFieldNameMappings.put("ZAEHLBEMERKUNG1","Inventur-Bemerkung 1");
		hisFieldNameMappings.put("ZAEHLBEMERKUNG2","Inventur-Bemerkung 2");
		hisFieldNameMappings.put("NACHBEMERKUNG","Bemerkung Nachbearbeitung");
		hisFieldNameMappings.put("FREMDSCHLUESSEL","Fremdschlüssel");
		hisFieldNameMappings.put("DATUMLETZTEINVENT","Datum letzte Inventur");
		hisFieldNameMappings.put("DATUMSTATUSAEND","Datum letzte Statusänderung");
		hisFieldNameMappings.put("USERIDSTATUSAEN","Benutzer letzte Statusänderung");
	}
	public final static Map<String,String> hisFieldNameMappings2	= new LinkedHashMap<String,String>();
	static {
		hisFieldNameMappings2.put("HAUSHALT","@BUCKR");
		hisFieldNameMappings2.put("NUMMER","@INVNUM");
		hisFieldNameMappings2.put("TYP","@TYP|@UTYP");
		hisFieldNameMappings2.put("ORGANISATION","@ORGEINH|@UEINH");
		hisFieldNameMappings2.put("STANDORT","@STANDORT1|@STANDORT2|@STANDORT3");
		hisFieldNameMappings2.put("INVMUSTER","@VORLAGE");
		hisFieldNameMappings2.put("BEZEICHNUNG","@BEZ");
		hisFieldNameMappings2.put("BESCHREIBUNG","@BES");
		hisFieldNameMappings2.put("KZABGANG","Status");
		hisFieldNameMappings2.put("DATUMZUGANG","@ZUDAT");
		hisFieldNameMappings2.put("DATUMABGANG","@ABDAT");
		hisFieldNameMappings2.put("MENGE","@MENGE");
		hisFieldNameMappings2.put("EINHEIT","@EINHEIT");
		hisFieldNameMappings2.put("ANLKEY","@ANLKEY");
		hisFieldNameMappings2.put("NOAANLBU","@NZUO");
		hisFieldNameMappings2.put("ISKOPPELNUMMER","@ISKOPPEL");
		hisFieldNameMappings2.put("GRUNDABGANG","@ABGRUND");
		hisFieldNameMappings2.put("ABINUMMER","@INVENTUR");
		hisFieldNameMappings2.put("FREMDSCHLUESSEL","@FREMDSL");
		hisFieldNameMappings2.put("DATUMLETZTEINVENT","@LIDAT");
		hisFieldNameMappings2.put("DATUMSTATUSAEND","@STDAT");
		hisFieldNameMappings2.put("USERIDSTATUSAEN","@STUID");
	}
	/**
	 * Holds the status codes with their labels. inventarStatusInventur below repeats this map
	 * without the L entry.
	 */
	public final static Map<String, String> inventarStatus = new LinkedHashMap<>();
	static {
		inventarStatus.put("A", "Abgang");
		inventarStatus.put("U", "ungeklärt");
		inventarStatus.put("L", "löschen");
	}
	public final static Map<String, String> inventarStatusInventur = new LinkedHashMap<>();
	static {
		inventarStatusInventur.put("A", "Abgang");
		inventarStatusInventur.put("U", "ungeklärt");
	}
	
    /**
     * Holds the lower and upper bounds of the template number range, each built to width 30 by
     * B2Convert.fill; isInTemplateRange compares against them as strings.
     */
    private final static String templateRangeMin		= B2Convert.fill("98",30,' ');
    private final static String templateRangeMax		= B2Convert.fill("99",30,'9');
    
    /**
     * Turns a stored license into JSON text. Input starting with either license root tag is
     * treated as XML and converted in two steps; anything else is taken as JSON already and only
     * text-patched. A null input passes through as null.
     */
    public static Function<String,String> convertLicenseToJSON = new Function<String,String>() {
    	@Override
    	public String apply(String licenseXML) {
    		// Unchecked exceptions pass through unchanged, while checked ones from the XML
    		// conversion are wrapped in RuntimeException.
    		try {
    			if (licenseXML != null && (licenseXML.startsWith("<de.ixnovo.Kai.pojo.Lizenz>") || licenseXML.startsWith("<Lizenz>")))
    				licenseXML = Methods.convertXMLToJSON(Methods.convertXStreamToJackson(licenseXML));
    			
    			if (licenseXML != null) {
    				// das Feld adminConsole aus der Lizenz entfernen
    				if (licenseXML.contains("adminConsole")) {
        				licenseXML =
        						licenseXML.replaceAll(",\r\n        \"adminConsole\" : true", "")
        								.replaceAll(",\r\n        \"adminConsole\" : false", "")
        								.replaceAll(",\r\n        \"adminConsole\" : null", "");
    				}
    				
    				// für ANLBU die besondere Klasse anhand des Namens erzwingen
    				if (licenseXML.contains("\"type\" : \"LizenzFeature\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\","))
        				licenseXML =
        						licenseXML.replaceAll(
        								"\"type\" : \"LizenzFeature\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\","
        								,"\"type\" : \"LizenzFeatureAnlBu\",\r\n        \"id\" : 3,\r\n        \"name\" : \"ANLBU\","
        								);
    			}

    			return licenseXML;
    		}
    		catch (RuntimeException e) { throw e; }
    		catch (Exception e) { throw new RuntimeException(e); }
    	}
	};

	/**
	 * Increments a numeric key held in a B2DataElementKeyItem of the given length. The old key,
	 * with null treated as empty, is loaded, read back as a long, increased by one and loaded
	 * again, so the result comes back in the item's own string form. Long.valueOf throws
	 * NumberFormatException if the item's text is not a plain number.
	 */
	public static String createNextKeyNr(String oldKey, int echtlen) {
		B2DataElementKeyItem key				= new B2DataElementKeyItem(echtlen, '9', '0', 1, false, false);
		key.fromExternalString(oldKey == null ? "" : oldKey);
		long nextKey							= Long.valueOf(key.toString());
		nextKey									+= 1;
		key.fromExternalString(nextKey+"");
		return key.toString();
	}
	/**
	 * Builds a local time stamp with four fraction digits; SimpleDateFormat zero-pads the
	 * milliseconds to the pattern width, so 123 ms ends in 0123 and a four-digit year gives 18
	 * characters.
	 */
	public static String getCurrentDateTime() {
		SimpleDateFormat dateFormat		= new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		Calendar cal						= Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}
	/**
	 * Compares two items by their string forms. It reports false whenever o1 is empty or a numeric
	 * zero, even if o2 holds the same value, and also when those checks throw; o2 is only read
	 * through toString.
	 */
	public static boolean equals(B2DataElementItem o1, B2DataElementItem o2) {
		try {
			if (o1.isContentEmpty()) {
				return false;
			}
			if (o1 instanceof B2DataElementNumericItem && ((B2DataElementNumericItem)o1).isContentZero()) {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
	
		return o1.toString().equals(o2.toString());
	}
	/**
	 * Same as getKeyArray(map, true).
	 */
	public static String[] getKeyArray(Map map) {
		return getKeyArray(map,true);
	}
	/**
	 * Returns the map keys as a String array, optionally preceded by a three-blank entry; keys A
	 * and B give [   , A, B]. Keys must be Strings or toArray throws ArrayStoreException, and
	 * their order follows the map's iteration order.
	 */
	public static String[] getKeyArray(Map map, boolean blankbefore) {
		String[] h=(String[])map.keySet().toArray(new String[0]);
		if (blankbefore) {
			String a[]				= new String[map.size()+1];
			a[0]					= "   ";
			System.arraycopy(h,0,a,1,h.length);
			return a;
		}
		else
			return h;
	}
	public static String[] split(String s, char sep) {
		return split(s,sep,null);
	}
	/**
	 * Splits on a single character. A separator is appended when the text does not already end
	 * with one, so the last piece is collected and one trailing separator yields no empty element:
	 * a,b and a,b, both give [a, b], a,,b gives [a, , b], and the empty string gives one empty
	 * element. A null s throws NullPointerException.
	 */
	public static String[] split(String s, char sep, B2DataElementItem formItem) {
		if (s.length()==0 || s.charAt(s.length()-1)!=sep)
			s+=sep;
		List list=new ArrayList();
		int i=s.indexOf(sep);
		while (i!=-1) {
			list.add(s.substring(0,i));
			s=s.substring(i+1);
			i=s.indexOf(sep);
		}
		String[] liste=(String [])list.toArray(new String [] {});
		// When a form item is given, each piece is round-tripped through it to normalise its
		// external format. An empty piece for a numeric item stays empty instead of taking the
		// item's zero text, and the item's earlier content is restored from its internal string
		// afterwards.
		if (formItem!=null) {
			String is=formItem.toInternalString();
			for (i=0;i<liste.length;i++) {
				try {
					formItem.fromExternalString(liste[i]);
					if (liste[i].length()==0 && formItem instanceof B2DataElementNumericItem)
						liste[i]="";
					else
						liste[i]=formItem.toExternalString();
				}
				catch (Exception ex) {
					// Any parse failure aborts the whole split, with the offending value in the
					// message.
					throw new RuntimeException("Fehler in der Werteliste: "+liste[i]);
				}
			}
			formItem.fromInternalString(is);
		}
		return liste;
	}
	/**
	 * Maps the German comparator words to SQL operators after trimming: = stays =, von gives >=,
	 * bis gives <=, and anything else gives null.
	 */
	public static String translateComparator(String text) {
		String s;
		if (text.trim().equals("="))
			s="=";
		else
		if (text.trim().equals("von"))
			s=">=";
		else
		if (text.trim().equals("bis"))
			s="<=";
		else
			s=null;
		return s;
	}
	/**
	 * Records one history entry when the old and new values differ. oldNew holds alternating
	 * old/new values, and the non-blank values of each side are joined with " - ". For (A, B, X,
	 * X) the old side is A - X and the new side B - X; they differ, so a Hisdetail is added with
	 * lfdnr equal to the list size before adding. oldNew must have even length or the indexing
	 * runs past the end.
	 */
	public static void getDiff(List<Hisdetail> hisElements, String fieldName, Object... oldNew) {
		String[] diff = new String[2];

		for (int i = 0; i < oldNew.length; i+=2)
			for (int j = 0; j <= 1; j++) {
				String value;
				
				Object o=oldNew[i+j];
				// Formats each value: null, and a Freifeld without value, stay null; a Boolean
				// becomes X or empty; a Date uses Const.SDF_ddMMyyyy; everything else uses
				// toString.
				if (o==null)
					value = null;
				else if (o instanceof Freifeld) {
					Freifeld item = (Freifeld)o;
					if (item.getValue()==null)
						value = null;
					else
						value = ((Freifeld)o).getStringValue();
				}
				else if (o instanceof Boolean)
					value = ((Boolean)o) ? "X" : "";
				else if (o instanceof Date)
					value = Const.SDF_ddMMyyyy.format(o);
				else
					value = o.toString();

				// Blank values are skipped, so a side with only blank values stays null and later
				// compares as empty.
				if (!Optional.ofNullable(value).orElse("").isBlank()) {
					if (!Optional.ofNullable(diff[j]).orElse("").isBlank())
						value = diff[j] + " - " + value;
					diff[j] = value;
				}
			}

		// The comparison trims both sides and treats null as empty, so null against blank records
		// nothing.
		if (!Optional.ofNullable(diff[0]).orElse("").trim().equals(Optional.ofNullable(diff[1]).orElse("").trim())) {
			Hisdetail h						= new Hisdetail();
			h.setLfdnr(hisElements.size());
			h.setFeldname(fieldName);
			h.setOldvalue(diff[0]);
			h.setNewvalue(diff[1]);
			hisElements.add(h);
		}
	}
	/**
	 * Returns a new array on each call, so a caller writing into it cannot alter the bounds.
	 */
	public static String[] getTemplateRange() {
		return new String[] {templateRangeMin,templateRangeMax};
	}
	/**
	 * Fills the number to width 30 in the same way and compares lexicographically, inclusive at
	 * both bounds.
	 */
	public static boolean isInTemplateRange(String invnum) {
		String[] range=getTemplateRange();
		String s=B2Convert.fill(invnum,30);
		return s.compareTo(range[0])>=0 && s.compareTo(range[1])<=0;
	}
	/**
	 * Returns true only for haushalt 0000. mandant is not consulted, and a null haushalt throws.
	 */
	public static boolean checkHaushaltIsInherit(String mandant,String haushalt) {
		return haushalt.equals("0000");
	}
	
	/**
	 * Builds a data group holding an empty clone of each free item's data element under the item's
	 * name, so the item definitions themselves are not emptied. With ohneNeueVorlagen, items whose
	 * pattern flag is N are left out. A non-null oldBewegungen only decides whether a new, empty
	 * DtaBewegungen is registered; none of its contents are copied.
	 */
	public static B3DataGroupItem createNewBewegungGroupItem(Collection<FreeItem> itemList, DtaBewegungen oldBewegungen, boolean ohneNeueVorlagen) {
		// B3DataGroupItem bereitstellen und mit leeren Kopien der Freifelder füllen
		B3DataGroupItem dataGroup		= new B3DataGroupItem();
		for (FreeItem item : itemList) {
			if (ohneNeueVorlagen && item.getMusterFlag().equals("N"))
				continue;
			B2DataElementItem difreeItem		= (B2DataElementItem)item.getDataItem().clone();
			difreeItem.fromExternalString("");
			dataGroup.registerItem(item.getName(), difreeItem);
		}
		if (oldBewegungen != null)
			// registriert die Bewegungen unter einem besonderen Namen
			dataGroup.registerItem("_DTA_BEWEGUNGEN_", new DtaBewegungen());
		return dataGroup;
	}
	/**
	 * Reads the hex layout written by convertKai2WebPassword. Characters 0-31 hold the 16-byte AES
	 * key, 32-63 the 16-byte IV, and the rest the CBC/PKCS5 ciphertext, which is decoded as UTF-8.
	 * Input shorter than 64 characters, or with bad hex or bad padding, ends in a
	 * RuntimeException.
	 */
	public static String decryptWebPassword(String encPW) {
		try {
			Cipher cipher							= Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(
					Cipher.DECRYPT_MODE,
					new SecretKeySpec(
									DatatypeConverter.parseHexBinary(
											encPW.substring(0,32)),
									"AES"
									),
					new IvParameterSpec(
									DatatypeConverter.parseHexBinary(
											encPW.substring(32,64)
									)
								  )
					);

			return new String(cipher.doFinal(DatatypeConverter.parseHexBinary(encPW.substring(64))), StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns null or empty input unchanged; otherwise it decrypts the web format and re-encrypts
	 * the password with B2Utils.encryptAES.
	 */
	public static String convertWeb2KaiPassword(String encPW) {
		if (encPW == null || encPW.isEmpty())
			return encPW;

		String password							= decryptWebPassword(encPW);
		return B2Utils.encryptAES(password);
	}
	/**
	 * Works in the opposite direction: it decrypts with B2Utils.decryptAES, then encrypts under a
	 * fresh random key and IV and prefixes both in hex. The output therefore differs on every
	 * call, yet decryptWebPassword can still read it.
	 */
	public static String convertKai2WebPassword(String encPW) {
		if (encPW == null || encPW.isEmpty())
			return encPW;

		try {
			String password					= B2Utils.decryptAES(encPW);
			Cipher cipher					= Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] keyBytes					= new byte[16];
			new SecureRandom().nextBytes(keyBytes);
			byte[] ivBytes					= new byte[16];
			new SecureRandom().nextBytes(ivBytes);
			cipher.init(Cipher.ENCRYPT_MODE, 
					new SecretKeySpec(keyBytes, "AES"),
					new IvParameterSpec(ivBytes));
	
			// Hex for 16 bytes is 32 characters, which fixes the 32 and 64 offsets used by
			// decryptWebPassword.
			return
					DatatypeConverter.printHexBinary(keyBytes) +
					DatatypeConverter.printHexBinary(ivBytes) +
					DatatypeConverter.printHexBinary(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Computes a Gang's control number from the database. The Gang row is loaded into
	 * gangPKey.data, which modifies the argument. An Adler32 checksum is then fed the key fields
	 * and, for each counted item, its location, quantity, unit, time stamp and remarks. Items come
	 * from the count list while the inventory status is at most 3, and from the result list
	 * otherwise. The field order and the charset decide the number.
	 */
	public static String getKontrollZahl(AbstractSql sql, DtaGang gangPKey) throws Exception {
		// The platform default charset encodes the text, so non-ASCII remarks can hash differently
		// on machines with different defaults.
		Charset cs					= Charset.defaultCharset();
		// suche den Gang
		{
			ResultSet rs			= sql.executeQuery("select " + gangPKey.data.getSelectString() + "from gangliste where " + gangPKey.pKey.getWhereString(), new Object[] {gangPKey.pKey});
			try {
				// A missing Gang, like a missing inventory below, aborts with an exception naming
				// its number.
				if (!rs.next())
					throw new Exception("Inventur-Gang "+gangPKey.pKey.gangnr.toString().trim()+" nicht vorhanden.");
				gangPKey.data.setContent(rs);
			}
			finally {
				sql.close(rs);
			}
		}
	
		// wir erzeugen unsere Zahl auf Basis des Ganges und zugehöriger Daten
		Checksum checksum					= new Adler32();
		updateCheckSum(checksum, gangPKey.pKey.abikey.manHH.mandant.getContent(), cs);
		updateCheckSum(checksum, gangPKey.pKey.abikey.manHH.haushalt.getContent(), cs);
		updateCheckSum(checksum, gangPKey.pKey.abikey.abinummer.getContent(), cs);
		updateCheckSum(checksum, gangPKey.pKey.gangnr.getContent(), cs);
		
		// nun müssen wir je nach Status der Inventur anders lesen
		DtaAbiStammData stammData	= new DtaAbiStammData();
		{
			ResultSet rs			= sql.executeQuery("select " + stammData.getSelectString() + " from abistamm where " + gangPKey.pKey.abikey.getWhereString(), new Object[] {gangPKey.pKey.abikey});
			try {
				if (!rs.next())
					throw new Exception("Inventur "+gangPKey.pKey.abikey.abinummer.toString().trim()+" nicht vorhanden.");
				stammData.setContent(rs);
			}
			finally {
				sql.close(rs);
			}
		}
		// die Inventar-Nr. geht im Format des Buchungskreises ein (wie bei getKontrollZahl(ServiceProvider, ...))
		{
			// Sets the process-wide formatter in InvNumFormatterFactory; if no row is found,
			// whatever formatter was set before stays active.
			ResultSet rs			= sql.executeQuery("select invnumformatclass from buchungskreise where mandant=? and buckr=?", new Object[] {gangPKey.pKey.abikey.manHH});
			try {
				if (rs.next())
					InvNumFormatterFactory.getInstance().setFormatter(rs.getString(1));
			}
			finally {
				sql.close(rs);
			}
		}
		// Rows must have a time stamp other than 18 blanks and a joined room with status 3.
		// Because r.status=3 sits in the WHERE clause, rows without a matching room drop out
		// despite the left join.
		if (stammData.status.getContent()<=3) {
			// wir lesen die Zählliste..
			ResultSet rs					= sql.executeQuery(
					"select " + new DtaZaehlListe().getSelectString("z")
					+ " from zaehlliste z"
					+ " left join raumliste r on z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr and z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum"
					+ " where " + gangPKey.pKey.getWhereString("z") + " and z.zeitstempel<>? and r.status=3"
					, new Object[] {gangPKey.pKey, B2Convert.fill("", 18)});
			try {
				// The TreeMap keeps the last row for each item number and iterates in ascending
				// number order, so the checksum does not depend on the order in which the database
				// returns rows.
				Map<Object,DtaZaehlListe> map	= new TreeMap<>();
				// wir lesen über die Map, damit Dopplungen darin verschwinden
				while (rs.next()) {
					DtaZaehlListe o = new DtaZaehlListe();
					o.setContent(rs);
					map.put(o.pKey.nummer.getContent(), o);
				}
				for (DtaZaehlListe data : map.values()) {
					updateCheckSum(checksum, data.pKey.nummer.toExternalString(), cs);
					updateCheckSum(checksum, data.data.istgebaeude.getContent(), cs);
					updateCheckSum(checksum, data.data.istetage.getContent(), cs);
					updateCheckSum(checksum, data.data.istraum.getContent(), cs);
					updateCheckSum(checksum, data.data.istmenge.toExternalString(), cs);
					updateCheckSum(checksum, data.data.einheit.getContent(), cs);
					updateCheckSum(checksum, data.data.zeitstempel.getContent(), cs);
					updateCheckSum(checksum, data.data.bemerkung1.getContent().trim(), cs);
					updateCheckSum(checksum, data.data.bemerkung2.getContent().trim(), cs);
				}
			}
			finally {
				sql.close(rs);
			}
		}
		else {
			// die Ergebnisliste
			ResultSet rs					= sql.executeQuery(
					"select " + new DtaErgListe().getSelectString("e")
					+ " from ergebnisliste e"
					+ " left join raumliste r on e.mandant=r.mandant and e.haushalt=r.haushalt and e.abinummer=r.abinummer and e.gangnr=r.gangnr and e.gebaeude=r.gebaeude and e.etage=r.etage and e.raum=r.raum"
					+ " where " + gangPKey.pKey.getWhereString("e") + " and e.zeitstempel<>? and r.status=3"
					, new Object[] {gangPKey.pKey, B2Convert.fill("", 18)});
			try {
				Map<Object,DtaErgListe> map	= new TreeMap<>();
				// wir lesen über die Map, damit Dopplungen darin verschwinden
				while (rs.next()) {
					DtaErgListe o					= new DtaErgListe();
					o.setContent(rs);
					map.put(o.pKey.nummer.getContent(), o);
				}
	
				for (DtaErgListe data : map.values()) {
					updateCheckSum(checksum, data.pKey.nummer.toExternalString(), cs);
					updateCheckSum(checksum, data.data.gebaeude.getContent(), cs);
					updateCheckSum(checksum, data.data.etage.getContent(), cs);
					updateCheckSum(checksum, data.data.raum.getContent(), cs);
					updateCheckSum(checksum, data.data.menge.toExternalString(), cs);
					updateCheckSum(checksum, data.data.einheit.getContent(), cs);
					updateCheckSum(checksum, data.data.zeitstempel.getContent(), cs);
					updateCheckSum(checksum, data.data.zaehlbemerkung1.getContent().trim(), cs);
					updateCheckSum(checksum, data.data.zaehlbemerkung2.getContent().trim(), cs);
				}
			}
			finally {
				sql.close(rs);
			}
		}
	
		// Groups the decimal checksum with dashes every three digits, e.g. 4294967295 becomes
		// 429-496-729-5. Each insert lengthens the text by one, hence the step of 4.
		StringBuffer buff					= new StringBuffer(""+checksum.getValue());
		for (int i = 3; i < buff.length(); i += 4)
			buff.insert(i,"-");
		return buff.toString();
	}
	@SneakyThrows
	public static String getKontrollZahl(ServiceProvider service, User user, AbiGang abiGang) {
		// suche den Gang
		AbstractSql h					= service.getSqlBean().get();
		Charset cs							= Charset.defaultCharset();
		{
			AbiGang foundGang			= (AbiGang) SQLHelper.selectSearchKey(h, abiGang, "SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR");
			if (foundGang == null)
				throw new ServiceException("Inventur-Gang "+abiGang.getGangnr()+" nicht vorhanden.");
			// The found record replaces the argument, so all later reads use the database values.
			abiGang						= foundGang;
		}

		// wir erzeugen unsere Zahl auf Basis des Ganges und zugehöriger Daten
		Checksum checksum					= new Adler32();
		// Pads the key fields to 3, 4, 10 and 3 characters before hashing; changing a width
		// changes every resulting number.
		updateCheckSum(checksum, padRight(abiGang.getMandant(),3), cs);
		updateCheckSum(checksum, padRight(abiGang.getBuckr(),4), cs);
		updateCheckSum(checksum, padRight(abiGang.getAbinummer(),10), cs);
		updateCheckSum(checksum, padRight(abiGang.getGangnr(),3), cs);

		// nun müssen wir je nach Status der Inventur anders lesen
		AbiStamm abiStamm				= new AbiStamm();
		abiStamm.setMandant(abiGang.getMandant());
		abiStamm.setBuckr(abiGang.getBuckr());
		abiStamm.setAbinummer(abiGang.getAbinummer());
		abiStamm						= (AbiStamm) SQLHelper.selectSearchKey(h, abiStamm, "SKEY_MANDANT_BUCKR_ABINUMMER");
		if (abiStamm == null)
			throw new ServiceException("Inventur "+abiGang.getAbinummer()+" nicht vorhanden.");
		
		// Loads the Buchungskreis and its parameters to set the global number formatter before any
		// item number is formatted.
		Buchungskreis buckr				= service.getMandantenService().getBuchungskreis(user, abiGang.getMandant(), abiGang.getBuckr());
		Buchungskreis buckrParams		= service.getMandantenService().getBuchungskreisParams(user, buckr);
		InvNumFormatterFactory.getInstance().setFormatter(buckrParams.getInvnumformatclass());
		
		if (abiStamm.getStatus() <= 3) {
			// wir lesen die Zählliste..
			Zaehlliste select			= new Zaehlliste();
			select.setMandant(abiGang.getMandant());
			select.setBuckr(abiGang.getMandant());
			select.setAbinummer(abiGang.getAbinummer());
			// Applies the same filters as the SQL overload, a non-blank time stamp and a joined
			// room with status 3, with parameters bound by position from the list.
			List<Zaehlliste> list		= SQLHelper.selectAll(
					h
					,"select" +
						SQLHelper.createSelectString("z",Zaehlliste.class) +
						"from" +
						SQLHelper.getTableName("z", Zaehlliste.class) +
						"left join" +
						SQLHelper.getTableName("r",  Raumliste.class) +
						"on z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr and z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum where"+
						" z.mandant=? and z.haushalt=? and z.abinummer=? and z.gangnr=? and z.zeitstempel<>? and r.status=3"
					,Arrays.asList(new Object[] {abiGang.getMandant(),abiGang.getBuckr(),abiGang.getAbinummer(),abiGang.getGangnr(),padRight("",18)})
					,Zaehlliste.class);
			// distinct drops equal pojos. toMap into a TreeMap keeps the later of two records with
			// the same number, since (a, b) -> b, and orders them by number, like the map-based
			// loop of the SQL overload.
			list.stream()
				.distinct()
				.map(p -> {
					DtaZaehlListe d = (DtaZaehlListe)PojoConverter.convertToDataGroup(p, DtaZaehlListe.class);
					// den Zeitstempel (Millisekunden als Text, TimestampConverter2) überträgt der PojoConverter nicht
					d.data.zeitstempel.setContent(Objects.toString(new TimestampConverter2().convert2Jdbc(p.getZeitstempel()), ""));
					return d;
				})
				.collect(Collectors.toMap(d -> d.pKey.nummer.getContent(), d -> d, (a, b) -> b, TreeMap::new))
				.values().forEach(data -> {
					updateCheckSum(checksum, data.pKey.nummer.toExternalString(), cs);
					updateCheckSum(checksum, data.data.istgebaeude.getContent(), cs);
					updateCheckSum(checksum, data.data.istetage.getContent(), cs);
					updateCheckSum(checksum, data.data.istraum.getContent(), cs);
					updateCheckSum(checksum, data.data.istmenge.toExternalString(), cs);
					updateCheckSum(checksum, data.data.einheit.getContent(), cs);
					updateCheckSum(checksum, data.data.zeitstempel.getContent(), cs);
					updateCheckSum(checksum, data.data.bemerkung1.getContent().trim(), cs);
					updateCheckSum(checksum, data.data.bemerkung2.getContent().trim(), cs);
			});
		}
		else {
			// die Ergebnisliste
			Ergebnisliste select		= new Ergebnisliste();
			select.setMandant(abiGang.getMandant());
			select.setBuckr(abiGang.getBuckr());
			select.setAbinummer(abiGang.getAbinummer());
			select.setGangnr(abiGang.getGangnr());
			List<Ergebnisliste> list	= SQLHelper.selectAll(
					h
					,"select" +
						SQLHelper.createSelectString("e",Ergebnisliste.class) +
						"from" +
						SQLHelper.getTableName("e", Ergebnisliste.class) +
						"left join" +
						SQLHelper.getTableName("r",  Raumliste.class) +
						"on e.mandant=r.mandant and e.haushalt=r.haushalt and e.abinummer=r.abinummer and e.gangnr=r.gangnr and e.gebaeude=r.gebaeude and e.etage=r.etage and e.raum=r.raum where"+
						" e.mandant=? and e.haushalt=? and e.abinummer=? and e.gangnr=? and e.zeitstempel<>? and r.status=3"
					,Arrays.asList(new Object[] {abiGang.getMandant(),abiGang.getBuckr(),abiGang.getAbinummer(),abiGang.getGangnr(),padRight("",18)})
					,Ergebnisliste.class);
			list.stream()
				.distinct()
				.map(p -> {
					DtaErgListe d = (DtaErgListe)PojoConverter.convertToDataGroup(p, DtaErgListe.class);
					d.data.zeitstempel.setContent(Objects.toString(new TimestampConverter2().convert2Jdbc(p.getZeitstempel()), ""));
					return d;
				})
				.collect(Collectors.toMap(d -> d.pKey.nummer.getContent(), d -> d, (a, b) -> b, TreeMap::new))
				.values().forEach(data -> {
					updateCheckSum(checksum, data.pKey.nummer.toExternalString(), cs);
					updateCheckSum(checksum, data.data.gebaeude.getContent(), cs);
					updateCheckSum(checksum, data.data.etage.getContent(), cs);
					updateCheckSum(checksum, data.data.raum.getContent(), cs);
					updateCheckSum(checksum, data.data.menge.toExternalString(), cs);
					updateCheckSum(checksum, data.data.einheit.getContent(), cs);
					updateCheckSum(checksum, data.data.zeitstempel.getContent(), cs);
					updateCheckSum(checksum, data.data.zaehlbemerkung1.getContent().trim(), cs);
					updateCheckSum(checksum, data.data.zaehlbemerkung2.getContent().trim(), cs);
			});
		}

		// Uses the same dash grouping as above, e.g. 1234567 becomes 123-456-7.
		StringBuilder buff					= new StringBuilder(""+checksum.getValue());
		for (int i = 3; i < buff.length(); i += 4)
			buff.insert(i,"-");
		return buff.toString();
	}
	/**
	 * Feeds every byte of s, encoded in the given charset; a null s throws.
	 */
	private static void updateCheckSum(Checksum sum, String s, Charset cs) {
		byte[] b						= s.getBytes(cs);
		sum.update(b, 0, b.length);
	}
	/**
	 * Asks the server for the control number instead of computing it. The key is copied into a
	 * GANGGET/ICHK request, a non-zero return throws with the connection's message, and the
	 * response's checkSum is returned trimmed.
	 */
	public static String getKontrollZahl(ServiceProvider service, User user, DtaGangPKey gangPKey) {
		// hole die Kontrollzahl vom Server
		B3MessageGetRequest getMsg		= MessageFactory.newGetReq(MessageFactory.getGangReq);
		B3MessageGetResponse rspMsg		= MessageFactory.newGetResp(MessageFactory.getGangChkSumResp);

		getMsg.pKey.copyFrom(gangPKey);

		B2Connection b					= new B2Connection(service.getIpLen10Service(), user.getUserid(), "Kai", "03.00");
		if (b.anfragen3("GANGGET","ICHK",getMsg,rspMsg)!=0)
			throw new RuntimeException(b.getMessage());
	
		return ((DtaGangChkSum)rspMsg.data).checkSum.toString().trim();
	}
	public static String berechneTextFuerBarcode(FormelFunctions formelFunctions, String kopf, String fuss, Map defaultVars, Standort3 pojoStdo, String freifeldFormel, String invnum, boolean isDuplikat, boolean keineFuelltexte) {
		try {
			// dummy erzeugen..
			DtaFreeItem dummyFreeItem									= new DtaFreeItem();
			dummyFreeItem.data.datatyp.fromExternalString("Text");
			dummyFreeItem.data.len.setContent(255);
			dummyFreeItem.data.kategorie.fromExternalString("Formel");
			dummyFreeItem.data.formel.fromExternalString(freifeldFormel);
			FreeItem dummyFreeItemObject									= new FreeItem(dummyFreeItem);
			
			if (defaultVars == null)
				defaultVars = new HashMap<>();
			defaultVars.put(" ",dummyFreeItemObject);
			
			FormelParser f												= new FormelParser();
			f.init(defaultVars,formelFunctions);
			f.putVariable("@BARCODE", invnum);
			
			// A blank head or foot becomes the literal placeholder @KOPF or @FUSS when
			// keineFuelltexte is set, and empty text otherwise.
			if (kopf==null || kopf.isBlank())
				if (keineFuelltexte)
					kopf="@KOPF"; else kopf="";
			f.putVariable("@KOPF", kopf);
			
			if (fuss==null || fuss.isBlank())
				if (keineFuelltexte)
					fuss="@FUSS"; else fuss="";
			f.putVariable("@FUSS", fuss);
			// @GEB, @ETA and @RAU carry the same three location values as @STANDORT1 to
			// @STANDORT3; @BEZ is the location's description.
			if (pojoStdo!=null) {
				f.putVariable("@GEB", pojoStdo.getStandort1());
				f.putVariable("@ETA", pojoStdo.getStandort2());
				f.putVariable("@RAU", pojoStdo.getStandort3());
				f.putVariable("@STANDORT1", pojoStdo.getStandort1());
				f.putVariable("@STANDORT2", pojoStdo.getStandort2());
				f.putVariable("@STANDORT3", pojoStdo.getStandort3());
				f.putVariable("@BEZ", pojoStdo.getBezeichnung());
			}
			f.putVariable("@DUPLIKAT", isDuplikat ? "Duplikat" : "");
			// All variables must be in place before computeAllFormeln runs; the result is then
			// read from the temporary item's string content.
			f.computeAllFormeln(false);
			return ((B2DataElementStringItem)dummyFreeItemObject.getDataItem()).getContent().trim();
		}
		catch (Exception e2) {
			// On failure with keineFuelltexte set, the formula text is returned unchanged;
			// otherwise the error is logged and an empty string is returned.
			if (!keineFuelltexte) {
				B2Protocol.getInstance().severe("Text für " + invnum + " konnte nicht berechnet werden!");
				B2Protocol.getInstance().printError(e2);
				freifeldFormel = "";
			}
			return freifeldFormel;
		}
	}
	
	/**
	 * Evaluates a section's visibility formula into a one-character text, and an empty formula
	 * gives "". Unlike the barcode helper, it works on a deep copy of defaultVars, so the caller's
	 * map is left untouched.
	 */
	public static String calcRubrikSichtbarkeit(FormelFunctions ff, DtaRubrik rubrik, Map defaultVars) throws FreeItemException, CloneNotSupportedException, IllegalAccessException, NoSuchMethodException, InstantiationException, InvocationTargetException {
		if (rubrik.data.fsichtbar.isContentEmpty())
			return "";

		defaultVars					= B2Utils.deepCopyMap(defaultVars);
		DtaFreeItem fsichtbar		= new DtaFreeItem();
		fsichtbar.data.datatyp.fromExternalString("Text");
		fsichtbar.data.len.setContent(1);
		fsichtbar.data.kategorie.fromExternalString("Formel");
		fsichtbar.data.formel.fromExternalString(rubrik.data.fsichtbar.getContent().trim());
		FreeItem freeItemObject1	= new FreeItem(fsichtbar);
		defaultVars.put(" ",freeItemObject1);
		FormelParser f				= new FormelParser();
		f.init(defaultVars,ff);
		f.computeAllFormeln(false);
		return ((B2DataElementStringItem)freeItemObject1.getDataItem()).getContent().trim();
	}

	/**
	 * Builds the comma-separated attribute codes of a free field definition: P or M for required
	 * levels 1 or 2, S for laptop sync followed by LP or LM, then the pattern flag. Level 1 with
	 * sync on, laptop level 2 and flag N gives P,S,LM,N; nothing set gives an empty string.
	 */
	public static String getFreeItemDefinitionAttribute(FreifeldDef fd) {
		StringBuilder attr					= new StringBuilder();
		if (fd.getPflichtfeld() == 1)
			attr.append("P");
		if (fd.getPflichtfeld() == 2)
			attr.append("M");
		if (fd.getLaptopsyncfeld()) {
			if (attr.length() > 0)
				attr.append(",");
			attr.append("S");
			if (fd.getLaptoppflichtfeld() == 1)
				attr.append(",LP");
			else
			if (fd.getLaptoppflichtfeld() == 2)
				attr.append(",LM");
		}
		if (fd.getMusterflag() != null && !fd.getMusterflag().isBlank()) {
			if (attr.length() > 0)
				attr.append(",");
			attr.append(fd.getMusterflag());
		}
		return attr.toString();
	}
	
	/**
	 * Wraps the revision in brackets with surrounding blanks, so REV becomes " [REV] "; without a
	 * revision the result stays empty.
	 */
	public static String getImplVersion() {
		String implVersion						= getRevision();
		if (!implVersion.isEmpty())
			implVersion							= " [" + implVersion +"] ";
		return implVersion;
	}
	/**
	 * Returns the implementation version from the package manifest, or an empty string when the
	 * manifest has none.
	 */
	public static String getRevision() {
		return Optional.ofNullable(Methods.class.getPackage().getImplementationVersion()).orElse("");
	}

	/**
	 * Builds a string key for sorting sections. The chosen mode puts position, description or
	 * section code first, and the Buchungskreis is appended as the final tiebreak. In Position
	 * mode a zero position becomes XXX, which sorts after digit strings, so unpositioned sections
	 * come last. An unknown mode yields only the Buchungskreis, and a null item an empty key.
	 */
	public static String getRubrikSortKey(DtaRubrik item, String sortmode) {
		StringBuffer sortKey=new StringBuffer();
		if (item!=null) {
			String pos=item.data.pos.toExternalString();
			String bez=item.toString();
			String rubrik=item.pKey.rubrik.getContent();
			if (sortmode.equals("Position")) {
				if (item.data.pos.isContentZero())
					sortKey.append("XXX");
				else
					sortKey.append(pos);
				sortKey.append(rubrik);
				sortKey.append(bez);
			}
			else
			if (sortmode.equals("Bezeichnung")) {
				sortKey.append(bez);
				sortKey.append(pos);
				sortKey.append(rubrik);
			}
			else
			if (sortmode.equals("Rubrik")) {
				sortKey.append(rubrik);
				sortKey.append(pos);
				sortKey.append(bez);
			}
			sortKey.append(item.pKey.manHH.haushalt.toString());
		}

		return sortKey.toString();
	}
	/**
	 * Builds the same key from a pojo, with the position formatted by Const.DF_000 instead of a
	 * data item's external form.
	 */
	public static String getRubrikSortKey(Rubrik pojo, String sortmode) {
		StringBuilder sortKey=new StringBuilder();
		if (pojo!=null) {
			String rubrik							= pojo.getRubrik();
			String bez								= pojo.getBezeichnung();
			String pos								= Const.DF_000.format(pojo.getPos());
			if (sortmode.equals("Position")) {
				if (pojo.getPos() == 0)
					sortKey.append("XXX");
				else
					sortKey.append(pos);
				sortKey.append(rubrik);
				sortKey.append(bez);
			}
			else
			if (sortmode.equals("Bezeichnung")) {
				sortKey.append(bez);
				sortKey.append(pos);
				sortKey.append(rubrik);
			}
			else
			if (sortmode.equals("Rubrik")) {
				sortKey.append(rubrik);
				sortKey.append(pos);
				sortKey.append(bez);
			}
			sortKey.append(pojo.getBuckr());
		}
	
		return sortKey.toString();
	}
	/**
	 * Overlays a Buchungskreis record onto a clone of the local application parameters; with no
	 * local parameters, the record is returned as it is. Identity and number settings always come
	 * from pojo, while most texts are taken only when pojo has a non-blank value. Labels still
	 * blank at the end fall back to German defaults. pojo must be non-null whenever local
	 * parameters are given.
	 */
	public static Buchungskreis mergeBuckr(Buchungskreis localAppParamsPojo, Buchungskreis pojo) {
		if (localAppParamsPojo != null) {
			localAppParamsPojo				= (Buchungskreis) PojoHelper.createPojoClone(localAppParamsPojo);
			localAppParamsPojo.setId(pojo.getId());
			localAppParamsPojo.setBuckr(pojo.getBuckr());
			localAppParamsPojo.setBezeichnung(pojo.getBezeichnung());
			localAppParamsPojo.setInvnumformatclass(pojo.getInvnumformatclass());
			localAppParamsPojo.setAutoinvnum(pojo.getAutoinvnum());
			localAppParamsPojo.setInvnummervorb(pojo.getInvnummervorb());
			if (!Optional.ofNullable(pojo.getBarcodehead()).orElse("").trim().isEmpty())	// ueberschreiben nur, falls vorhanden
				localAppParamsPojo.setBarcodehead(pojo.getBarcodehead());
			if (!Optional.ofNullable(pojo.getBarcodefoot()).orElse("").trim().isEmpty())	// ueberschreiben nur, falls vorhanden
				localAppParamsPojo.setBarcodefoot(pojo.getBarcodefoot());
			if (!Optional.ofNullable(pojo.getExportdir()).orElse("").trim().isEmpty())		// ueberschreiben nur, falls vorhanden
				localAppParamsPojo.setExportdir(pojo.getExportdir());
			// With noanlbu set, all four connection fields are cleared. Otherwise pojo's four
			// fields replace the local ones only if its conname is non-blank; if not, the local
			// ones stay.
			localAppParamsPojo.setNoanlbu(pojo.getNoanlbu());
			if (pojo.getNoanlbu()) {
				localAppParamsPojo.setConname(null);
				localAppParamsPojo.setDialogtab(null);
				localAppParamsPojo.setImporttab(null);
				localAppParamsPojo.setExporttab(null);
			}
			else if (!Optional.ofNullable(pojo.getConname()).orElse("").trim().isEmpty()) {
				localAppParamsPojo.setConname(pojo.getConname());
				localAppParamsPojo.setDialogtab(pojo.getDialogtab());
				localAppParamsPojo.setImporttab(pojo.getImporttab());
				localAppParamsPojo.setExporttab(pojo.getExporttab());
			}
			else if (!Optional.ofNullable(localAppParamsPojo.getConname()).orElse("").trim().isEmpty()) {
				localAppParamsPojo.setConname(localAppParamsPojo.getConname());
				localAppParamsPojo.setDialogtab(localAppParamsPojo.getDialogtab());
				localAppParamsPojo.setImporttab(localAppParamsPojo.getImporttab());
				localAppParamsPojo.setExporttab(localAppParamsPojo.getExporttab());
			}
			if (!Optional.ofNullable(pojo.getEtityp()).orElse("").trim().isEmpty())			// ueberschreiben nur, falls vorhanden
				localAppParamsPojo.setEtityp(pojo.getEtityp());
			if (!Optional.ofNullable(pojo.getEtilay()).orElse("").trim().isEmpty())			// ueberschreiben nur, falls vorhanden
				localAppParamsPojo.setEtilay(pojo.getEtilay());
			
			if (!Optional.ofNullable(pojo.getBezeichnunggebaeude()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnunggebaeude(pojo.getBezeichnunggebaeude());
			if (!Optional.ofNullable(pojo.getBezeichnunggebaeude2()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnunggebaeude2(pojo.getBezeichnunggebaeude2());
			if (!Optional.ofNullable(pojo.getBezeichnungetage()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungetage(pojo.getBezeichnungetage());
			if (!Optional.ofNullable(pojo.getBezeichnungetagen()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungetagen(pojo.getBezeichnungetagen());
			if (!Optional.ofNullable(pojo.getBezeichnungraum()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungraum(pojo.getBezeichnungraum());
			if (!Optional.ofNullable(pojo.getBezeichnungraeume()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungraeume(pojo.getBezeichnungraeume());
			if (!Optional.ofNullable(pojo.getBezeichnungorgeinheit()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungorgeinheit(pojo.getBezeichnungorgeinheit());
			if (!Optional.ofNullable(pojo.getBezeichnungorgeinheiten()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungorgeinheiten(pojo.getBezeichnungorgeinheiten());
			if (!Optional.ofNullable(pojo.getBezeichnungbereich()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungbereich(pojo.getBezeichnungbereich());
			if (!Optional.ofNullable(pojo.getBezeichnungbereiche()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungbereiche(pojo.getBezeichnungbereiche());
			// The defaults are applied after the overlay, so only a label blank in both records
			// gets the German default.
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnunggebaeude()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnunggebaeude("Gebäude");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnunggebaeude2()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnunggebaeude2("Gebäude");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungetage()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungetage("Etage");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungetagen()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungetagen("Etagen");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungraum()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungraum("Raum");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungraeume()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungraeume("Räume");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungorgeinheit()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungorgeinheit("Org.-Einheit");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungorgeinheiten()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungorgeinheiten("Org.-Einheiten");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungbereich()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungbereich("Bereich");
			if (Optional.ofNullable(localAppParamsPojo.getBezeichnungbereiche()).orElse("").trim().isEmpty())
				localAppParamsPojo.setBezeichnungbereiche("Bereiche");
			
			return localAppParamsPojo;
		}

		return pojo;
	}
	public static String padRight(String string, int length) {
		return padRight(string, length, ' ');
	}
	public static String padLeft(String string, int length) {
		return padLeft(string, length, ' ');
	}
	/**
	 * Pads on the left to the given length; null counts as empty and longer strings come back
	 * unshortened, e.g. padLeft("7", 3, '0') gives 007.
	 */
	public static String padLeft(String string, int length, char pad) {
		if (string == null)
			string									= "";
		if (string.length() >= length)
			return string;

		return String.valueOf(pad).repeat(length - string.length()) + string;
	}
	/**
	 * Pads on the right: padRight("ab", 4, '.') gives ab.., and padRight(null, 2, ' ') gives two
	 * blanks.
	 */
	public static String padRight(String string, int length, char pad) {
		if (string == null)
			string									= "";
		if (string.length() >= length)
			return string;

		return string + String.valueOf(pad).repeat(length - string.length());
	}
	/**
	 * Cuts the string to at most length characters; null stays null.
	 */
	public static String truncate(String string, int length) {
		if (string == null)
			return null;
		if (string.length() <= length)
			return string;
		return string.substring(0, length);
	}
	/**
	 * Strips trailing whitespace only. The loop stops at the last non-whitespace character, or
	 * leaves i at -1 for all-blank text, which gives ""; ab followed by two blanks gives ab.
	 */
	public static String trimRight(String string) {
		int i													= 0;
		if (string == null)
			return null;
		for (i = string.length() - 1; i >= 0; i--) {
			char c											= string.charAt(i);
			if (!Character.isWhitespace(c))	break;
		}
		return string.substring(0,i+1);
	}

	/**
	 * Turns a field definition into a number or date format pattern. A number gets len digits,
	 * with the leading ones as # unless leading zeroes are wanted, a point before the scale
	 * digits, and commas every three integer digits. For len 7, scale 2, no leading zeroes and
	 * separators: 0000000, then ####000, then ####0.00, then ##,##0.00. Other data types give
	 * null.
	 */
	public static String freifeldDef2ColumnFormatString(FeldDef item) {
		if (item.getDatatyp().equals("Zahlen")) {
			// Zahl
			StringBuffer pattern		= new StringBuffer();
			for (int i = 0; i < item.getLen(); i++)
				pattern.append("0");
			// The loop stops one short, so at least one integer digit stays 0.
			if (!item.getWithleadingzeroes())
				// die Vorkommastellen bis auf die letzte werden zu #
				for (int i = 0; i < item.getLen() - item.getScale() - 1; i++)
					pattern.setCharAt(i, '#');
			
			if (item.getScale() > 0)
				pattern.insert(item.getLen() - item.getScale(), ".");
			// Commas are inserted from right to left, starting three digits left of the decimal
			// point, so earlier inserts do not shift the positions still to come.
			if (item.getWiththousandseparator())
				for (int i = item.getLen() - item.getScale() - 3; i > 0; i -= 3)
					pattern.insert(i, ',');
			return pattern.toString();
		}
		else if (item.getDatatyp().equals("Datum")) {
			// Datum
			String pattern				= null;
			// Maps the three sample date layouts to year-only, month-and-year, and full-day
			// patterns.
			switch (item.getDateformat()) {
			case "2004":
				pattern = "yyyy";
				break;
			case "12.2004":
				pattern = "MM.yyyy";
				break;
			case "31.12.2004":
				pattern = "dd.MM.yyyy";
				break;
			}
			return pattern.toString();
		}
		
		return null;
	}
	/**
	 * Rewrites license XML from its older serialized layout into the layout XmlMapper reads.
	 * gueltigBis texts shaped like yyyy-MM-dd HH:mm:ss.S zone, with 4 to 9 year digits and 1 to 3
	 * fraction digits, become epoch milliseconds. Reference attributes are resolved, and tag and
	 * attribute text is rewritten.
	 */
	@SneakyThrows
	private static String convertXStreamToJackson(String xml) {
		final String timePattern					= "\\d{4,9}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}.\\d{1,3}\\s.{1,3}";
		final DateTimeFormatter formatter			= DateTimeFormatter.ofPattern("[[yyyyyyyyy][yyyy]]-MM-dd HH:mm:ss.[[SSS][SS][S]] z");

		Document doc								= new SAXBuilder().build(new StringReader(xml));

		// Converts every gueltigBis holding a time stamp; text that does not match the pattern is
		// set back unchanged.
		for (Element element : 
			XPathFactory.instance().compile("//gueltigBis", Filters.element()).evaluate(doc)) {
			String text								= element.getText();
			if (text.matches(timePattern)) {
				text								= text.replaceAll(timePattern, Instant.from(formatter.parse(text)).toEpochMilli()+"");
			}
			element.setText(text);
		}		
		
		// A gueltigBis with a reference attribute takes the text of the element its XPath points
		// to, evaluated relative to itself. Since the first loop already converted every
		// gueltigBis, a referenced target may already hold milliseconds; these fail the pattern
		// and are copied as they are.
		for (Element element : 
			XPathFactory.instance().compile("//gueltigBis[@reference]", Filters.element()).evaluate(doc)) {
			for (Element ref : 
				XPathFactory.instance().compile(element.getAttributeValue("reference"), Filters.element()).evaluate(element)) {
				String text							= ref.getText();
				
				if (text.matches(timePattern)) {
					text							= text.replaceAll(timePattern, Instant.from(formatter.parse(text)).toEpochMilli()+"");
				}
				
				element.removeAttribute("reference");
				element.setText(text);
			}
		}		

		// Produces pretty output without an XML declaration and with empty elements written as
		// open/close pairs; the replacements below match against this form.
		XMLOutputter outputter						= new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name()).setOmitDeclaration(true).setExpandEmptyElements(true));
		String newXml								= outputter.outputString(doc);
		
    	// Order matters here: the Main and Kaidroid opening tags are rewritten first and then
    	// carry a type attribute, so the later replacement of plain <LizenzFeature> leaves them
    	// alone and only untyped features get type LizenzFeature.
    	newXml										= newXml
    			.replaceAll("de.ixnovo.Kai.pojo.","")		// Klassen global machen
    			.replaceAll("<parent reference=\"../../..\"></parent>", "")
    			.replaceAll("<LizenzFeatureMain>","<LizenzFeature type=\"LizenzFeatureMain\">")
    			.replaceAll("<LizenzFeatureKaidroid>","<LizenzFeature type=\"LizenzFeatureKaidroid\">")
    			.replaceAll("<LizenzFeature>","<LizenzFeature type=\"LizenzFeature\">")
    			.replaceAll("</LizenzFeatureMain>","</LizenzFeature>")
    			.replaceAll("</LizenzFeatureKaidroid>","</LizenzFeature>")
    			.replaceAll("<droidIdList class=\"list\"/>", "")
    			.replaceAll("class=\"list\"", "")

    			;
    	return newXml;
	}
	
	/**
	 * Reads the XML into a Lizenz with XmlMapper and writes it back out as JSON with a plain
	 * ObjectMapper.
	 */
	@SneakyThrows
	private static String convertXMLToJSON(String xml) {
		ObjectMapper om = new XmlMapper();
		Lizenz pojo = om.readValue(xml, Lizenz.class);

		om = new ObjectMapper();
		return om.writeValueAsString(pojo);
	}
	
	/**
	 * prüft auf Vorhandensein einer Android-Umgebung
	 */
	public static boolean isAndroid() {
		// Loading android.os.Build succeeds only where that class is on the classpath; only
		// ClassNotFoundException is taken to mean a non-Android environment.
		try {
            Class.forName("android.os.Build");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
	}
	
	/**
	 * Applies lenient equality. Identical references are equal, null against a String counts as
	 * empty, Strings compare after trimming and BigDecimals by compareTo, so null matches "  " and
	 * 1.0 equals 1.00. Everything else uses left.equals, and null against a non-String is false.
	 */
	public static boolean equals(Object left, Object right) {
		if (left == right)
			return true;
		
		if (left instanceof String && right == null)
			right									= "";
		else if (right instanceof String && left == null)
			left									= "";
		
		if (left instanceof String && right instanceof String)
			return ((String)left).trim().equals(((String)right).trim());
			
		if (left instanceof BigDecimal && right instanceof BigDecimal)
			return ((BigDecimal)left).compareTo((BigDecimal)right) == 0;
		
		return left != null && left.equals(right);
	}
	
	/**
	 * Joins the string values of primary-key fields whose name starts with A, with dashes, in the
	 * map's iteration order; 100 and 02 give 100-02. With a status, fields whose mode for that
	 * status is A are skipped, and no matching field gives noch offen.
	 */
	public static String getAnlPrintKey(Map<String, AnlTabField> fields, Integer status) {
    	StringBuilder key							= new StringBuilder();
    	for (AnlTabField s : fields.values())
    		if (s.getName().startsWith("A") && s.isPKey())
    			if (status == null || !"A".equals(s.getMode(status))) {
	    			key.append(s.getStringValue());
	    			key.append("-");
    			}
    	
    	if (key.isEmpty())
    		return "noch offen";
    	// Drops the dash appended after the last value.
    	return key.substring(0, key.length() - "-".length());
	}

	/**
	 * Splits a concatenated key across the primary-key fields in iteration order, each taking up
	 * to its external length. Lengths 3 and 2 turn 12345 into 123 and 45, and 12 into 12 and
	 * empty. A piece that fails to parse is logged and cleared, and the same map is filled in and
	 * returned.
	 */
	public static Map<String, AnlTabField> key2Map(String key, Map<String, AnlTabField> fields) {
	    	for (AnlTabField s : fields.values()) {
	    		if (s.isPKey()) {
	    			int l								= Math.min(s.getDataItem().extLen(), key.length());
	    			if (l > 0) {
	    				try {
	    					s.getDataItem().fromExternalString(key.substring(0,l));
	    				}
	    				catch (Exception e) {
	    					B2Protocol.getInstance().printError(e);
	    					s.getDataItem().fromExternalString("");
	    				}
	    				// Removes the used prefix so the next key field starts right after it.
	    				key								= key.substring(l);
	    			}
	    			else
	    				s.getDataItem().fromExternalString("");
	    		}
	    	}
	    	return fields;
	}

}
