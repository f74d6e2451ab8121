/*
 * Static helpers for the Android client: showing messages through AlertDialogFragment on the main
 * thread, converting B2DataItem objects to and from byte arrays, finding and selecting spinner
 * entries, converting barcode text, and reading version, revision, device id and file names. The
 * version, id and file-name helpers read KaiDroidGlobals.context, which must be set first.
 */
package de.ixnovo.kaidroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.formatter.AlphaNumericPattern10;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.kaidroid.adapters.DefaultSpiAdapter;

public class KaiDroidMethods {

    /**
     * Logs the throwable through B2Protocol and shows the returned message with an empty title,
     * cancelable and without auto-close.
     */
    public static void showMessage(FragmentActivity pAct, Throwable pThr) {
        String msg = B2Protocol.getInstance().error(pThr).getMessage();
        showMessage(pAct, "", msg, true, 0);
    }

    /**
     * Posting to the main looper lets any thread call this; the dialog is built and shown later on
     * that thread. pWaitTime is in milliseconds, and zero keeps the dialog open.
     */
    public static void showMessage(FragmentActivity pAct, String pTitle, String pMessage, boolean pCancelable, int pWaitTime) {
        // runOnUiThread überflüssig, wenn wir schon mit Handler(Looper.getMainLooper()) arbeiten :-)
        new Handler(Looper.getMainLooper()).post(() -> {
            Bundle arg = new Bundle();
            arg.putString(AlertDialogFragment.ARG_TITLE, pTitle);
            arg.putString(AlertDialogFragment.ARG_MESSAGE, pMessage);
            arg.putInt(AlertDialogFragment.ARG_WAITTIME, pWaitTime);
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(arg);
            dialog.setCancelable(pCancelable);
            dialog.show(pAct.getSupportFragmentManager(), AlertDialogFragment.TAG);
        });
    }

    /**
     * Any exception while setting the Buchungskreis's formatter class falls back to
     * AlphaNumericPattern10.
     */
    public static void initInvNumFormatter(Buchungskreis pBuchungskreis) {
        try {
            InvNumFormatterFactory.getInstance().setFormatter(pBuchungskreis.getInvnumformatclass());
        } catch (Exception ex) {
            InvNumFormatterFactory.getInstance().setFormatter(AlphaNumericPattern10.class.getName());
        }
    }

    /**
     * Returns null for a null or empty array. The cast to T is unchecked, so a mismatched type
     * fails only where the caller uses the result.
     */
    public static <T extends B2DataItem> T createDataItemFromByteArray(byte[] array) {
        if (array == null || array.length == 0) return null;
        B2ByteBuffer buffer = new B2ByteBuffer(array.length);
        buffer.add(array);
        return (T) B2DataItem.createFromBuf(buffer);
    }

    /**
     * Schreibt ein generisches B2DataItem in ein Byte Array.
     *
     * @param sender das DataItem das geschrieben werden soll.
     * @return das Array oder null, wenn das gegebene Objekt null war.
     */
    public static byte[] writeDataItemToByteArray(Object sender) {
        if (sender instanceof B2DataItem) {
            B2DataItem item = (B2DataItem) sender;
            B2ByteBuffer buffer = new B2ByteBuffer();
            item.schreibDich(buffer);
            return buffer.buf;
        } else if (sender != null) {
            // Any non-null object that is not a B2DataItem is rejected here instead of yielding
            // null.
            throw new RuntimeException("writeDataItemToByteArray: Klasse " + sender.getClass() + " wird nicht unterstützt");
        }
        return null;
    }

    /**
     * Looks up the parent view first and searches for the spinner only inside it; the parent id
     * must resolve to a ViewGroup.
     */
    public static Spinner findSpinner(View view, int pSpinnerId, int pParentViewId) {
        return getSpinner(pSpinnerId, view.findViewById(pParentViewId));
    }

    public static Spinner findSpinner(Activity act, int pSpinnerId, int pParentViewId) {
        return getSpinner(pSpinnerId, act.findViewById(pParentViewId));
    }

