package de.ixnovo.kaidroid.misc;

import android.view.View;
import android.widget.TextView;

import de.ixnovo.DataItems.B2DataElementItem;

/**
 * Übernimmt beim Verlassen eines Eingabefelds dessen Text in das Datenelement (das meldet die
 * Änderung seinen Listenern) und zeigt den aufbereiteten Wert wieder an. Ein ungültiger Wert geht
 * an onError, das Element bleibt dann unverändert.
 */
public class TextValidator implements View.OnFocusChangeListener {
    private final B2DataElementItem item;

    public TextValidator(B2DataElementItem item) {
        this.item = item;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus || !(view instanceof TextView))
            return;
        TextView tv = (TextView) view;
        try {
            item.fromExternalString(tv.getText().toString());
            String text = item.toExternalString().trim();
            if (!text.equals(tv.getText().toString()))
                tv.setText(text);
            tv.setError(null);
            validate(view, item);
        } catch (Exception e) {
            onError(view, e);
        }
    }

    /**
     * Nach der Übernahme eines gültigen Werts.
     */
    public void validate(View view, B2DataElementItem item) {
    }

    /**
     * Der Fehler wird am Feld angezeigt.
     */
    public void onError(View view, Exception err) {
        if (view instanceof TextView)
            ((TextView) view).setError(err.getMessage() != null ? err.getMessage() : err.toString());
    }
}
