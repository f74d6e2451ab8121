/*
 * Pairs two FreeItems built from the same record as lower ("von") and upper ("bis") bound of a
 * search, together with two three-character string items labeled "von" and "bis". All descriptive
 * getters read from the von item.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.data.DtaFreeItem;

public class SuchFeld
{
    private FreeItem fiVon;
    private FreeItem fiBis;
    /**
     * Public, and also returned by getVonComp and getBisComp, so both routes reach the same
     * object.
     */
    public B2DataElementStringItem comparatorVon;
    public B2DataElementStringItem comparatorBis;

    public SuchFeld(DtaFreeItem fiData) throws FreeItemException
    {
        // Two separate constructions give each bound its own data elements, so their values are
        // independent; a FreeItemException from either one propagates.
        fiVon = new FreeItem(fiData);
        fiBis = new FreeItem(fiData);
        comparatorVon = new B2DataElementStringItem(3);
        comparatorVon.setFieldName("von");
        comparatorBis = new B2DataElementStringItem(3);
        comparatorBis.setFieldName("bis");
    }

    public String getName()
    {
        return fiVon.getName();
    }

    public String getBucKr()
    {
        return fiVon.getBucKr();
    }

    public String getHaupttyp()
    {
        return fiVon.getHaupttyp();
    }

    public String getUntertyp()
    {
        return fiVon.getUntertyp();
    }

    /**
     * Strips at most one '*' at each end after trimming: "*Ort*" gives "Ort", "**X" gives "*X",
     * and "*" gives "".
     */
    public String getBezeichnung()
    {
        String s = fiVon.getBezeichnung().trim();
        if (s.startsWith("*"))
            s = s.substring(1);
        if (s.endsWith("*"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    public FreeItem getVonFi()
    {
        return fiVon;
    }

    public FreeItem getBisFi()
    {
        return fiBis;
    }

    public B2DataElementStringItem getVonComp()
    {
        return comparatorVon;
    }

    public B2DataElementStringItem getBisComp()
    {
        return comparatorBis;
    }
}
