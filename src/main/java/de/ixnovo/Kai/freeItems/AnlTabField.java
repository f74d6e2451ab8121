/*
 * Builds the definition of one free field of an asset accounting record from one of three sources:
 * a data-group entity, a POJO that PojoConverter first turns into that entity, or a JDOM XML
 * element. Each constructor fills the inherited name, text and category fields plus its own flags.
 * It then calls the matching createDataItem overload, which maps the datatyp text (Text,
 * Schlüssel, Datum, Zahlen, Schalter) to a one-element B2DataElementItem array and sets dataType
 * along the way. A null array, as for an unknown datatyp, ends construction with a
 * FreeItemException. Four visibility modes, read through getMode, follow the general mode set by
 * setMode unless the XML gave them explicitly.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;

import org.jdom2.Element;

/**
 * Beschreibt eines der frei definierbaren Datenfelder eines Anlagenbuchhaltungs-Datensatzes
 *
 */
public class AnlTabField extends FreeItem
{
	/**
	 * Only the POJO and XML constructors read an action; the entity constructor leaves it empty.
	 */
	private String action;
	private String source;
	private String dialogref;
	private String dialogrefLookup;
	private boolean isPKey;
	private boolean isSKey;
	private boolean isData;
	private boolean isQueryDisplay;
	private boolean isAdditiv;
	private boolean isIncKeyPart;
	private boolean onlyAdmin;
	private String updateMode;
	
	// die Attribute wie mode und action kommen ohne Rücksicht auf das Tag,
	// in dem sie definiert sind, in zentralen Feldern. Daher ergibt sich
	// die exakte Definition der Felder erst aus dem jeweiligen Tag. Vorerst
	// werden diese 4 Modi unterstützt.
	private String mode;
	/**
	 * Modes for the four contexts that getMode selects with 1 to 4; each one follows mode through
	 * setMode while its has flag below is false.
	 */
	private String visibilitySKey;
	private String visibilityPKeyZuord;
	private String visibilityPKeyInv;
	private String visibilityPKeyAnl;
	/**
	 * Set only by the XML constructor, when the visibility tag carries the matching attribute;
	 * true keeps that value from being overwritten by setMode.
	 */
	private boolean hasVisibilitySKey;
	private boolean hasVisibilityPKeyZuord;
	private boolean hasVisibilityPKeyInv;
	private boolean hasVisibilityPKeyAnl;
	

	/**
	 * Konstruktor, der speziell die Entitätsdatei-Entity verwendet.
	 * 
	 * @param item
	 */
	public AnlTabField(final DtaAnlTabField item) throws FreeItemException
	{
		// Text values are trimmed here, while the POJO constructor stores its values as they come.
		name = item.pKey.fieldName.toString().trim();
		bucKr = item.pKey.tabKey.manHH.haushalt.toString();
		haupttyp = "";
		untertyp = "";
		bezeichnung = item.data.bezeichnung.toString().trim();
		action = "";
		setMode(item.data.modus.toString().trim());
		kategorie = item.data.kategorie.toString().trim();
		formel = item.data.formel.toString().trim();
		source = item.data.source.toString().trim();
		dialogref = "";
		dialogrefLookup = "";
		isPKey = false;
		isSKey = false;
		isData = false;
		isQueryDisplay = false;
		isAdditiv = false;
		isIncKeyPart = false;
		onlyAdmin = false;
		updateMode = "";
		// All four visibilities equal the general mode here and their has flags stay false, so
		// later setMode calls keep moving them together.
		visibilitySKey = visibilityPKeyZuord = visibilityPKeyInv
				= visibilityPKeyAnl = mode;
		
		// createDataItem also sets dataType from the entity, which this constructor does not set
		// itself.
		dataItem = createDataItem(item);
		if (dataItem == null)
			throw new FreeItemException(this, "Fehler beim Erzeugen des AnlBu-Felds: " + name);
	}
	
