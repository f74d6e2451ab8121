/*
 * Bundles static helpers for file copying and deletion, pixel-based text wrapping, a modulo-11
 * check digit, AES encryption, raw-deflate compression, splitting on separators, map dumping and
 * deep copying, reflection access and QR images. Every AES method uses the key and IV that the
 * static initializer builds once. The B2ByteBuffer form of encryptAES writes a 4-byte length
 * prefix, and decryptAES(B2ByteBuffer) reads it back before falling back to a legacy
 * Diffie-Hellman/TriDES format. The String and B2ByteBuffer variants of encryption and compression
 * convert their input and delegate to the byte[] versions, adding Base64 for text. The wrapping
 * methods all measure widths through one lazily created FontRenderContext.
 */
package de.ixnovo.Basics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.logi.crypto.Crypto;
import org.logi.crypto.keys.CipherKey;
import org.logi.crypto.keys.DHKey;
import org.logi.crypto.modes.DecryptCBC;
import org.logi.crypto.protocols.DHKeyExNoninter;
import org.logi.crypto.sign.HashState;

/**
 * Sammlung von &ouml;ffentlichen Hilfsfunktionen in einer
 * abstrakten Klasse
 */
public abstract class B2Utils
{
	/**
	 * Built on first use by getFontRenderContext and reused for every width measurement. A null
	 * transform means the identity transform, and antialiasing and fractional metrics are off.
	 */
	private static FontRenderContext fontRenderContext = null;

	/**
	 * Resolved once at class load from the java.io.tmpdir property, so later changes to that
	 * property are not seen.
	 */
	public static final File TMPDIR = new File(System.getProperty("java.io.tmpdir"));
		
	/**
	 * Copies without any accept or ignore filter.
	 */
	public static boolean copyFile(String source, String target)
	{
		return copyFile(source, target, null, null);
	}
	
	/**
	 * Kopiert eine Datei bzw. ein Verzeichnis von Quelle auf Ziel
	 * 
	 * @param source Quelle
	 * @param target Ziel
	 * @param ignoreFilter Zu ignorierende Dateien, Verzeichnisse z.B. "*.tmp;*.log;info"
	 * @return true/false
	 */
	public static boolean copyFile(String source, String target, String[] acceptFilter, String[] ignoreFilter)
	{
		B2Protocol.getInstance().info("Copy File: " + source + " -> " + target);
		File fromFile = new File(source);
		// A missing source is logged and reported as false, and nothing is created at the target.
		if( !fromFile.exists() )
		{
			B2Protocol.getInstance().severe("File not found: " + fromFile.getAbsolutePath());
			return false;
		}
        File toFile = new File(target);
        // The same filter is passed down at every level of recursion. Directory listings use it,
        // so excluded names are neither copied nor descended into.
        B2FilenameFilter fnf = new B2FilenameFilter(acceptFilter, ignoreFilter);
        try
        {
            if (fromFile.isDirectory())
            {
                // The results of mkdirs and of the recursive calls are not checked, so this branch
                // returns true once the listing has been walked.
                toFile.mkdirs();
                // If list returns null, for example on an I/O error, the loop throws and the outer
                // catch turns that into false.
                String[] content = fromFile.list(fnf);
                for (int i = 0; i < content.length; i++)
                    copyFile(fromFile.getAbsolutePath() + "/" + content[i],
                    		toFile.getAbsolutePath() + "/" + content[i], acceptFilter, ignoreFilter);
                return true;
            }
            else
            {
            	// A single file is checked against the filter with its parent directory, and a
            	// rejected file gives false.
            	if( fnf.accept(fromFile.getParentFile(), fromFile.getName()) )
            	{
            		FileInputStream fis = new FileInputStream(fromFile);
            		try
            		{
            			// copyStream closes both streams itself. The catch closes fis only for the
            			// case where the FileOutputStream cannot be opened and copyStream never
            			// runs.
            			copyStream(fis, new FileOutputStream(toFile));
            		}
            		catch (IOException e)
            		{
            			fis.close();
            			throw e;
            		}
            		// The timestamp is set only after copyStream has closed the output, so a later
            		// write cannot overwrite it.
            		toFile.setLastModified(fromFile.lastModified());
            		return true;
            	}
            	else
            		return false;
            }
        }
        catch (Exception sql)
        {
        	// Any failure is logged at info level, not severe, and reported as false.
        	B2Protocol.getInstance().info("CopyFile: " + sql.getMessage());
        	return false;
        }
	}

