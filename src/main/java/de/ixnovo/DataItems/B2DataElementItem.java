/*
 * Base for fixed-width field items that carry two attribute characters, database mapping settings
 * and a value that subclasses keep as internal and external strings. Reading from and writing to a
 * B2ByteBuffer come in two layouts chosen by the newStyle flag. The old layout is a fixed-width
 * record of optional attributes plus intLen or extLen Cp1252 bytes; the new one is metadata, a
 * two-byte length and the trimmed external text. Each getMetadata/setMetadata pair extends the
 * superclass list, and setMetadata must consume entries in the order getMetadata appended them.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import java.io.UnsupportedEncodingException;

public abstract class B2DataElementItem extends B2DataItem implements Cloneable
{
    /**
     * Read once, when the class is loaded, from the TRIM_STRINGS parameter (default false); it
     * only seeds dbTrimStrings of each new instance.
     */
    private static boolean trimStrings = B2Parameter.getInstance().get("TRIM_STRINGS" , "false" ).equalsIgnoreCase("true");

    /**
     * Width of the internal string form; extLen returns it unless a subclass widens the display
     * form.
     */
    protected	int	intLen;

    private boolean	hasAttributes = true;		// nur für Bildschirmdaten
    private int	dbNativeType = -1;
    private boolean	dbNullIfEmpty = false;		// bei Transfer zur DB leerer String oder NULL
    private String	dbExternalFormat = "";
    private boolean	dbIsInParm = true;
    private boolean	dbIsOutParm = false;
    private boolean	dbTrimStrings = trimStrings;	// default, Blanks am String-Ende entfernen
    private boolean	withException = false; 		// nicht lesbare Zeichen lösen eine Exception aus
    /**
     * Chooses whether the old layout carries the external form (extLen bytes) or the internal form
     * (intLen bytes), for both reading and writing.
     */
    private boolean fromExternalSource = false;
    
    protected boolean isNull = false;
    public String dbFieldName = null;
    public char	myPAttribut = ' ';
    public char	myFAttribut = ' ';
    
    public boolean isNull() {
    	return isNull;
    }

    public void fromInternalStringWithException ( String txt ) {
        this.fromInternalString(txt);
    }

    public String toCompareString() {
        return toInternalString();
    }
    
    public void fromCompareString ( String compareString ) {
    	this.fromInternalString ( compareString );
    }
    
    public void copyFrom ( B2DataItem other ) {
    	if ( other instanceof B2DataElementItem ) {
    		B2DataElementItem o = (B2DataElementItem)other;
    		this.myPAttribut = o.myPAttribut;
    		this.myFAttribut = o.myFAttribut;
    		this.isNull = o.isNull;
    	}
    }
    
    public String toString() {
    	return this.toExternalString();
    }
    
    public boolean isContentEqual ( B2DataItem other ) {
    	// The cast runs only when the superclass check returned true. Equality uses compare
    	// strings, not display text.
    	return super.isContentEqual(other) && this.toCompareString().equals(((B2DataElementItem)other).toCompareString());
    }
    // externe Setter

    public B2DataElementItem setWithAttributes ( boolean newValue ) {
        hasAttributes = newValue;
        return this;
    }

    public String getDbFieldName() {
    	return dbFieldName;
    }
    
    public B2DataElementItem setDbFieldName ( String newValue ) {
        dbFieldName = newValue;
        return this;
    }

    public int getDbNativeType() {
    	return dbNativeType;
    }
    
    public B2DataElementItem setDbNativeType ( int newValue ) {
        dbNativeType = newValue;
        return this;
    }

    public boolean isDBNullIfEmpty() {
    	return dbNullIfEmpty;
    }
    
    public B2DataElementItem setDBNullIfEmpty ( boolean newValue ) {
        dbNullIfEmpty = newValue;
        return this;
    }

    public String getDBExternalFormat() {
    	return dbExternalFormat;
    }
    
    public B2DataElementItem setDBExternalFormat ( String newValue ) {
        dbExternalFormat = newValue;
        return this;
    }

    public boolean isDBTrimStrings() {
    	return dbTrimStrings;
    }
    
    public B2DataElementItem setDBTrimStrings ( boolean newValue ) {
        dbTrimStrings = newValue;
        return this;
    }

    public boolean isDBInParm() {
    	return dbIsInParm;
    }
    
    public B2DataElementItem setDBInParm ( boolean newValue ) {
        dbIsInParm = newValue;
        return this;
    }

    public B2DataElementItem setDBOutParm ( boolean newValue ) {
        dbIsOutParm = newValue;
        return this;
    }
    
    public boolean withException() {
        return withException;
    }

    public char getFAttribut() {
        return myFAttribut;
    }

    public B2DataElementItem setFAttribut ( char newValue ) {
        myFAttribut = newValue;
        return this;
    }

    public int intLen() {
        return intLen;
    }

    public int extLen() {
        return intLen();
    }
    
    private void liesDichOldStyle ( B2ByteBuffer buf ) {
        // Attribute gesetzt
        if ( hasAttributes ) {
            char[] cc = new char[1];
            // Each attribute byte is decoded with the platform default charset, unlike the
            // content, which uses Cp1252.
            new String( buf.buf, buf.position, 1).getChars( 0, 1, cc , 0);
            myPAttribut = cc[0];
            buf.position++;	// Pointer aufrücken

            new String( buf.buf, buf.position, 1).getChars( 0 , 1 , cc , 0);
            myFAttribut = cc[0];
            buf.position++;	// Pointer aufrücken
        }
        try {
            // With withException set, conversion errors propagate to the caller. Otherwise
            // internal input goes through the logging fromInternalString, and bad external input
            // is logged as severe and skipped. In the non-throwing paths the position still
            // advances by the field width, so the fields that follow stay aligned.
            if ( withException ) {
                if ( fromExternalSource ) {
                    fromExternalString ( new String( buf.buf, buf.position, extLen(), "Cp1252" ));
                    buf.position += extLen();
                } else {
                    fromInternalStringWithException ( new String( buf.buf, buf.position, intLen, "Cp1252" ));
                    buf.position += intLen;
                }
            } else {
                if ( !fromExternalSource ) {
                    fromInternalString ( new String( buf.buf, buf.position, intLen, "Cp1252" ));
                    buf.position += intLen;
                } else {
                    try {
                        fromExternalString ( new String( buf.buf, buf.position, extLen(), "Cp1252" ));
                    } catch ( Exception e ) {
                        B2Protocol.getInstance().severe ( "falscher Feldinhalt ignoriert: " + new String( buf.buf, buf.position, extLen() ));
                    }
                    buf.position += extLen();
                }
            }
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException(e);
        }
    }

    protected void liesDichNewStyle ( B2ByteBuffer buf ) {
    	this.readMetadataFromBuf(buf);

    	byte[] buffer = buf.buf;
    	// Länge: 2 Bytes, höherwertiges Byte zuerst
    	int len = ( ( buffer[buf.position++] & 0xff ) << 8 ) + ( buffer[buf.position++] & 0xff );
    	// The text is decoded with the platform default charset. The position moves past it before
    	// parsing, so a rejected value does not shift the items that follow.
    	String s = new String(buffer, buf.position, len );
    	buf.position += len;
    	
    	try {
	    	this.fromExternalString(s);
    	} catch ( RuntimeException e ) {
            if ( this.withException() )
            	throw e;
            B2Protocol.getInstance().severe("" + this.getFieldName() + ": Feldinhalt <" + s + "> ignoriert");
    	}
    }
    
    public void liesDich ( B2ByteBuffer buf, boolean newStyle  ) {
    	if ( newStyle )
    		this.liesDichNewStyle(buf);
    	else
    		this.liesDichOldStyle(buf);
    }

    /**
     * Defaults to the old fixed-width layout.
     */
    public void liesDich ( B2ByteBuffer buf ) {
    	this.liesDich(buf,false);
    }

    // interne Darstellung
    private void schreibDichOldStyle ( B2ByteBuffer buf ) {
        // Attribute gesetzt
        if ( hasAttributes ) {
            char[] cc = new char[2];
            cc[0] = myPAttribut;
            cc[1] = myFAttribut;
            buf.add ( cc );
        }
        try {
        	byte[] o;
            // Mirrors liesDichOldStyle: the same flag picks external or internal form, encoded as
            // Cp1252.
            if ( fromExternalSource )
            	o = this.toExternalString().getBytes( "Cp1252" );
            else
            	o = this.toInternalString().getBytes( "Cp1252" );
            buf.add ( o );
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException(e);
        }
    }
    
    protected void schreibDichNewStyle ( B2ByteBuffer buf ) {
    	this.writeMetadataToBuf(buf);
        // Trailing blanks are dropped and the text is encoded with the platform default charset.
        // The length and bytes follow the metadata, in the order liesDichNewStyle reads them.
        byte[] bbuf = B2Convert.withoutTrailingBlanks(this.toExternalString()).getBytes();
        buf.add(bbuf.length);
        buf.add(bbuf);
    }
    
    public void schreibDich ( B2ByteBuffer buf, boolean newStyle ) {
    	if ( newStyle )
    		this.schreibDichNewStyle(buf);
    	else
    		this.schreibDichOldStyle(buf);
    }

    public void schreibDich ( B2ByteBuffer buf ) {
    	this.schreibDich(buf, false);
    }

    // Metadaten

    public StringBuffer getMetadata() {
    	// Eleven entries, each ended by ';', with booleans written as X or empty. setMetadata
    	// reads them at offsets 0 to 10 from the superclass's end position, so both lists must
    	// change together.
    	return super.getMetadata()
    		.append ( intLen ).append ( ";" )
    		.append ( dbNativeType ).append ( ";" )
    		.append ( dbExternalFormat ).append ( ";" )
    		.append ( myPAttribut ).append ( ";" )
    		.append ( myFAttribut ).append ( ";" )
    		.append ( hasAttributes ? "X;" : ";" )
    		.append ( dbNullIfEmpty ? "X;" : ";" )
    		.append ( dbTrimStrings ? "X;" : ";" )
    		.append ( withException ? "X;" : ";" )
    		.append ( fromExternalSource ? "X;" : ";" )
    		.append ( isNull ? "X;" : ";" );
    }

    protected int setMetadata ( String[] metadata ) {
    	int mPos = super.setMetadata ( metadata );
    	intLen = Integer.valueOf ( metadata[mPos] );
    	dbNativeType = Integer.valueOf ( metadata[mPos+1] );
    	dbExternalFormat = metadata[mPos+2];
    	myPAttribut = metadata[mPos+3].charAt(0);
    	myFAttribut = metadata[mPos+4].charAt(0);
    	hasAttributes = metadata[mPos+5].equals("X");
    	dbNullIfEmpty = metadata[mPos+6].equals("X");
    	dbTrimStrings = metadata[mPos+7].equals("X");
    	withException = metadata[mPos+8].equals("X");
    	fromExternalSource = metadata[mPos+9].equals("X");
    	isNull = metadata[mPos+10].equals("X");
   		return mPos + 11;
    }

    public int lenOnBuffer() {	// inclusive Metadata!
    	// The metadata size is measured by writing it to a scratch buffer, and 2 counts the length
    	// prefix. extLen is the untrimmed width, so the result ignores any trailing blanks that
    	// schreibDichNewStyle drops.
    	B2ByteBuffer b = new B2ByteBuffer(1024);
    	this.writeMetadataToBuf(b);
        return extLen() + 2 + b.len;
    }
    
    public int lenOnB2Buffer() {
        // Width used by the old layout: two attribute bytes when enabled, plus extLen or intLen
        // depending on fromExternalSource.
        return ( hasAttributes ? 2 : 0 )  + ( fromExternalSource ? extLen() : intLen);
    }

    /**
     * The reading routines call the two from methods and the writing routines call the two to
     * methods, so every concrete item must provide all four.
     */
    public abstract void fromExternalString ( String s );

    public abstract void fromInternalString ( String s );

    public abstract String toExternalString();
    
    public abstract String toInternalString();

}
