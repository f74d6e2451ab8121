// Stand-in for androidx.core (an AAR Maven Central does not serve): shares files of the app through content: URIs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The provider's meta-data "android.support.FILE_PROVIDER_PATHS" names an XML file whose
 * files-path and cache-path entries give the roots that may be shared; a file under a root gets
 * the URI content://authority/root name/path below the root.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String pfad;
        try {
            pfad = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Kein Pfad für " + file, e);
        }
        Map.Entry<String, File> bester = null;
        for (Map.Entry<String, File> wurzel : wurzeln(context, authority).entrySet()) {
            String w = wurzel.getValue().getPath();
            if ((pfad.equals(w) || pfad.startsWith(w + "/"))
                    && (bester == null || w.length() > bester.getValue().getPath().length()))
                bester = wurzel;
        }
        if (bester == null)
            throw new IllegalArgumentException("Keine freigegebene Wurzel enthält " + pfad);
        String rest = pfad.substring(bester.getValue().getPath().length());
        if (rest.startsWith("/"))
            rest = rest.substring(1);
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(bester.getKey()).appendEncodedPath(Uri.encode(rest, "/")).build();
    }

    private static Map<String, File> wurzeln(Context context, String authority) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("Kein Provider für " + authority);
        Map<String, File> wurzeln = new LinkedHashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_DATA_PATHS)) {
            if (xml == null)
                throw new IllegalArgumentException("Meta-Daten " + META_DATA_PATHS + " fehlen");
            for (int typ = xml.next(); typ != XmlResourceParser.END_DOCUMENT; typ = xml.next()) {
                if (typ != XmlResourceParser.START_TAG)
                    continue;
                // Only cache-path and files-path entries become roots in this stub; external-path,
                // external-files-path, external-cache-path and external-media-path entries, which
                // androidx maps to external storage, are skipped.
                File basis = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                if (basis != null) {
                    String path = xml.getAttributeValue(null, "path");
                    File wurzel = path != null ? new File(basis, path) : basis;
                    wurzeln.put(xml.getAttributeValue(null, "name"), wurzel.getCanonicalFile());
                }
            }
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException)
                throw (IllegalArgumentException) e;
            throw new IllegalArgumentException("Pfade von " + authority + " nicht lesbar", e);
        }
        return wurzeln;
    }

    private File datei(Uri uri) throws FileNotFoundException {
        String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        // An unknown root raises FileNotFoundException here, so query returns null and delete
        // returns 0, where androidx throws IllegalArgumentException.
        File wurzel = wurzeln(getContext(), uri.getAuthority()).get(name);
        if (wurzel == null)
            throw new FileNotFoundException("Unbekannte Wurzel in " + uri);
        File datei = new File(wurzel, uri.getPath().substring(name.length() + 1));
        try {
            datei = datei.getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        if (!datei.getPath().startsWith(wurzel.getPath() + "/"))
            throw new SecurityException("Ausserhalb der Wurzel: " + uri);
        return datei;
    }

    @Override
    public boolean onCreate() {
        // androidx throws SecurityException in attachInfo when the provider is exported or does
        // not grant URI permissions; this stub checks neither.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File datei;
        try {
            datei = datei(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] spalten = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] zeile = new Object[spalten.length];
        // Requested columns other than DISPLAY_NAME and SIZE stay in the cursor with null values,
        // where androidx drops them from the result.
        for (int i = 0; i < spalten.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(spalten[i]))
                zeile[i] = datei.getName();
            else if (OpenableColumns.SIZE.equals(spalten[i]))
                zeile[i] = datei.length();
        }
        MatrixCursor cursor = new MatrixCursor(spalten, 1);
        cursor.addRow(zeile);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int punkt = name != null ? name.lastIndexOf('.') : -1;
        String typ = punkt >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(punkt + 1).toLowerCase()) : null;
        return typ != null ? typ : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(datei(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Kein Einfügen über " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Kein Ändern über " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return datei(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