	/**
	 * Kopiert Daten von inputStream nach outputStream
	 * 
	 * @param inputStream
	 * 							Datenquelle
	 * @param outputStream
	 * 							Datenziel
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
        // Copies in 512-byte chunks until read returns -1. The finally block closes both streams
        // even on error, output first, so callers must not use either stream afterwards.
        try
        {
            byte[] buff = new byte[512];
            int c;
            while (true)
            {
                c = inputStream.read(buff);
                if (c == -1) break;
                outputStream.write(buff, 0, c);
            }
        }
        finally
        {
            outputStream.close();
    	    inputStream.close();
        }		
	}

	/**
	 * Deletes depth-first and works on plain files too, where isDirectory is false. It stops at
	 * the first child that cannot be deleted and returns false, leaving the remaining entries in
	 * place.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
					return false;
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	public static boolean deleteDir(String dirname)
	{
		return deleteDir(new File(dirname));
	}
	
	private static FontRenderContext getFontRenderContext()
	{
		if( fontRenderContext == null)
			fontRenderContext = new FontRenderContext((AffineTransform)null, false, false);
		return fontRenderContext;
	}
	
	/**
	 * Returns the string's bounding width in pixels, truncated to int. All wrapping and truncation
	 * methods below compare this value against maxlen.
	 */
	public static int getStringExtent(String s, Font f)
	{
		return (int)f.getStringBounds(s, getFontRenderContext()).getWidth();
	}

	/**
	 * Weights for modulo11, aligned to the right end of the input. A 6-digit input uses the last
	 * six weights 7,6,5,4,3,2.
	 */
	private static int[] mod11mult = new int[] { 7, 6, 5, 4, 3, 2, 7, 6, 5, 4, 3, 2 };
	
	// ----------------------------------------------------------------------------------------------------
	
	private static void addWrappedWordParts(ArrayList<String> list, String word,
			int maxlen, Font f)
	{
		// Greedily splits one word into pieces that each fit maxlen, adding characters while the
		// measured width still fits. Each piece starts with one character taken unmeasured, so a
		// single glyph wider than maxlen still forms a piece and the loop always advances. An
		// empty word adds nothing.
		int i = 0;
		if( word.length() == 0 ) return;
		String l1 = word.charAt(i++) + "";
		while (i < word.length())
		{
			if (getStringExtent(l1 + word.charAt(i), f) <= maxlen)
				l1 += word.charAt(i);
			else
			{
				list.add(l1);
				l1 = word.charAt(i) + "";
			}
			i++;
		}
		if( l1.length() > 0 ) list.add(l1);
	}
		
	/**
	 * Greedy word wrap that, unlike getWrappedString, breaks a word wider than maxlen into
	 * character pieces. For example, if "aa bb" fits but "aa bb cc" does not, "aa bb" is emitted
	 * and "cc" is retried on a fresh line.
	 */
	public static String[] getWrappedString2(String text, int maxlen, Font f)
	{
		ArrayList<String> list = new ArrayList<>();
		// String.split drops trailing empty tokens, so text made only of spaces, such as " ",
		// gives length 0 and yields one empty line. An input of "" gives one empty token instead.
		String[] split = text.split(" ");
		if (split.length == 0) 
		{
			list.add("");
			return list.toArray(new String[0]);
		}
		String ln = "";
		String space = "";
		int cnt = 0;
		while (cnt < split.length)
		{
			if (getStringExtent(ln + space + split[cnt], f) <= maxlen)
			{
				ln += space + split[cnt];
				// The separator stays empty while the line is still empty, so empty tokens from
				// double spaces do not put a leading blank on a line.
				space = ln.length() == 0 ? "" : " ";
			}
			else if( ln.length() == 0 )
			{
				// A word too wide on an empty line is emitted entirely as pieces, and its last
				// piece is not kept open, so the next word starts a new line.
				addWrappedWordParts(list, split[cnt], maxlen, f);
				ln = "";
				space = "";
			}
			else
			{
				// Das aktuelle Wort wird in der neuen Zeile erneut geprüft
				list.add(ln);
				ln = "";
				space = "";
				// Skipping cnt++ retries the same word on the now empty line. There it either fits
				// or is split, so the loop cannot repeat forever.
				continue;
			}
			cnt++;
		}
		if (ln.length() > 0)
			list.add(ln);
		return (String[]) list.toArray(new String[0]);
	}
	
	public static String[] getWrappedString(String text, int maxlen, Font f)
	{
		return getWrappedString(text, maxlen, f, null);
	}

