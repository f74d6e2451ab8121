package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import javax.imageio.ImageIO;

public abstract class Methods2 {

    private static Font barcodeFont;

    /**
     * Fontobjekt für Barcodes zurückgeben
     *
     * @return Font
     */
    public static Font getBarcodeFont() {
        // Loaded once and cached. If the resource cannot be read, an Arial font of size 0 is
        // cached in its place.
        if (barcodeFont == null) {
            try (InputStream fontStream = Methods.class.getResourceAsStream(
                                "/font/FRE3OF9X.TTF")) {
                barcodeFont = Font.createFont(
                        Font.TRUETYPE_FONT,
                        fontStream);
            } catch (Exception ex) {
                barcodeFont = new Font("ARIAL", Font.PLAIN, 0);
            }
        }
        return barcodeFont;
    }


    /**
     * shrink the given image data to a maximum size by scaling the image. if boolean supplier
     * returns true, we abort the operation and throw an exception.
     *
     * @param b     binary image data
     * @param abort abort query; might be null
     * @return scaled raw image
     */
    public static byte[] shrinkFoto(byte[] b, BooleanSupplier abort) throws Exception {
        byte[] bb = null;
        // fotos.max-size is in KiB. The default of 1024 gives 1,048,576 bytes.
        long maxSize = Long.valueOf(B2Parameter.getInstance().get("fotos.max-size", "1024")) * 1024;
        String imageType = B2Convert.getImageFormatName(b);
        if (!"jpeg".equalsIgnoreCase(imageType) && !"png".equalsIgnoreCase(imageType))
            throw new Exception("Ungültiges Datenformat.");

        // wenn kleiner als maxSize zzgl. 1%, dann nicht bearbeiten
        if (b.length <= maxSize * 1.01) return b;

        B2Protocol.getInstance().startTimer(Level.INFO, "shrinkImage " + b.length + "->" + maxSize);
        try {
            BufferedImage sourceImage = ImageIO.read(new ByteArrayInputStream(b));
            int orientation = B2Convert.getImageOrientation(b);

            // zunächst versuche mit der geometrie das Ziel zu erreichen
            BufferedImage sourceImageLowRes = B2Convert.scaleImage(sourceImage, sourceImage.getWidth(), sourceImage.getHeight(), orientation);
            bb = B2Convert.convertImagetoByteArray(sourceImageLowRes, imageType);

            // Toleranz von ca. 10% (1 -/+ 0.1f) um maxSize
            int min = (int) (maxSize * 0.8999999985098839);
            long max = (int) (maxSize * 1.1000000014901161);
            if (bb.length > max) {
                double factor = 1.0;
                // Each pass scales down by 0.9 when too large and up by 1.1 when too small. The
                // abort supplier is checked before every pass.
                while (bb.length < min || bb.length > max) {
                    if (abort != null && abort.getAsBoolean())
                        throw new Exception("Vorgang abgebrochen.");
                    if (bb.length < min) factor = factor * 1.1000000014901161;
                    else if (bb.length > max) factor = factor * 0.8999999985098839;
                    // The factor is applied to the dimensions of the first-pass image, not to the
                    // previous attempt, so a factor above 1 would exceed the source size.
                    final int w = (int) (factor * sourceImageLowRes.getWidth());
                    final int h = (int) (factor * sourceImageLowRes.getHeight());
                    // Fehler, da Konvertierung nicht gelingt
                    if (w > sourceImageLowRes.getWidth() || h > sourceImageLowRes.getHeight())
                        throw new Exception("Konvertierung nicht möglich.");

                    // der Faktor bezieht sich immer auf das Ausgangsbild
                    bb = B2Convert.convertImagetoByteArray(B2Convert.scaleImage(sourceImageLowRes, w, h), imageType);
                    B2Protocol.getInstance().info("shrinkImage: sw=" + w + " sh=" + h + " rs=" + bb.length);
                }
            }
        } finally {
            // The timer is stopped even when an abort or conversion failure throws.
            B2Protocol.getInstance().stopTimer(Level.INFO, "shrinkImage " + b.length + "->" + maxSize);
        }
        return bb;
    }


}
