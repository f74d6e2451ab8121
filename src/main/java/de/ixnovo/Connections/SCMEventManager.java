/*
 * Keeps one process-wide registry of SCM event listeners, which other code registers with and
 * later reads as an array to deliver events. getInstance creates the single instance on first use.
 * Adding, removing and reading the list all synchronize on that instance, and adding and removing
 * are timed and logged through B2Protocol.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class SCMEventManager {

    private static SCMEventManager instance;
    /**
     * Accessed only inside synchronized methods after construction.
     */
    private List eventListeners;

    private SCMEventManager(){
        eventListeners = new ArrayList();
    }
    public static synchronized SCMEventManager getInstance(){
        if (instance==null) {
            // Created under the class lock, so concurrent first calls still share one instance.
            instance = new SCMEventManager();
        }
        return instance;
    }
    synchronized public void addSCMEventListener(ISCMEventListener el){
        B2Protocol.getInstance().startTimer(Level.INFO, "["+this.hashCode()+"] addSCMEventListener: "+el.hashCode());
        try {
            // contains compares with equals, so registering an equal listener twice keeps one
            // entry and only logs the attempt.
            if (!eventListeners.contains(el)) {
                eventListeners.add(el);
                B2Protocol.getInstance().info("[" + this.hashCode() + "] added SCMEventListener: " + el.hashCode());
            } else {
                B2Protocol.getInstance().info("[" + this.hashCode() + "] SCMEventListener " + el.hashCode() + " already in list.");
            }
        } finally {
            // Sits in finally so the timer stops even when the body throws.
            B2Protocol.getInstance().stopTimer(Level.INFO, "[" + this.hashCode() + "] addSCMEventListener: " + el.hashCode());
        }

    }
    synchronized public void removeSCMEventListener(ISCMEventListener el){
        B2Protocol.getInstance().startTimer(Level.INFO, "["+this.hashCode()+"] removeSCMEventListener: "+el.hashCode());
        try {
            if (eventListeners.remove(el)) {
                B2Protocol.getInstance().severe("[" + this.hashCode() + "] removed SCMEventListener: " + el.hashCode());
            } else {
                B2Protocol.getInstance().severe("[" + this.hashCode() + "] SCMEventListener " + el.hashCode() + " unknown.");
            }
        }finally {
            B2Protocol.getInstance().stopTimer(Level.INFO, "[" + this.hashCode() + "] removeSCMEventListener: " + el.hashCode());
        }
    }

    synchronized public ISCMEventListener[] getEventListeners() {
        // Returns a copy as an array, so callers can iterate over it while listeners are added or
        // removed.
        return (ISCMEventListener[]) eventListeners.toArray(new ISCMEventListener[0]);
    }
}