	public AnlTabField(final AnlTabFeldDef pojo) throws FreeItemException
	{
		name = pojo.getFieldname();
		bucKr = pojo.getBuckr();
		haupttyp = "";
		untertyp = "";
		bezeichnung = pojo.getBezeichnung();
		action = pojo.getAction();
		setMode(pojo.getModus());
		kategorie = pojo.getKategorie();
		formel = pojo.getFormel();
		source = pojo.getSource();
		dialogref = "";
		dialogrefLookup = "";
		// Boolean.TRUE.equals treats a null flag from the POJO as false.
		isPKey = Boolean.TRUE.equals(pojo.getIspkey());
		isSKey = false;
		isData = false;
		isQueryDisplay = Boolean.TRUE.equals(pojo.getIsquerydisplay());
		isAdditiv = false;
		isIncKeyPart = false;
		onlyAdmin = false;
		updateMode = pojo.getUpdatemode();
		// These overwrite what setMode just filled in, but the has flags stay false, so a later
		// setMode, for example from updateAnlTabField, replaces them with the general mode.
		visibilitySKey = pojo.getModusskey();
		visibilityPKeyZuord = pojo.getModuspkeyzuord();
		visibilityPKeyInv = pojo.getModuspkeyinv();
		visibilityPKeyAnl = pojo.getModuspkeyanl();
		
		// The data item is built from the entity form of the POJO, so the POJO and entity paths
		// share one type mapping.
		DtaAnlTabField item = (DtaAnlTabField) PojoConverter.convertToDataGroup(pojo,DtaAnlTabField.class);
		dataItem = createDataItem(item);
		if (dataItem == null)
			throw new FreeItemException(this, "Fehler beim Erzeugen des AnlBu-Felds: " + name);
	}
	
