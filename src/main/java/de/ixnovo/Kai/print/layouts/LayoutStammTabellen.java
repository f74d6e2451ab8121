package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.TabellenComparator;
import de.ixnovo.javaPrint.B2PaperElement;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Druckt die Tabellen
 */
public class LayoutStammTabellen extends BaseLayoutDef {

	public LayoutStammTabellen(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Tabelle tabelle, boolean extended, ProgressListener progressListener) {
		// Eight columns: 0 to 5 hold key1 to key6, 6 holds Inhalt, 7 holds BucKr. This list never
		// passes mitInfo.
		super(serviceProvider, user, buckr, tabelle, extended, false, progressListener, new int[] {
				230,
				230,
				230,
				230,
				230,
				230,
				250,
				220
		});	
	}
	
	@Override
	public void preparePrint() {
		if (listener != null)
			listener.onProgress("Druckdaten laden", 0, 0);
		
		// Druckliste vorbereiten
		title = "Tabellen";
		footerTitle = "Liste über Tabellen";
		super.preparePrint();
		
		Collection<Tabelle> daten = serviceProvider.getTabellenService().getAllTabellen(user, buckr, extended);
		List<Tabelle> list = null;
		if (selectedItem!=null) {
			// Liste filtern und sortieren
			list = new ArrayList<>(daten.stream()
				.filter(item -> {
					// an allen >system< Tabellen wollen wir nicht
					if (Const.TABELLE_KEY1_NAMES.containsKey(item.getKey1()))
						return false;

					// The selection is compared key by key, and the first blank key accepts the
					// item. For example, a selection A/B/blank accepts every item with key1 A and
					// key2 B, whatever its deeper keys.
					if (((Tabelle)selectedItem).getKey1().isBlank())
						// es wurde nichts ausgewählt => alle nehmen
						return true;
					
					// aus der Timeline bekommen wir eine halb gefüllte Instanz, die dann zum filtern dient
					if (!((Tabelle)selectedItem).getKey1().equals(item.getKey1()))
						return false;
					if (((Tabelle)selectedItem).getKey2().isBlank())
						// es wurde nur ein Key ausgewählt => dieses hat gepasst => folglich alle weiteren ebenfalls
						return true;
					if (!((Tabelle)selectedItem).getKey2().equals(item.getKey2()))
						return false;
					if (((Tabelle)selectedItem).getKey3().isBlank())
						// es wurde nur ein Key ausgewählt => dieses hat gepasst => folglich alle weiteren ebenfalls
						return true;
					if (!((Tabelle)selectedItem).getKey3().equals(item.getKey3()))
						return false;
					if (((Tabelle)selectedItem).getKey4().isBlank())
						// es wurde nur ein Key ausgewählt => dieses hat gepasst => folglich alle weiteren ebenfalls
						return true;
					if (!((Tabelle)selectedItem).getKey4().equals(item.getKey4()))
						return false;
					if (((Tabelle)selectedItem).getKey5().isBlank())
						// es wurde nur ein Key ausgewählt => dieses hat gepasst => folglich alle weiteren ebenfalls
						return true;
					if (!((Tabelle)selectedItem).getKey5().equals(item.getKey5()))
						return false;
					if (!((Tabelle)selectedItem).getKey6().isBlank()) // ist dann egal, ob auf dieser Stufe noch weitere Nachfolger sind
						if (!((Tabelle)selectedItem).getKey6().equals(item.getKey6()))
							return false;
					
					return true;
				})
				.sorted(TabellenComparator.getInstance())
				.toList());
			
			// Rahmen drumherum, damit die Druckaufbereitung klappt
			Tabelle meister = (Tabelle) selectedItem;
			// The ancestors of the selection are put at the front, nearest last. For a selection
			// A/B/C this yields A, A/B, then the filtered items.
			while (true) {
				meister = createPredecessor(meister);
				// null comes back once only key1 is left, which ends the loop.
				if (meister == null) {
					break;
				} else {
					list.add(0, meister);
				}
			}
		} else {
			// Liste filtern
			list = daten.stream()
				.filter(item -> {
					// an allen >system< Tabellen wollen wir nicht
					if (Const.TABELLE_KEY1_NAMES.containsKey(item.getKey1()))
						return false;
					
					return true;
				})
				.toList();
		}
		
		// The root has no id, so processElements never prints it. Children are keyed as
		// "key|buckr".
		Tabelle root = new Tabelle();
		root.setBuckr(buckr.getBuckr());
		list.forEach(item -> {
			Tabelle currentNode = root;
			String[] keys = new String[] {
					item.getKey1(),
					item.getKey2(),
					item.getKey3(),
					item.getKey4(),
					item.getKey5(),
					item.getKey6()
			};
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				// A null or empty key ends the path. Deeper keys after a gap are ignored.
				if ((key == null) || key.isEmpty()) {
					break;
				}
				
				// Baum bis zum letzten Key aufbauen
				Tabelle childNode = currentNode.getChild(key + "|" + item.getBuckr());
				// Falls back to the entry stored under BucKr "0000".
				if (childNode == null) {
					// vielleicht gibt es den Eintrag ja noch für alle
					childNode = currentNode.getChild(key + "|0000");
				}
				// nur der letzte belegte Key wird als Eintrag eingehängt
				if ((currentNode.getChild(key + "|" + item.getBuckr()) == null)
						&& ((i == keys.length - 1) || (keys[i + 1] == null) || keys[i + 1].isEmpty())) {
					// Only the last non-empty key is hung in. Every shorter path must already
					// exist as a node, otherwise childNode is null and currentNode becomes null
					// for the next key. The "0000" entry only serves as the parent of deeper keys:
					// an entry of the own BucKr with the same keys is hung in beside it.
					currentNode.putChild(key + "|" + item.getBuckr(), item);
				}
				currentNode = childNode;
			}
		});

