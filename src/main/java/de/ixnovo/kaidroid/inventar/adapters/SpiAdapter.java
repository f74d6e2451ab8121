/*
 * Configures DefaultSpiAdapter with this module's row layout and its key and description text view
 * ids.
 */
package de.ixnovo.kaidroid.inventar.adapters;

import android.content.Context;

import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;
import de.ixnovo.kaidroid.inventar.R;

public class SpiAdapter<T> extends DefaultSpiAdapter<T> {

    public SpiAdapter(Context context) {
        super(context, R.layout.spi_inhalt, R.id.tvKey, R.id.tvBezeichnung);
    }
}
