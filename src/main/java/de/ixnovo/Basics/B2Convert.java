/*
 * Static helpers for fixed-width byte and digit encodings of numbers, for padding, trimming and
 * splitting strings, and for reading, orienting and scaling images. Numbers go to big-endian byte
 * arrays and back, or to zero-padded, right-aligned digit arrays. The image helpers use ImageIO to
 * detect and encode formats and the metadata-extractor library to read the EXIF orientation. An
 * AffineTransform then scales and turns an image according to that orientation value.
 */
package de.ixnovo.Basics;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public abstract class B2Convert {
	/**
	 * Writes the low bytes of i big-endian into n bytes for n from 1 to 4, so n 2 with i 258 gives
	 * {1, 2}. Any n above 4 leaves the extra leading bytes zero, and n of 0 fails on the first
	 * index.
	 */
	public static byte[] toBytes(int i, int n) {
		byte[] bytes = new byte[n];
		bytes[n-1] = (byte)(i);
		if (n > 1) {
			bytes[n-2] = (byte)(i >>> 8);
		}
		if (n > 2) {
			bytes[n-3] = (byte)(i >>> 16);
		}
		if (n > 3) {
			bytes[n-4] = (byte)(i >>> 24);
		}
		return bytes;
	}
	
	/**
	 * Reads n bytes big-endian, taking every byte but the first as unsigned while the first keeps
	 * its sign, so the value is sign-extended: bytes FF FE with n 2 give 254 plus -1 shifted by 8,
	 * which is -2.
	 */
	public static int toInt(byte[] bytes, int n) {
		int i = 0;
		boolean negativ = false;
		int lb = n - 1;
		for (int a = 0;  a < n;  a++) {
			long b = bytes[lb - a];
			if (b < 0 && a < lb) {
				if (a == lb) {
					negativ = true;
				}
				b += 256;
			}
			i += b << (a*8);
		}
		if (negativ) {
			i = -i;
		}
		return (int)i;
	}
	/**
	 * Right-aligns the decimal digits in a field of len characters padded with '0'. Digits that do
	 * not fit are dropped from the left, so 1234 in a field of 3 gives 234.
	 */
	public static char[] toChars(long l, int len) {
		return putCharsRight(Long.toString(l).toCharArray(), len);
	}
	public static char[] toChars(int i, int len) {
		return putCharsRight(Integer.toString(i).toCharArray(), len);
	}
	
	/**
	 * Strips only space characters, not tabs; a string made only of blanks becomes empty.
	 */
	public static String withoutTrailingBlanks(String s) {
		int i = s.length() - 1;
		while (i >= 0 && s.charAt(i) == ' ') {
			i--;
		}
		return s.substring(0, i + 1);
	}
	
	/**
	 * Counts how many leading characters of s occur in dain and stops at the first that does not:
	 * s 12a3 with the digits as dain gives 2.
	 */
	public static int goodCharacters(String s, String dain) {
		char[] sm = s.toCharArray();
		char[] dain_s = dain.toCharArray();
		int i = 0;
		while (i < sm.length) {
			int k = 0;
			while (k < dain_s.length && sm[i] != dain_s[k]) {
				k++;
			}
			if (k >= dain_s.length) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	  * Fügt der Zeichenkette s so lange Blanks rechts hinzu bis diese
	  * die Länge len hat.
	  * Falls die Zeichenkette s schon so lang oder länger ist, als die Länge len
	  * dann wird die Zeichenkette in der Länge len zurückgegeben.
	  */
	public static String fill(String s, int len) {
		return fill(s, len, ' ');
	}

	/**
	  * Fügt der Zeichenkette s so lange Füllzeichen rechts hinzu bis diese
	  * die Länge len hat.
	  * Falls die Zeichenkette s schon so lang oder länger ist, als die Länge len
	  * dann wird die Zeichenkette in der Länge len zurückgegeben.
	  */
	public static String fill(String s, int len, char filler) {
		if (len < 0) {
			return s;
		}
		if (len == 0) {
			return "";
		}
		// Longer input is cut to len; a null s is treated as empty and yields len fillers.
		if (len < (s == null ? 0 : s.length())) {
			return s.substring(0, len);
		}

		char[] buf = new char[len - (s == null ? 0 : s.length())];
		Arrays.fill(buf, filler);

		StringBuilder result = new StringBuilder(len);
		if (s != null) {
			result.append(s);
		}
		result.append(buf);
		return result.toString();
	}

	/**
	  * Füllt den String links mit dem übergebenen filler auf.
	  */
	public static String fillLeft(String value, int len, char filler) {
		// Has the same limits as fill, but the fillers go in front: 7 with len 3 and '0' gives
		// 007.
		if(len<0) {
			return value;
		}
		if(len==0) {
			return "";
		}
		if(len<((value==null)?0:value.length())) {
			return value.substring(0,len);
		}

		char[] buffer=new char[len-((value==null)?0:value.length())];
		Arrays.fill(buffer, filler);
		return (new StringBuffer(len)).append(buffer).append((value==null)?"":value).toString();
	}

	/** 
	 * Zerlegt die Zeichenkette interpretierbar für die main-Parameter.
	 */
	public static String[] parseArgs(String operation, String whiteSpace) {
		return parseArgs(operation, whiteSpace, false);
	}

	/** 
	 * Zerlegt die Zeichenkette interpretierbar für die main-Parameter.
	 */
	public static String[] parseArgs(String operation, String whiteSpace, boolean returnTokens) {
		// A null delimiter set becomes empty, so a non-empty operation comes back as one token. No
		// quoting is recognised, and with returnTokens each delimiter becomes a token of its own.
		if (whiteSpace == null)
			whiteSpace = "";
		StringTokenizer st = new StringTokenizer(operation, whiteSpace, returnTokens);
		String[] args = new String[st.countTokens()];
		for (int i = 0;  i < args.length; i++) { 
			args[i] = st.nextToken();
		}
		return args;
	}
	/**
	 * Adds the len entries of ia that start at index n.
	 */
	public static int sum(int[] ia, int n, int len) {
		int sum = 0; 
		for (int i = 0; i < len; i++) {
			sum += ia[n + i];
		}
		return sum;
	}
	public static char[] putCharsRight(char[] charArray, int n) {
		return putCharsRight(charArray, charArray.length, n);
	}
	/**
	 * Copies the last m characters of charArray right-aligned into a new array of n '0'
	 * characters, walking both from the end. Any surplus leading characters are lost.
	 */
	public static char[] putCharsRight(char[] charArray, int m, int n) {
		char[] cm = new char[n];
		Arrays.fill(cm, '0');
		m--;
		n--;
		while (n >= 0 && m >= 0) {
			cm[n--] = charArray[m--];
		}
		return cm;
	}
	
	public static String concat(String[] elements, String delimiter) {
		StringBuffer concatString = new StringBuffer();

		for(int i = 0; i < elements.length; i++) {

			concatString.append(elements[i]);

			// The delimiter goes only between elements; a null delimiter just joins them.
			if((delimiter != null) && (i < elements.length - 1)) {
				concatString.append(delimiter);
			}
		}
		return new String(concatString);
	}

	public static String padRight(String s, int n) {
		// The width is a minimum, so longer strings come back unchanged.
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}
	
	public static String capitalize(String s) {
		// Needs at least one character, because an empty string fails at charAt(0).
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	public static byte[] convertImagetoByteArray(RenderedImage img, String formatName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer handles formatName, and in that case the
		// returned array is empty.
		ImageIO.write(img, formatName, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Returns the format of the first reader ImageIO offers for the data, or null when none
	 * recognises it.
	 */
	public static String getImageFormatName(byte[] imagedata) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(imagedata))) {
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			if (iter.hasNext()) {
				ImageReader readerFound = iter.next();
				return readerFound.getFormatName();
			} else {
				return null;
			}
		}
		
	}
	
	/**
	 * Returns the EXIF orientation from the first IFD0 directory. It returns 1 when the metadata,
	 * the directory or the tag is missing or when reading fails, and failures are logged.
	 */
	public static int getImageOrientation(byte[] imagedata) {
			try {
				Metadata md = ImageMetadataReader.readMetadata(new ByteArrayInputStream(imagedata));
				
				if (md != null) {
					ExifIFD0Directory edir = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
						if (edir != null) {
							return edir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
						}

						}
			
			
			} catch (Exception e) {
				B2Protocol.getInstance().error(e);
			}
			return 1;
			
		
	}
	
	public static BufferedImage scaleImage(BufferedImage image, int width, int height) {
		return scaleImage(image, width, height, 1);
	}
	
	public static BufferedImage scaleImage(BufferedImage image, int width, int height, int rotation) {
		// images tricks dealing with orientation
		
		double scaleX = (double)width / (double)image.getWidth();
		// The scale factors map the source size onto the requested one: an 800x600 image asked for
		// at 400x300 gives 0.5 on both axes.
		double scaleY = (double)height / (double)image.getHeight();
		
		AffineTransform scaleTransform = new AffineTransform();
		
		// The rotation follows the EXIF orientation values 1 to 8. 1 only scales, 2 and 4 mirror
		// with a negative scale and translate back into view, 3 turns the image half round, and 5
		// to 8 include a quarter turn.
		switch(rotation) {

		
        case 1:
        	  scaleTransform.scale(scaleX, scaleY);
              break;
        case 2:
        	  scaleTransform.scale(-scaleX, scaleY);
              scaleTransform.translate(-width,0);
              break;
              
        case 3:
        	  scaleTransform.scale(scaleX, scaleY);
              scaleTransform.translate(width, height);
              scaleTransform.rotate(Math.PI);
              break;
              
        case 4:
        	  scaleTransform.scale(scaleX, -scaleY);
              scaleTransform.translate(0, -height);
              break;
              
        case 5:
        	  scaleTransform.scale(scaleX, scaleY);
              scaleTransform.rotate(-Math.PI / 2);
              scaleTransform.scale(-scaleX, scaleY);
              // swap
              int help5 = height;
              // A quarter turn swaps the output sides, so the target image is created height by
              // width.
              height = width;
              width = help5;
              break;
              
        case 6:
        	  scaleTransform.scale(scaleX, scaleY);
              scaleTransform.translate(height, 0);
              scaleTransform.rotate(Math.PI / 2);
              // swap
              int help = height;
              height = width;
              width = help;
              break;

          case 7:
              scaleTransform.scale(-scaleX, scaleY);
              scaleTransform.translate(-height, 0);
              scaleTransform.translate(0, width);
              scaleTransform.rotate(3 * Math.PI / 2);
              // swap
              int help3 = height;
              height = width;
              width = help3;
              break;

          case 8:
              scaleTransform.scale(scaleX, scaleY);
              scaleTransform.translate(0, width);
              scaleTransform.rotate(3 * Math.PI / 2);
              // swap
              int help2 = height;
              height = width;
              width = help2;
              break;
          default:
        	  break;
		}
		
		
	    // image.getType() must not be TYPE_CUSTOM, which the BufferedImage constructor rejects;
	    // bicubic interpolation then draws the transformed source into the new image.
	    BufferedImage scaledImage = new BufferedImage(width, height, image.getType());
	    AffineTransformOp scaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BICUBIC);
	    return scaleOp.filter(image, scaledImage);
	}
	
}
