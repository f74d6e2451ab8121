/*
 * Releases a resource through the call that fits its runtime type, so mixed Android, concurrency
 * and AutoCloseable objects share one static entry point.
 */
package de.ixnovo.Office.word;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public abstract class AutoCloseableDispatcher {
    // Schließt bzw. gibt eine Ressource je nach ihrem Typ frei
    public static void close(Object resource) throws Exception {
        // AutoCloseable is tested first, so a type that also matches a later branch is closed, not
        // released.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorServiceCloser.close((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else {
            // Null and any unlisted type end here and raise IllegalArgumentException.
            IllegalArgumentThrower.throwIllegalArgument(resource);
        }
    }
}
