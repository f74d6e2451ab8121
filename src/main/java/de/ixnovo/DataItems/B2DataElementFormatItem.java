package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;

/**
 * Dies ist ein String-Feld, für das verschiedene Darstellungen existieren, die
 * sich gegenseitig ersetzen lassen 
 * (z.B. "hh:mm:ss" und "hhmmss" beides dieselbe Zeitangabe, aber zwei verschiedene Darstellungen)
 */
public final class B2DataElementFormatItem extends B2DataElementItem {
	/** Der interne String */
	private String myContent;
	
	/** Die Formatierungsmöglichkeiten
	 */
	private IFormatterFactory formatterFactory;
		
	/**
	 * Konstruktor. 
	 */
	public B2DataElementFormatItem() {
		super();
	}

	
	/**
	 * Konstruktor zum expliziten Erzeugen.
	 * @param intLen
	 * @param keks
	 */
	
	public B2DataElementFormatItem(int intLen, IFormatterFactory keks) {
		this();
		this.intLen = intLen;
		formatterFactory = keks;
		// This leaves myContent non-null. The default constructor leaves it null, which
		// isContentEmpty allows for.
		fromInternalString("");
	}

	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataItem#toExternalString()
	 */
	public String toExternalString() {
		
		// Content starting with a backslash bypasses the formatter and is shown as the raw
		// internal string.
		if ( myContent == null || myContent.startsWith("\\"))
			return toInternalString();
		
		if ((formatterFactory != null) 
			&& (formatterFactory.getFormatter() != null)) {
			
			return formatterFactory.getFormatter().formatOutput(myContent);
		
		} else {
			return toInternalString();
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataItem#toInternalString()
	 */
	public String toInternalString() {
		return B2Convert.fill(myContent == null ? "" : myContent, intLen);
 	}


	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataItem#fromExternalString(java.lang.String)
	 */
	public void fromExternalString(String aString) {
		

		// Input with a backslash is stored as is, backslash included, so toExternalString shows it
		// raw again.
		if ( aString.startsWith("\\")) {
			fromInternalString(aString);
			return;
		}

		// Without a formatter the text is taken as it is, as toExternalString gives it back.
		if (formatterFactory == null || formatterFactory.getFormatter() == null) {
			fromInternalString(aString);
			return;
		}
		myContent = formatterFactory.getFormatter().parseInput(aString);
	}


	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataItem#fromInternalString(java.lang.String)
	 */
	public void fromInternalString(String aString) {
		myContent = aString;
	}

	/**
	 * Setzt den Wert.
	 * @param aContent der zu setzende wert.
	 */
	public void setContent(String aContent) {
		fromInternalString(aContent);
	}

	/**
	 * Liefert den Wert
	 * @return der interne String in Feldlänge
	 */
	public String getContent() {

		return toInternalString();
	}

	/**
	 * Liefert die Feldbreite des Formatierers oder sonst 50.
	 */
	public int extLen() {
		if ((formatterFactory != null) 
			&& (formatterFactory.getFormatter() != null)) {
			
			return formatterFactory.getFormatter().getSize();
		
		} else {

			// 50 is the width used when no formatter exists.
			return 50;
		}
	}

	/**
	 * Kopiere alle Parameter. (Auch die Formatierungseigenschaften)
	 */
	public void copyFrom(B2DataItem src) {
		
		if (src instanceof B2DataElementFormatItem) {
			
			B2DataElementFormatItem formatItem 
				= (B2DataElementFormatItem) src;
			super.copyFrom(formatItem);
			formatterFactory = formatItem.formatterFactory;
			
			setContent(formatItem.getContent());
		}
		
	}
	
	public boolean isContentEmpty() {
		
		return (myContent == null) 
			|| (toInternalString().trim().length() == 0);
	}

	protected void liesDichNewStyle(B2ByteBuffer buf) {
		
		readMetadataFromBuf(buf);
		
		// 2 Byte Länge (big endian), danach der Inhalt
		byte d[] = buf.buf;
		int ix = buf.position;
		// The length takes two bytes, big endian, so the content is at most 65535 bytes.
		int lx0 = (d[ix++] & 0xFF)<<8;
		int lx = lx0 + (d[ix++] & 0xFF);
		// The bytes are decoded with the platform default charset. The position is advanced before
		// conversion, so rejected content still leaves the buffer at the next field.
		String lx1 = new String(d, ix, lx);
		ix += lx;
		buf.position = ix; 
		
		try {
			fromInternalString(lx1);
		} catch (RuntimeException ex) {
			if ( !this.withException() ) {
				B2Protocol.protocol(	0,
					getFieldName() + ": " + "Feldinhalt <" + lx1 + "> ignoriert" );		
			} else
				throw ex;
		}		
	}		
	
	protected void schreibDichNewStyle(B2ByteBuffer aBuf) {

		writeMetadataToBuf(aBuf);
		
		// Trailing blanks are not stored.
		String support = B2Convert.withoutTrailingBlanks(toInternalString());
		aBuf.add(support.length());
		aBuf.add(support);
		
	}

	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataElementItem#getMetadata()
	 */
	public StringBuffer getMetadata() {
		
		// This requires a non-null formatterFactory. A null formatter is written as an empty
		// entry.
		return super.getMetadata()
			.append(formatterFactory.getClass().getName()).append(";")
			.append((formatterFactory.getFormatter() == null)?"":formatterFactory.getFormatter().getClass().getName()).append(";");
	}

	/*
	 *  (non-Javadoc)
	 * @see de.ixnovo.DataItems.B2DataElementItem#setMetadata(java.lang.String[])
	 */
	protected int setMetadata(String[] metadata) {

		int i = super.setMetadata(metadata);
		
		try {
			String name = metadata[i++];
			Class myClass = Class.forName(name);
			// The factory comes from a static getInstance() of the named class. An empty formatter
			// name, which getMetadata writes for a null formatter, sets no formatter. Any failure
			// is rethrown as RuntimeException.
			formatterFactory = (IFormatterFactory) myClass.getMethod("getInstance", null).invoke(null, null);
			
			name = metadata[i++];
			if (name.length() > 0)
				formatterFactory.setFormatter(name);
			
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		return i;
	}

}
