package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.freeItems.FreifeldException;
import de.ixnovo.spring.PojoHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

public class Freifeld implements Serializable, Cloneable {
	/**
	 * Transient, so it is null after deserialization until initFormatter runs. The methods here
	 * that use it directly check for null and fall back to plain strings.
	 */
	private transient B2DataElementItem formatter;
	private final FreifeldDef ffd;

	private final Integer rubrikPos;
	private final boolean isBewegung;
	
	private Object value;
	private Object werte;

	/**
	 * The formatter is rebuilt, not copied. isEqual, isEmpty and setWerte overwrite its content as
	 * scratch space, so two fields must not share one.
	 */
	@SuppressWarnings("CopyConstructorMissesField")
	private Freifeld(Freifeld freifeld) {
		this.ffd = freifeld.ffd;
		this.rubrikPos = freifeld.rubrikPos;
		this.isBewegung = freifeld.isBewegung;
		this.value = freifeld.value;
		this.werte = freifeld.werte;
		this.initFormatter();
	}

	/**
	 * A null Rubrik gives rubrikPos -1 and isBewegung false. werte is preloaded only for kategorie
	 * "Werte", after initFormatter so the entries get formatted.
	 */
	public Freifeld(FreifeldDef ffd, Rubrik r) {
		// wichtig: immer den kompletten Clone verwenden!
		this.ffd = (FreifeldDef) PojoHelper.createPojoClone(ffd);
		this.rubrikPos = r==null ? -1: r.getPos();
		this.isBewegung = r==null ? false: r.isBewegung();
		this.initFormatter();
		
		if( ffd.getKategorie().equals("Werte")) {
			this.setWerte(ffd.getWerte());
		}
	}
	
	public void initFormatter() {
		formatter = FeldDef.createFormatter(ffd);
	}

	public String getMandant() {
		return ffd.getMandant();
	}

	public String getBuckr() {
		return ffd.getBuckr();
	}

	public String getHaupttyp() {
		return ffd.getHaupttyp();
	}

	public String getUntertyp() {
		return ffd.getUntertyp();
	}

	public String getName() {
		return ffd.getName();
	}

	public String getBezeichnung() {
		return ffd.getBezeichnung();
	}

	public String getRubrik() {
		return ffd.getRubrik();
	}

	public Integer getPos() {
		return ffd.getPos();
	}

	public Integer getRubrikpos() {
		return rubrikPos;
	}

	public Object getValue() {
		return value;
	}
	
	/**
	 * Liefert bei einem null-Wert einen sinnvollen Empty-Wert.
	 * 
	 * <ul>
	 * <li>Numerische Felder: 0
	 * <li>Schalter: false
	 * <li>sonst '' 
	 * </ul>
	 * 
	 * @return der Wert oder der Ersatzwert
	 */
	public Object getValueOrDefault() {
		// Works on a local copy, so the stored value stays null.
		Object value = this.value;
		if( value == null ) {
			if( ffd.getDatatyp().equals("Zahlen") ) 
				value = BigDecimal.ZERO;
			else
				if( ffd.getDatatyp().equals("Schalter") )
					value = false;
				else
					value = "";
		}
		return value;
	}

	/**
	 * Setzt den Wert; entspricht {@code setValue(o, false)}.
	 *
	 * @param o
	 *            das Objekt
	 */
	public void setValue(Object o) {
		setValue(o, false);
	}
		
	public void setValue(Object o, boolean doFormat) {
		value = FeldDef.convertValue(o, doFormat, ffd, formatter);
	}
	
	public String getStringValue() {
		return FeldDef.getStringValue(value, formatter);
	}
	
	/**
	 * A NumberFormatException is rethrown as FreifeldException carrying this field.
	 */
	public String getCompareValue() throws FreifeldException {
		try {
			return FeldDef.getCompareValue(value, ffd, formatter);
		} catch(NumberFormatException n) {
			throw new FreifeldException(this, n);
		}
	}
	
	public boolean isBewegung() {
		return isBewegung;
	}
	
	/**
	 * Gleichheitsprüfung via String.equals.
	 * 
	 * @param o zu vergleichendes Objekt
	 * @return true oder false
	 */
	public boolean isEqual(Object o) {
		// Values of the same class use equals, so BigDecimal 1.0 and 1.00 are unequal. Mixed types
		// are compared as formatted strings.
		if( o == null && value == null )
			return true;
		if( o == null || value == null )
			return false;
		// Typen gleich: dann reicht der Gleichheitsvergleich auf den Wert aus
		if( o.getClass() == value.getClass() )
			return value.equals(o);
		// Typen nicht gleich: siehe unten, wir wandeln das Objekt später in einen String um
		// und vergleichen die Strings
		String so = getStringValue();
		if( o instanceof Freifeld f)
			return so.equals(f.getStringValue());
		else
			// den String auch ggf. umwandeln...
			if( formatter != null ) {
				if( o instanceof BigDecimal o1 && formatter instanceof B2DataElementDecimalItem f )
					f.setContent(o1);
				else
					try {
						formatter.fromExternalString(o.toString());
					} catch (Exception e) {
						// A parse failure is only logged, when the protocol level is WARNING or
						// finer, and the comparison still uses the formatter's output.
						if( B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue() )
							B2Protocol.getInstance().printError(e);
					}
				return so.equals(formatter.toExternalString().trim());
			}
		// ohne Formatter: direkter String-Vergleich
		return so.equals(o.toString().trim());
	}
	
