/*
 * Group item whose single registered element is the application ID string, built with the argument
 * 4.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;

public class DtaApplID extends B2DataGroupItem {

    public B2DataElementStringItem applID;

    public DtaApplID() {
        this.applID = new B2DataElementStringItem(4);
        this.registerItem(this.applID, false);
    }
}
