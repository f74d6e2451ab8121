/*
 * Holds a fixed-width integer field and converts it between three text forms. The internal form is
 * exactly intLen characters, with a leading '+' or '-' when signed. The display form is padded to
 * extLen, with optional leading-zero suppression, a floating minus and '.' thousands separators.
 * The compare form makes signed values sort correctly as strings. Each setter wraps its update in
 * beforeChanged/afterChanged, and getMetadata/setMetadata extend the inherited field list with
 * four format entries in a fixed order.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;

import java.util.Arrays;

public final class B2DataElementIntegerItem extends B2DataElementNumericItem
{
    /**
     * Powers of ten indexed by intLen-1 and used only by toCompareString, so intLen must lie
     * between 1 and 10 for that method.
     */
    private	static int[] limit = { 1 , 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
    private	int	myContent;
    /**
     * Zero means unsigned: values are stored as absolute values and intLen counts digits only.
     * Greater than zero means intLen includes one sign position.
     */
    private	int	sign;
    private	boolean	thousandPoint;
    private	boolean	leadingZeroes ; // voranstehende 000 anzeigen
    private	boolean	blankWhenZero ; // wenn Wert Null, dann Leerzeichen


    public B2DataElementIntegerItem()
    {
        super();
    }

    // ungetrennt
    public B2DataElementIntegerItem(int len)
    {
        this(len, 0, false , false); // ungetrennt, ohne Tausenderpunkt, ohne führende 000
    }

    public B2DataElementIntegerItem(int len, int sign, boolean thousandPoint, boolean leadingZeroes)
    {
        this( len , sign, thousandPoint, leadingZeroes, false);
    }

    public B2DataElementIntegerItem(int len, int sign, boolean thousandPoint, boolean leadingZeroes, boolean blankWhenZero)
    {
        this();
        // A signed field built with len 4 gets intLen 5: one sign position plus four digit
        // positions in the internal form.
        if ( sign == 0 )
            this.intLen = len;
        else
            this.intLen = len + 1; // wg. +-Zeichen
        this.sign = sign;
        this.thousandPoint = thousandPoint;
        this.leadingZeroes = leadingZeroes;

        this.blankWhenZero = blankWhenZero;
        // Starting at 0 through setContent also clears contentIsNull, which otherwise starts out
        // true in the numeric base class.
        setContent(0);
    }

    @Override
	public String toExternalString()
    {
        int j = extLen();
        char[] buf = new char[j];
        Arrays.fill ( buf , ' ');

        // Blank-when-zero returns extLen blanks before any digit handling takes place.
        if ( this.blankWhenZero  &&  this.myContent == 0 )
        	return new String(buf);
        
        j--;
        
        // The digit count excludes the sign position, so the digit buffer never covers the sign
        // slot.
        int digitCount = (sign > 0) ? this.intLen - 1: this.intLen;
        char[] buf2 = B2Convert.toChars(Math.abs(myContent) , digitCount );

        int digitPos = buf2.length;
        // Leading blanks or zeros become blanks, but the loop stops one short of the last
        // position, so a zero value still shows a single '0'.
        if ( !this.leadingZeroes )
        	for ( int i=0; i<digitPos-1 && (buf2[i]==' ' || buf2[i]=='0') ; i++ )
        		buf2[i] = ' ';

        // Ziffern von rechts nach links übertragen, ggf. mit Tausenderpunkten
        int mcnt = 0;
        // Digits are copied from the right end of both buffers, and the first blank in buf2 ends
        // the copy, leaving j one position left of the highest digit written. With thousandPoint,
        // mcnt counts digits and each fourth one is preceded by a '.', so 1234567 becomes
        // 1.234.567.
        for ( digitPos--; digitPos >= 0; j-- )
        {
            if ( buf2[digitPos] != ' ' )
            {
                if ( this.thousandPoint )
                {
                    mcnt++;
                    if ( mcnt == 4 )
                    {
                        buf[j] = '.';
                        j--;
                        mcnt = 1;
                    }
                }
                buf[j] = buf2[digitPos];
            } else
                break;
            digitPos--;
        }

        // The sign goes into the slot just left of the leading digit, so a minus floats next to
        // the number; positive values get a blank there.
        if ( sign > 0 )
        {
            if ( this.myContent >= 0 )
                buf[j] = ' ';
            else
                buf[j] = '-';
        }

        return new String(buf);
    }

    // wir sind skalierungsfähig

	public int getContent()
    {
        return myContent;
    }

    @Override
	public long getContentUnscaled() {
        return getContent();
	}

    @Override
    public String toInternalString()
    {
        // Unsigned fields have no sign character, so all intLen positions hold digits.
        if ( sign == 0 )
        {
            return toInternalStringFromAbsValue ( Math.abs(myContent) , intLen );
        }

        if ( myContent < 0 )
            return "-" + toInternalStringFromAbsValue ( -myContent , intLen -1);
        else
            return "+" + toInternalStringFromAbsValue ( myContent  , intLen -1);
    }

    @Override
	public String toCompareString()
    {
        if ( sign == 0 )
        {
            return toInternalStringFromAbsValue ( Math.abs (myContent) , intLen );
        }

        // Shifting by 10^(intLen-1) maps the signed range onto non-negative numbers of intLen
        // digits, so string order equals numeric order. With intLen 5, -5 becomes 9995 and 5
        // becomes 10005.
        return toInternalStringFromAbsValue ( Math.abs (myContent + limit[intLen-1]) , intLen );
    }

    @Override
	public void fromExternalString(String absValue)
    {
        beforeChanged();
        // Blank input marks the content as empty (SQL null for the numeric base class) while the
        // value itself becomes 0.
        contentIsNull = absValue.trim().equals("");

        if ( absValue.trim().equals("") )
        {
            myContent = 0;
            isNull = false;
            afterChanged();
            return;
        }

        // A sign token is accepted only in signed fields and only while no sign has been seen yet.
        // Every other non-blank token counts as the number, and a second such token is rejected.
        String[] absSigns = B2Convert.parseArgs ( absValue , "-+" , true);
        String absNumber="", s1 , s9;
        boolean foundNumber = false , foundPlus = false, foundMinus = false;

        for ( int i=0; i<absSigns.length; i++ )
        {
            s1 = absSigns[i];
            if ( s1.trim().equals(""))
                continue;

            if ( sign > 0 && !foundPlus && !foundMinus && s1.trim().equals("+"))
            {
                foundPlus = true;
                continue;
            }

            if ( sign > 0 && !foundPlus && !foundMinus && s1.trim().equals("-"))
            {
                foundMinus = true;
                continue;
            }

            if ( foundNumber )
                throw new RuntimeException ( "falsche numerische Eingabe >" + absValue + "<" );

            foundNumber = true;
            absNumber = s1.trim();
        }

        s1 = "";
        // Dot groups are checked next. The first group may have any length only when no dot
        // follows it; otherwise it may have at most three digits, and each later group must have
        // exactly three. So 1.234.567 yields 1234567, while 1234.567 and 1.23 are rejected.
        String[] thousands = B2Convert.parseArgs ( absNumber , "." , false );
        boolean firstTime = false;
        for ( int i=0; i<thousands.length; i++ )
        {
            if ( !firstTime )
            {
                if ( thousands[i].length() > 3  &&  thousands.length != 1 )
                    throw new RuntimeException ( "falsche numerische Eingabe >" + absValue + "<" );
                else
                {
                    s1 += thousands[i];
                    firstTime = true;
                }
            }
            else
                if ( thousands[i].length() == 3 )
                {
                    s1 += thousands[i];
                } else
                    throw new RuntimeException ( "falsche numerische Eingabe >" + absValue + "<" );
        }

        // The width check runs on the digits with dots removed and excludes the sign position.
        int lengthWanted = ( sign > 0 ) ? intLen-1 : intLen;
        if ( s1.length() > lengthWanted )
        {
            throw new RuntimeException ( "falsche numerische Eingabe >" + absValue + "<" );
        }

        if ( foundMinus )
            s1 = "-" + s1;

        // Integer.parseInt throws NumberFormatException for any non-digit left in s1, so such
        // input fails here.
        if ( s1.trim().length() != 0 )
            myContent = Integer.parseInt (s1);
        else
            myContent = 0;
        isNull = false;
        afterChanged();
    }

    @Override
	public void fromInternalString(String absValue)
    {
        beforeChanged();
        contentIsNull = absValue.trim().equals("");
        
        try
        {
            if ( sign == 0 )
            {
                myContent = toAbsValueFromInternalString ( absValue );
            } else
            {
                // Signed internal strings must start with '+' or '-'; anything else is handled
                // like a parse failure.
                if ( absValue.substring(0,1).equals("-"))
                {
                    myContent = -toAbsValueFromInternalString ( absValue.substring(1,absValue.length()) );
                } else
                    if ( absValue.substring(0,1).equals("+"))
                    {
                        myContent = toAbsValueFromInternalString ( absValue.substring(1,absValue.length()) );
                    } else
                        throw new Exception( "Invalid Sign in " + absValue );
            }
        } catch ( Exception e )
        {
            // On a failure the value becomes 0 and a protocol entry is written at level 200, with
            // the stack trace added only when the log level is above 200. The field is still
            // marked not null.
            myContent = 0;
            B2Protocol.protocol (200,"ung\u00fcltige interne Konvertierung f\u00fcr numerisches Feld " + getDbFieldName() + " (" + absValue + ")" );
            if ( B2Protocol.getLogLevel() > 200 )
                B2Protocol.getInstance().error ( e );
        }
        isNull = false;
        afterChanged();
    }

    @Override
	public void fromInternalStringWithException(String absValue)
    {
        // Parses the same way as fromInternalString, but a failure ends in a RuntimeException
        // naming the field and the input instead of a log entry.
        beforeChanged();
        contentIsNull = absValue.trim().equals("");
        
        try
        {
            if ( sign == 0 )
            {
                myContent = toAbsValueFromInternalString ( absValue );
            } else
            {
                if ( absValue.substring(0,1).equals("-"))
                {
                    myContent = -toAbsValueFromInternalString ( absValue.substring(1,absValue.length()) );
                } else
                    if ( absValue.substring(0,1).equals("+"))
                    {
                        myContent = toAbsValueFromInternalString ( absValue.substring(1,absValue.length()) );
                    } else
                        throw new Exception( "Invalid Sign in " + absValue );
            }
        } catch ( Exception e )
        {
            myContent = 0;
            throw new RuntimeException ("ung\u00fcltige interne Konvertierung f\u00fcr numerisches Feld " + getDbFieldName() + " (" + absValue + ")" );
        }
        isNull = false;
        afterChanged();
    }

    @Override
	public int extLen()
    {
        // Digits exclude the sign, each full group of three after the first adds one separator,
        // and the sign position is added back. Signed intLen 8 gives 7 digits, 7 + 6/3 = 9, then
        // 10.
        int retVal = this.intLen;
        if ( sign > 0 )
            retVal--;
        if ( thousandPoint )
            retVal += ( retVal - 1 ) / 3; // Tausendertrenner

        return ( sign > 0 ) ? retVal + 1 : retVal;
    }

    public void setContent(int newValue)
    {
        beforeChanged();
        if ( sign == 0 )
            myContent = Math.abs(newValue); // unsigned darf nie negativ werden
        else
            myContent = newValue;
        contentIsNull = false;
        isNull = false;
        afterChanged();
    }
    
    @Override
	public void setContentUnscaled ( long newValue ) {
        // The cast keeps only the low 32 bits of the long.
        setContent ( (int)newValue );
	}

    private String toInternalStringFromAbsValue(int absValue, int i)
    {
        char[] buf = B2Convert.toChars( absValue , i );

        return new String(buf);
    }

    /**
     * Negative results are rejected, so a '-' inside an unsigned internal string, or right after
     * the sign character, counts as a failure.
     */
    private int toAbsValueFromInternalString(String s)
    throws Exception
    {
        int erg = Integer.parseInt (s);
        if ( erg < 0 )
            throw new Exception( "invalid absolute numeric value: " + s );
        return erg;
    }
    
    @Override
	public void copyFrom ( B2DataItem other ) {
        // Items of other types are ignored. Only the value and contentIsNull are copied, plus the
        // attribute chars and isNull through super.copyFrom; sign, width and display flags stay as
        // configured on this item.
        if ( other instanceof B2DataElementIntegerItem ) {
            beforeChanged();
            B2DataElementIntegerItem f = (B2DataElementIntegerItem)other;
            super.copyFrom(f);
            myContent = f.myContent;
            contentIsNull = f.contentIsNull;
            afterChanged();
        };
    }
        

    public StringBuffer getMetadata() {
        // Appends sign and three flags after the inherited entries; setMetadata reads them back in
        // exactly this order.
        return super.getMetadata().append(sign).append(";").append( thousandPoint ? "X;" : ";" ).append( leadingZeroes ? "X;" : ";" ).append( blankWhenZero ? "X;" : ";" );
    }
    
    protected int setMetadata ( String[] metadata ) {
    	int mPos = super.setMetadata ( metadata );
        sign = Integer.valueOf ( metadata[mPos] );
        thousandPoint = metadata[mPos+1].equals("X");
        leadingZeroes = metadata[mPos+2].equals("X");
        blankWhenZero = metadata[mPos+3].equals("X");		
   		// Returns the index after the four consumed entries, so a subclass could continue reading
   		// from there.
   		return mPos + 4;
    }

}
