/*
 * Defines the header of every request and response as fixed-width string items registered in a
 * group.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;

/**
 * Nachrichtenkopf jeder Anfrage und Antwort: Benutzer, Profil, Version (Stellen 7-8 Status),
 * Transaktion, Operation, Return-Code und Fehlermeldung.
 */
public class MsgPrefix3 extends B2DataGroupItem {

    public B2DataElementStringItem userID = new B2DataElementStringItem(50);
    public B2DataElementStringItem userProfilX = new B2DataElementStringItem(8);
    public B2DataElementStringItem versionNumber = new B2DataElementStringItem(8);
    public B2DataElementStringItem tranZustand = new B2DataElementStringItem(10);
    public B2DataElementStringItem opeCode = new B2DataElementStringItem(4);
    public B2DataElementStringItem returnCode = new B2DataElementStringItem(2);
    public B2DataElementStringItem fehlermeldung = new B2DataElementStringItem(255);

    /**
     * All seven items are registered in declaration order, none with the flag set to true. Their
     * widths add up to 50+8+8+10+4+2+255 = 337 characters, so any change to a width or to the
     * order changes the header layout.
     */
    public MsgPrefix3() {
        registerItem(userID, false);
        registerItem(userProfilX, false);
        registerItem(versionNumber, false);
        registerItem(tranZustand, false);
        registerItem(opeCode, false);
        registerItem(returnCode, false);
        registerItem(fehlermeldung, false);
    }
}
