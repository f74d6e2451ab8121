/*
 * Turns GDPdU column descriptions (JDOM elements) into typed data items and fills copies of them
 * from one parsed record. createDataItem maps a Numeric, Date or AlphaNumeric child to an integer,
 * decimal, date, key or string item, and TableDescriptor builds its item group from these.
 * createDataGroup looks up each descriptor field in the record map, converts the text into a clone
 * of the template item and registers it, turning any runtime failure into an ImportException.
 */
package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.filterCtrl.ImportException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 *
 * Stellt wichtige Utility-Methoden zur Verfügung
 */
abstract public class GDPdUHelper {
  private static DecimalFormat fieldNameFormatter= new DecimalFormat("'A'0000");
  private static final String [] sqlDialects={"ORACLE","MSSQL","DEFAULT"};
  /**
   * Ändert auf die Datenbank abgestimmte Feldnamen ab
   */
  private static String normalizeFieldName(String fieldName) {

    // whitespaces und .-%/ sind nicht erlaubt, brutal rausschmeissen
    fieldName=fieldName.replaceAll("[\\s\\.\\-\\%/]","");
    return fieldName;
  }


  /**
   * Erzeugt ein passendes DataElement für das übergebene Element
   */
  public static B2DataElementItem createDataItem(Element table) {
    B2DataElementItem item;

    Element e=table.getChild("Numeric");
    if(e!=null) {
      Element impAccuracy=e.getChild("ImpliedAccuracy");
      if(impAccuracy==null) impAccuracy=e.getChild("Accuracy");

      if(impAccuracy==null)
        item=new B2DataElementIntegerItem(14,1,false,false);
      else {
        int iAccuracy= Integer.valueOf(impAccuracy.getText()).intValue();
          // An accuracy of 2 gives 12 and 2 as the first two arguments, so their sum stays 14.
          item=new B2DataElementDecimalItem(14-iAccuracy, iAccuracy, 1);
      }
    } else {
      e=table.getChild("Date");
      if(e!=null) {
        Element f=e.getChild("Format");
        // A missing Format is accepted; only a Format other than DD.MM.YYYY is rejected.
        if(f!=null && !f.getText().equals("DD.MM.YYYY"))
          throw new RuntimeException("Unbekanntes oder fehlendes Datums-Format in "+table.getChildText("Name"));
        item=new B2DataElementDateItem(4);
      } else {
        e=table.getChild("AlphaNumeric");
        if(e!=null){
          int len=255;
          // MaxLength is read from the column element itself, not from AlphaNumeric. Without it
          // the length stays 255, and larger values are cut, so 300 becomes 255.
          e=table.getChild("MaxLength");
          if(e!=null)
            len=Integer.valueOf(e.getText()).intValue();

          // es darf maximal 255 sein
          if(len>255) len=255;

          // Only a column named InventarNr, in any case, becomes a key item, and database trimming
          // is switched off for it.
          if("InventarNr".equalsIgnoreCase(table.getChildText("Name"))) {
            item=new B2DataElementKeyItem(len,'X',' ',1,false);
            item.setDBTrimStrings(false);
          } else item=new B2DataElementStringItem(len);
        }
        else
          throw new RuntimeException("Unbekannter Datentyp in "+table.getChildText("Name"));
      }
    }

    item.setFieldName(normalizeFieldName(table.getChildText("Name")));
    item.setDbFieldName(item.getFieldName());

    return item;
  }

  /**
   * Joins only the String values of the map, each followed by ";", in the map's iteration order.
   * The result quotes the record in ImportException messages.
   */
  public static String getRecordAsString(Map record) {
    StringBuffer data=new StringBuffer();

    Iterator it=record.values().iterator();
    while(it.hasNext()) {
      Object obj=it.next();
      if(obj instanceof String) {
        data.append(obj);
        data.append(";");
      }
    }
    return data.toString();
  }

  /**
   * Erzeugt aus einem Record (einer Map) ein mit createDataItem() angelegtes DataGroupItem
   * @throws ImportException
   */
  public static B3DataGroupItem createDataGroup(TableDescriptor tableDescriptor,Map record) throws ImportException {
    B3DataGroupItem grp=new B3DataGroupItem();

    // für alle Datenfelder ein neues Item anlegen
    Iterator fieldNamesIterator= tableDescriptor.getFieldNames().iterator();

    while(fieldNamesIterator.hasNext()) {
      String fieldName=String.valueOf(fieldNamesIterator.next());
      // Fields that the record lacks or maps to null are skipped, so the group holds no item for
      // them.
      Object contentObj= record.get(fieldName);
      if(contentObj==null) continue;
      String content= contentObj.toString();

      // The descriptor's item is the template for every record; it is cloned, and only the clone
      // is filled and registered.
      B2DataElementItem item= (B2DataElementItem) tableDescriptor.getDataItem(fieldName).clone();
      try{
        // Empty numeric text skips this branch and goes to fromExternalString.
        if(item instanceof B2DataElementNumericItem && content.length()>0) {
          // lame attempt to detect the used decimal symbol and convert it for java
          if(",".equals(tableDescriptor.getDecimalSymbol()))
            content= content.replaceAll("\\.","").replaceAll(",",".");
          // With decimal symbol "," the dots are dropped and the comma becomes a point before
          // apostrophes are removed. So "1.234,56" gives "1234.56", and "1'234" gives "1234".
          content=content.replaceAll("'","").trim();

          // leere Zahlen als 0 behandeln
          if(content.length()==0) content="0";
          BigDecimal bd=null;
          try {
            // ' als Tausendertrennzeichen entfernen
            bd= new BigDecimal(content.replaceAll("'","").trim());
          } catch(NumberFormatException nfe) {
            B2Protocol.getInstance().printError(nfe);
            throw nfe;
          }
          // intValueExact throws ArithmeticException for a fraction or a value beyond int, such as
          // "12.5", and the outer catch turns this into an ImportException.
          if(item instanceof B2DataElementIntegerItem)
            ((B2DataElementIntegerItem)item).setContent(bd.intValueExact());
          else ((B2DataElementDecimalItem)item).setContent(bd);
        } else if(item instanceof B2DataElementDateItem) {
          item.fromExternalString(content);
        } else item.fromExternalString(content);
      } catch(RuntimeException e) {
        B2Protocol.getInstance().severe("GDPdUHelper.createDataGroup: ("+item.getClass().getSimpleName()+") "+item.getDbFieldName()+" = "+content);
        B2Protocol.getInstance().printError(e);
        B2Utils.dumpMap("GDPdUHelper.createDataGroup",record);
        throw new ImportException(fieldName, e.getMessage()+": "+getRecordAsString(record));
      }

      grp.registerItem(fieldName,item);
    }

    return grp;
  }
}
