/*
 * Reads the GDPdU index.xml of a data directory and keeps the client table's descriptor plus one
 * TableDescriptor per listed table, keyed by the URL text from the XML. The application id fixes
 * the client table URL, the client, adviser and area field names, and the list of table names to
 * keep. The client descriptor is built first, or a dummy one for navi, because its client and
 * adviser items are handed to every other table's descriptor and registered in its group. All
 * settings are fixed in the constructor, and the getters only read them.
 */
package de.ixnovo.Kai.utils.GDPdU;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Hält den Descriptor des Indexes und aller Tabellenbeschreibungen vor.

 */
public class TableDescriptorFactory {
    // alle Descriptoren
  private Map tableDescriptorList;

  private String dataDir;
  private String mandantenTableUrl;
  private String beraterFieldName;
  private String mandantenFieldName;
  private String bereichFieldName;

  private String inventarStammTableName;

  @SneakyThrows
  public TableDescriptorFactory(String datPath, String applId) {
    tableDescriptorList=new HashMap();
    dataDir= datPath;

    String indexPath=dataDir+"/index.xml";
    // If index.xml does not exist, the name produced by B2Convert.capitalize is tried instead.
    if(!new File(indexPath).exists()) indexPath=dataDir+"/"+ B2Convert.capitalize("index.xml");
    B2Protocol.getInstance().severe("Descriptor: "+indexPath);


    // Lombok's @SneakyThrows lets the checked exceptions of setFeature and build leave the
    // constructor undeclared.
    SAXBuilder bld= new SAXBuilder();
    // keine externen Entities und DTDs nachladen
    bld.setFeature("http://xml.org/sax/features/external-general-entities", false);
    bld.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    bld.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    TableDescriptor tableDesc=null;

    Document doc= bld.build(indexPath);

    Element root= doc.getRootElement();

    B2Protocol.getInstance().severe("Version   : "+root.getChildText("Version"));
    Element ds=root.getChild("DataSupplier");
    B2Protocol.getInstance().severe("Name      : "+ds.getChildText("Name"));
    B2Protocol.getInstance().severe("Location  : "+ds.getChildText("Location"));
    B2Protocol.getInstance().severe("Comment   : "+ds.getChildText("Comment"));
    B2Protocol.getInstance().severe("ApplID    : "+applId);
    List tableList;
    // Only the ids dava, dav2 and navi are accepted; any other id throws before the Media element
    // is read.
    final boolean isDava=applId.equals("dava");
    if(isDava) {
      mandantenTableUrl= "MdtStamm.csv";
      beraterFieldName="BeraterNr";
      mandantenFieldName="MandNr";
      bereichFieldName="Bereich";

      inventarStammTableName="";

      // nur diese Tabellen werden übernommen
      tableList= new ArrayList();
      tableList.add("InventarStamm");
      tableList.add("KontoTexte");
      tableList.add("Kostenstelle");
      tableList.add("Kostentraeger");

    } else if(applId.equals("dav2")) {
      mandantenTableUrl="Mandantendaten.csv";
      beraterFieldName="Bnr";
      mandantenFieldName="Mnr";
      bereichFieldName="BereichsId";

      inventarStammTableName="InventarStamm.";

      tableList= new ArrayList();
      tableList.add("InventarStamm");
      tableList.add("Inventarentwicklung");

    } else if(applId.equals("navi")) {
      mandantenTableUrl="NO_MANDANT_URL";
      beraterFieldName=null;
      mandantenFieldName="mandant";
      bereichFieldName=null;

      inventarStammTableName="Anlage.";

      tableList= new ArrayList();
      tableList.add("Anlage");
      tableList.add("AnlagenAfabuch");
    } else {
      throw new RuntimeException("GDPdU-Import nicht für "+applId+" verfügbar.");
    }

    Element mediaElem= root.getChild("Media");

    //Erzeuge Descriptor aller Tabellen
    List tabs= mediaElem.getChildren("Table");

    // A Media element without Table children aborts the import.
    if(tabs.size()==0) throw new RuntimeException("Keine Tabellen-Beschreibung vorhanden.");

    // der Descriptor des Mandantentables ist wichtig zum Abfüllen
    if(!"NO_MANDANT_URL".equals(mandantenTableUrl)) {
      B2Protocol.getInstance().severe("Suche Mandentenstamm-URL: "+mandantenTableUrl);
      Iterator it= tabs.iterator();
      Element table=null;
      while(it.hasNext()) {
        table= (Element)it.next();
        B2Protocol.getInstance().severe("TableUrl: "+table.getChildText("URL"));
        // The client table is matched ignoring case, and its descriptor gets no extra client or
        // adviser item.
        if(table.getChildText("URL").equalsIgnoreCase(mandantenTableUrl)) {
          tableDesc= new TableDescriptor(table, null,null);
          tableDescriptorList.put(tableDesc.getUrl(), tableDesc);
          break;
        }
      }
      // Without a matching URL there is nothing to take the client and adviser items from, so the
      // constructor fails.
      if(tableDesc==null) throw new RuntimeException("Mandantenstamm "+mandantenTableUrl+" nicht gefunden.");
    } else {
      // keine Mandantendatei vorhanden. Daher eine Dummy-Stringtabelle bauen
      B2DataElementStringItem item= new B2DataElementStringItem(3);
      // For navi the client field is a three-character string item named mandant, held by a
      // descriptor whose URL is NO_MANDANT_URL.
      item.setFieldName(mandantenFieldName);
      item.setDbFieldName(mandantenFieldName);
      tableDesc= new TableDescriptor(mandantenTableUrl,item);
      tableDescriptorList.put(tableDesc.getUrl(), tableDesc);
    }

    Iterator it= tabs.iterator();
    while(it.hasNext()) {
      Element table=(Element)it.next();
      // This comparison is case-sensitive, unlike the search above, so the client table is skipped
      // here only if its URL matches exactly.
      if(!table.getChildText("URL").equals(mandantenTableUrl)) {

        // Mandantenfeld des Descriptors des Mandantentables verwenden
        B2DataElementItem mandantenItem=(B2DataElementItem) tableDesc.getDataItem(mandantenFieldName);
        // ebenso das Beraterfeld
        B2DataElementItem beraterItem=(B2DataElementItem) tableDesc.getDataItem(beraterFieldName);
        // A descriptor, and with it every column item, is built for each table. An unknown data
        // type therefore throws even in a table that is later not kept.
        TableDescriptor desc= new TableDescriptor(table, mandantenItem, beraterItem);

        // getName drops the last extension, so "InventarStamm.csv" gives "InventarStamm", which is
        // checked against the list chosen by the application id.
        if(tableList.contains(desc.getName())) tableDescriptorList.put(desc.getUrl(), desc);
      }
    }
  }

  public String getDataDir() {
    return dataDir;
  }

  /**
   * Ermittelt den TableDescriptor anhand seiner URL (i.d.R: irgendwas.csv)
   */
  public TableDescriptor getTableDescriptor(String urlWithExtension) {
    // The key is the URL text as written in the index, extension included.
    return (TableDescriptor) tableDescriptorList.get(urlWithExtension);
  }

  public Collection getTableDescriptors() {
    return tableDescriptorList.values();
  }

  /**
   * For navi this is NO_MANDANT_URL, the key of the dummy descriptor.
   */
  public String getMandantenTableUrl() {
    return mandantenTableUrl;
  }

  public String getMandantFieldName() {
    return mandantenFieldName;
  }

  public String getBeraterFieldName() {
    return beraterFieldName;
  }

  public String getInventarStammTableName() {
    return inventarStammTableName;
  }
}
