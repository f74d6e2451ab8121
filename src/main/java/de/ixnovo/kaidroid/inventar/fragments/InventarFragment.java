/*
 * Optional hooks, no-ops by default, to refresh views and set up a dialog.
 */
package de.ixnovo.kaidroid.inventar.fragments;

public interface InventarFragment {

    default void refreshViews() {}
    default void initDialog(boolean force) {}
}
