package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Beschreibt genau eine Tabelle
 */
public class TableDescriptor {
  // Wo finde ich drin was?

  // der gesamte XML-Descriptor
  private Element rootElement;

  // sagt wie die Datendatei heisst
	private String url;

  // und sagt, was das Dezimal-Trennzeichen ist
  private String decimalSymbol;

  // das Group-Item für das Einlesen
  private B3DataGroupItem grp;

  /**
   * Bastelt den Table-Descriptor, legt die DataElemente der Spalten an und registriert
   * zusätzlich die übergebenen Items
   */
	public TableDescriptor(Element table, B2DataElementItem mandantenItem, B2DataElementItem beraterItem) {
    this.rootElement= table;

    // init interessanter Infos
		this.url= table.getChildText("URL");
    this.decimalSymbol=table.getChildText("DecimalSymbol");

    grp= new B3DataGroupItem();

    // Variable columns and primary keys are registered in document order, before the mandant and
    // berater items. An unknown column type aborts construction.
    XPathExpression xp= XPathFactory.instance().compile("VariableLength/VariableColumn | VariableLength/VariablePrimaryKey", Filters.element());
    Iterator it= xp.evaluate(table).iterator();
    Element field;
    B2DataElementItem item;
    while(it.hasNext()) {
      field=(Element)it.next();
      item=GDPdUHelper.createDataItem(field);
      grp.registerItem(item);
    }

    // Ist ein Mandanten-Item übergeben, wird es registriert
    if(mandantenItem!=null) grp.registerItem(mandantenItem);

    // Das gleiche gilt für den Berater
    if(beraterItem!=null) grp.registerItem(beraterItem);
  }

  /**
   * Bastelt einen kleinen Mock-Descriptor ohne XML-Beschreibung
   */
  public TableDescriptor(String urli, B2DataElementItem mandantenItem) {
    this.rootElement=null;

    // init interessanter Infos
    this.url= urli;
    this.decimalSymbol=null;

    grp= new B3DataGroupItem();

    grp.registerItem(mandantenItem);
  }

  /**
   * Kennzeichen, das angibt, wie die Dezimalzahlen in den Datendateien geschrieben werden
   */
  public String getDecimalSymbol() {
    return decimalSymbol;
  }

  /**
   * Die Datendatei, die zu diesem Descriptor gehört
   */
  public String getUrl() {
    return url;
  }

  /**
   * Liefert den Namen der Tabelle ohne Extensions
   */
  public String getName() {
    // Cuts at the last dot only. For example, "InventarStamm.csv" gives "InventarStamm" and
    // "a.b.csv" gives "a.b". A URL without a dot is returned whole.
    int pos=this.getUrl().lastIndexOf(".");
    if(pos!=-1)
      return this.getUrl().substring(0,pos);
    else
      return this.getUrl();
  }

  /**
   * Liefert ein Set von Feldnamen dt. Strings
   */
  public Set getFieldNames() {
    return grp.fieldNames();
  }

  /**
   * Liefert das vorher angelegte Item zum Feldnamen
   */
  public B2DataElementItem getDataItem(String name) {
    return (B2DataElementItem) grp.getItemByFieldName(name);
  }
}