		processElements(root, 0, list.size());
		
		// ToM beenden
		if (peSeite.currentY > 0)
			seiteEnde();
	}
	
	private int processElements(Tabelle node, int i, int max) {
		// Only nodes with an id are printed. The root and the predecessors from createPredecessor
		// have none and only give the tree its intermediate levels.
		if (node.getId() != null) {
			druckTabelle(node);
			++i;
			if ((listener != null) && ((i % 100) == 0))
				listener.onProgress("Druckaufbereitung", i, max);
		}
		
		for (Tabelle tabelle: node.getChildren().values()) {
			i = processElements(tabelle, i, max);
		}
		
		return i;
	}
	
	public Tabelle createPredecessor(Tabelle item) {
		// On the clone, id and Daten are cleared and the deepest set key among key6 down to key2
		// is blanked.
		Tabelle ntab = (Tabelle) PojoHelper.createPojoClone(item);

		ntab.setId(null);
		ntab.setDaten("");
		
		if (!ntab.getKey6().isBlank()) {
			ntab.setKey6("");
			return ntab;
		}
		if (!ntab.getKey5().isBlank()) {
			ntab.setKey5("");
			return ntab;
		}
		if (!ntab.getKey4().isBlank()) {
			ntab.setKey4("");
			return ntab;
		}
		if (!ntab.getKey3().isBlank()) {
			ntab.setKey3("");
			return ntab;
		}
		if (!ntab.getKey2().isBlank()) {
			ntab.setKey2("");
			return ntab;
		}
		
		// With key2 to key6 all blank, the item is already top level and has no predecessor.
		return null;
	}
	
	/**
	 * Druckt eine Tabelle
	 * 
	 * @param tabelle
	 */
	public void druckTabelle (Tabelle tabelle) {
		int style = 12;
		if (!tabelle.getBuckr().equals(buckr.getBuckr()))
			style = 1024 + 8; // durchgestrichen für Inherit
		
		String[] keys = null;
		
		String[] daten = null;
		
		int startColKey = 0;
		// Only the deepest set key is printed. It goes in its own column, wrapped over the width
		// from that column up to column 5. For example, key3 uses column 2 and a width of 4 × 230
		// = 920.
		if ((tabelle.getKey2() == null) || tabelle.getKey2().isBlank()) {
			startColKey = 0;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey1()), getWidth(0, 5), getFont(style));
		} else if ((tabelle.getKey3() == null) || tabelle.getKey3().isBlank()) {
			startColKey = 1;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey2()), getWidth(1, 5), getFont(style));
		} else if ((tabelle.getKey4() == null) || tabelle.getKey4().isBlank()) {
			startColKey = 2;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey3()), getWidth(2, 5), getFont(style));
		} else if ((tabelle.getKey5() == null) || tabelle.getKey5().isBlank()) {
			startColKey = 3;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey4()), getWidth(3, 5), getFont(style));
		} else if ((tabelle.getKey6() == null) || tabelle.getKey6().isBlank()) {
			startColKey = 4;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey5()), getWidth(4, 5), getFont(style));
		} else {
			startColKey = 5;
			keys = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getKey6()), getWidth(5, 5), getFont(style));
		}
		// Inhalt wraps over column 6 alone, a width of 250.
		daten = B2Utils.getWrappedString2(B2Convert.withoutTrailingBlanks(tabelle.getDaten()), getWidth(6, 6), getFont(style));
		
		// Level 1 laden
		peLevel1Kopf.initialize();
		
		B2PaperElement pe = new B2PaperElement(this, col);

		// Schlüssel und Inhalt eintragen
		for (int i=0; i<Math.max(keys.length, daten.length); i++) {
			if (i<keys.length)
				pe.put(startColKey, 1, style, keys[i], 0, 0);	
			if (i<daten.length)
				pe.put(6, 1, style, daten[i], 0, 0);
			if (i==0 && !tabelle.getBuckr().equals(buckr.getBuckr()))
				pe.put(7, 1, style, tabelle.getBuckr(), 0, 0);
			pe.newLine();
		}
		pe.newLine();
		peLevel1Kopf.put(0, pe);
		peLevel1Kopf.down(pe.getTomsHeight());
		printPe(peLevel1Kopf);
		
		// Level 2 laden
		peLevel2Kopf.initialize();

		pe.initialize();
		
		String maxKey1 = B2Utils.getMaxString(tabelle.getKey1(), getWidth(1, 1), getFont(style));
		String maxKey2 = B2Utils.getMaxString(tabelle.getKey2(), getWidth(2, 2), getFont(style));
		String maxKey3 = B2Utils.getMaxString(tabelle.getKey3(), getWidth(3, 3), getFont(style));
		String maxKey4 = B2Utils.getMaxString(tabelle.getKey4(), getWidth(4, 4), getFont(style));
		String maxKey5 = B2Utils.getMaxString(tabelle.getKey5(), getWidth(5, 5), getFont(style));
		String maxKey6 = B2Utils.getMaxString(tabelle.getKey6(), getWidth(5, 5), getFont(style));
		
		pe.put(0, 1, style, maxKey1, 0, 0);
		pe.put(1, 1, style, maxKey2, 0, 0);
		pe.put(2, 1, style, maxKey3, 0, 0);
		pe.put(3, 1, style, maxKey4, 0, 0);
		pe.put(4, 1, style, maxKey5, 0, 0);
		pe.put(5, 1, style, maxKey6, 0, 0);

		if(!tabelle.getBuckr().equals(buckr.getBuckr()))
   			pe.put(7, 1, style, tabelle.getBuckr(), 0, 0);
		pe.newLine();		
		peLevel2Kopf.put(0, pe);
	}
	
	/**
	 * Sums col from index from to index to, both inclusive. For example, getWidth(2, 5) = 920.
	 */
	private int getWidth (int from, int to) {
		int w = 0;
		for (int i=from; i<=to; i++)
			w += col[i];
		return w;
	}
	
	/* (non-Javadoc)
	 * @see de.ixnovo.Kai.print.layouts.BaseLayoutDef#buildKopf(de.ixnovo.javaPrint.B2PaperElement, int)
	 */
	@Override
	protected void buildKopf(B2PaperElement pe, int level) {
		super.buildKopf(pe, level);
	
		B2PaperElement ko = new B2PaperElement(this, col);
		ko.down(-10);
		ko.setVPoint("BOX", 0, 1, 1, 0, 0);
		// The header box spans columns 0 to 7.
		ko.setVPoint("BOX", 7, 1, 1, 1, 0);
		ko.down(40);
		ko.put(0, 1, 12, "Tabelle", 0, 0);
		ko.put(1, 1, 12, "Schlüssel 1", 0, 0);
		ko.put(2, 1, 12, "Schlüssel 2", 0, 0);
		ko.put(3, 1, 12, "Schlüssel 3", 0, 0);
		ko.put(4, 1, 12, "Schlüssel 4", 0, 0);
		ko.put(5, 1, 12, "Schlüssel 5", 0, 0);	
		ko.put(6, 1, 12, "Inhalt", 0, 0);
		ko.put(7, 1, 12, "BucKr", 0, 0);
		ko.down(10);
		ko.fillBox("BOX");
		ko.down(45);
		pe.put(0, ko);
		pe.down(ko.getTomsHeight());
   	}
}