	/**
	 * Es wird ein String in gleich große Zeilen mit der maximal möglichen Länge umgebrochen
	 * @param text Der zu bearbeitende Text
	 * @param maxlen Die Maximal verwendbare Pixelbreite
	 * @param f Die Schriftart
	 * @param extendedLine Wenn null, dann Bildung von Zeile mit gleicher Anzahl Buchstaben gleicher Breite
	 * Sonst wird der String bis zu einer Länge von maxlen-breite(extendedLine) aufgefüllt und textextendedLine angehängt
	 * @return
	 */
	public static String[] getWrappedString(String text, int maxlen, Font f, String extendedLine)
	{
		// With extendedLine null, this does a plain greedy word wrap. Otherwise it returns one
		// line truncated to fit, with extendedLine appended. A null text gives one empty line.
		String ln = "";
		int cnt = 0;
		if( text == null ) return new String[]{""};
		if( extendedLine == null )
		{
			ArrayList<String> list = new ArrayList<>();			
			String[] split = text.split(" ");
			if (split.length == 0) ln = "";
			else ln = split[cnt++];
			while (cnt < split.length)
			{
				if (getStringExtent(ln + " " + split[cnt], f) <= maxlen) ln += " " + split[cnt];
				else
				{
					list.add(ln);
					ln = split[cnt];
				}
				cnt++;
			}
			// The last line is always added, so the result has at least one element, and " "
			// yields a single "".
			list.add(ln);
			return (String[]) list.toArray(new String[0]);
		}
		else if( getStringExtent(text, f) > maxlen )
		{
			// The character budget is estimated proportionally, not measured. For example, 40 text
			// characters plus a 3-character extendedLine at 430 px with maxlen 200 give
			// 43*200/430-3 = 17, so the first 17 characters are followed by extendedLine. The
			// minus 3 reserves extra room.
			int strLen = getStringExtent(text + extendedLine, f);
			int len = (text.length() + extendedLine.length()) * maxlen / strLen - 3;
			if( len <= 0 ) return new String[]{""};
			// Text can be wider than maxlen yet shorter than the estimate when its glyphs are
			// wider than those of extendedLine, so then it is kept whole.
			if( text.length() < len ) return new String[]{text + extendedLine};
			return new String[]{text.substring(0, len) + extendedLine};
		}
		else
			return new String[]{text};				
	}

	/**
	 * Es wird versucht einen Textstring in eine bestimmte Länge (in Pixeln) zu wandeln
	 * @param text Der zu bearbeitende Text
	 * @param maxlen Die Maximal verwendbare (Pixel-)Breite
	 * @param f Die Schriftart
	 * @return
	 */
	public static String getMaxString(String text, int maxlen, Font f)
	{
		// Removes characters from the end one at a time, re-measuring each time, until the text
		// fits. The result can become empty, and nothing is appended to mark the cut.
		StringBuilder ln = new StringBuilder(text);
		int cnt = text.length(); 
		while (cnt > 0 && getStringExtent(ln.toString(), f) > maxlen) ln.deleteCharAt(--cnt);
		return ln.toString();
	}
	
	public static String modulo11(String ident)
	{
		// Builds a weighted digit sum with right-aligned weights. Remainders 0 and 1 map to "0",
		// and any other r gives 11-r, so the result is always one digit from 0 to 9. For "12", the
		// weights 3,2 give 3+4=7, 7%11=7 and 11-7=4, so the result is "4". Input longer than 12
		// characters indexes before the weight array and throws. Character.digit returns -1 for
		// non-digits, which enters the sum.
		int sum = 0;
		int i = -1;
		char[] c = ident.toCharArray();
		while (++i < c.length)
			sum += Character.digit(c[i], 10) * mod11mult[mod11mult.length - c.length + i];
		int r = sum % 11;
		if (r < 2) r = 0; else
		r = 11 - r;
		return r + "";	
	}

    /**
     * Shared by every AES method and set once in the static block below. Changing the derivation
     * makes previously encrypted data unreadable.
     */
    private static final SecretKey sk;
    private static final IvParameterSpec iv;
    
