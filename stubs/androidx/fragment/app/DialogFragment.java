// Stand-in for androidx.fragment (an AAR Maven Central does not serve): a Fragment shown in a Dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows its view (or the dialog from onCreateDialog) while it is added to the manager; closing
 * the dialog removes the fragment, removing the fragment closes the dialog.
 */
public class DialogFragment extends Fragment {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;

    private int style = STYLE_NORMAL;
    private int theme;
    private boolean cancelable = true;
    private Dialog dialog;

    public void setStyle(int style, int theme) {
        this.style = style;
        this.theme = theme;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null)
            dialog.setCancelable(cancelable);
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commit();
    }

    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        return new Dialog(getActivity(), theme);
    }

    @Override
    void viewShown(ViewGroup container) {
        Dialog d = onCreateDialog(savedState);
        if (style == STYLE_NO_TITLE)
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getView() != null)
            d.setContentView(getView());
        d.setCancelable(cancelable);
        d.setOnDismissListener((DialogInterface di) -> {
            // closed by the user: the fragment goes too
            if (dialog == di) {
                dialog = null;
                dismiss();
            }
        });
        dialog = d;
        d.show();
    }

    @Override
    void viewHidden() {
        Dialog d = dialog;
        dialog = null;
        if (d != null)
            d.dismiss();
        super.viewHidden();
    }
}
