/*
 * Holds thirty string items of width 255 as the named fields suchfeld1 to suchfeld30 and also
 * exposes them through the array suchfeld, so callers can loop by index. The constructor creates
 * each item, allocates the array, calls registerItems(true), and only then copies the named items
 * into the array. As a result, index i holds suchfeld(i+1).
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaSuchFelderData extends B3DataGroupItem {
	/**
	 * Zero-based view onto the named items, so suchfeld[0] is suchfeld1 and suchfeld[29] is
	 * suchfeld30. The slots hold the same objects, so a change made through either path is seen
	 * through the other.
	 */
	public B2DataElementStringItem[] suchfeld;
	
	public B2DataElementStringItem suchfeld1;
	public B2DataElementStringItem suchfeld2;
	public B2DataElementStringItem suchfeld3;
	public B2DataElementStringItem suchfeld4;
	public B2DataElementStringItem suchfeld5;
	public B2DataElementStringItem suchfeld6;
	public B2DataElementStringItem suchfeld7;
	public B2DataElementStringItem suchfeld8;
	public B2DataElementStringItem suchfeld9;
	public B2DataElementStringItem suchfeld10;
	public B2DataElementStringItem suchfeld11;
	public B2DataElementStringItem suchfeld12;
	public B2DataElementStringItem suchfeld13;
	public B2DataElementStringItem suchfeld14;
	public B2DataElementStringItem suchfeld15;
	public B2DataElementStringItem suchfeld16;
	public B2DataElementStringItem suchfeld17;
	public B2DataElementStringItem suchfeld18;
	public B2DataElementStringItem suchfeld19;
	public B2DataElementStringItem suchfeld20;
	public B2DataElementStringItem suchfeld21;
	public B2DataElementStringItem suchfeld22;
	public B2DataElementStringItem suchfeld23;
	public B2DataElementStringItem suchfeld24;
	public B2DataElementStringItem suchfeld25;
	public B2DataElementStringItem suchfeld26;
	public B2DataElementStringItem suchfeld27;
	public B2DataElementStringItem suchfeld28;
	public B2DataElementStringItem suchfeld29;
	public B2DataElementStringItem suchfeld30;
	
	public DtaSuchFelderData() {
		// All thirty items share the width 255; a field added here also needs a matching array
		// slot below.
		suchfeld1=new B2DataElementStringItem(255);
		suchfeld2=new B2DataElementStringItem(255);
		suchfeld3=new B2DataElementStringItem(255);
		suchfeld4=new B2DataElementStringItem(255);
		suchfeld5=new B2DataElementStringItem(255);
		suchfeld6=new B2DataElementStringItem(255);
		suchfeld7=new B2DataElementStringItem(255);
		suchfeld8=new B2DataElementStringItem(255);
		suchfeld9=new B2DataElementStringItem(255);
		suchfeld10=new B2DataElementStringItem(255);
		suchfeld11=new B2DataElementStringItem(255);
		suchfeld12=new B2DataElementStringItem(255);
		suchfeld13=new B2DataElementStringItem(255);
		suchfeld14=new B2DataElementStringItem(255);
		suchfeld15=new B2DataElementStringItem(255);
		suchfeld16=new B2DataElementStringItem(255);
		suchfeld17=new B2DataElementStringItem(255);
		suchfeld18=new B2DataElementStringItem(255);
		suchfeld19=new B2DataElementStringItem(255);
		suchfeld20=new B2DataElementStringItem(255);
		suchfeld21=new B2DataElementStringItem(255);
		suchfeld22=new B2DataElementStringItem(255);
		suchfeld23=new B2DataElementStringItem(255);
		suchfeld24=new B2DataElementStringItem(255);
		suchfeld25=new B2DataElementStringItem(255);
		suchfeld26=new B2DataElementStringItem(255);
		suchfeld27=new B2DataElementStringItem(255);
		suchfeld28=new B2DataElementStringItem(255);
		suchfeld29=new B2DataElementStringItem(255);
		suchfeld30=new B2DataElementStringItem(255);
		
		// The length of 30 must match the thirty assignments below; a larger index than 29 would
		// throw ArrayIndexOutOfBoundsException.
		suchfeld=new B2DataElementStringItem[30];
		
		// When registerItems runs, the array exists but every slot is still null; only the named
		// fields are set at this point.
		registerItems(true);
		
		// Slots receive references, not copies, so reading suchfeld[4] yields the very object held
		// in suchfeld5.
		suchfeld[0]=suchfeld1;
		suchfeld[1]=suchfeld2;
		suchfeld[2]=suchfeld3;
		suchfeld[3]=suchfeld4;
		suchfeld[4]=suchfeld5;
		suchfeld[5]=suchfeld6;
		suchfeld[6]=suchfeld7;
		suchfeld[7]=suchfeld8;
		suchfeld[8]=suchfeld9;
		suchfeld[9]=suchfeld10;
		suchfeld[10]=suchfeld11;
		suchfeld[11]=suchfeld12;
		suchfeld[12]=suchfeld13;
		suchfeld[13]=suchfeld14;
		suchfeld[14]=suchfeld15;
		suchfeld[15]=suchfeld16;
		suchfeld[16]=suchfeld17;
		suchfeld[17]=suchfeld18;
		suchfeld[18]=suchfeld19;
		suchfeld[19]=suchfeld20;
		suchfeld[20]=suchfeld21;
		suchfeld[21]=suchfeld22;
		suchfeld[22]=suchfeld23;
		suchfeld[23]=suchfeld24;
		suchfeld[24]=suchfeld25;
		suchfeld[25]=suchfeld26;
		suchfeld[26]=suchfeld27;
		suchfeld[27]=suchfeld28;
		suchfeld[28]=suchfeld29;
		suchfeld[29]=suchfeld30;
	}
}