    private static Spinner getSpinner(int pSpinnerId, ViewGroup vg) {
        return vg.findViewById(pSpinnerId);
    }

    /**
     * Sucht und aktiviert einen Listeneintrag in einer Spinner-Liste.
     *
     * @param spinner auf dem gesucht werden soll.
     * @param toSearch was gesucht wird.
     * @return das gefundene Item oder null.
     * @param <T> der beliebige Typ.
     */
    @SuppressWarnings("unchecked")
    public static <T> T selectItem(Spinner spinner, T toSearch) {
        // The spinner's adapter must be a DefaultSpiAdapter. An item that is not found selects the
        // first entry, e.g. searching for c in [a, b] selects and returns a; an empty adapter gets
        // index -1.
        DefaultSpiAdapter adapter = (DefaultSpiAdapter) spinner.getAdapter();
        int index = adapter.getPosition(toSearch);
        if (index < 0) {
            if (adapter.getCount() == 0) {
                index = -1;
            } else {
                index = 0;
            }
        }
        spinner.setSelection(index);
        return (T) spinner.getSelectedItem();
    }

    /**
     * Konvertiert einen übergegaben Barcode String wenn es sich um einen BarcodeType.CODE_39_FULL_ASCII
     * handelt in einen normal darstellbaren String. Zum Beispiel wird '+A' zu 'a' und '+%' zu '%'
     *
     * @param barcode Barcode zum Konvertieren
     * @return Konvierter Barcode String.
     */
    public static String convertCode39FullAscii(String barcode) {
        StringBuilder sb = new StringBuilder();
        char[] array = barcode.toCharArray();
        // Each '+' followed by another character is dropped and that character lowercased. A
        // trailing '+' stays, so X+ remains X+ and +A1 becomes a1; a null barcode throws.
        for (int i = 0; i < array.length; ) {
            char ch = array[i++];
            if (ch == '+' && i < array.length) {
                ch = Character.toLowerCase(array[i++]);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Reads versionName of this app's package; if the lookup fails, the exception message is
     * returned instead.
     */
    public static String getVersion() {
        try {
            PackageInfo pinfo = KaiDroidGlobals.context.getPackageManager().getPackageInfo(
                    KaiDroidGlobals.context.getPackageName(), 0
            );
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return e.getMessage();
        }
    }

    public static String getRevision() {
        try {
            PackageInfo pinfo = KaiDroidGlobals.context.getPackageManager().getPackageInfo(
                    KaiDroidGlobals.context.getPackageName(), 0
            );
            // API 28 and later use the long version code and older ones the int field; either way
            // a code of 42 gives r42.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return "r" + pinfo.getLongVersionCode();
            else
                return "r" + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return e.getMessage();
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String aid = android.provider.Settings.Secure.getString(KaiDroidGlobals.context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // The value is cut into chunks of four characters, uppercased and joined with '-'; a
        // 16-character value 0123456789abcdef becomes 0123-4567-89AB-CDEF.
        aid = B2Convert.fillLeft(aid, 16, '0');
        StringBuilder buf = new StringBuilder(20);
        while (!aid.isEmpty()) {
            int len = Math.min(4, aid.length());
            String part = aid.substring(0, len);
            aid = aid.substring(len);
            buf.append(part.toUpperCase()).append("-");
        }
        // Removes the trailing '-' left by the loop; the guard covers an empty value.
        if (buf.length() > 0)
            buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * Ermittelt den Dateinamen aus einem Uri.
     * @param uri Der Dateiname soll vom Uri ermittelt werden.
     * @return Dateinamen aus Uri.
     */
    public static String getFileName(Uri uri) {
        String result = null;

        // The uri must have a scheme; for content uris the provider's display name is used when
        // the query returns it.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = KaiDroidGlobals.context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        }

        // The fallback is the last path segment, e.g. /storage/docs/report.pdf gives report.pdf; a
        // path without '/' is returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }
}
