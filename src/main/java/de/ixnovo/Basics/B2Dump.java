/*
 * Renders a byte range as text dump lines of 16 bytes each. Each line shows the hex pairs in
 * groups of four beside their ISO-8859-1 and Cp273 readings.
 */
package de.ixnovo.Basics;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class B2Dump {
    private static final char[] HEXCHARS = "0123456789ABCDEF".toCharArray();

    public static String[] getDump(B2ByteBuffer bab)
    throws UnsupportedEncodingException {
        return getDump(bab.buf, bab.len);
    }
    
    public static String[] getDump(byte[] buf, int len)
    throws UnsupportedEncodingException {
        len = Math.min(len, buf.length);
        // Rounds up to whole lines: 33 bytes give 3 lines, the last holding one byte, and a len of
        // 0 gives an empty array.
        int maxZeilen = (len + 15) / 16;
        String[] dump = new String[maxZeilen];
        for (int i = 0; i < maxZeilen; i++) {
            byte[] b = get16(buf, i, len);
            dump[i] = showDumpZeile(b);
        }
        return dump;
    }
    private static byte[] get16(byte[] buf, int i, int len) {
        int offset = i * 16;
        // Only the final slice can be shorter than 16 bytes.
        int segLen = Math.min(16, len - offset);
        byte[] seg = new byte[segLen];
        System.arraycopy(buf, offset, seg, 0, segLen);
        return seg;
    }
    private static String showDumpZeile(byte[] buf)
    throws UnsupportedEncodingException {
        // Hex-Werte in 4er-Gruppen ab Spalte 0, ASCII ab Spalte 38, EBCDIC ab Spalte 57
        char[] ca = new char[73];
        String ascii = new String(buf, StandardCharsets.ISO_8859_1);
        String ebcdic = new String(buf, "Cp273");
        Arrays.fill(ca, ' ');
        
        for (int i = 0, h = 0; i < buf.length; i++) {
            char zA = ascii.charAt(i);
            // Only spaces, asterisks, letters and digits are shown as they are; everything else
            // becomes a dot.
            if (zA == ' ' || zA == '*' || Character.isLetterOrDigit(zA)) {
                ca[i + 38] = zA; 
            } else {
                ca[i + 38] = '.'; 
            }
            char zE = ebcdic.charAt(i);
            if (zE == ' ' || zE == '*' || Character.isLetterOrDigit(zE)) {
                ca[i + 57] = zE; 
            } else {
                ca[i + 57] = '.'; 
            }
            
            char[]c = zweiChars(buf[i]);
            ca[h] = c[0];
            ca[h + 1] = c[1];
            // Each byte takes two hex characters and every fourth byte is followed by a blank, so
            // four bytes fill nine columns.
            h += ((i + 1) % 4 == 0) ? 3 : 2;
        }
        
        return new String(ca);
    }
    /**
     * Gives the high nibble, then the low nibble after the shift moves it up: 0x3C yields 3 and C.
     */
    private static char[] zweiChars(byte b) {
        return new char[] {
            hexLeft(b),
            hexLeft((byte)(b << 4))
        };
    }
    private static char hexLeft(byte b) {
        int i = b;
        i = i < 0 ? i + 256: i;
        // nicht ändern, muss Byte sein
        b = (byte)i;
        // The arithmetic shift on a negative byte sign-extends, so adding 16 back gives the plain
        // high nibble: 0xC0 shifts to -4 and becomes 12, which is C.
        i = (byte)(b >> 4);
        i = i < 0 ? i + 16: i;
        return HEXCHARS[(byte)i];
    }

}
