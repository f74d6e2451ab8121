/*
 * Holds a date as an internal digit string, yyyyMMdd for most types, and converts it to and from
 * one of several display layouts chosen by the numeric type. fromExternalString parses and
 * validates input for the current type and stores the normalized internal form. toExternalString
 * slices that internal string back into the type's layout, whose width extLen gives. zeroType
 * decides whether empty input is stored as zeros or blanks, and both settings travel with the item
 * through getMetadata and setMetadata. Content changes are wrapped in beforeChanged and
 * afterChanged.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Convert;

public final class B2DataElementDateItem extends B2DataElementItem {
    private String myContent;
    /**
     * Selects the external layout, with 4 as the default. Any value outside 1 to 7 falls to the
     * last branch of each if-chain.
     */
    private int type;
    /**
     * When true, blank external input is stored as "00000000" instead of eight blanks, and both
     * forms count as empty.
     */
    private boolean zeroType;

    public B2DataElementDateItem() {
        super();
        intLen = 8;
        setDBExternalFormat("yyyyMMdd");
        type = 4;
        zeroType = false;
        // Runs while type is still 4 and zeroType false, because the two-argument constructor sets
        // them only after this() has returned.
        setContent("");
    }


    public B2DataElementDateItem(int type) {
        this(type,false);
    }

    public B2DataElementDateItem(int type,boolean zeroType) {
        this();
        this.type = type;
        this.zeroType = zeroType;
    }


    /**
     *  @return java.lang.String
     */
    public String toExternalString() {
        // Blank or all-zero content yields extLen() spaces, cut from a ten-space literal that
        // covers the largest width, 10.
        if (myContent.trim().equals("")) {
            return "          ".substring(0,extLen());
        } else if (myContent.equals("00000000")) {
            return "          ".substring(0,extLen());
        } else {
            // Each branch slices the internal string. For "20230201", type 1 gives "202302", 2
            // gives "01022023", 3 gives "01.02.23", 4 gives "01.02.2023", 5 gives "02.2023", 6
            // gives "2023-02-01", 7 gives "2023" and any other type gives "010223".
            if (type == 1) {
                return (myContent.substring(0, 6));
            } else if (type == 2) {
                return (myContent.substring(6, 8) + myContent.substring(4, 6) + myContent.substring(0, 4));
            } else if (type == 3) {
                return (myContent.substring(6, 8) + "." + myContent.substring(4, 6) + "." + myContent.substring(2, 4));
			} else if (type == 4) {
					return (myContent.substring(6, 8) + "." + myContent.substring(4, 6) + "." + myContent.substring(0, 4));
            } else if (type == 5) {
                return (myContent.substring(4, 6) + "." + myContent.substring(0, 4));
            } else if (type == 6) {
                return (myContent.substring(0, 4) + "-" + myContent.substring(4, 6) + "-" + myContent.substring(6, 8));
            } else if (type == 7) {
                return (myContent.substring(0, 4));
            } else  {
                return (myContent.substring(6, 8) + myContent.substring(4, 6) + myContent.substring(2, 4));
            }
        }
    }


    /**
     *  @return java.lang.String
     */
    public String toInternalString() {
        return myContent;
    }


    /**
     *  @param S java.lang.String
     */
    public void fromExternalString(String S) {
        beforeChanged();
        // February allows 29 here, and the later leap-year test decides whether 29 February is
        // valid.
        int[] MonDays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int Day, Month, Year;
        String Ergebnis = "";
        // Blank input bypasses all parsing and stores zeros or eight blanks, depending on
        // zeroType.
        if ( S.trim().equals("")) {
            if ( zeroType ) {
                myContent = "00000000";
            } else {
                myContent = "        ";
            }
            isNull = false;
            afterChanged();
            return;
        }
		if ((type == 1)) {
			// Type 1 only pads or cuts the raw input to six characters and does no validation.
			Ergebnis = ((S + "      ").substring(0, 6));
		} else if ((type == 5)) {
				String args[] = B2Convert.parseArgs(S.trim(), ".", false);
				// A single part is taken whole, so input without dots must already be MMyy or
				// MMyyyy digits.
				if (args.length == 1) {
					Ergebnis = (S.trim());
				} else if (args.length == 2) {
						if ((args[0].length() == 1)) {
							Ergebnis = ("0" + args[0]);
						} else if ((args[0].length() == 2)) {
							Ergebnis = ("" + args[0]);
						} else {
							throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						}
						if ((args[1].length() == 1)) {
							Ergebnis = (Ergebnis + "0" + args[1]);
						} else if ((args[1].length() == 2)) {
							Ergebnis = (Ergebnis + args[1]);
						} else if ((args[1].length() == 4)) {
								Ergebnis = (Ergebnis + args[1]);
							} else {
								throw new RuntimeException("falsche Datumsangabe >" + S + "<");
					}
				} else
					throw new RuntimeException("falsche Datumsangabe >" + S + "<");
				// throws on non-numeric input
				Integer.parseInt(Ergebnis);
				if ((Ergebnis.length() == 4)) {
					// Two-digit years pivot at 50: 51 to 99 become 19xx, while 00 to 50 become
					// 20xx.
					if ((Integer.parseInt(Ergebnis.substring(2, 4)) > 50))
						Ergebnis = (Ergebnis.substring(0, 2) + "19" + Ergebnis.substring(2, 4));
					else
						Ergebnis = (Ergebnis.substring(0, 2) + "20" + Ergebnis.substring(2, 4));
				} else if ((Ergebnis.length() == 6)) {
				} else {
					throw new RuntimeException("falsche Datumsangabe >" + S + "<");
				}
				Month = Integer.parseInt(Ergebnis.substring(0, 2));
				if ((Month < 1) || (Month > 12))
					throw new RuntimeException("falsche Datumsangabe >" + S + "<");
				// For "3.21" the parts give "0321", year 21 becomes 2021 to give "032021", and
				// this stores "20210301" with the day fixed to 01.
				Ergebnis = (Ergebnis.substring(2, 6) + Ergebnis.substring(0, 2) + "01");
			} else if ((type == 6)) {
					String args[] = B2Convert.parseArgs(S.trim(), "-", false);
					// Type 6 requires exactly yyyy-MM-dd with four, two and two characters. For
					// example, "2024-02-29" is kept as "20240229" once the date checks pass.
					if ((args.length != 3) || (args[0].length() != 4) || (args[1].length() != 2) || (args[2].length() != 2)) {
						throw new RuntimeException("falsche Datumsangabe >" + S + "<");
					} else {
						Ergebnis = (args[0] + args[1] + args[2]);
						Day = Integer.parseInt(Ergebnis.substring(6, 8));
						Month = Integer.parseInt(Ergebnis.substring(4, 6));
						Year = Integer.parseInt(Ergebnis.substring(0, 4));
						if ((Month < 1) || (Month > 12) || (Day < 1) || (Day > MonDays[Month - 1])) {
							throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						} else {
							if ((Month == 2) && (Day == 29)) {
								// 29 February passes only in leap years: divisible by 4, and not
								// by 100 unless also by 400. So 2000 is accepted and 1900 is
								// rejected.
								if (Year % 4 != 0)
									throw new RuntimeException("falsche Datumsangabe >" + S + "<");
								if ((Year % 100 == 0) && (Year % 400 != 0))
									throw new RuntimeException("falsche Datumsangabe >" + S + "<");
							}
						}
					}
				} else if ((type == 7)) {
						// throws on non-numeric input
						Integer.parseInt(S.trim());
						Ergebnis = S.trim();
						// Type 7 takes a year only. "7" becomes "07" and then 2007, "99" becomes
						// 1999, and the stored value is that year followed by 0101.
						if ((Ergebnis.length() == 1)) {
							Ergebnis = ("0" + Ergebnis);
						}
						if ( (Ergebnis.length() == 2)) {
							if ((Integer.parseInt(Ergebnis) > 50))
								Ergebnis = ("19" + Ergebnis);
							else
								Ergebnis = ("20" + Ergebnis);
						} else if ( (Ergebnis.length() == 4)) {
							// Alles in Ordnung
						} else {
							throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						}
						Ergebnis = (Ergebnis + "0101");
					} else {
						// All other types, including 2, 3 and 4, read day.month.year. One- and
						// two-character parts are zero-padded and only the last part may have four
						// characters, so "1.2.23" builds "010223".
						String args[] = B2Convert.parseArgs(S.trim(), ".", false);
						if (args.length == 1) {
							Ergebnis = S.trim();
						} else if (args.length == 3) {
								for (int i = 0; i < 3; i++) {
									if ((args[i].length() == 1)) {
										Ergebnis = (Ergebnis + "0" + args[i]);
									} else if ((args[i].length() == 2)) {
										Ergebnis = (Ergebnis + args[i]);
									} else if ((i == 2) && (args[2].length() == 4)) {
										Ergebnis = (Ergebnis + args[2]);
									} else {
										throw new RuntimeException("falsche Datumsangabe >" + S + "<");
									}
								}
							} else
								throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						// Continuing "010223", year 23 is not above 50, so the text becomes
						// "01022023" before day, month and year are checked.
						if ((Ergebnis.length() == 6)) {
							if ((Integer.parseInt(Ergebnis.substring(4, 6)) > 50))
								Ergebnis = (Ergebnis.substring(0, 4) + "19" + Ergebnis.substring(4, 6));
							else
								Ergebnis = (Ergebnis.substring(0, 4) + "20" + Ergebnis.substring(4, 6));
						} else if ((Ergebnis.length() == 8)) {
						} else {
							throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						}
						Day = Integer.parseInt(Ergebnis.substring(0, 2));
						Month = Integer.parseInt(Ergebnis.substring(2, 4));
						Year = Integer.parseInt(Ergebnis.substring(4, 8));
						if ((Month < 1) || (Month > 12) || (Day < 1) || (Day > MonDays[Month - 1])) {
							throw new RuntimeException("falsche Datumsangabe >" + S + "<");
						} else {
							if ((Month == 2) && (Day == 29)) {
								if (Year % 4 != 0)
									throw new RuntimeException("falsche Datumsangabe >" + S + "<");
								if ((Year % 100 == 0) && (Year % 400 != 0))
									throw new RuntimeException("falsche Datumsangabe >" + S + "<");
							}
						}
						// Reorders ddMMyyyy into the internal yyyyMMdd, here "20230201".
						Ergebnis = (Ergebnis.substring(4, 8) + Ergebnis.substring(2, 4) + Ergebnis.substring(0, 2));
					}
		// Invalid input has thrown before this point, so the previous content stays in place in
		// that case.
		myContent = (Ergebnis);
		isNull = false;
        afterChanged();
    }


    /**
     *  @param S java.lang.String
     */
    public void fromInternalString(String S) {
        beforeChanged();
        // Internal strings are taken as given, fitted to intLen through B2Convert.fill, with no
        // date validation.
        myContent = B2Convert.fill(S,intLen);
        isNull = false;
        afterChanged();
    }

    /**
     *  @return int
     */
    public int extLen() {
        // Widths match what toExternalString produces for each type, for example 10 for
        // "01.02.2023" under type 4 and 7 for "02.2023" under type 5.
        if (type == 1) {
            return (6);
        } else if (type == 2) {
            return (8);
		} else if (type == 3) {
				return (8);
		} else if (type == 4) {
				return (10);
		} else if (type == 5) {
            return (7);			
        } else if (type == 6) {
            return (10);
        } else if (type == 7) {
            return (4);
        } else  {
            return (6);
        }
    }


    /**
     *  @param s java.lang.String
     */
    public void setContent(String s) {
        fromInternalString(s);
    }


    /**
     *  @return java.lang.String
     */
    public String getContent() {
        return toInternalString();
    }


    /**
     *  @param di B2DataItem
     */
    public void copyFrom(B2DataItem di) {

        // Items of another class are ignored, and no change notification is sent for them.
        if (di instanceof B2DataElementDateItem) {
            beforeChanged();
            B2DataElementDateItem b2i = (B2DataElementDateItem)di;
            super.copyFrom(b2i);
            myContent = new String(b2i.myContent);
            afterChanged();
        }
    }


    /**
     *  @return boolean
     */
    public boolean isContentEmpty() {
        // Blank and all-zero content both count as empty, matching the two ways blank input is
        // stored.
        return (myContent.trim().length() == 0 || myContent.equals("00000000"));
    }


    /**
     *  @return java.lang.StringBuffer
     */
    public StringBuffer getMetadata() {
        StringBuffer ret =  super.getMetadata();
        // Appends the type and a zeroType flag written as "X;" or an empty field, so type 4 with
        // zeroType set gives "4;X;".
        ret.append(type).append(";").append(zeroType?"X;":";");
        return ret;
    }


    /**
     *  @param d java.lang.String[]
     *  @return int
     */
    protected int setMetadata(String[] d) {
        int index = super.setMetadata(d);
        // Reads the two fields in the order getMetadata wrote them and returns the index just past
        // them for any further fields.
        type = Integer.valueOf(d[index]).intValue();
        zeroType = d[index+1].equals("X");
        return index+2;
    }
}
