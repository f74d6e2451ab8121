/*
 * Describes a server-sent event that becomes due a fixed number of milliseconds after it is
 * created, so it can wait in a delay-ordered queue such as DelayQueue. Besides its due time it
 * carries guid, uid, mandant, type, name and a value. The delay is read once, when the class
 * loads, from the parameter SSE_Delay and is shared by every instance. The copy constructor keeps
 * the prototype's due time, so copies made for other guids become due at the same moment.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class KaiSSE implements Serializable, Delayed {
    /**
     * Delay in milliseconds added to the creation time; written only by the static initializer
     * below.
     */
    private static int delay;

    static {
        try {
            // The parameter is read as text with "1000" as its default; for example "250" makes
            // each event due 250 ms after construction.
            delay = Integer.parseInt(B2Parameter.getInstance().get("SSE_Delay", "1000"));
        }
        catch (NumberFormatException nfe) {
            B2Protocol.getInstance().severe("Parameter SSE_Delay ung\u00fcltig: " + B2Parameter.getInstance().get("SSE_Delay"));
            // Used when SSE_Delay is not an integer, for example "1s".
            delay = 1000 /* ms */;
        }
    }

    /**
     * Absolute due time in epoch milliseconds; created at 10_000 with delay 1000 gives 11_000.
     */
    private volatile long startTime;
    private final String guid;
    private final Long   uid;
    private final String mandant;
    private final String type;
    private final String name;
    /**
     * The only mutable field; changing it through setValue changes the results of equals and
     * hashCode.
     */
    private Object       value;

    public KaiSSE() {
        this.startTime = System.currentTimeMillis() + delay;
        this.guid = null;
        this.uid = null;
        this.mandant = null;
        this.type = null;
        this.name = null;
        this.value = null;
    }

    public KaiSSE(String guid, Long uid, String mandant, String type, String name, Object value) {
        this.startTime = System.currentTimeMillis() + delay;
        this.guid = guid;
        this.uid = uid;
        this.mandant = mandant;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    /**
     * Takes startTime from the prototype instead of recomputing it, so the copy is not delayed
     * again; the value reference is shared with the prototype.
     */
    public KaiSSE(String guid, KaiSSE prototype) {
        this.startTime = prototype.startTime;
        this.guid = guid;
        this.uid = prototype.uid;
        this.mandant = prototype.mandant;
        this.type = prototype.type;
        this.name = prototype.name;
        this.value = prototype.value;
    }

    public String getGuid() {
        return guid;
    }

    public Long getUid() {
        return uid;
    }

    public String getMandant() {
        return mandant;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal events hash alike;
        // startTime is left out of both.
        return Objects.hash(guid, name, type, value);
    }

    @Override
    public int compareTo(Delayed o) {
        // Orders events by due time, earliest first; the cast requires the other Delayed to be a
        // KaiSSE.
        return (int) (startTime - ((KaiSSE) o).startTime);
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Remaining time, which is negative once the event is due; startTime 11_000 at now 10_400
        // gives 600 ms, which converts to 0 in SECONDS.
        long diff  = startTime - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KaiSSE other = (KaiSSE) obj;
        return Objects.equals(guid, other.guid) && Objects.equals(uid, other.uid) && Objects.equals(mandant, other.mandant) && Objects.equals(name, other.name)
                && Objects.equals(type, other.type) && Objects.equals(value, other.value);
    }

    @Override
    public String toString() {
        return "KaiSSE [startTime=" + startTime + ", guid=" + guid + ", uid=" + uid + ", mandant=" + mandant + ", type=" + type + ", name=" + name + ", value="
                + value + "]";
    }

}
