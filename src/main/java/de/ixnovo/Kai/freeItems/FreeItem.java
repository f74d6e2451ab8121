/*
 * Models one configurable field whose definition comes either from a FreifeldDef POJO (converted
 * to DtaFreeItemData) or from a DtaFreeItem record. Both constructors copy the descriptive
 * attributes, then build the dataItem array with createDataItemArray from the data type, and throw
 * FreeItemException when no array results. Values live in the dataItem elements: setStringValue
 * spreads one string across them, getStringValue joins them again, and the static XML helpers wrap
 * that string in a tag named after each field, with compress and B2Utils.decompress applied to the
 * whole text. getWerteVorrat returns the allowed values; for category "Werte2" it computes them
 * through a FormelParser and stores the result back into werte. Instances sort by position, then
 * by label.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FreeItem implements Comparable<FreeItem>, Cloneable
{
    /**
     * Stays -1 when the definition gives no position; compareTo sorts only position 0 after all
     * others, so -1 sorts by plain difference like any other number.
     */
    protected int    fieldPos = -1;
	/**
	 * -1 when the definition has no search field number.
	 */
	protected int    suchfeldNr = -1;
    protected String name;
    protected String bucKr;
    protected String haupttyp;
    protected String untertyp;
    protected String bezeichnung;
    protected String dataType;
    protected String rubrik;
    protected boolean laptoppflichtfeld;
    protected boolean laptopsyncfeld;
    protected String kategorie;
    protected String formel;
    /**
     * Holds a trimmed String when built from DtaFreeItem, a Map after a "Werte2" computation, a
     * String[] after setWerteVorrat, or whatever FreifeldDef.getWerte returned.
     */
    protected Object werte;
    protected String numtyp;
    protected String musterFlag;

    // Interne Repräsentation des Freifelds; Multi-Felder bestehen aus mehreren Elementen.
    protected B2DataElementItem[] dataItem;

    /**
     * Default-Konstruktor.
     */
    protected FreeItem()
    {
        // Leaves dataItem and all strings null, so dataItem must be filled before getStringValue,
        // isEmpty, clone or any other method that indexes it is called.
        fieldPos = -1;
    }

    /**
     * Konstruktor für POJO.
     */
    public FreeItem(FreifeldDef freifeldDef) throws FreeItemException
    {
    	name = freifeldDef.getName();
        bucKr = freifeldDef.getBuckr();
        haupttyp = freifeldDef.getHaupttyp();
        untertyp = freifeldDef.getUntertyp();
        bezeichnung = freifeldDef.getBezeichnung();
        dataType = freifeldDef.getDatatyp();
        rubrik = freifeldDef.getRubrik();
        // A null position maps to -1.
        fieldPos = freifeldDef.getPos() != null ? freifeldDef.getPos() : -1;
        // True only when the stored number is exactly 1; null or any other number gives false.
        laptoppflichtfeld = freifeldDef.getLaptoppflichtfeld() != null? freifeldDef.getLaptoppflichtfeld()==1? true:false : false;
        // A null flag counts as false.
        laptopsyncfeld = freifeldDef.getLaptopsyncfeld() != null? freifeldDef.getLaptopsyncfeld() : false;
        kategorie = freifeldDef.getKategorie();
        formel = freifeldDef.getFormel();
        werte = freifeldDef.getWerte();
        numtyp = freifeldDef.getNumtyp();
        musterFlag = freifeldDef.getMusterflag();
        // A null search field number maps to -1.
        suchfeldNr = freifeldDef.getSuchfeldnr() != null? freifeldDef.getSuchfeldnr().intValue() : -1;
        
        // konvertiere FreifeldDef zu DtaFreeItemData
        DtaFreeItemData data = (DtaFreeItemData) PojoConverter.convertToDataGroup(freifeldDef, DtaFreeItemData.class);

        // Null means an unknown data type or a "Multi" layout that could not be parsed.
        if ((dataItem = createDataItemArray(data)) == null)
            throw new FreeItemException(this, "Fehler beim Erzeugen des Freifelds: " + name);
    }
    
    /**
     * Konstruktor für Freifeld-POJO.
     */
    public FreeItem(Freifeld freifeld) throws FreeItemException
    {
    	// Only the definition is used; the Freifeld's other content is not read here.
    	this(freifeld.getFreifeldDef());
    }
    
    /**
     * Konstruktor für DBS-Objekt.
     */
    public FreeItem(DtaFreeItem dataFreeItem) throws FreeItemException
    {
        // Name and the data fields are trimmed; bucKr, haupttyp and untertyp keep their padding,
        // which FreeItemException.getMessage trims itself.
        name = dataFreeItem.pKey.name.toString().trim();
        bucKr = dataFreeItem.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString();
        haupttyp = dataFreeItem.pKey.typeKey.hauptTypeKey.haupttyp.toString();
        untertyp = dataFreeItem.pKey.typeKey.untertyp.toString();
        bezeichnung = dataFreeItem.data.bezeichnung.toString().trim();
        dataType = dataFreeItem.data.datatyp.toString().trim();
        rubrik = dataFreeItem.data.rubrik.getContent();
        fieldPos = dataFreeItem.data.pos.getContent();
        laptoppflichtfeld = dataFreeItem.data.laptoppflichtfeld.getContent() == 1? true:false;
        laptopsyncfeld = dataFreeItem.data.laptopsyncfeld.isTrue();
        kategorie = dataFreeItem.data.kategorie.toString().trim();
        formel = dataFreeItem.data.formel.toString().trim();
        // In this path werte is always a String, so the "Werte" category splits it by ';'.
        werte = dataFreeItem.data.werte.toString().trim();
        numtyp = dataFreeItem.data.numtyp.toString().trim();
        musterFlag = dataFreeItem.data.musterflag.toString().trim();
        suchfeldNr = dataFreeItem.data.suchfeldnr.getContent();

        if ((dataItem = createDataItemArray(dataFreeItem.data)) == null)
            throw new FreeItemException(this, "Fehler beim Erzeugen des Freifelds: " + name);
    }

    /**
     * Liefert die Wertemenge für Position 0 in den Daten.
     * Unterstützt auch Wertemengen vom Typ 'Werte2'.
     * @param		fe FormelFunctions
     * @return		String-Array oder Map mit den Werten.
     */
    public Object getWerteVorrat(FormelFunctions fe)
    {
        return getWerteVorrat(0,fe);
    }

    /**
     * Liefert die Wertemenge für Position index in den Daten.
     * Unterstützt auch Wertemengen vom Typ 'Werte2'.
     * @param		index Position im B2Data-Feld (daten)
     * @param		fe FormelFunctions
     * @return		String-Array oder Map mit den Werten.
     */
    public Object getWerteVorrat(int index, FormelFunctions fe)
    {
        // Passing no map lets "Werte2" formulas be computed without extra fields.
        return getWerteVorrat(index, null, fe);
    }

    /**
     *	@param map1 erste Map mit Freifeldern
     *	@param map2 zweite Map mit Freifeldern, überschreibt gleichnamige Einträge aus map1
     */
    public Object getWerteVorrat(int index, Map<String,FreeItem> map1, Map<String,FreeItem> map2, FormelFunctions fe )
    {
    	// Sorted merge in which entries of map2 replace those of map1 with the same name; both
    	// maps must be non-null because putAll is called on each.
    	Map<String, FreeItem> map = new TreeMap<String, FreeItem>();
    	map.putAll( map1 );
    	map.putAll( map2 );
    	return getWerteVorrat(index, map, fe);
    }

    /**
     * Liefert die Wertemenge für Position index in den Daten.
     * Unterstützt auch Wertemengen vom Typ 'Werte2'.
     * @param		index Position im B2Data-Feld (daten)
     * @param		additionalFis Map mit weiteren Freifeldern, die benötigt werden, um Formeln auszuwerten.
     * @param		fe FormelFunctions
     * @return		String-Array oder Map mit den Werten.
     */
    @SuppressWarnings("unchecked")
	public Object getWerteVorrat(int index, Map<String,FreeItem> additionalFis, FormelFunctions fe)
    {
    	// A null list means the fields skipped during formula evaluation are not reported.
    	return getWerteVorrat(index, additionalFis, fe, null);
    }
    
    /**
     * Liefert die Wertemenge für Position index in den Daten.
     * Unterstützt auch Wertemengen vom Typ 'Werte2'.
     * @param		index Position im B2Data-Feld (daten)
     * @param		additionalFis Map mit weiteren Freifeldern, die benötigt werden, um Formeln auszuwerten.
     * @param		fe FormelFunctions
     * @param		ignorierteFreifelder nimmt die beim Auswerten der Formeln ignorierten Felder auf
     * @return		String-Array oder Map mit den Werten.
     */
    @SuppressWarnings("unchecked")
	public Object getWerteVorrat(int index, Map<String,FreeItem> additionalFis, FormelFunctions fe, List<String> ignorierteFreifelder)
    {
        try
        {
            // A null kategorie throws here, is caught below and yields an empty array.
            if (kategorie.equals("Werte2"))
            {
                FormelParser fp = new FormelParser();
                List<String> ignorierteFelder;
                
                // Wenn werte2, dann an dieser Stelle den FormelParser auf die Formeln
                // loslassen um die Werte zu erzeugen.
                if (additionalFis != null) // erzeuge tiefe Kopie der Map
                {
                    // Each field is cloned so that formula evaluation changes only copies; just
                    // the werte of the copy named like this item is taken back. If the map has no
                    // entry under this name, tmpFi is null and the call ends in the catch with an
                    // empty array.
                    Map<String, FreeItem> tmpMap = new TreeMap<String, FreeItem>();
                    for (FreeItem tmp : additionalFis.values())
                    {
                        FreeItem tmpFi2 = (FreeItem)tmp.clone();
                        tmpMap.put(tmpFi2.name, tmpFi2);
                    }
                    fp.init(tmpMap, fe);
                    ignorierteFelder = fp.computeAllFormeln(false);
                    if (ignorierteFreifelder != null && ignorierteFelder != null)
                    	ignorierteFreifelder.addAll(ignorierteFelder);
                    FreeItem tmpFi = tmpMap.get(name);
                    this.werte = tmpFi.werte;
                }
                else
                {
                    // werte is not reassigned in this branch, so the conversion below works on
                    // whatever werte already held.
                    fp.init(null, fe);
                    ignorierteFelder = fp.computeAllFormeln(false);
                    if (ignorierteFreifelder != null && ignorierteFelder != null)
                    	ignorierteFreifelder.addAll(ignorierteFelder);
                }

                // Schlüssel der Wertemenge in das Format des Datenelements bringen
                if (this.werte instanceof Map)
                {
                    // A clone is used as a scratch formatter so dataItem[0] keeps its value; the
                    // index parameter plays no part in this branch.
                    B2DataElementItem tmpdei = (B2DataElementItem)dataItem[0].clone();
                    Map<String, Object> m = new TreeMap<String, Object>();
                    for (Map.Entry<?, ?> me : ((Map<?, ?>)this.werte).entrySet())
                    {
                    	if (tmpdei instanceof B2DataElementDecimalItem)
                    	{
                            if (me.getKey().toString().trim().length() > 0)
                            {
                                BigDecimal bd = new BigDecimal(me.getKey().toString().trim().replaceAll("\\.", "").
                                                            replaceAll(",", "."));
                                ((B2DataElementDecimalItem)tmpdei).setContent(bd);
                            }
                            else
                                ((B2DataElementDecimalItem)tmpdei).setContent(0L);
                        }
                        else if (tmpdei instanceof B2DataElementIntegerItem)
                        {
                            if (me.getKey().toString().trim().length() > 0)
                                ((B2DataElementIntegerItem)tmpdei).setContent(Integer.valueOf(me.getKey().toString().trim().replaceAll("\\.", "").
                                                            replaceAll(",", ".")));
                             else
                                 ((B2DataElementIntegerItem)tmpdei).setContent(0);
                        }
                        else
                        {
                            tmpdei.fromExternalString(me.getKey().toString());
                        }
                        // Keys that format to the same text collapse into one entry, the later one
                        // in iteration order winning; the TreeMap orders entries by the formatted
                        // text.
                        m.put(tmpdei.toExternalString(), me.getValue());
                    }
                    
                    // werte is replaced by the reformatted map, so a later call reformats these
                    // already-converted keys again.
                    this.werte = m;
                }
                return this.werte;
            }
            else if (kategorie.equals("Werte"))
            {
                // A String is split at ';' using the element at index, and a Map yields its keys;
                // any other type, including a String[] stored by setWerteVorrat, yields an empty
                // array.
                if (this.werte instanceof String)
                    return Methods.split(this.werte.toString(), ';', dataItem[index]);
                else if (this.werte instanceof Map)
                    return Methods.getKeyArray((Map)this.werte);
                else
                    return new String[0];
            }
            else
                return new String[0];
        }
        catch (Exception e)
        {
            // Any exception is logged, and the method falls through to an empty array.
            B2Protocol.getInstance().printError(e);
        }

        return new String[0];
    }
    
    /**
     * Setzt die Wertemenge.
     *	@param werte String-Array oder Map mit Werten.
     */
    public void setWerteVorrat(Object werte)
    {
    	// nur für String[] relevant. bei Map ist die Funktion kompatibel.
        if (werte instanceof String[])
        {
            // Only key fields are normalized: each entry of the caller's array is overwritten in
            // place with its formatted form, via a clone so dataItem[0] is untouched, and that
            // same array is then stored.
            if (dataType.equals("Schlüssel"))
            {
                B2DataElementKeyItem data = (B2DataElementKeyItem)dataItem[0].clone();
                String[] s = (String[])werte;
                for (int i = 0; i < s.length; i++)
                {
                    data.fromExternalString(s[i]);
                    s[i] = data.toExternalString();
                }
            }
        }
        this.werte = werte;
    }
    
    /** Hole Formel.
     * @return Formel
     */    
    public String getFormel()
    {
    	return formel;
    }

    /**
     * 	@return		Interne Feldbezeichnung
     */
    public String getName()
    {
        return name;
    }

    /**
     * 	@return		Externer Bukr
     */
    public String getBucKr()
    {
        return bucKr;
    }

    /**
     * 	@return		Haupttyp
     */
    public String getHaupttyp()
    {
        return haupttyp;
    }

    /**
     * 	@return		Untertyp
     */
    public String getUntertyp()
    {
        return untertyp;
    }

    /**
     * 	@return		Bezeichnung des Feldes
     */
    public String getBezeichnung()
    {
        return bezeichnung;
    }

    /**
     * 	@return Rubrik, zu der dieses Freifeld gehört
     */
    public String getRubrik()
    {
        return rubrik;
    }

    /**
     * 	@return	Datentyp
     */
    public String getDataType()
    {
        return dataType;
    }

    /**
     * 	@return		Kategorie
     */
    public String getKategorie()
    {
        return kategorie;
    }

    /**
     * 	@return		Muster 
     */
    public String getMusterFlag()
    {
        return musterFlag;
    }

    /**
     * 	@return		SuchfeldNr
     */
    public int getSuchfeldNr()
    {
        return suchfeldNr;
    }

    /**
     * 	@return		Gibt die Position der Freifelder innerhalb des 
     * Segments an, indem sie als Freifelder gepflegt werden.
     */
    public int getPosition()
    {
        return fieldPos;
    }
    
    public boolean isLaptopPflichtfeld()
    {
    	return laptoppflichtfeld;
    }
    
    public boolean isLaptopSyncfeld()
    {
    	return laptopsyncfeld;
    }

    public String getNumTyp()
    {
    	return numtyp;
    }
    
    /**
     * 	@return		Das erste B2DataElementItem dieses Freifelds.
     */
    public B2DataElementItem getDataItem()
    {
    	return getDataItem(0);
    }

    /**
     *	@param index 
     *	@return		Das B2DataElementItem an Position index
     */
    public B2DataElementItem getDataItem(int index)
    {
        // The index is not range-checked; values outside 0 to getDataItemCount()-1 throw.
        return dataItem[index];
    }

    /**
     * 	@return		Feld als String mit allen Daten formatiert für den Ausdruck
     */
    public String getPrintValue()
    {
        // Several elements are joined untrimmed with "-" (elements "AB", "12", "X" give
        // "AB-12-X"); the loop leaves i on the last index, which is appended without a separator.
        // A single element is trimmed.
        int i = 0;
        StringBuffer sb = new StringBuffer();

        if (dataItem.length != 1)
        {
            for (i = 0; i < dataItem.length - 1; i++)
            {
                sb.append(dataItem[i].toString());
                sb.append("-");
            }
            sb.append(dataItem[i]);
        }
        else
        {
            sb.append(dataItem[0].toString().trim());
        }

        return sb.toString();
    }

    /**
     * 	@return		Feld als String mit allen Daten in internem Format
     */
    public String getStringValue()
    {
        // Several elements are concatenated without trimming so that each keeps its fixed width
        // and setStringValue can cut the text back apart; a single element is trimmed.
        int i = 0;
        StringBuffer sb = new StringBuffer();

        if (dataItem.length != 1)
        {
            for (i = 0; i < dataItem.length; i++)
            {
                sb.append(dataItem[i].toString());
            }
        }
        else
        {
            sb.append(dataItem[0].toString().trim());
        }

        return sb.toString();
    }

    /*
     * Verteilt den String auf die Datenelemente. Reicht der Rest nicht mehr für
     * ein Element, werden die folgenden Elemente geleert.
     */
    public void setStringValue(String strValue)
    {
        // Example with element lengths 3 and 2: "ABCDE" gives element 0 the full string, then "DE"
        // goes to element 1 and the loops end. "AB" is shorter than 3, so the loop breaks at i=0,
        // element 0 keeps "AB", and the second loop clears element 1. A null string throws.
        int i;

        for (i = 0; i < dataItem.length; i++)
        {
            dataItem[i].fromExternalString(strValue);
            if (strValue.length() < dataItem[i].extLen())
                break;

            strValue = strValue.substring(dataItem[i].extLen());
        }

        for (i = i + 1; i < dataItem.length; i++)
            dataItem[i].fromExternalString("");
    }

    /**
     * 	@return		Anzahl der Datenelemente
     */
    public int getDataItemCount()
    {
        return dataItem.length;
    }

    /**
     * Testet ob alle Daten-Elemente leer sind.
     */
    public boolean isEmpty()
    {
        for (int i = 0; i < dataItem.length; i++)
            if (!isEmpty(i))
                return false;
        return true;
    }
    
    /**
     * Testet ob dieses Datenelement leer ist.
     * Numerische Felder werden mit isContentZero() verglichen.
     */
    public boolean isEmpty(int index)
    {
    	B2DataItem item = dataItem[index];
    	// A numeric element holding zero counts as empty, so such a field is left out of
    	// freeItemsToXMLString output.
    	if (item instanceof B2DataElementNumericItem)
    		return ((B2DataElementNumericItem)item).isContentZero();
    	else
    		return item.isContentEmpty();
    }

    /**
     * Vergleicht über die Feldposition (Position 0 zuletzt), bei Gleichheit über die Bezeichnung.
     */
    public int compareTo(FreeItem fi)
    {
        // Example: positions 0 and 5 give -5, but because this item is at 0 the result is 1, so
        // position 0 sorts last; positions 2 and 5 give -3. Equal positions fall back to the
        // label, which must not be null.
        int tmp = fieldPos - fi.fieldPos;
        if (tmp != 0)
        {
            if (fieldPos == 0)
                return 1;
            if (fi.fieldPos == 0)
                return -1;
            return tmp;
        }
        return bezeichnung.compareTo(fi.bezeichnung);
    }

    /**
     * createDataItemArray erzeugt ein Array von B2DataElementItems, das für die
     * Verwaltung des Freifelds (teilweise als Multifeld) notwendig ist.
     *	@param data DtaFreeItemData
     *	@return null bei unbekanntem Datentyp
     */
    public static B2DataElementItem[] createDataItemArray(DtaFreeItemData data)
    {
        // The trimmed type name must match exactly, including case; any other name returns null at
        // the end.
        String type = data.datatyp.toString().trim();

        if (type.equals("Text"))
        {
            return new B2DataElementItem[] { new B2DataElementStringItem(data.len.getContent()) };
        }
        else if (type.equals("Schlüssel"))
        {
            // "alle Zeichen" in any case selects 'X', everything else '9'; "rechts" selects
            // alignment 1, everything else 2. The pad character is the first character of
            // fillchar.
            char allowed = data.keyformat.toString().trim().equalsIgnoreCase("alle Zeichen")?
                                'X':
                                '9';
            int align = data.alignment.toString().trim().equals("rechts")?
                                1:
                                2;
            return new B2DataElementItem[] { new B2DataElementKeyItem(data.len.getContent(),allowed,data.fillchar.toString().charAt(0),
                                     align, data.blankwhenzeroes.isTrue(), false) };
        }
        else if (type.equals("Datum"))
        {
            // Only these three format strings are recognized; any other gives -1.
            int format = data.dateformat.getContent().trim().equals("12.2004")?
                                5:
                            data.dateformat.getContent().trim().equals("31.12.2004")?
                                4:
                            data.dateformat.getContent().trim().equals("2004")?
                                7:
                                -1;
            return new B2DataElementItem[] { new B2DataElementDateItem(format) };
        }
        else if (type.equals("Zahlen"))
        {
            // The sign flag is passed as 1 or 0.
            return new B2DataElementItem[] { new B2DataElementDecimalItem(data.len.getContent(), data.scale.getContent(), data.withsign.isTrue() ? 1 : 0, data.withthousandseparator.isTrue(), data.withleadingzeroes.isTrue(),data.blankwhenzeroes.isTrue()) };
        }
        else if (type.equals("Url"))
        {
            return new B2DataElementItem[] { new B2DataElementStringItem(255) };
        }
        else if (type.equals("Multi"))
        {
            B2DataElementItem[] items = null;
            try
            {
                // aufteilung lists the element lengths separated by ';': "3;2;5" gives three
                // string elements of lengths 3, 2 and 5. A part that is not a number is logged and
                // gives null, so the constructors throw FreeItemException.
                String tmpLength = data.aufteilung.toString().trim();
                String[] tmp = Methods.split(tmpLength.trim(), ';');
                items = new B2DataElementItem[tmp.length];

                for (int i = 0; i < items.length; i++)
                    items[i] = new B2DataElementStringItem(Integer.valueOf(tmp[i].trim()).intValue());

                return items;
            }
            catch (Exception e)
            {
                B2Protocol.getInstance().printError(e);
                return null;
            }
        }
        else if (type.equals("Schalter"))
        {
            return new B2DataElementItem[] { new B2DataElementBooleanItem() };
        }

        return null;
    }

    /**
     * Accepts only a single-element layout: an unknown type or a "Multi" with more than one length
     * throws RuntimeException, while a "Multi" with exactly one length passes.
     */
    public static B2DataElementItem createDataItem(DtaFreeItem data)
    {
        B2DataElementItem[] di = createDataItemArray(data.data);
        if (di == null)
            throw new RuntimeException("Fehler beim Erzeugen des Freifelds: " + data.pKey.name.toString().trim());
        if (di.length > 1)
            throw new RuntimeException("Multi-Felder werden nicht unterstützt.");
        return di[0];
    }

    /**
     * Builds "<name>value</name>" for each non-empty field in the map's iteration order; for
     * example name "F1" with value "AB" gives "<F1>AB</F1>". Names and values are not escaped. An
     * empty map returns "" without compress, but if every field is skipped compress still runs on
     * "".
     */
    public static String freeItemsToXMLString(Map<String,FreeItem> map, Map<String,DtaRubrik> rubriks)
    {
        if (map.size() > 0)
        {
	        StringBuffer sb = new StringBuffer();
	        for (FreeItem fi: map.values())
	        {
	        	if (rubriks != null)
	        	{
		        	// Freifelder aus Bewegungs-Rubriken werden nicht übernommen.
		        	DtaRubrik rubrik = rubriks.get(fi.getRubrik().toString());
		        	// Needs a non-null rubric on every field when rubriks is given, since toString
		        	// is called on it; rubrics not present in the map do not filter.
		        	if (rubrik != null && rubrik.data.bewegung.getContent() == true)
		        		continue;
	        	}
	        	
                if (!fi.isEmpty())
                {
                    sb.append("<");
                    sb.append(fi.name);
                    sb.append(">");
                    sb.append(fi.getStringValue());
                    sb.append("</");
                    sb.append(fi.name);
                    sb.append(">");
                }
	        }

	        return compress(sb.toString());
        }
        else
        {
            return "";
        }
    }

    /**
     * An empty string leaves all fields untouched. Otherwise every field in the map is set, and
     * one with no element in the text gets "" and is cleared. A malformed element is logged with
     * code 110 and the field is cleared.
     */
    public static void xmlStringToFreeItems(String s, Map<String,FreeItem> map)
    {
        if (s.length() > 0)
        {
            s = B2Utils.decompress(s);

            for (FreeItem fi: map.values())
            {
                try
                {
                    fi.setStringValue(extractDataFromXmlString(fi.name, s));
                }
                catch (Exception e)
                {
                    B2Protocol.getInstance().log(110, fi.name + ": " + e.getMessage());
                    fi.setStringValue("");
                }
            }
        }
    }

    /**
     * Uses the first opening and first closing tag. Only one of them present throws
     * RuntimeException; a closing tag before the opening one makes substring throw. "<F1>" does
     * not match inside "<F10>" because of the '>'.
     */
    public static String extractDataFromXmlString(String element, String xmlStr)
    {
        if (xmlStr.length() > 0)
        {
	        StringBuffer sbStart = new StringBuffer();
	        StringBuffer sbEnd = new StringBuffer();
	        sbStart.append("<");
	        sbStart.append(element);
	        sbStart.append(">");
	        sbEnd.append("</");
	        sbEnd.append(element);
	        sbEnd.append(">");
	
	        int start = xmlStr.indexOf(sbStart.toString()), end = xmlStr.indexOf(sbEnd.toString());
	
	        if (start != -1 && end != -1)
	            return xmlStr.substring(start + sbStart.length(), end);
	
	        if (start != -1 || end != -1)
	            throw new RuntimeException("xmlStringToFreeItems: XML-Daten fehlerhaft: " + element);
        }

        return "";
    }

    /**
     * Removes the first existing element, then appends the new one at the end, so the element's
     * place in the text changes. Null or blank data only removes it, and the stored data is
     * trimmed. No compression is applied here.
     */
    public static String updateDataInXmlString(String element, String data, String xmlStr)
    {
        StringBuffer sbStart = new StringBuffer();
        StringBuffer sbEnd = new StringBuffer();
        sbStart.append("<").append(element).append(">");
        sbEnd.append("</");
        sbEnd.append(element);
        sbEnd.append(">");

        int start = xmlStr.indexOf(sbStart.toString());
        int end = xmlStr.indexOf(sbEnd.toString());

        if (start != -1 && end != -1)
            xmlStr = xmlStr.substring(0, start) + xmlStr.substring(end + sbEnd.length());

        if (data != null && data.trim().length() > 0)
            return new StringBuffer(xmlStr).append("<").append(element).append(">").append(data.trim()).append("</").append(element).append(">").toString();
        else
            return xmlStr;
    }

    public static String compress(String s)
    {
        s = B2Utils.compress(s);

        // The limit applies to the length of the string returned by B2Utils.compress.
        if (s.length() > 64000)
            throw new RuntimeException("Limit für Freifelddaten überschritten (" + s.length() + ">64000).");

        return s;
    }

    public Object clone()
    {
        try
        {
            // super.clone copies the fields shallowly, so werte still points to the same Map or
            // array; only the data elements are cloned one by one, which lets setStringValue or
            // formula evaluation on the clone leave the original's values alone.
            FreeItem fi = (FreeItem)super.clone();
            fi.dataItem = new B2DataElementItem[dataItem.length];
            for (int i = 0; i < fi.dataItem.length; i++)
                fi.dataItem[i] = (B2DataElementItem)dataItem[i].clone();
            return fi;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String toString()
    {
        return getBezeichnung();
    }
}
