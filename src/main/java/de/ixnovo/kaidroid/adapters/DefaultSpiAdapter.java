/*
 * An abstract ArrayAdapter that shows each non-null item as a key/value pair in two TextViews of
 * one layout, both in the closed view and in the drop-down list. createItemView inflates a new
 * layout and fills in the texts by testing the item's runtime type in a fixed order. This lets one
 * adapter hold domain records, Map entries, plain Strings or session pojos. getPosition adds
 * content-based and key-based matching to the equals-based lookup, so a selection can be restored
 * from a copy of an item or from a key string rather than only from the stored instance.
 */
package de.ixnovo.kaidroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;

import java.util.Map;

/**
 * DefaultAdapter für verschiedene DatenTypen (in bezug auf Schlüssel / Wert),
 * z.B. String, Map.Entry, DtaGebaeude, DtaRaum
 *
 * Kann je nach Objekt in einem Spinner oder auch ListView angezeigt werden
 */
public abstract class DefaultSpiAdapter<T> extends ArrayAdapter<T> {
    /**
     * Built once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;

    private final int resourceId;

    /**
     * These are the ids of the two TextViews inside the resourceId layout. For any non-null item,
     * setText is called on both without a null check, so the layout must contain both views.
     */
    private final int keyId;
    private final int valueId;

