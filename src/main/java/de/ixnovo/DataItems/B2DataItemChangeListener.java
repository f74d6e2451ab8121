/*
 * Items call this just before and just after their content changes.
 */
package de.ixnovo.DataItems;

public interface B2DataItemChangeListener {
    public void beforeChanged(B2DataItem dataItem);
    public void afterChanged(B2DataItem dataItem);
}