	/**
	 * Ist der aktuelle Wert verwertbar oder leer?
	 * 
	 * Wird null eingestellt, gilt das Feld automatisch als leer.
	 * 
	 * @return true oder false
	 */
	public boolean isEmpty() {
		if( value == null )
			return true;
		
		boolean rc = true;
		
		if( formatter != null ) {
			// A BigDecimal given to a decimal formatter only sets its content. Emptiness is then
			// decided by signum below, so zero counts as empty.
			if( value instanceof BigDecimal o && formatter instanceof B2DataElementDecimalItem f )
				f.setContent(o);
			else
				try {
					// Other values are judged by the formatter. If parsing throws, the plain check
					// below decides.
					formatter.fromExternalString(value==null?"":value.toString());
					return formatter.isContentEmpty();
				} catch (Exception e) {
					if( B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue() )
						B2Protocol.getInstance().printError(e);
				}
		}
		
		// Without a formatter, zero or a blank string counts as empty, e.g. "  " gives true.
		if( value instanceof BigDecimal o)
			rc = o.signum()==0;
		else
			rc = value.toString().isBlank();
		
		return rc;
	}
	
	public FreifeldDef getFreifeldDef() {
		return ffd;
	}

	public Object getWerte() {
		return werte;
	}
	
	/**
	 * Setzt die Werte für einen Festtext / Drop-Down.
	 *
	 * Ein String wird an der Stelle {@code ;} geteilt und als Array übernommen;
	 * bei einer Map werden die Schlüssel über den Formatter aufbereitet.
	 *
	 * @param werteArg Object
	 */
	public void setWerte(Object werteArg) {
		if (werteArg instanceof String s) {
			// Werte einzeln durch den Formatter laufen lassen
			if (formatter != null) {
					// Splitting with -1 keeps trailing empty entries: "a;b;" gives three values,
					// the last one "".
					this.werte = Stream.of(s.toString().split(";", -1)).map(v -> {
					formatter.fromExternalString(v);
					return formatter.toExternalString();
				}).toArray(String[]::new);
			} else
				this.werte = s.toString().split(";", -1);
		} else if (werteArg instanceof Map<?, ?>) {
			if (formatter==null) {
				this.werte = werteArg;
			} else {
				// Map keys run through the formatter and are trimmed, and order is kept. A null
				// key becomes "", and keys that format alike collapse, with the last value
				// winning.
				Map<String, Object> m1 = new LinkedHashMap<>();
				((Map<?, ?>) werteArg).entrySet().forEach(e -> {
					formatter.fromExternalString(e.getKey()==null ? "":e.getKey().toString());
					m1.put(formatter.toExternalString().trim(), e.getValue());
				});
				this.werte=m1;
			}
		} else {
			this.werte = werteArg;
		}
	}
	
	/**
	 * Extrahiert den Inhalt aus einem XML-String.
	 * 
	 * Mit Exception oder null bei Fehler.
	 * 
	 * @param tag der gesuchte Tag
	 * @param xml der String, in dem nach dem Tag gesucht wird
	 * @return null oder der enthaltene Inhalt
	 */
	public static String extractDataFromXmlString(String tag, String xml) {
		if( xml.length() > 0 ) {
			StringBuffer sbStart = new StringBuffer();
			StringBuffer sbEnde = new StringBuffer();
			sbStart.append("<");
			sbStart.append(tag);
			sbStart.append(">");
			sbEnde.append("</");
			sbEnde.append(tag);
			sbEnde.append(">");
			int idxStart = xml.indexOf(sbStart.toString());
			int idxEnde = xml.indexOf(sbEnde.toString());
			// Uses the first opening and the first closing tag: tag "A" in "<A>12</A>" gives "12".
			// Only one of them present throws; neither present, or empty xml, gives null.
			if( idxStart != -1 && idxEnde != -1 ) {
				return xml.substring(idxStart+sbStart.length(), idxEnde);
			} else {
				if( idxStart != -1 || idxEnde != -1 ) {
					throw new RuntimeException("extractDataFromXmlString: XML-Daten fehlerhaft: " + tag);
				}
			}
		}
		return null;
	}
	
	/**
	 * Setzt die Daten der Freifelder in einen String im XML-Format um.
	 * 
	 * @param beans die Freifelddaten
	 * @return der XML-String mit den Daten
	 */
	public static String toXMLString(Collection<Freifeld> beans) {
		if( !beans.isEmpty() ) {
			StringBuffer sb = new StringBuffer();
			// Bewegung fields and empty fields are left out, so extracting their tag later returns
			// null.
			beans.stream().filter(ff -> !ff.isBewegung() && !ff.isEmpty()).forEach(ff -> {
				sb.append("<");
				sb.append(ff.getName());
				sb.append(">");
				sb.append(ff.getStringValue());
				sb.append("</");
				sb.append(ff.getName());
				sb.append(">");
			});
			return compress(sb.toString());
		}
		// An empty collection returns "" without compressing.
		return "";
	}

	public static String compress(String xml) {
		String rc = B2Utils.compress(xml);
		// The 64000 limit applies to the compressed length, not the raw XML.
		if( rc.length() > 64000)
			throw new RuntimeException(
					"Limit für Freifelddaten überschritten (" + rc.length() + ">64000)."
			);
		return rc;
	}

	/**
	 * Built through the copy constructor instead of super.clone so the copy gets its own
	 * formatter. value and werte are shared by reference.
	 */
	@Override
	public Object clone() {
		return new Freifeld(this);
	}
	
}
