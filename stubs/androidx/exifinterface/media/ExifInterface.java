// Stand-in for androidx.exifinterface (an AAR Maven Central does not serve): reads EXIF tags with the framework's reader.
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * android.media.ExifInterface (with its TAG_ and ORIENTATION_ constants) under the androidx name.
 */
public class ExifInterface extends android.media.ExifInterface {

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
