/*
 * A group whose children come from the declared fields of the class, kept by field name in an
 * insertion-ordered map. On the buffer it writes its metadata, a four-byte content length, then
 * each child with its own metadata. Reading recreates each child by class name, copies it into the
 * existing field of the same name, and registers names it does not know.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

/**
 * Verzeichnis, dessen Inhalte über die deklarierten
 * Felder der Klasse ermittelt werden.
 */

public class B3DataGroupItem extends B3AbstractDataGroupItem {
  public B3DataGroupItem() {
  }

	public void registerItems(boolean classname_as_id) {
        // Entries may be null and are skipped below.
        Field[] fields = this.getDeclaredFields();

        // Replaces any earlier map, so calling this again re-registers from scratch.
        fieldList = new LinkedHashMap<String,B2DataItem>();
        for(int i = 0; i < fields.length; i++) {
        	if (fields[i] == null)
           		continue;

            try	{
              B2DataItem thisDa = (B2DataItem)fields[i].get(this);
              // Each field value is cast to B2DataItem. setFieldName throws if the item already
              // carries a different name.
              thisDa.setFieldName(fields[i].getName());
              if (classname_as_id) {
                  // With classname_as_id set, element items also get the field name as their
                  // database field name.
                  if (thisDa instanceof B2DataElementItem)
                      ((B2DataElementItem)thisDa).setDbFieldName(thisDa.getFieldName());
              }
              fieldList.put(thisDa.getFieldName(), thisDa);
            } catch (IllegalAccessException e) {
                // Fields that cannot be accessed are logged and skipped, and registration
                // continues.
                B2Protocol.protocol(0, getClass().getName() +
                                       ".registerItems(): " +
                                       fields[i].getName() +
                                       " kann nicht registriert werden: " +
                                       e.getMessage());
            }
        }
  }

  public void liesDich(B2ByteBuffer b) {
    readMetadataFromBuf(b);
    // Länge der Inhalte, 4 Byte
    int l = ((b.buf[b.position++] & 0xFF) << 24) +
            ((b.buf[b.position++] & 0xFF) << 16) +
            ((b.buf[b.position++] & 0xFF) << 8) +
            (b.buf[b.position++] & 0xFF);
    B2ByteBuffer buf = new B2ByteBuffer(l);
    buf.add(b.buf,b.position,l);
    b.position += l;
    while(buf.position<buf.len) {
        B2DataItem item = B2DataItem.createFromBuf(buf);
        // A child with a known name is copied into the declared item, keeping that object.
        // Children with unknown names are registered as new items.
        B2DataItem target = this.getItemByFieldName(item.getFieldName());
        if (target != null)
            target.copyFrom(item);
        else
            registerItem(item);
    }
    checkConsistency();
  }

  @Override
public void liesDich(B2ByteBuffer b, boolean verzeichnis) {
    // The flag is ignored because liesDich always reads the metadata.
    liesDich(b);
  }

  @Override
public void schreibDich(B2ByteBuffer b) {
    checkConsistency();
    writeMetadataToBuf(b);
    // Children are written to a temporary buffer first, so their total length can go ahead of them
    // as four bytes.
    B2ByteBuffer buf = new B2ByteBuffer(4096);
    for (String fn : this.fieldNames()) {
      B2DataItem d = getItemByFieldName(fn);
      d.schreibDich(buf,true);
    }
    b.add(buf.len,4);
    b.add(buf);
  }

  @Override
public void schreibDich(B2ByteBuffer b, boolean verzeichnis) {
    schreibDich(b);
  }

  @Override
public int lenOnBuffer() {
    B2ByteBuffer b = new B2ByteBuffer(4096);
    writeMetadataToBuf(b);
    // Counts the metadata bytes as writeMetadataToBuf produces them, plus four for the content
    // length, plus each child's lenOnBuffer.
    int l = b.len + 4;

    for (String fn : this.fieldNames()) {
        l += getItemByFieldName(fn).lenOnBuffer();
    }
    return l;
  }
}
