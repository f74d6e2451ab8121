/*
 * Message item carrying a count plus up to a fixed number of key/data row pairs. The row arrays
 * are sized at construction, either from maxZeilen or, for -1, from how many rows fit; rows are
 * either all registered up front or created lazily by getPKeyZeile and getDataZeile. liesDich and
 * schreibDich process count first and then at most count rows, and liesDich then notifies
 * registered listeners.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

public class B3MessagePutRequest extends B2DataGroupItem {
    public B2DataElementIntegerItem count = new B2DataElementIntegerItem(3);
    private B3DataGroupItem[] pKey = null;
    private B3DataGroupItem[] data = null;
    private Class dtaClassKey = null;
    private Class dtaClassData = null;
    private ArrayList messageListener = null;

    /**
     * One row, with every item registered at construction.
     */
    public B3MessagePutRequest(Class key, Class data) {
        this(key, data, 1, true);
    }

    /**
     * maxZeilen rows, each created lazily on first access.
     */
    public B3MessagePutRequest(Class key, Class pData, int maxZeilen) {
        this(key, pData, maxZeilen, false);
    }

    public B3MessagePutRequest(Class key, Class pData, int maxZeilen, boolean pRegAllItems) {
        try {
            // For -1 the row count is derived: pBuf1 measures the prefix, the application ID and
            // count, pBuf2 measures one key plus one data instance, and the rest of 65535 is
            // divided by that row length and capped at 999; e.g. header length 40 and row length
            // 100 give (65535 - 40) / 100 = 654.
            if (maxZeilen == -1) {
                B2DataGroupItem h1 = new MsgPrefix();
                B2DataGroupItem h2 = new DtaApplID();
                B2ByteBuffer pBuf1 = new B2ByteBuffer();
                h1.schreibDich(pBuf1);
                h2.schreibDich(pBuf1);
                this.count.schreibDich(pBuf1);
                B2ByteBuffer pBuf2 = new B2ByteBuffer();
                ((B3DataGroupItem) key.newInstance()).schreibDich(pBuf2);
                ((B3DataGroupItem) pData.newInstance()).schreibDich(pBuf2);
                maxZeilen = Math.min(999, (65535 - pBuf1.len) / pBuf2.len);
                B2Protocol.protocol(0, key.getName() + "/" + pData.getName() + ": " + maxZeilen + " Elements.");
            }

            this.dtaClassKey = key;
            this.dtaClassData = pData;
            this.pKey = new B3DataGroupItem[maxZeilen];
            this.data = new B3DataGroupItem[maxZeilen];
            int i;
            // With pRegAllItems every row is created and registered as pkey<i> and data<i>;
            // otherwise the arrays stay null until a row is accessed.
            if (pRegAllItems) {
                for (i = 0; i < this.pKey.length; ++i) {
                    this.pKey[i] = ((B3DataGroupItem) key.newInstance());
                    this.registerItem("pkey" + i, this.pKey[i]);
                    this.data[i] = ((B3DataGroupItem) pData.newInstance());
                    this.registerItem("data" + i, this.data[i]);
                }
            }

        } catch (Exception e) {
            B2Protocol.getInstance().error((Exception) e);
            throw new RuntimeException(e);
        }
    }

    public B3DataGroupItem getPKeyZeile(int zeile) {
        int i;
        // Creating row zeile also fills every null slot below it down to the first existing one,
        // so afterwards rows 0 to zeile all exist; an index at or beyond getMaxZeilen throws
        // ArrayIndexOutOfBoundsException.
        if (this.pKey[zeile] == null) {
            try {
                for (i = zeile; i >= 0 && this.pKey[i] == null; --i) {
                    this.pKey[i] = ((B3DataGroupItem) this.dtaClassKey.newInstance());
                    this.registerItem("pkey" + i, this.pKey[i]);
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error((Exception) e);
                throw new RuntimeException(e);
            }
        }

        return this.pKey[zeile];
    }

    public int getMaxZeilen() {
        return this.pKey.length;
    }

    public B3DataGroupItem getDataZeile(int zeile) {
        int i;
        // Same lazy fill as in getPKeyZeile, but for the data array, which is tracked separately.
        if (this.data[zeile] == null) {
            try {
                for (i = zeile; i >= 0 && this.data[i] == null; --i) {
                    this.data[i] = ((B3DataGroupItem) this.dtaClassData.newInstance());
                    this.registerItem("data" + i, this.data[i]);
                }
            } catch (Exception e) {
                B2Protocol.getInstance().error((Exception) e);
                throw new RuntimeException(e);
            }
        }

        return this.data[zeile];
    }

    public void liesDich(B2ByteBuffer _pBuf) {
        this.count.liesDich(_pBuf);

        // At most the array length rows are handled even if count is larger; no liesDich call is
        // made for rows beyond the array.
        for (int i = 0; i < this.pKey.length && i < this.count.getContent(); ++i) {
            this.getPKeyZeile(i).liesDich(_pBuf);
            this.getDataZeile(i).liesDich(_pBuf);
        }

        if (this.messageListener != null && this.messageListener.size() > 0) {
            for (Object listener : this.messageListener) {
                ((B3MessageListener) listener).messageRead(this);
            }
        }

    }

    public void schreibDich(B2ByteBuffer _pBuf) {
        this.count.schreibDich(_pBuf);

        for (int i = 0; i < this.pKey.length && i < this.count.getContent(); ++i) {
            // Rows whose key slot was never created are skipped, while a missing data slot of an
            // existing key is created before writing.
            if (this.pKey[i] != null) {
                this.getPKeyZeile(i).schreibDich(_pBuf);
                this.getDataZeile(i).schreibDich(_pBuf);
            }
        }

    }

    public void addMessageListener(B3MessageListener messageListener) {
        if (this.messageListener == null) {
            this.messageListener = new ArrayList();
        }

        this.messageListener.add(messageListener);
    }
}
