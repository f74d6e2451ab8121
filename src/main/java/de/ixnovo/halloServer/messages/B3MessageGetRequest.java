/*
 * Message item that holds one instance of the given key class as its registered content and
 * notifies listeners after liesDich. Listeners are added through addMessageListener and are called
 * in the order they were added.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.ArrayList;

public class B3MessageGetRequest extends B2DataGroupItem {
    public B3DataGroupItem pKey = null;
    private ArrayList messageListener = null;

    public B3MessageGetRequest(Class pKey) {
        try {
            // A class that cannot be instantiated, or that is not a B3DataGroupItem, is logged and
            // rethrown as a RuntimeException.
            this.pKey = (B3DataGroupItem) pKey.newInstance();
            this.registerItem(this.pKey);
        } catch (Exception e) {
            B2Protocol.getInstance().error((Exception) e);
            throw new RuntimeException(e);
        }
    }

    public void addMessageListener(B3MessageListener messageListener) {
        if (this.messageListener == null) {
            this.messageListener = new ArrayList();
        }

        this.messageListener.add(messageListener);
    }

    public void liesDich(B2ByteBuffer _pBuf) {
        super.liesDich(_pBuf);
        // super.liesDich runs first, so listeners see the item after liesDich has run on it.
        if (this.messageListener != null && this.messageListener.size() > 0) {
            for (Object listener : this.messageListener) {
                ((B3MessageListener) listener).messageRead(this);
            }
        }

    }
}
