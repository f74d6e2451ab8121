/*
 * Query message item holding one instance of the search key class followed by a token element,
 * which notifies listeners after liesDich. Instantiation failures are logged and rethrown as a
 * RuntimeException.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

public class B3MessageQryRequest extends B2DataGroupItem {
    public B3DataGroupItem sKey = null;
    public B2DataElementKeyItem token = new B2DataElementKeyItem(100);
    private ArrayList messageListener = null;

    public B3MessageQryRequest(Class sKey) {
        try {
            this.sKey = (B3DataGroupItem) sKey.newInstance();
            this.registerItem(this.sKey);
            this.registerItem(this.token, false);
        } catch (Exception e) {
            B2Protocol.getInstance().error((Exception) e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The list is created on the first add; a listener added twice is called twice.
     */
    public void addMessageListener(B3MessageListener messageListener) {
        if (this.messageListener == null) {
            this.messageListener = new ArrayList();
        }

        this.messageListener.add(messageListener);
    }

    public void liesDich(B2ByteBuffer _pBuf) {
        super.liesDich(_pBuf);
        // Listeners run after super.liesDich in the order they were added; if none were added,
        // nothing is called.
        if (this.messageListener != null && this.messageListener.size() > 0) {
            for (Object listener : this.messageListener) {
                ((B3MessageListener) listener).messageRead(this);
            }
        }

    }
}
