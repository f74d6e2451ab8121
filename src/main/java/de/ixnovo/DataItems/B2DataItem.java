/*
 * Base of all data items. Each item gets a unique id from a shared counter when constructed, and
 * that id also serves as the field name until a real name is set once. Metadata is the text "class
 * name;field name;", with the name left empty while it equals the id, and it is written behind a
 * two-byte length. createFromBuf and createFromMetaData read the class name from it to build items
 * by reflection, falling back to a B3DataGroupItem for unknown classes. Change listeners are
 * created lazily. clone and the static diff and dump helpers build on copyFrom, the metadata and
 * the groups' field lists.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2SuperLong;
import de.ixnovo.Basics.B2Utils;

import java.util.ArrayList;

/**
 * Basisklasse aller DataItems.
 */

public abstract class B2DataItem {
  /**
   * Null while there are no listeners: the list is created on the first add and dropped again when
   * the last listener is removed.
   */
  protected ArrayList<B2DataItemChangeListener> changeListener;
  private String  fieldName;    // Name innerhalb der enthaltenen Klasse
  private String  id;           // eindeutiger Name für die Ewigkeit


  public B2DataItem() {
      // The field name starts equal to the id, which marks the item as unnamed.
      id = B2SuperLong.getInstance().increment();
      fieldName = id;
  }

    protected synchronized void beforeChanged() {
        if (changeListener != null) {
            // Listeners run in the order they were added, while this item's lock is held.
            changeListener.forEach((t) -> {
                t.beforeChanged(B2DataItem.this);
            });
        }
    }

    protected synchronized void afterChanged() {
        if (changeListener != null) {
            changeListener.forEach((t) -> {
                t.afterChanged(B2DataItem.this);
            });
        }
    }
    
    public synchronized void addChangeListener(B2DataItemChangeListener l) {
        if (changeListener == null) {
            changeListener = new ArrayList<B2DataItemChangeListener>();
        }
        changeListener.add(l);
    }
    
    public synchronized void removeChangeListener(B2DataItemChangeListener l) {
        if (changeListener != null) {
            changeListener.remove(l);
            if (changeListener.size() == 0)
                changeListener = null;
        }
    }

    public synchronized void removeAllChangeListeners() {
        changeListener = null;
    }

  public abstract int lenOnBuffer();
  public abstract void liesDich(B2ByteBuffer b,boolean verzeichnis);
  public abstract void schreibDich(B2ByteBuffer b);
  public abstract void schreibDich(B2ByteBuffer b,boolean verzeichnis);

  public abstract void copyFrom(B2DataItem fromData);
  public abstract boolean isNull();
  public abstract boolean isContentEmpty();

  public boolean isContentEqual(B2DataItem item) {
      // Compares only classes, not content: true when either class is assignable from the other,
      // e.g. an item and an instance of its subclass.
      return (item.getClass() == getClass() || 
              getClass().isAssignableFrom(item.getClass()) ||
              item.getClass().isAssignableFrom(getClass()));
  }

  public String getFieldName() {
    return fieldName;
  }
  public void setFieldName(String fieldName) {
    // A name can be set only while the field name still equals the id. Setting the same name again
    // is accepted, and any other name throws.
    if (this.fieldName.equals(id))
      this.fieldName = fieldName;
    else if (!this.fieldName.equals(fieldName))
      throw new RuntimeException("B2DataItem.setFieldName(String): B2DataItem hat bereits einen Namen.");
  }

  public String getID() {
    return id;
  }
  