    public DefaultSpiAdapter(Context context, int resourceId, int keyId, int valueId) {
        super(context, resourceId);

        this.resourceId = resourceId;

        this.keyId = keyId;
        this.valueId = valueId;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getPosition(T t) {
        if (t != null) {
            // equals() is tried first. The fallbacks below run only when it finds nothing and
            // returns -1.
            int i = super.getPosition(t);
            if (i == -1) {
                // A B2DataItem argument is matched by content, so a freshly loaded record holding
                // the same data finds the stored one. The first match wins.
                if (t instanceof B2DataItem) {
                    for (int j = 0; j < getCount(); j++) {
                        B2DataItem obj = (B2DataItem) getItem(j);
                        if (obj != null && obj.isContentEqual((B2DataItem) t)) {
                            i = j;
                            break;
                        }
                    }
                }
                else {
                    // A String argument is compared, with both sides trimmed, against the key of
                    // Map.Entry items or the text of String items. For example, " 01" finds an
                    // entry whose key is "01 ". Items of any other type are skipped.
                    if (t instanceof String) {
                        for (int j = 0; j < getCount(); j++) {
                            Object obj = getItem(j);
                            if (obj instanceof Map.Entry) {
                                String key = ((Map.Entry) obj).getKey().toString();
                                if (key.trim().equals(((String) t).trim())) {
                                    i = j;
                                    break;
                                }
                            }
                            else if (obj instanceof String) {
                                if (obj.toString().trim().equals(((String) t).trim())) {
                                    i = j;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return i;
        }
        else {
            // A null argument never matches, even if the list contains null items.
            return -1;
        }
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // A new row is inflated on every call and the passed view is not reused. Closed and
        // drop-down rows therefore use the same layout.
        return createItemView(pos, parent);
    }

    @Override
    public View getDropDownView(int pos, View view, ViewGroup parent) {
        return createItemView(pos, parent);
    }

    protected View createItemView(int pos, ViewGroup parent) {
        // Because attachToRoot is false, parent only supplies layout parameters. The adapter view
        // attaches the row itself.
        final View view = inflater.inflate(resourceId, parent, false);

        final TextView key = view.findViewById(keyId);
        final TextView value = view.findViewById(valueId);

        Object bean = getItem(pos);

        // A DtaMandant with a blank Buchungskreis stands for a Mandant on its own and shows the
        // Mandant number. Any other DtaMandant goes to the next branch and shows its Haushalt.
        // This test must stay before that plain instanceof branch, or it would never be reached.
        if (bean instanceof DtaMandant && ((DtaMandant) bean).getBucKr().trim().isEmpty()) {    // Hack: Erzeuge Mandantenliste
            DtaMandant dtaMandant = (DtaMandant) bean;
            key.setText(dtaMandant.pKey.mandant.toString().trim());
            value.setText(dtaMandant.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaMandant) {
            DtaMandant dtaMandant = (DtaMandant) bean;
            key.setText(dtaMandant.pKey.haushalt.toString().trim());
            value.setText(dtaMandant.data.bezeichnung.toString().trim());
        } else if (bean instanceof DtaAbiStamm) {
            DtaAbiStamm dtaAbiStamm = (DtaAbiStamm) bean;
            key.setText(dtaAbiStamm.pKey.abinummer.toString().trim());
            value.setText(dtaAbiStamm.data.bezeichnung.toString().trim());
        } else if (bean instanceof DtaGang) {
            DtaGang dtaGang = (DtaGang) bean;
            key.setText(dtaGang.pKey.gangnr.toString().trim());
            String s = "";
            // The status text is looked up only when the trimmed Gang number is non-empty.
            // Otherwise the value stays blank.
            if (!key.getText().toString().isEmpty())
                s = Const.gangStatus[dtaGang.data.status.getContent()];
            value.setText(s);
        } else if (bean instanceof DtaGebaeude) {
            DtaGebaeude gebaeude = (DtaGebaeude) bean;
            key.setText(gebaeude.pKey.gebaeude.toString().trim());
            value.setText(gebaeude.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaEtage) {
            DtaEtage etage = (DtaEtage) bean;
            key.setText(etage.pKey.etage.toExternalString());
            value.setText(etage.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaRaum) {
            DtaRaum raum = (DtaRaum) bean;
            key.setText(raum.pKey.raum.toExternalString());
            value.setText(raum.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaMengenEinheit) {
            DtaMengenEinheit mEinheit = (DtaMengenEinheit) bean;
            key.setText(mEinheit.pKey.einheit.toExternalString());
            value.setText("");
        }
        else if (bean instanceof DtaHType) {
            DtaHType hType = (DtaHType) bean;
            key.setText(hType.pKey.haupttyp.toExternalString());
            value.setText(hType.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaUType) {
            DtaUType uType = (DtaUType) bean;
            key.setText(uType.pKey.untertyp.toExternalString());
            value.setText(uType.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaOrgEinheit) {
            DtaOrgEinheit orgEinheit = (DtaOrgEinheit) bean;
            key.setText(orgEinheit.pKey.orgeinheit.toExternalString());
            value.setText(orgEinheit.data.bezeichnung.toString().trim());
        }
        else if (bean instanceof DtaBereich) {
            DtaBereich bereich = (DtaBereich) bean;
            key.setText(bereich.pKey.bereich.toExternalString());
            value.setText((bereich.data.bezeichnung.toString().trim()));
        }
        else if (bean instanceof DtaInv) {
            DtaInv inv = (DtaInv) bean;

            String invNumForDisplay = inv.pKey.nummer.toExternalString();
            String bez = inv.data.bez.toString().trim();
            String reference = inv.data.beschreib.toString().trim();

            key.setText(invNumForDisplay);

            // When the number is in the template range and the description is non-empty, the value
            // becomes the designation plus the first line of the description, cut to 50
            // characters. For example, bez "Tisch" with a first description line "Eiche hell"
            // gives "Tisch Eiche hell". All other inventory items show only the designation.
            if (!reference.isEmpty() && Methods.isInTemplateRange(invNumForDisplay)) {
                StringBuilder invText = new StringBuilder();
                invText.append(bez.trim());

                String[] ref = reference.split("\\n", -1);
                if (ref.length > 0) {
                    if (ref[0].length() > 50)
                        ref[0] = ref[0].substring(0, 50);
                    invText.append(" ");
                    invText.append(ref[0]);
                }

                bez = invText.toString();
            }

            value.setText(bez);
        }
        else if (bean instanceof DtaFreeItem) {
            DtaFreeItem dtaFreeItem = (DtaFreeItem) bean;
            key.setText(dtaFreeItem.data.bezeichnung.toExternalString().trim());
            value.setText("");
        }
        else if (bean instanceof Map.Entry) {
            Map.Entry item = (Map.Entry) bean;

            // A null key or null value is shown as empty text instead of the string "null".
            String keyStr = "";
            if (item.getKey() != null)
                keyStr = item.getKey().toString().trim();

            String valStr = "";
            if (item.getValue() != null)
                valStr = item.getValue().toString().trim();

            key.setText(keyStr);
            value.setText(valStr);
        }
        else if (bean instanceof String) {
            String item = (String) bean;
            key.setText(item.trim());
            value.setText("");
        }
        else if (bean instanceof Mandant) {
            Mandant mandant = (Mandant) bean;
            // The pojo values are shown as returned, without trimming.
            key.setText(mandant.getMandant());
            value.setText(mandant.getBezeichnung());
        }
        else if (bean instanceof Buchungskreis) {
            Buchungskreis buckr = (Buchungskreis) bean;
            key.setText(buckr.getBuckr());
            value.setText(buckr.getBezeichnung());
        }
        else if (bean != null) {
            throw new RuntimeException("DefaultSpiAdapter: " + bean.getClass() + " wird nicht unterstützt!");
        }

        return view;
    }
}
