/*
 * Maps font names used while drawing to the Liberation font files and a barcode font, so the
 * Graphics2D that Pdf creates for each page can resolve them to PDF fonts.
 */
package de.ixnovo.javaPrint.output;

import org.openpdf.text.pdf.BaseFont;
import org.openpdf.text.pdf.DefaultFontMapper;

public class PdfFontMapper extends DefaultFontMapper
{

	/**
	 * Each name is registered with its file under /font/; the Liberation fonts use the IDENTITY_H
	 * encoding, and the barcode font uses CP1252.
	 */
	public PdfFontMapper ()
	{
		registerCustomFont ("Liberation Mono Bold", "/font/LiberationMono-Bold.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Mono Bold Italic", "/font/LiberationMono-BoldItalic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Mono Italic", "/font/LiberationMono-Italic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Mono", "/font/LiberationMono-Regular.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Sans Bold", "/font/LiberationSans-Bold.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Sans Bold Italic", "/font/LiberationSans-BoldItalic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Sans Italic", "/font/LiberationSans-Italic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Sans", "/font/LiberationSans-Regular.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Serif Bold", "/font/LiberationSerif-Bold.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Serif Bold Italic", "/font/LiberationSerif-BoldItalic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Serif Italic", "/font/LiberationSerif-Italic.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Liberation Serif", "/font/LiberationSerif-Regular.ttf", BaseFont.IDENTITY_H);
		registerCustomFont ("Free 3 of 9 Extended Regular", "/font/FRE3OF9X.TTF", BaseFont.CP1252);
	}

	/**
	 * An anonymous BaseFontParameters subclass sets encoding in its instance initializer, since
	 * the constructor used here takes only the file. putName then registers the result under
	 * pFontName.
	 */
	private void registerCustomFont (String pFontName, String pFontFile, String pFontEncoding)
	{
		putName (pFontName, new BaseFontParameters (pFontFile)
		{
			{
				this.encoding = pFontEncoding;
			}
		});
	}
}