  @SuppressWarnings("unchecked")
  @Override
public synchronized Object clone() {
    try {
      // Needs a no-arg constructor. The copy has a fresh id, takes the field name by re-splitting
      // this item's metadata text, gets a shallow copy of the listener list and then the content
      // through copyFrom. Any failure is wrapped in a RuntimeException.
      B2DataItem i =(B2DataItem)(getClass().newInstance());
      i.setMetadata(B2Utils.split(getMetadata().toString()));
      if (changeListener != null)
          i.changeListener = (ArrayList<B2DataItemChangeListener>)changeListener.clone();
      i.copyFrom(this);
      return i;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void diff(String tit, B2DataItem d1, B2DataItem d2, boolean nurDifferenzen) {
    diff(0, tit, d1, d2, nurDifferenzen);
  }

  private static void diff(int level, String tit, B2DataItem d1, B2DataItem d2, boolean nurDifferenzen) {
    // The indent is built from level, which grows by two for each group nesting.
    String pref = B2Convert.fill("", level);
    // Items of different classes get one line and are not descended into.
    if (d1.getClass() == d2.getClass()) {
    	if (d1 instanceof B3AbstractDataGroupItem) {
            B3AbstractDataGroupItem g1 = (B3AbstractDataGroupItem)d1;
            B3AbstractDataGroupItem g2 = (B3AbstractDataGroupItem)d2;
            if (!nurDifferenzen)
                B2Protocol.getInstance().severe(tit + ": " + pref + "Start " + d1.getClass().getName() + " " + d1.getFieldName());
            
            // Only the first group's field names are walked, so fields found only in the second
            // group are not reported.
            for (String s2:g1.fieldNames()) {
                diff(level+2, tit,
                     g1.getItemByFieldName(s2),
                     g2.getItemByFieldName(s2),
                     nurDifferenzen);
            }

            if (!nurDifferenzen)
                B2Protocol.getInstance().severe(tit + ": " + pref + "Ende " + d1.getClass().getName() + " " + d1.getFieldName());
        } else {
            // Leaves are logged unless nurDifferenzen is set and isContentEqual reports a match.
            if (!nurDifferenzen || !d1.isContentEqual(d2)) {
                StringBuffer buf = new StringBuffer();
                buf.append(tit);
                buf.append(": ");
                buf.append(pref);
                buf.append(d1.getClass().getName());
                buf.append(" ");
                // Leaves are treated as element items here. The database field name is shown in
                // preference to the field name when it is set.
                B2DataElementItem dei = (B2DataElementItem)d1;
                if (dei.getDbFieldName() != null)
                	buf.append(dei.getDbFieldName());
                else
                	buf.append(d1.getFieldName());
                try {
                    // A failing toString is caught so the rest of the walk continues, and its
                    // message is printed between the markers instead.
                    buf.append(" = >");
                    buf.append(d1.toString());
                    buf.append("<");
                } catch (Exception e) {
                    buf.append(" = >");
                    buf.append(e.getMessage());
                    buf.append("<");
                }
                try {
                    buf.append(" >");
                    buf.append(d2.toString());
                    buf.append("<");
                } catch (Exception e) {
                    buf.append(" >");
                    buf.append(e.getMessage());
                    buf.append("<");
                }
                B2Protocol.getInstance().severe(buf.toString());
            }
        }
    } else {
        B2Protocol.getInstance().severe(tit + ": " + pref + d1.getClass() + "<>" + d2.getClass());
    }
  }

  public static void dump(String tit, B2DataItem d) {
    dump(0, tit, d);
  }

  private static void dump(int level, String tit, B2DataItem d) {
	  String pref = B2Convert.fill("", level);
	  // Unlike diff, dump also handles a null item and items that are neither groups nor element
	  // items.
	  if (d instanceof B3AbstractDataGroupItem) {
		  B3AbstractDataGroupItem g = (B3AbstractDataGroupItem)d;

		  B2Protocol.getInstance().severe(tit + ": " + pref + "Start " + d.getClass().getName() + " " + d.getFieldName());

		  for (String s2:g.fieldNames()) {
			  dump(level+2, tit,
					  g.getItemByFieldName(s2));
		  }
		  B2Protocol.getInstance().severe(tit + ": " + pref + "Ende " + d.getClass().getName() + " " + d.getFieldName());
	  } else if (d instanceof B2DataElementItem) {
		  StringBuffer buf = new StringBuffer();
		  buf.append(tit);
		  buf.append(": ");
		  buf.append(pref);
		  buf.append(d.getClass().getName());
		  buf.append(" ");
		  B2DataElementItem dei = (B2DataElementItem)d;
		  if (dei.getDbFieldName() != null)
			  buf.append(dei.getDbFieldName());
		  else
			  buf.append(d.getFieldName());
		  try {
			  buf.append(" = >");
			  buf.append(d.toString());
			  buf.append("<");
		  } catch (Exception e) {
			  buf.append(" = >");
			  buf.append(e.getMessage());
			  buf.append("<");
		  }
		  B2Protocol.getInstance().severe(buf.toString());
	  } else {
		  if (d != null) {
			  B2Protocol.getInstance().severe(tit + ": " + pref + "B2DataItem " + d.getFieldName() + " = >" + d.toString() + "<");
		  } else {
			  B2Protocol.getInstance().severe(tit + ": " + pref + "B2DataItem = >NULL<");
		  }
	  }
  }

  protected void readMetadataFromBuf(B2ByteBuffer buf) {
      // Reads a big-endian two-byte length, e.g. bytes 0x01 0x2C give 300, then that many bytes of
      // metadata text.
      int l = ((buf.buf[buf.position++] & 0xFF) << 8) +
              (buf.buf[buf.position++] & 0xFF);
      // Decoded with the platform default charset, as getBytes in writeMetadataToBuf encodes it.
      String m[] = B2Utils.split(new String(buf.buf,buf.position,l));
      setMetadata(m);
      buf.position += l;
  }

  protected void writeMetadataToBuf(B2ByteBuffer buf) {
      byte[] b = getMetadata().toString().getBytes();
      // readMetadataFromBuf reads this length back as two big-endian bytes.
      buf.add(b.length);
      buf.add(b);
  }

  protected int setMetadata(String[] m) {
      // m[0] holds the class name and m[1] the field name. An empty name reverts to the id, i.e.
      // unnamed. The return value 2 is the number of entries used here.
      fieldName = m[1];
      if (fieldName.length() == 0)
          fieldName = id;
      return 2;
  }

  public StringBuffer getMetadata() {
      // E.g. an unnamed item of class a.B gives "a.B;;", and one named x gives "a.B;x;".
      return new StringBuffer(256).append(getClass().getName()).append(";").
              append(fieldName.equals(id) ? "" : fieldName).append(";");
  }
  
  public static B2DataItem createFromBuf(B2ByteBuffer buf) {
      // Klassenname nur vorab lesen, die Position bleibt für liesDich stehen
      int l = ((buf.buf[buf.position] & 0xFF) << 8) +
              (buf.buf[buf.position + 1] & 0xFF);
      // The first entry is the class name. Because the position is not advanced,
      // liesDich(buf,true) reads the whole metadata again from the same place.
      String classname = B2Utils.split(new String(buf.buf,buf.position + 2,l),2)[0];
      try {
          B2DataItem it;
          try {
              // The class is loaded without initialising it, through this class's loader. A class
              // that is not a B2DataItem fails in asSubclass and ends up wrapped below.
              it = itemClass(classname).newInstance();
          } catch (ClassNotFoundException ex) {
              // Unknown class names become a generic group, which then reads the data with its own
              // liesDich.
              it = new B3DataGroupItem();
          } catch (InstantiationException e) {
              throw new RuntimeException("B2DataItem.createFromBuf: Kein Default-Constructor für Klasse " + classname + " gefunden.");
          }
          it.liesDich(buf,true);
          return it;
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
  }

  private static Class<? extends B2DataItem> itemClass(String classname) throws ClassNotFoundException {
      return Class.forName(classname, false, B2DataItem.class.getClassLoader()).asSubclass(B2DataItem.class);
  }

  public static B2DataItem createFromMetaData(String szMetaData) {
      // The -1 limit keeps trailing empty strings, so "a.B;;" gives three entries and m[1] exists
      // as an empty name.
      String[] m = szMetaData.split(";",-1);

      try {
          try {
              B2DataItem it = itemClass(m[0]).newInstance();
              it.setMetadata(m);
              return it;
          } catch (ClassNotFoundException ex) {
              // setMetadata is not called in this fallback, so the field name stays the new id.
              return new B3DataGroupItem();
          } catch (InstantiationException e) {
              throw new RuntimeException("B2DataItem.createFromBuf: Kein Default-Constructor für Klasse " + m[0] + " gefunden.");
          }
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
  }
}
