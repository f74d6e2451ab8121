/*
 * Bundles one key with its old and new value; the constructor stores all three as given, without
 * null checks, and no setters exist.
 */
package de.ixnovo.Kai;

public class JournalDetail {
    private final Object key;
    private Object oldData, newData;
    
    public JournalDetail(Object key, Object oldData, Object newData) {
        this.key = key;
        this.oldData = oldData;
        this.newData = newData;
    }
    
    public Object getKey() {
        return key;
    }
    
    public Object getOldData() {
        return oldData;
    }
    
    public Object getNewData() {
        return newData;
    }
}
