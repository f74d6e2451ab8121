/*
 * Query response carrying a count, a token and up to a fixed number of result rows of one class.
 * The row capacity comes from maxZeilen or, for -1, from how many rows fit after the header; rows
 * are registered up front or created lazily by getZeile. liesDich and schreibDich handle count and
 * token first and then at most count rows, and getSelectString delegates to row 0.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class B3MessageQryResponse extends B2DataGroupItem {
    public B2DataElementIntegerItem count = new B2DataElementIntegerItem(4);
    public B2DataElementKeyItem token = new B2DataElementKeyItem(100);
    public B3DataGroupItem[] zeile = null;
    private Class dtaClass = null;

    public B3MessageQryResponse(Class pData, int maxZeilen) {
        this(pData, maxZeilen, false);
    }

    public B3MessageQryResponse(Class pData, int maxZeilen, boolean pRegAllItems) {
        this.registerItem(this.count, false);
        this.registerItem(this.token, false);

        // For -1 the capacity is the room left in 1048576 after the prefix, application ID, count
        // and token, divided by one row's lenOnBuffer and capped at 9999; e.g. header length 120
        // and row length 200 give (1048576 - 120) / 200 = 5242.
        if (maxZeilen == -1) {
            try {
                B2DataGroupItem h1 = new MsgPrefix();
                B2DataGroupItem h2 = new DtaApplID();
                maxZeilen = Math.min(9999, (1048576 - (h1.lenOnBuffer() + h2.lenOnBuffer() + this.count.lenOnBuffer() + this.token.lenOnBuffer())) / ((B3DataGroupItem) pData.newInstance()).lenOnBuffer());
                B2Protocol.protocol(0, pData.getName() + ": " + maxZeilen + " Elements.");
            } catch (Exception e) {
                B2Protocol.getInstance().error((Exception) e);
                throw new RuntimeException(e);
            }
        }

        this.dtaClass = pData;
        this.zeile = new B3DataGroupItem[maxZeilen];
        int i;
        if (pRegAllItems) {
            try {
                for (i = 0; i < this.zeile.length; ++i) {
                    this.zeile[i] = ((B3DataGroupItem) pData.newInstance());
                    this.registerItem("zeile" + i, this.zeile[i]);
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error((Exception) e);
                throw new RuntimeException(e);
            }
        }
    }

    public B3DataGroupItem getZeile(int z) {
        int i;
        // Creating row z also fills every null slot below it down to the first existing one, and
        // registers each new row as zeile<i>.
        if (this.zeile[z] == null) {
            try {
                for (i = z; i >= 0 && this.zeile[i] == null; --i) {
                    this.zeile[i] = ((B3DataGroupItem) this.dtaClass.newInstance());
                    this.registerItem("zeile" + i, this.zeile[i]);
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error((Exception) e);
                throw new RuntimeException(e);
            }
        }

        return this.zeile[z];
    }

    public void liesDich(B2ByteBuffer _pBuf) {
        this.count.liesDich(_pBuf);
        this.token.liesDich(_pBuf);

        // At most the array length rows are processed, even if count is larger.
        for (int i = 0; i < this.zeile.length && i < this.count.getContent(); ++i) {
            this.getZeile(i).liesDich(_pBuf);
        }

    }

    public void schreibDich(B2ByteBuffer _pBuf) {
        this.count.schreibDich(_pBuf);
        this.token.schreibDich(_pBuf);

        for (int i = 0; i < this.zeile.length && i < this.count.getContent(); ++i) {
            B3DataGroupItem z = this.zeile[i];
            // Rows that were never created are skipped rather than written empty.
            if (z != null) {
                z.schreibDich(_pBuf);
            }
        }

    }

    public StringBuffer getSelectString() {
        // Uses row 0 and creates it if needed, so this works before any row has been filled.
        return this.getZeile(0).getSelectString();
    }

    public StringBuffer getSelectString(String pBind) {
        return this.getZeile(0).getSelectString(pBind);
    }
}
