package de.ixnovo.kaidroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Korrigiert die Bildausrichtung basierend auf den EXIF-Daten der Datei.
     */
    public static Bitmap fixOrientation(Context context, Uri uri, Bitmap bitmap) {
        if (bitmap == null) return null;

        int rotate = getExifRotation(context, uri);
        if (rotate == 0) return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);

        // Erstellt ein neues Bild mit der korrigierten Ausrichtung
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Ursprüngliches Bild freigeben, falls ein neues erzeugt wurde
        if (rotatedBitmap != bitmap) {
            bitmap.recycle();
        }

        return rotatedBitmap;
    }

    /**
     * Only the three pure rotations map to degrees. Missing tags, flipped or transposed
     * orientations, a null stream and read errors all give 0.
     */
    private static int getExifRotation(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return 0;

            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when bounds or pixels cannot be decoded. The JPEG can still exceed
     * pMAX_SIZE_BYTES if scaling stops at the 150 px floor.
     */
    public static byte[] decodeSampledBitmapToByteArray(Context context, Uri uri, final long pMAX_SIZE_BYTES)
            throws IOException {

        // --- 1. Nur Bildmaße ermitteln (ohne Bitmap zu laden) ---
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Nur Header lesen!

        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        if (originalWidth <= 0 || originalHeight <= 0) {
            return null;
        }

        // --- 2. Downsampling berechnen (inSampleSize) ---
        // Ziel: Rohdaten des Bildes (4 Byte ARGB pro Pixel) höchstens ca. 12x der Zielgröße.
        long targetPixelLimit = pMAX_SIZE_BYTES * 12L;

        int sampleSize = 1;
        // The cast to long makes the product long, so large images cannot overflow int. The loop
        // halves only while the halved size still exceeds the limit, so decoded raw data can reach
        // about four times it. Example: limit 6,000,000 and 4000x3000 gives 12,000,000 > limit, so
        // sampleSize is 2. At 2000x1500 the next check is 3,000,000, so the loop stops.
        while ((long) (originalWidth / 2) * (originalHeight / 2) * 4 > targetPixelLimit) {
            sampleSize *= 2;
            originalWidth /= 2;
            originalHeight /= 2;
        }

        // --- 3. Bild wirklich laden (mit Sample Size) ---
        options.inJustDecodeBounds = false;
        // Doubling keeps the sample size a power of two, which BitmapFactory honours exactly.
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }

        if (bitmap == null) return null;

        // --- 4. Rotation korrigieren ---
        bitmap = fixOrientation(context, uri, bitmap);

        // --- 5. Komprimieren (Schleife) ---
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 95;

        // Quality steps down by 5 from 95 to 50. After that, each pass shrinks the bitmap to 95%
        // and resets quality to 85.
        do {
            outputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

            if (outputStream.size() > pMAX_SIZE_BYTES) {
                if (quality > 50) {
                    // Erst Qualität senken
                    quality -= 5;
                } else {
                    // Bei Qualität unter 55 lohnt sich ein Downscale mehr als schlechte Qualität
                    int nextWidth = (int) (bitmap.getWidth() * 0.95);
                    int nextHeight = (int) (bitmap.getHeight() * 0.95);

                    // Bremsklotz: Wenn Bild nicht mehr größer als 150px wird, abbrechen
                    if (nextWidth <= 150 || nextHeight <= 150) break;

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true);
                    if (bitmap != scaledBitmap) {
                        bitmap.recycle();
                    }
                    bitmap = scaledBitmap;
                    quality = 85; // Qualität wieder etwas anheben, da kleiner skaliert
                }
            } else {
                break;
            }
        } while (outputStream.size() > pMAX_SIZE_BYTES && quality > 10);

        // Every bitmap here was decoded or scaled locally; only the compressed bytes leave this
        // method.
        bitmap.recycle();

        return outputStream.toByteArray();
    }
}