    static
    {
    	// The key is the first 16 bytes of the SHA-256 of a fixed text, or fixed fallback bytes if
    	// SHA-256 is unavailable. Those same 16 bytes are also used as the IV.
    	String tx = "examplesoft!!!";
    	byte[] key = tx.getBytes(StandardCharsets.UTF_8);
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			key = sha.digest(key);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			key = "examplesoftexamplesoft".getBytes(StandardCharsets.UTF_8);
		}
	    // Truncating to 16 bytes gives an AES-128 key and a full 16-byte IV for the 16-byte AES
	    // block.
	    key = Arrays.copyOf(key, 16);
	    sk = new SecretKeySpec(key, "AES");
	    iv = new IvParameterSpec(key);
    }

    /**
     * Verschlüsselt ein ByteArray mit AES/CBC/PKCS5Padding
     * @param data
     * @return
     */
	public static byte[] encryptAES(byte[] data)
	{
	    // A new Cipher is created on each call, so concurrent callers share no cipher state. PKCS5
	    // padding always adds bytes, so 20 bytes encrypt to 32 and 16 bytes encrypt to 32. Every
	    // checked failure is wrapped in a RuntimeException.
	    try
	    {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
		    return cipher.doFinal(data);
	    }
		catch (Exception e)
	    {
			throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Verschlüsselt einen String mit AES/CBC/PKCS5Padding
	 * @param data
	 * @return
	 */
	public static String encryptAES(String data)
	{
		// Encodes as UTF-8 and returns Base64 text, and decryptAES(String) reverses both steps.
		byte[] ret = encryptAES(data.getBytes(StandardCharsets.UTF_8));
		return B2Base64.byteArrayToBase64(ret);
	}
	
    /**
     * Entschlüsselt ein ByteArray
     * @param enc
     * @return
     */
	public static byte[] decryptAES(byte[] enc)
	{
	    try
	    {
			// Tries CBC with the fixed IV first. On any failure it retries with plain "AES", using
			// the provider's default mode and padding with the key alone.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.DECRYPT_MODE, sk, iv);
		    return cipher.doFinal(enc);
	    }
		catch (Exception e)
	    {
			try
			{
				Cipher cipher = Cipher.getInstance("AES");
			    cipher.init(Cipher.DECRYPT_MODE, sk);
			    return cipher.doFinal(enc);
			}
			catch (Exception ex)
			{
			}
			// When the fallback also fails, its exception is discarded and the first CBC failure
			// becomes the cause.
			throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Entschlüsselt einen String
	 * @param data
	 * @return
	 */
	public static String decryptAES(String data)
	{
		// Reverses encryptAES(String): Base64 decoding, decryption, then UTF-8 decoding.
		byte[] arr = B2Base64.base64ToByteArray(data);
		return new String(decryptAES(arr), StandardCharsets.UTF_8);
	}

	/**
	 * Verschlüsselt einen ByteBuffer
	 * @param data Der zu verschlüsselnde ByteBuffer
	 * @return
	 */
	public static B2ByteBuffer encryptAES(B2ByteBuffer data)
	{
	    try
	    {
			// Encrypts only the first data.len bytes of data.buf. The result is a 4-byte
			// ciphertext length followed by the ciphertext, which is the layout
			// decryptAES(B2ByteBuffer) expects.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
		    byte[] res = cipher.doFinal(data.buf, 0, data.len);
		    B2ByteBuffer ret = new B2ByteBuffer();
		    ret.init();
		    ret.add(res.length, 4);
		    ret.add(res);
		    return ret;
	    }
		catch (Exception e)
	    {
			throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Entschlüsselt einen ByteBuffer, zuerst wird mit dem AES/CBC/PKCS5Padding-Verfahren entschlüsselt, bei Fehler
	 * wird versucht mit dem AES-Verfahren zu entschlüsseln, bei Fehler wird mit dem alten Verfahren entschlüsselt
	 * @param data Der zu entschlüsselnde B2ByteBuffer
	 * @return
	 */
	public static B2ByteBuffer decryptAES(B2ByteBuffer data)
	{
	    try
	    {
			// The length prefix is read from index 0, but the ciphertext is read from
			// data.position after it is advanced by 4. This only lines up when position is 0 on
			// entry.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    cipher.init(Cipher.DECRYPT_MODE, sk, iv);
		    byte lens[] = new byte[4];
			System.arraycopy(data.buf, 0, lens, 0, lens.length);
			int len = B2Convert.toInt(lens, lens.length);
			// This moves the caller's buffer position. oldDecrypt reads from index 0 regardless,
			// so the shift does not affect that fallback.
			data.position += lens.length;
			B2ByteBuffer ret = new B2ByteBuffer();
			try
			{
			    ret.add(cipher.doFinal(data.buf, data.position, len));
			}
			catch (Exception e)
			{
			    // Inner fallback to the provider's default AES mode without an IV. If this also
			    // fails, control reaches the outer catch and the legacy format is tried.
			    Cipher ci = Cipher.getInstance("AES");
			    ci.init(Cipher.DECRYPT_MODE, sk);
			    ret.add(ci.doFinal(data.buf, data.position, len));
			}
		    return ret;
	    }
		catch (Exception e)
	    {
			// Any failure in the AES paths, including a corrupt length prefix, leads to the legacy
			// decoder, and only the legacy error is propagated.
			try
			{
				return oldDecrypt(data);
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
	    }
	}

	/**
	 * Entschlüsselt einen ByteBuffer nach dem alten Verfahren
	 * 
	 * @param data
	 * @return
	 */
	private static B2ByteBuffer oldDecrypt(B2ByteBuffer data)
	{
		// Decodes the legacy layout: an optional FF FF marker, then length fields for the
		// plaintext length, an encrypted key block, a hash and the payload, each field followed by
		// its data. The key block is decrypted with a session key from A and A's public part and
		// is parsed as a DHKey. That key decrypts the payload together with B, and if the hash
		// does not match, it tries again together with A.
		Crypto.initRandom();
		DHKey A = new DHKey("eConnect", "examplesoft", "SHA1", 512);
		DHKey B = new DHKey(512);
		HashState halt = HashState.create("SHA1");
		byte[] bbuf = data.buf;
		int pos = 0;
		int count = 2;
		// Two bytes of -1, which is 0xFF, mark the 4-byte length variant whose fields start at
		// offset 2. Otherwise the length fields are 2 bytes long starting at offset 0.
		if( bbuf[0] == -1 && bbuf[1] == -1 )
		{
			count = 4;
			pos = 2;
		}
		byte[] lens = new byte[count];
		int i = 0;
		while (i < count)
			lens[i++] = data.buf[pos++];
		// hallen is the plaintext length. It limits both the hashed bytes and the returned length,
		// because CBC output can be longer.
		int hallen = B2Convert.toInt(lens, lens.length);
		i = 0;
		while (i < count)
			lens[i++] = data.buf[pos++];
		int dsalen = B2Convert.toInt(lens, lens.length);
		byte[] dsA = new byte[dsalen];
		System.arraycopy(data.buf, pos, dsA, 0, dsalen);
		pos += dsalen;
		CipherKey ks = (CipherKey) new DHKeyExNoninter(A, A.getPublic(), "TriDESKey").sessionKey();
		DecryptCBC dks = new DecryptCBC(ks);
		byte[] dsa = dks.decrypt(dsA, 0, dsalen);
		i = 0;
		while (i < count) lens[i++] = data.buf[pos++];
		int daslen = B2Convert.toInt(lens, lens.length);
		byte[] dasA = new byte[daslen];
		System.arraycopy(data.buf, pos, dasA, 0, daslen);
		pos += daslen;
		i = 0;
		while (i < count) lens[i++] = data.buf[pos++];
		int alen = B2Convert.toInt(lens, lens.length);
		byte[] aA = new byte[alen];
		System.arraycopy(data.buf, pos, aA, 0, alen);
		// Converts the decrypted key block to text using the platform default charset, which
		// setCharset can change.
		DHKey dsaKey = (DHKey) DHKey.fromString(new String(dsa));
		CipherKey k = (CipherKey) new DHKeyExNoninter(B, dsaKey, "TriDESKey").sessionKey();
		DecryptCBC dk = new DecryptCBC(k);
		byte[] a = dk.decrypt(aA, 0, alen);
		halt.reset();
		halt.update(a, 0, hallen);
		byte[] ha = halt.calculate().getBytes();
		// The stored hash field is compared directly to the hash of the first hallen decrypted
		// bytes. A second mismatch after retrying with A is fatal.
		if (!Arrays.equals(ha, dasA))
		{
			k = (CipherKey) new DHKeyExNoninter(A, dsaKey, "TriDESKey").sessionKey();
			dk = new DecryptCBC(k);
			a = dk.decrypt(aA, 0, alen);
			halt.reset();
			halt.update(a, 0, hallen);
			ha = halt.calculate().getBytes();
			if (!Arrays.equals(ha, dasA))
				throw new RuntimeException("Fehler bei Nachrichten-Entschlüsselung");
		}
		B2ByteBuffer ret = new B2ByteBuffer();
		ret.add(a);
		// After len is reset to hallen, which cuts off bytes past the plaintext, eight blanks are
		// added.
		ret.len = hallen;
		ret.add("        ");
		return ret;
	}
	
	/**
	 * Verschlüsselt einen Eingabestream, hängt an jede Zeile \r\n an, leitet die Zeilen in den Ausgabestream
	 * Zeilen, die mit # beginnen, werden ignoriert 
	 * @param is Eingabestream
	 * @param os Ausgabestream
	 * @throws IOException
	 */
	public static void cryptStream(InputStream is, OutputStream os) throws IOException
	{
		// Lines are decoded with the default charset. Reading stops at the first point where
		// ready() reports no data, then comments are skipped and each kept line gets CRLF. The
		// reader, and with it is, is closed, but os is left open.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		B2ByteBuffer lines = new B2ByteBuffer(32767);
		while (rd.ready())
		{
			String line = rd.readLine();
			if (line == null) break;
			if (!line.startsWith("#")) lines.add(line + "\r\n");
		}
		rd.close();
		// Writes the length-prefixed layout from encryptAES(B2ByteBuffer), which decryptStream
		// feeds back through decryptAES.
		B2ByteBuffer buf = encryptAES(lines);
		os.write(buf.buf, 0, buf.len);
	}
	
	/**
	 * Entschlüsselt Eingabestream und leitet das Ergebnis in den Ausgabestream
	 * @param is Eingabestream
	 * @param os Ausgabestream
	 * @throws IOException
	 */
	public static void decryptStream(InputStream is, OutputStream os) throws IOException
	{
		B2ByteBuffer data = new B2ByteBuffer();
		// Reads in 32 KB chunks while available() reports data, so it relies on a stream that
		// reports its remaining bytes, such as a file. Neither stream is closed here, but os is
		// flushed.
		while (is.available() > 0)
		{
			byte[] buf = new byte[32768];
			data.add(buf, is.read(buf));
		}
		B2ByteBuffer buf = decryptAES(data);
		os.write(buf.buf, 0, buf.len);
		os.flush();
	}
	
	/**
	 * Prüft, ob ein String ein gültiger Identifier ist, d.h. mit einem Buchstaben beginnt, der Rest muss aus Buchstaben
	 * oder Ziffern bestehen
	 * @param expr Der zu prüfende String
	 * @return
	 */
	public static boolean isValidIdentifier(String expr)
	{
		// Rejects empty input or a non-letter start. Character.isLetter accepts any Unicode
		// letter, so "ä1" is valid while "_x" and "1a" are not.
		char[] chars = expr.toCharArray();
		if( chars.length == 0 || !Character.isLetter(chars[0])) return false;
		for(int i = 1; i < expr.length(); i++)
			if( !Character.isLetterOrDigit(chars[i]) ) return false;
		return true;
	}

	public static String md5(String name)
	{
		// Returns the Base64 of the MD5 digest. If the algorithm is unavailable, the error is
		// logged and the input is returned unchanged.
		try
		{
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    digest.update(name.getBytes(StandardCharsets.UTF_8));
		    String answer = new String(B2Base64.byteArrayToBase64(digest.digest()));
		    return answer;
		}
		catch (NoSuchAlgorithmException e)
		{
			B2Protocol.getInstance().error(e);
		}
		return name;
	}

	public static String sha256(String name)
	{
		// Same scheme as md5 but with SHA-256, including returning the input unchanged if the
		// algorithm is unavailable.
		try
		{
		    MessageDigest digest = MessageDigest.getInstance("SHA-256");
		    digest.update(name.getBytes(StandardCharsets.UTF_8));
		    String answer = new String(B2Base64.byteArrayToBase64(digest.digest()));
		    return answer;
		}
		catch (NoSuchAlgorithmException e)
		{
			B2Protocol.getInstance().error(e);
		}
		return name;
	}

	public static String crypt(String name, int maxLen)
	{
		if( name == null ) return "";
		// Trimming and uppercasing before hashing make inputs that differ only in case or
		// surrounding blanks match. The Base64 result is uppercased and cut to maxLen, and a
		// negative maxLen throws.
		String ret = md5(name.toString().trim().toUpperCase()).toUpperCase();
		if( ret.length() > maxLen ) ret = ret.substring(0, maxLen);
		return ret;
	}
	
	public static String cryptWithSha256(String name, int maxLen)
	{
		if( name == null ) return "";
		// Same normalization as crypt, applied to the SHA-256 Base64.
		String ret = sha256(name.toString().trim().toUpperCase()).toUpperCase();
		if( ret.length() > maxLen ) ret = ret.substring(0, maxLen);
		return ret;
	}

	public static byte[] compress(byte[] data)
	{
		B2Protocol.getInstance().fine("compress input: " + data.length + " bytes");
		byte[] ret = null;
		// Uses raw deflate with nowrap=true, so there is no zlib header or checksum, and
		// decompress must use a nowrap Inflater to match. Output is drained in 64 KB chunks until
		// finished.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		byte[] buf = new byte[65536];
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length)) 
		{
			while (!deflater.finished()) 
			{
				int byteCount = deflater.deflate(buf);
				outputStream.write(buf, 0, byteCount);
			}

			deflater.end();
			ret = outputStream.toByteArray();
			B2Protocol.getInstance().fine("compress output: " + ret.length + " bytes");
		}
		catch (IOException e)
		{
		}
		return ret;
	}

	public static B2ByteBuffer compress(B2ByteBuffer data) 
	{
		try
		{
			// Only the first len bytes are compressed, and the result is a new buffer.
			byte[] arr = new byte[data.len];
			System.arraycopy(data.buf, 0, arr, 0, arr.length);
			B2ByteBuffer ret = new B2ByteBuffer(0);
			ret.add(compress(arr));
			return ret;
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(e);
		}
	}
	
	public static String compress(String s)
	{
		// Trailing blanks are removed first. An empty result returns "" without compressing, and
		// decompress maps "" back to "".
		s = B2Convert.withoutTrailingBlanks(s);
		if( s.length() > 0)
		{
			byte[] val = compress(s.getBytes(StandardCharsets.UTF_8));
			return B2Base64.byteArrayToBase64(val);
		}
		return "";
	}
	
	public static byte[] decompress(byte[] compressedData) throws DataFormatException
	{
		// nowrap matches compress. Each chunk is appended by reallocating the output array. The
		// loop stops when inflate returns 0, either at the end of the stream or when input is
		// exhausted, so truncated input yields partial data without an exception.
		Inflater inflater = new Inflater(true);
		try
		{
		inflater.setInput(compressedData, 0, compressedData.length);

		byte[] output = new byte[0];
		while (true) 
	    {
	    	byte[] buf = new byte[65536];
	      	int count = inflater.inflate(buf);
	      	if (count <= 0) break;
            byte[] output2 = new byte[output.length + count];
            System.arraycopy(output, 0, output2, 0, output.length);
            System.arraycopy(buf, 0, output2, output.length, count);
            output = output2;
	    }

		return output;
		}
		finally
		{
			// Releases the Inflater's native resources on every path, including
			// DataFormatException.
			inflater.end();
		}
	}

	public static B2ByteBuffer decompress(B2ByteBuffer data) 
	{
		try
		{
			byte[] arr = new byte[data.len];
			System.arraycopy(data.buf, 0, arr, 0, arr.length);
			B2ByteBuffer ret = new B2ByteBuffer(0);
			ret.add(decompress(arr));
			return ret;
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(e);
		}
	}
	
	public static String decompress(String compressedData)
	{
		try
		{
			// Surrounding whitespace is trimmed before Base64 decoding. An
			// IllegalArgumentException is logged with the input, rethrown, and then wrapped like
			// every other failure by the outer catch.
			compressedData = compressedData.trim();
			B2Protocol.getInstance().fine("decompress input: " + compressedData.length() + " bytes");
			String ret = "";
			if (compressedData.length() > 0)
			{
				try
				{
					byte[] ba = B2Base64.base64ToByteArray(compressedData);
					byte[] bb = decompress(ba);
					ret = new String(bb, 0, bb.length, StandardCharsets.UTF_8);
				}
				catch (IllegalArgumentException e)
				{
					B2Protocol.getInstance().severe(e.getMessage() + ": >" + compressedData + "<");
					throw e;
				}
			}
			B2Protocol.getInstance().fine("decompress output: " + ret.length() + " bytes");
			return ret;
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(e);
		}
	}

	public static String[] split(String str)
	{
		// Uses ';' as separator with no limit.
		return split(str, -1);
	}

	public static String[] split(String str, int limit)
	{
		return split(str, ';', limit);
	}

	public static String[] split(String str, char sep, int limit)
	{
		ArrayList<String> list = new ArrayList<>();
		// A limit of n>0 gives at most n parts, with the last holding the rest, so "a;b;c" with
		// limit 2 gives "a" and "b;c". Limit 0 returns the whole string as one part. A negative
		// limit caps parts at str.length(), which every separator already fits within.
		if (limit < 0) limit = str.length();
		else limit--;
		int oldpos = 0;
		int pos = str.indexOf(sep);
		while (pos >= 0 && oldpos < str.length() && list.size() < limit)
		{
			list.add(str.substring(oldpos, pos));
			oldpos = pos + 1;
			pos = str.indexOf(sep, oldpos);
		}
		// Unlike String.split, trailing empty parts are kept, so "a;b;" gives "a", "b" and "", and
		// "" gives one empty part.
		if (oldpos <= str.length())
			list.add(str.substring(oldpos, str.length()));
		return (String[]) list.toArray(new String[0]);
	}

	public static void dumpMap(String comment, Map<?, ?> map)
	{
		// Uses numeric level 100, converted by B2Protocol.convertBTF2JavaLogLevel.
		dumpMap(100, comment, map);
	}

	public static void dumpMap(int level, String comment, Map<?, ?> map)
	{
		dumpMap(B2Protocol.convertBTF2JavaLogLevel(level), comment, map);
	}
	
	public static void dumpMap(Level level, String comment, Map<?, ?> map)
	{
		// Iterates only when the level is shown. Each entry is logged with its key's class name,
		// and null values print as "(null)", but a null key throws.
		if( B2Protocol.getInstance().showLevel(level) )
		{
			Set<?> st = map.keySet();
			Iterator<?> it = st.iterator();
			while (it.hasNext())
			{
				Object key = it.next();
				Object val = map.get(key);
				String value = val == null ? "(null)" : val.toString();
				B2Protocol.getInstance().log(level, comment + ": (" + key.getClass().getName() + ") >" + key.toString() + "< = >" + value + "<");
			}
		}
	}
	
	public static Map<?, ?> deepCopyMap(Map<?, ?> map) throws CloneNotSupportedException,
			IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException
	{
		// Creates the copy with the source's no-arg constructor, so a map class without a public
		// one fails. A TreeMap copy uses natural ordering instead of the source comparator.
		Map<Object, Object> ret = (Map<Object, Object>) map.getClass()
				.getDeclaredConstructor().newInstance();
		Set<?> st = map.keySet();
		Iterator<?> it = st.iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			Object val = map.get(key);
			// Nested maps are copied recursively, Iterable values are rejected, and null, String
			// and Number values are shared, not copied. Cloneable values are copied via a public
			// clone() found by reflection, and any other value fails the whole copy.
			if (val instanceof Map<?,?>)
			{
				Map<?, ?> copy = deepCopyMap((Map<?, ?>) val);
				ret.put(key, copy);
			}
			else if (val instanceof Iterable)
			{
				throw new IllegalArgumentException("deepCopyMap(Iterable) not supported.");
			}
			else if (val == null || val instanceof String || val instanceof Number)
			{
				ret.put(key, val);
			}
			else if (val instanceof Cloneable)
			{
				Method cm = val.getClass().getMethod("clone");
				Object copy = cm.invoke(val);
				ret.put(key, copy);
			}
			else
				throw new CloneNotSupportedException();
		}
		return ret;
	}
	
	public static long getProcessID()
	{
		// The RuntimeMXBean name is taken as "pid@host", and the part before '@' is parsed. Any
		// parse failure is logged and returns -1.
		final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		try
		{
			// get jvm's pid
			final String jvm = runtime.getName();
			return Long.valueOf(jvm.split("@")[0]);

		}
		catch (Exception e)
		{
			B2Protocol.getInstance().severe("getProcessID(): " + e.getMessage());
			return -1;
		}
	}
	
	public static Charset getCharset(String charsetname) 
    {
        // Linear, case-sensitive scan over display names and aliases of all available charsets,
        // returning null when nothing matches.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
    
        for (Charset charset : charsets.values()) {
            if (charset.displayName().equals(charsetname))
                return charset;
            
            Set aliases = charset.aliases();
            Iterator it = aliases.iterator();
            while (it.hasNext()) {
                String alias = (String)it.next();
                
                if (alias.equals(charsetname))
                    return charset;
            }
        }
        return null;
    }
	
	public static void setCharset(Charset charset)
			throws IllegalAccessException, NoSuchFieldException
	{
		// Fatal mode: a SecurityException is rethrown.
		setCharset(charset, true);
	}
	
	public static void setCharset(Charset charset, boolean fatal) throws IllegalAccessException, NoSuchFieldException
	{
		try
		{
	        // Overwrites the cached default charset in Charset through reflection, trying two
	        // field names, then updates file.encoding. Only SecurityException obeys fatal, while
	        // missing-field, access and setAccessible errors always propagate.
	        Field charset_field = null;
	        try 
	        {
	             charset_field = Charset.class.getDeclaredField( "defaultCharset");
	        }
	        catch (NoSuchFieldException e)
	        {
		        charset_field = Charset.class.getDeclaredField( "DEFAULT_CHARSET" );
	        }
	        charset_field.setAccessible( true );
	        charset_field.set( null, charset );
	        System.setProperty("file.encoding", Charset.defaultCharset().displayName());
		}
		catch (SecurityException e) 
		{
			if( fatal)
				throw e;
			else
				B2Protocol.getInstance().error(e);
		}		
	}
	
	public static Throwable getCause(Throwable e)
	{
		// Walks the cause chain to its root, returning e itself when it has no cause. The
		// self-reference check stops a Throwable that reports itself as its own cause.
		while( e.getCause() != null && e != e.getCause() )
			e = e.getCause();
		return e;
	}
	
	public static BufferedImage getQRImage(int size, String text) throws WriterException
	{
		// Uses the lowest error correction level and zero margin so the modules use the whole
		// size×size area.
		Map<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hintMap.put(EncodeHintType.MARGIN, 0);
		hintMap.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);

		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = qrCodeWriter.encode(text,
				BarcodeFormat.QR_CODE, size, size, hintMap);

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = (Graphics2D) image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, size, size);
		graphics.setColor(Color.BLACK);
		// A 1-pixel black frame is drawn before the modules, and i is used as x and j as y, the
		// same as in bitMatrix.get.
		graphics.drawRect(0, 0, size-1, size-1);
		for (int i = 0; i < size; i++)
		{
			for (int j = 0; j < size; j++)
			{
				if (bitMatrix.get(i, j))
				{
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		return image;		
	}
	
	public static Object getValue(Object om, final String name)
	{
		Exception ex;
		// Returns null for a null object, without any lookup.
		if( om == null ) return null;
		try
		{
			Method method = null;
			try
			{
				// Looks for public getters in order: "get" with name as given, then "get" with
				// name lowercased, then "is" with name lowercased, each passed through
				// B2Convert.capitalize.
				method = om.getClass().getMethod("get" + B2Convert.capitalize(name));
			}
			catch (NoSuchMethodException e0)
			{
				try
				{
					method = om.getClass().getMethod("get" + B2Convert.capitalize(name.toLowerCase()));
				}
				catch (NoSuchMethodException e)
				{
					method = om.getClass().getMethod("is" + B2Convert.capitalize(name.toLowerCase()));
				}
			}
			return method.invoke(om);
		}
		catch (NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e)
		{
			ex = e;
		}
		// Every lookup or invocation failure is wrapped. When no getter exists, the cause is the
		// failure of the last "is" lookup, and an exception thrown by the getter arrives as
		// InvocationTargetException.
		throw new RuntimeException(ex);
	}

}
