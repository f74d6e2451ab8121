/*
 * Holds a string item whose internal and external text forms are the same. Every write goes
 * through fromInternalString, which passes the value through B2Convert.fill with intLen, clears
 * the null flag and notifies change listeners before and after the change.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Convert;

/**
 * DataItem für String-Werte fester Länge.
 */

public final class B2DataElementStringItem extends B2DataElementItem {
    private String  myContent;


    public B2DataElementStringItem() {
    }
    public B2DataElementStringItem(int iLen) {
        this();
        // intLen has to be set before setContent, because the fill in fromInternalString uses it.
        intLen = iLen;
        setContent("");
    }

    @Override
    public String toExternalString() {
        return toInternalString();
    }

    @Override
    public String toInternalString() {
        return myContent;
    }

    @Override
    public void fromExternalString(String s) {
        fromInternalString(s);
    }

    @Override
    public void fromInternalString(String s) {
        beforeChanged();
        myContent = B2Convert.fill(s,intLen);
        isNull = false;
        afterChanged();
    }


    @Override
    public void copyFrom(B2DataItem fromData) {
        if (fromData instanceof B2DataElementStringItem) {
            B2DataElementStringItem fromDataString = (B2DataElementStringItem)fromData;
            super.copyFrom(fromDataString);

            // The value goes through setContent, so it is filled to this item's own length and
            // listeners fire. isNull is then copied, so a null source stays null even though
            // setContent cleared the flag.
            setContent(fromDataString.myContent);
            isNull = fromDataString.isNull;
        }
    }
    public void    setContent(String s) {
        fromInternalString(s);
    }
    public String  getContent() {
        return toInternalString();
    }

    public boolean isContentEmpty() {
        // Content made only of blanks, such as three spaces, also counts as empty.
        return (myContent.trim().length() == 0);
    }

}
