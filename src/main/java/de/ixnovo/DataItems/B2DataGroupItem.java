/*
 * Groups child items in the order they were registered in dataItems, and reads, writes and sizes
 * them one after another without per-child metadata. The group's own metadata is handled first
 * only when the directory flag is set. Reading and copying both depend on both sides having
 * matching items registered in the same order.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;

import java.util.Vector;

/**
 * Verzeichnis mit beliebig vielen Inhalten.<br>
 * Bei dieser Version müssen die Inhalte in der Klasse
 * registriert werden.
 * @see de.ixnovo.DataItems.B3DataGroupItem
 */

public class B2DataGroupItem extends B3AbstractDataGroupItem {
  public Vector dataItems = new Vector();

  public B2DataGroupItem() {
  }

  public void registerItems(boolean classname_as_id) {
    // The flag is not used here.
    getDeclaredFields();
  }
  public void registerItem(B2DataItem item) {
    super.registerItem(item);
    dataItems.add(item);
  }

  public void liesDich(B2ByteBuffer buf) {
    for (int i=0; i < dataItems.size(); i++) {
      try {
        ((B2DataItem)dataItems.get(i)).liesDich(buf, false);
      } catch (RuntimeException e) {
        // Logs the class and child index that failed, then rethrows, so the caller still gets the
        // original exception.
        B2Protocol.protocol(0,"bei " + this.getClass().getName() + ", Index " + i + ": " + e.getMessage());
        throw e;
      }
    }
  }

  @Override
  public void liesDich(B2ByteBuffer buf, boolean verzeichnis) {
    if (verzeichnis)
      readMetadataFromBuf(buf);

    liesDich(buf);
  }

  @Override
  public void schreibDich(B2ByteBuffer buf) {
    for (int i=0; i < dataItems.size(); i++) {
      ((B2DataItem)dataItems.get(i)).schreibDich(buf, false);
    }
  }

  @Override
  public void schreibDich(B2ByteBuffer buf, boolean verzeichnis) {
    if (verzeichnis)
      writeMetadataToBuf(buf);

    schreibDich(buf);
  }

  @Override
public int lenOnBuffer() {
    int l = 0;
    for (int i=0; i < dataItems.size(); i++) {
      Object o = dataItems.get(i);
      // Element items are sized with lenOnB2Buffer and all others with lenOnBuffer. The group's
      // own metadata is not counted, matching schreibDich(buf), which writes none.
      if (o instanceof B2DataElementItem)
        l += ((B2DataElementItem)o).lenOnB2Buffer();
      else
        l += ((B2DataItem)o).lenOnBuffer();
    }
    return l;
  }

  public void copyFrom(B2DataItem fromData) {
      if (fromData instanceof B2DataGroupItem) {
        B2DataGroupItem from = (B2DataGroupItem)fromData;
        // Copies pairwise by index up to the shorter list, so extra items on either side stay
        // unchanged.
        for (int i=0; i < Math.min(dataItems.size(), from.dataItems.size()); i++) {
          ((B2DataItem)dataItems.get(i)).copyFrom((B2DataItem)from.dataItems.get(i));
        }
      } else
        super.copyFrom(fromData);
  }

  @Override
public Object clone() {
    B2DataGroupItem i = (B2DataGroupItem)super.clone();
    // super.clone already yields the items registered by the constructor, copied through copyFrom.
    // Only children beyond that count are cloned and registered, e.g. 3 from the constructor and 5
    // here adds clones of items 3 and 4.
    for (int k=i.dataItems.size(); k < dataItems.size(); k++) {
      i.registerItem((B2DataItem)(((B2DataItem)dataItems.get(k)).clone()));
    }
    return i;
  }
}
