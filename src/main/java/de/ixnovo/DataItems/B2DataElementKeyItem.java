/*
 * Holds a text or key value stored blank-padded to intLen and shown upper-cased, optionally with
 * leading zeros blanked or an all-zero value shown as blanks. External input is checked when type
 * is '9', upper-cased, and for fillType 1 or 2 trimmed and padded with fillChar. It is then stored
 * through fromInternalString, which also backs setContent. getMetadata and setMetadata add five
 * format entries after the base class's.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;

public final class B2DataElementKeyItem extends B2DataElementItem
{
    private	String myContent;
    /**
     * '9' limits external input to digits and blanks; other values impose no check.
     */
    private	char type ;
    private	char fillChar ;
    private	int fillType ; // 0-kein Auffüllen, 1-Auffüllen links,2-Auffüllen rechts
    private	boolean blankWhenZero ;
    /**
     * String of intLen zeros, built only when blankWhenZero is set and compared with the content
     * in toExternalString.
     */
    private	String zero;
    private	boolean removeLeadingZeroes;

    public B2DataElementKeyItem()
    {
        super();
    }

    public B2DataElementKeyItem(int len)
    {
        this(len, 'X', ' ' , 0, false); // normales Textfeld
    }

    public B2DataElementKeyItem(int len, char type, char fillChar, int fillType, boolean blankWhenZero)
    {
        this(len, type, fillChar, fillType, blankWhenZero, false);
    }

    public B2DataElementKeyItem(int len, char type, char fillChar, int fillType, boolean blankWhenZero, boolean removeLeadingZeroes)
    {
        this(len, type, fillChar, fillType, blankWhenZero, removeLeadingZeroes, false);
    }

    public B2DataElementKeyItem(
    		int len, 
    		char type, 
    		char fillChar, 
    		int fillType, 
    		boolean blankWhenZero, 
    		boolean removeLeadingZeroes, 
    		boolean createEmptyDtaItem) {
    	
        this();
        this.intLen = len;
        this.type = type;
        this.fillChar = fillChar;
        this.fillType = fillType;
        this.blankWhenZero = blankWhenZero;
        if ( blankWhenZero ) {
            this.zero = B2Convert.fill("",len,'0');
        }
        this.removeLeadingZeroes = removeLeadingZeroes;
        
        // Empty external input passes through the fill rules, so a padded field can start out as
        // fill characters instead of blanks; conversion errors are logged, not thrown.
        if ( createEmptyDtaItem ) {
            // default-Konvertierung
            try {
                this.fromExternalString("");
            } catch ( Exception e ) {
                B2Protocol.getInstance().error(e);
            }
        } else {
            this.setContent("");
        }
    }

    @Override
	public String toExternalString()
    {
        // An all-zero value is shown as extLen blanks.
        if ( blankWhenZero  &&  this.myContent.equals ( this.zero )) {
            return B2Convert.fill ( "" , this.extLen() );
        }

        String s;
        // Leading zeros turn into blanks without changing the length: 00420 becomes two blanks
        // followed by 420.
        if ( this.removeLeadingZeroes ) {
            char[] buf = this.myContent.toUpperCase().toCharArray();
            int j=0;
            while ( j<buf.length && buf[j] == '0' ) {
                buf[j] = ' ';
                j++;
            }
            s = new String(buf);
        } else {
            s = this.myContent.toUpperCase();
        }

        return s;
    }

    @Override
	public String toInternalString()
    {
        return this.myContent;
    }

    @Override
	public void fromExternalString(String s)
    {
    	if ( s==null ) {
    		this.fromInternalString ( "" );
    		return;
    	}
    	
        // Input is rejected when B2Convert.goodCharacters, given digits and blank as the allowed
        // set, returns less than the input length.
        if ( this.type=='9' && B2Convert.goodCharacters ( s , " 0123456789" ) < s.length() ) {
            throw new RuntimeException ( "Ungültige Eingabe: " + s );
        }
        
        // fillType 1 and 2 trim the input and pad it to extLen with fillChar through fillLeft or
        // fill. Type 0 and any other value store the upper-cased text as given.
        if ( this.fillType == 0 ) {
            this.fromInternalString ( s.toUpperCase() );
        } else if ( this.fillType == 1 ) {
            this.fromInternalString ( B2Convert.fillLeft ( s.toUpperCase().trim() , this.extLen() , this.fillChar ));
        } else if ( this.fillType == 2) {
            this.fromInternalString ( B2Convert.fill ( s.toUpperCase().trim() , this.extLen() , this.fillChar ));
        } else {
            // normal
            this.fromInternalString ( s.toUpperCase() );
        }
    }

    @Override
	public void fromInternalString(String s)
    {
        beforeChanged();
        // Stored through B2Convert.fill to intLen without upper-casing; case changes only on the
        // external paths.
        this.myContent = B2Convert.fill(s,this.intLen());
        isNull =  false;
        afterChanged();
    }

    public void setContent(String newValue)
    {
        fromInternalString(newValue);
    }

    public String getContent()
    {
        return this.myContent;
    }
    
    @Override
	public void copyFrom(B2DataItem other)
    {
        // Only the same item type is copied. The content goes through setContent so the change
        // hooks run, while type and fill settings stay this item's own.
        if ( other instanceof B2DataElementKeyItem )
        {
            B2DataElementKeyItem m = (B2DataElementKeyItem)other;
            super.copyFrom(m);
            setContent(m.myContent);
    		zero = m.zero;
    		isNull = m.isNull;
        };

    }

    @Override
	public boolean isContentEmpty()
    {
        return myContent.trim().length() == 0;
    }
    
    public StringBuffer getMetadata() {
    	return super.getMetadata()
    		.append ( type ).append ( ";" )
    		.append ( fillChar ).append ( ";" )
    		.append ( fillType ).append ( ";" )
    		.append ( blankWhenZero ? "X;" : ";" )
    		.append ( removeLeadingZeroes ? "X;" : ";" );
    }

    protected int setMetadata ( String[] metadata ) {
    	int mPos = super.setMetadata ( metadata );
    	type = metadata[mPos].charAt(0);
    	fillChar = metadata[mPos+1].charAt(0);
    	fillType = Integer.valueOf ( metadata[mPos+2] );
    	blankWhenZero = metadata[mPos+3].equals("X");
    	if ( blankWhenZero ) {
    		// zero is not serialized and is rebuilt here from intLen, which super.setMetadata has
    		// already restored.
    		zero = B2Convert.fill("",this.intLen(),'0');
    	}
    	removeLeadingZeroes = metadata[mPos+4].equals("X");
   		return mPos + 5;
    }

}