	/**
	 * Konstruktor für das Einlesen aus einer XML-Felddefinition
	 * 
	 * @param item
	 */
	public AnlTabField(final Element item)
	{
		try
		{
			name = item.getAttributeValue("name");
			// bucKr gets the fixed value "?" because the XML gives none.
			bucKr = "?";
			haupttyp = "";
			untertyp = "";
			bezeichnung = item.getChildText("bezeichnung");
			action = item.getChildText("action");
			if (action==null)
				action = "";

			// modus defaults to A when the tag is missing; it is only stored here and is applied
			// through setMode once the has flags are known.
			mode = item.getChildText("modus");
			if (mode==null)
				mode = "A";

			// Boolean-Attribute
			isPKey = getBooleanAttributeValue(item,"isPKey",false);
			isSKey = getBooleanAttributeValue(item,"isSKey",false);
			isData= getBooleanAttributeValue(item,"isData",false);
			isQueryDisplay = getBooleanAttributeValue(item,"isQueryDisplay",false);
			isAdditiv = getBooleanAttributeValue(item,"isadditiv",false);
			isIncKeyPart = getBooleanAttributeValue(item,"isIncKeyPart",false);
			onlyAdmin = getBooleanAttributeValue(item,"onlyadmin",false);
			
			Element refE = item.getChild("ref");
			// Without a ref child, dialogref and dialogrefLookup stay null rather than empty.
			if (refE!=null)
			{
				dialogref = refE.getText();
				dialogrefLookup = refE.getAttributeValue("lookup");
			}

			formel = "";
			source = "";
			updateMode = "";
			// Sichtbarkeiten je Modus
			Element visibilityE = item.getChild("visibility");
			if (visibilityE!=null)
			{
				visibilitySKey = visibilityE.getAttributeValue("skey");
				visibilityPKeyZuord = visibilityE.getAttributeValue("pkeyZuord");
				visibilityPKeyInv = visibilityE.getAttributeValue("pkeyInv");
				visibilityPKeyAnl = visibilityE.getAttributeValue("pkeyAnl");
			}
			// These flags must be set before the setMode call below, so that setMode fills in only
			// the visibilities the XML left out; a missing visibility tag leaves all four null and
			// thus taken from modus.
			hasVisibilitySKey = visibilitySKey!=null;
			hasVisibilityPKeyZuord = visibilityPKeyZuord!=null;
			hasVisibilityPKeyInv = visibilityPKeyInv!=null;
			hasVisibilityPKeyAnl = visibilityPKeyAnl!=null;
			setMode(mode);

			// Also sets kategorie and dataType from the definition child; its own failures arrive
			// as RuntimeException.
			dataItem = createDataItem(item);
			if (dataItem == null)
				throw new FreeItemException(this, "Fehler beim Erzeugen des AnlBu-Felds: " + name);
		}
		catch (Throwable t)
		{
			// Rethrows whatever arose, including the checked FreeItemException, without this
			// constructor having to declare it.
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * A present attribute counts as true only when it is exactly X; the default applies only when
	 * the attribute is absent.
	 */
	private boolean getBooleanAttributeValue(Element item, String attrName, boolean defaultValue)
	{
		boolean result = defaultValue;
		String attrValue = item.getAttributeValue(attrName);
		if (attrValue!=null) result = attrValue.equals("X");
		return result;
	}
	
	/**
	 * Same rule as getBooleanAttributeValue, but it reads the text of a child element.
	 */
	private boolean getBooleanChildValue(Element item, String childName, boolean defaultValue)
	{
		boolean result = defaultValue;
		String attrValue = item.getChildText(childName);
		if (attrValue!=null) result = attrValue.equals("X");
		return result;
	}
	
	/**
	 * Refreshes the type-related fields from the entity, but leaves the data item built in the
	 * constructor as it is, so a changed datatyp here changes only the dataType string.
	 */
	public void updateAnlTabField(final DtaAnlTabField item)
	{
		dataType = item.data.datatyp.toString().trim();
		setMode(item.data.modus.toString().trim());
		kategorie = item.data.kategorie.toString().trim();
		formel = item.data.formel.toString().trim();
		werte = item.data.werte.toString().trim();
		source = item.data.source.toString().trim();
		updateMode = item.data.updatemode.toString().trim();
	}

	/**
	 * Diese Methode erzeugt das B2DataElementItem, das die Information über den Datentyp
	 * enthält.
	 * 
	 * @param item
	 * @return
	 */
	public B2DataElementItem [] createDataItem(final Element item)
	{
		// Any exception, such as a missing definition child or a len that is not a number, is
		// logged and turned into a RuntimeException prefixed with the field name.
		B2DataElementItem [] dataItems = null;

		try
		{
			Element definition = item.getChild("definition");
			// kategorie falls back to Manuell, while a missing datatyp aborts the whole method.
			kategorie = definition.getChildText("kategorie");
			if (kategorie==null) kategorie = "Manuell";
			dataType = definition.getChildText("datatyp");
			if (dataType==null) throw new Exception("Tag datatyp fehlt.");

			if (dataType.equals("Text"))
			{
				dataItems = new B2DataElementItem [] { new B2DataElementStringItem(Integer.valueOf(definition.getChildText("len"))) };
			}
			else if (dataType.equals("Schl\u00fcssel"))
			{
				// 88 = 'X' (alle Zeichen), 57 = '9' (nur Ziffern)
				int keyFormat = (definition.getChildText("keyformat").equalsIgnoreCase("alle Zeichen")
						? 88
						: 57
				);
				// An empty or missing fillchar becomes a space and alignment becomes links, so the
				// alignment code below is 2 by default.
				String sFillChar = definition.getChildText("fillchar");
				if (sFillChar==null || sFillChar.length()==0)
					sFillChar = " ";
				String sAlignment = definition.getChildText("alignment");
				if (sAlignment==null || sAlignment.length()==0)
					sAlignment = "links";
				int len = Integer.valueOf(definition.getChildText("len"));
				// 1 = rechtsbündig, 2 = linksbündig
				int alignment = (sAlignment.equals("rechts")
						? 1
						: 2
				);
				// Leading zeroes default to on, and the key item receives the negated value, so
				// with the default it gets false.
				boolean withLeadingZeroes = getBooleanChildValue(definition,"withleadingzeroes",true);
				boolean blankWhenZeroes = getBooleanChildValue(definition,"blankwhenzeroes",false);
				dataItems = new B2DataElementItem []
						{
								new B2DataElementKeyItem(len,(char)keyFormat,sFillChar.charAt(0),alignment,blankWhenZeroes,!withLeadingZeroes)
						};
			}
			else if (dataType.equals("Datum"))
			{
				String dateFormat = definition.getChildText("dateformat");
				int datumsart = 4;		// Standard ist das Format "31.12.2004"
				// A missing dateformat keeps 4; the three listed strings map to 4, 5 and 7, and
				// any other text maps to -1.
				if (dateFormat!=null && !dateFormat.equals("31.12.2004"))
				{
					// Es wurde eins der anderen Standardformate gewählt.
					if (dateFormat.equals("12.2004")) {
						datumsart = 5;
					}
					else if (dateFormat.equals("2004")) {
						datumsart = 7;
					}
					else {
						datumsart = -1;
					}
				}

				dataItems = new B2DataElementItem []
				{
					new B2DataElementDateItem(datumsart)
				};
			}
			else if (dataType.equals("Zahlen"))
			{
				int len = Integer.valueOf(definition.getChildText("len"));
				String scale = definition.getChildText("scale");
				int scaleValue = 0;
				if (scale!=null) scaleValue = Integer.valueOf(scale);
				// Without a withsign child, a number is signed exactly when it has a scale, so
				// scale 2 gives sign 1.
				boolean isSigned = getBooleanChildValue(definition,"withsign",scaleValue != 0);
				// The sign counts into len. With scale 0, len 10 and sign 1 leave 9, which is
				// below 11, so an integer item is built; len 12 and sign 1 leave 11, so a decimal
				// item with scale 0 is built.
				int sign = (isSigned ? 1 : 0);
				boolean thousand = getBooleanChildValue(definition,"withthousandseparator",false);
				boolean zeroes = getBooleanChildValue(definition,"withleadingzeroes",false);
				boolean bwz = getBooleanChildValue(definition,"blankwhenzeroes",false);

				// TODO: Struktur nochmal genau umdenken:
				// Es sollte reichen, hier ein ...DecimalItem -- für Integer-Elemente
				// halt mit 0 Nachkomma-Stellen -- zu generieren und das passende Handling
				// für die entsprechende Formatierung speziell für Integer vorzusehen.

				if (scaleValue==0 && len-sign<11)
					dataItems = new B2DataElementItem []
					    {
						new B2DataElementIntegerItem(len,sign,thousand,zeroes,bwz)
					    };
				else
					dataItems = new B2DataElementItem []
					    {
						new B2DataElementDecimalItem(len,scaleValue,sign,thousand,zeroes,bwz)
					    };
			}
			else if (dataType.equals("Schalter"))
			{
				dataItems = new B2DataElementItem [] { new B2DataElementBooleanItem() };
			}
			
			// Wenn eine DB-Feldname angegeben ist, handelt es sich um ein DB-Mapping
			if (dataItems!=null && dataItems[0]!=null)
			{
				// An unknown datatyp leaves dataItems null and skips this block, and the
				// constructor then throws; both branches take the field name from the name
				// attribute.
				String sDbFieldName = item.getChildText("dbfieldname");
				if (sDbFieldName!=null && sDbFieldName.length()>0)
				{
					dataItems[0].setFieldName(item.getAttributeValue("name").trim());
					dataItems[0].setDbFieldName(sDbFieldName.trim());
					// dbfieldtype, if present, must be integer text.
					String sType = item.getChildText("dbfieldtype");
					if (sType!=null)
						dataItems[0].setDbNativeType(Integer.valueOf(sType.trim()));
					sType = item.getChildText("dbexternalformat");
					if (sType!=null)
						dataItems[0].setDBExternalFormat(sType.trim());
					// Both DB options are switched on by any non-blank child text, not only by X.
					sType = item.getChildText("dbnullifempty");
					dataItems[0].setDBNullIfEmpty(sType!=null && sType.trim().length()!=0);
					sType = item.getChildText("dbtrimstrings");
					dataItems[0].setDBTrimStrings(sType!=null && sType.trim().length()!=0);
				}
				else
				{
					dataItems[0].setFieldName(item.getAttributeValue("name").trim());
				}
			}
			
			return dataItems;
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().printError(e);
			throw new RuntimeException(name + ": " + e.toString());
		}
	}

	public B2DataElementItem [] createDataItem(final DtaAnlTabField item)
	{
		// Uses the same type mapping as the XML overload, but reads from the entity and sets no DB
		// mapping; it catches nothing and returns null for an unknown datatyp.
		B2DataElementItem [] dataItems = null;

		dataType = item.data.datatyp.toString().trim();
		if (dataType.equals("Text"))
		{
			dataItems = new B2DataElementItem [] { new B2DataElementStringItem(item.data.len.getContent()) };
		}
		else if (dataType.equals("Schl\u00fcssel"))
		{
			// 88 = 'X' (alle Zeichen), 57 = '9' (nur Ziffern)
			int keyFormat = (item.data.keyformat.toString().trim().equalsIgnoreCase("alle Zeichen")
					? 88
					: 57
			);
			// The fill character is read untrimmed, so a value of spaces yields a space; only in
			// that blank case is the alignment set, otherwise it stays 0.
			String sFillChar = item.data.fillchar.toString();
			String sAlignment = item.data.alignment.toString().trim();
			int len = item.data.len.getContent();
			int alignment = 0;
			// Ausrichtung nur ohne Füllzeichen: 1 = rechtsbündig, 2 = linksbündig
			if (sFillChar.trim().length()==0)
				alignment = (sAlignment.equals("rechts")
						? 1
						: 2
				);
			// Keys built from the entity always get false for both blank-when-zero and the negated
			// leading-zero option.
			dataItems = new B2DataElementItem []
					{
							new B2DataElementKeyItem(len,(char)keyFormat,sFillChar.charAt(0),alignment,false,false)
					};
		}
		else if (dataType.equals("Datum"))
		{
			String dateFormat = item.data.dateformat.toString().trim();
			// Here an empty or unknown dateformat gives -1, while the XML overload uses 4 when the
			// tag is missing.
			int datumsart = -1;
			// Es wurde eins der Standardformate gewählt.
			if (dateFormat.equals("12.2004")) {
				datumsart = 5;
			}
			else if (dateFormat.equals("31.12.2004")) {
				datumsart = 4;
			}
			else if (dateFormat.equals("2004")) {
				datumsart = 7;
			}

			dataItems = new B2DataElementItem []
			{
				new B2DataElementDateItem(datumsart)
			};
		}
		else if (dataType.equals("Zahlen"))
		{
			int len = item.data.len.getContent();
			int scale = item.data.scale.getContent();
			boolean thousand = item.data.withthousandseparator.isTrue();
			boolean zeroes = item.data.withleadingzeroes.isTrue();
			boolean bwz = item.data.blankwhenzeroes.isTrue();
			// Unlike the XML overload, the sign comes only from withsign and not from the scale.
			int sign = (item.data.withsign.isTrue() ? 1 : 0);
			
			if (scale==0 && len-sign<11)
				dataItems = new B2DataElementItem []
				    {
						new B2DataElementIntegerItem(len,sign,thousand,zeroes,bwz)
				    };
			else
				dataItems = new B2DataElementItem []
				    {
						new B2DataElementDecimalItem(len,scale,sign,thousand,zeroes,bwz)
				    };
			
		}
		else if (dataType.equals("Schalter"))
		{
			dataItems = new B2DataElementItem [] { new B2DataElementBooleanItem() };
		}
		
		// Only the field name is set on the item here.
		if (dataItems!=null && dataItems[0]!=null)
			dataItems[0].setFieldName(item.pKey.fieldName.toString().trim());
		
		return dataItems;
	}
	
	/**
	 * Diese Methode liefert den passenden Modus für das Item, in dem das Datum liegt.
	 * 
	 * @param sModus 1 = SKey, 2 = PKey Zuordnung, 3 = PKey Inventar, 4 = PKey Anlage
	 * @return
	 */
	public String getMode(int sModus)
	{
		// Any value other than 1 to 4, including 0, returns the general mode.
		String modus;
		
		if (sModus == 1)
			modus = visibilitySKey;
		else if (sModus == 2)
			modus = visibilityPKeyZuord;
		else if (sModus == 3)
			modus = visibilityPKeyInv;
		else if (sModus == 4)
			modus = visibilityPKeyAnl;
		else
			modus = mode;

		return modus;
	}
	
	public void setMode(final String mode)
	{
		// Stores the general mode and copies it into each visibility whose has flag is false, so
		// values set explicitly by the XML constructor are kept.
		this.mode = mode;
		if (!hasVisibilitySKey)
			visibilitySKey = mode;
		if (!hasVisibilityPKeyZuord)
			visibilityPKeyZuord = mode;
		if (!hasVisibilityPKeyInv)
			visibilityPKeyInv = mode;
		if (!hasVisibilityPKeyAnl)
			visibilityPKeyAnl = mode;
	}
	
	public String toString()
	{
		return getStringValue();
	}
	
	/**
	 * @return the isPKey
	 */
	public boolean isPKey()
	{
		return isPKey;
	}

	/**
	 * @return the isSKey
	 */
	public boolean isSKey()
	{
		return isSKey;
	}

	/**
	 * @return the isData
	 */
	public boolean isData()
	{
		return isData;
	}

	/**
	 * @return the isQueryDisplay
	 */
	public boolean isQueryDisplay()
	{
		return isQueryDisplay;
	}

	/**
	 * @return the isAdditiv
	 */
	public boolean isAdditiv()
	{
		return isAdditiv;
	}

	/**
	 * @return the action
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * @return the isIncKeyPart
	 */
	public boolean isIncKeyPart()
	{
		return isIncKeyPart;
	}

	/**
	 * @return the onlyAdmin
	 */
	public boolean onlyAdmin()
	{
		return onlyAdmin;
	}

	
	/**
	 * @return the source
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * @return the dialogref
	 */
	public String getDialogRef()
	{
		return dialogref;
	}

	/**
	 * @return the dialogrefLookup
	 */
	public String getDialogRefLookup()
	{
		return dialogrefLookup;
	}

	public void setKategorie(String sValue)
	{
		kategorie = sValue;
	}

	/**
	 * @return the updateMode
	 */
	public String getUpdateMode()
	{
		return updateMode;
	}

	/**
	 * @param updateMode the updateMode to set
	 */
	public void setUpdateMode(String updateMode)
	{
		this.updateMode = updateMode;
	}

	// Wirft die Ausnahme unverändert weiter, ohne sie deklarieren zu müssen
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, so the original exception leaves
		// unchanged without a throws clause; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
