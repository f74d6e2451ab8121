/*
 * Message item whose only registered content is one instance of the given class, exposed as data;
 * a failed instantiation is logged and rethrown as a RuntimeException.
 */
package de.ixnovo.halloServer.messages;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class B3MessageGetResponse extends B2DataGroupItem {
    public B3DataGroupItem data = null;

    public B3MessageGetResponse(Class key) {
        try {
            this.data = (B3DataGroupItem)key.newInstance();
            this.registerItem(this.data);
        } catch (Exception e) {
            B2Protocol.getInstance().error((Exception)e);
            throw new RuntimeException(e);
        }
    }
}
