/*
 * Wraps one WordprocessingML w:t element together with its character offset range, and edits the
 * surrounding XML through XmlBeans cursors placed relative to that element. Text replacement,
 * highlight reading and writing, and the instructions dispatched by setInstruction all navigate
 * from the w:t up to its enclosing w:r and, for bookmarks, up to the paragraph. The instructions
 * can put a bookmark around the run, wrap the run into a complex cross-reference or page field,
 * replace it with a page break, or append a scaled picture to it.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Convert;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * Container für Textelemente innerhalb eines RunElements
 */
public class RunText {
	
	private static final String WORD_NAMESPACE = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	
	/**
	 * Qualified names of the WordprocessingML elements and attributes that the cursor code below
	 * inserts or looks up.
	 */
	private static QName QN_BM_START = new QName(WORD_NAMESPACE, "bookmarkStart");
	private static QName QN_BM_END = new QName(WORD_NAMESPACE, "bookmarkEnd");
	private static QName QN_BM_ID = new QName(WORD_NAMESPACE, "id");
	private static QName QN_BM_NAME = new QName(WORD_NAMESPACE, "name");
	private static QName QN_PR_FLDCHAR = new QName(WORD_NAMESPACE, "fldChar");
	private static QName QN_PR_FLDCHARTYPE = new QName(WORD_NAMESPACE, "fldCharType");
	private static QName QN_PR_INSTRTEXT = new QName(WORD_NAMESPACE, "instrText");
	private static QName QN_T = new QName(WORD_NAMESPACE, "t");
	private static QName QN_R = new QName(WORD_NAMESPACE, "r");
	private static QName QN_BR = new QName(WORD_NAMESPACE, "br");
	private static QName QN_TYPE = new QName(WORD_NAMESPACE, "type");
	private static QName QN_RPR = new QName(WORD_NAMESPACE, "rPr");
	private static QName QN_HIGHLIGHT = new QName(WORD_NAMESPACE, "highlight");
	private static QName QN_VAL = new QName(WORD_NAMESPACE, "val");
	
	/**
	 * 16 cm expressed in EMU, that is 16 * 360000 = 5,760,000; wider pictures are scaled down to
	 * this width.
	 */
	private static final int MAX_IMAGE_WIDTH_EMU = 16 * Units.EMU_PER_CENTIMETER;
	
	/**
	 * Seeded with the class-load time in milliseconds and incremented for each bookmark, so the
	 * ids handed out within one JVM run are distinct.
	 */
	private static final AtomicLong BM_ID = new AtomicLong(System.currentTimeMillis());

	/**
	 * Offset where this text starts; getEndIdx returns startIdx + length as an exclusive end, so
	 * start 5 and length 3 give 8.
	 */
	private final int startIdx;
	private final int length;
	private final CTText text;
	
	public RunText(int startIdx, int length, CTText text) {
		this.startIdx = startIdx;
		this.length = length;
		this.text = text;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public int getEndIdx() {
		return startIdx + length;
	}
	
	public int getLength() {
		return length;
	}

	public String getText() {
		return text.getStringValue();
	}

	/**
	 * Hinweis: Zeilenumbrüche werden nicht in Runs umgewandelt, sondern werden im gleichen
	 * Run angelegt.
	 * @param text
	 */
	public void setText(String text) {
		// Preserve makes Word keep the leading and trailing spaces of the value.
		this.text.setSpace(SpaceAttribute.Space.PRESERVE);
		if (text.contains("\n")) {
			try (XmlCursor cur = this.text.newCursor()) {
				// Text anlegen
				String[] txs = text.split("\n", -1);
				this.text.setStringValue(txs[0]);
				// weitere Texte anlegen sowie <w:br /> und <w:t>
				for (int i = 1; i < txs.length; i++) {
					// Each pass moves behind the end of the last written w:t, adds an empty w:br,
					// steps past its end token and opens a new w:t holding the next part; "a\nb"
					// thus becomes <w:t>a</w:t><w:br/><w:t>b</w:t> inside the same run. The cursor
					// ends inside the new w:t, so the next pass's toEndToken finds that element.
					cur.toEndToken();
					cur.toNextToken();
					cur.beginElement(QN_BR);
					cur.toNextToken();
					cur.beginElement(QN_T);
					cur.insertChars(txs[i]);
				}
			}
		} else {
			this.text.setStringValue(text);
		}
	}

	public void clear() {
		// Marks the w:t as xsi:nil instead of removing it, so the element and this wrapper stay in
		// place.
		this.text.setNil();
	}

	public void setInstruction(XWPFParagraph paragraph, RunInstruction instruction) {
		// Dispatches on the instruction's runtime type; an instruction of any other type leaves
		// the document unchanged.
		if (instruction instanceof Bookmark)
			setBookmark(paragraph.getCTP(), (Bookmark) instruction);
		else if (instruction instanceof PageRef)
			setPageRef(paragraph.getCTP(), (PageRef) instruction);
		else if (instruction instanceof PageBreak)
			setPageBreak(paragraph.getCTP(), (PageBreak) instruction);
		else if (instruction instanceof Image)
			setImage(paragraph, (Image) instruction);
	}

	private void setBookmark(CTP paragraph, Bookmark instruction) {
		// The start and end markers share this id, which is how Word pairs them.
		long id = BM_ID.incrementAndGet();
		// Start Bookmark setzen
		try (XmlCursor cEnde = text.newCursor()) {
			// The cursor sits on the run's start token, so the new element goes directly before
			// the w:r and the bookmark begins with this run.
			if (cEnde.toParent()) {
				cEnde.beginElement(QN_BM_START);
				cEnde.insertAttributeWithValue(QN_BM_ID, id + "");
				cEnde.insertAttributeWithValue(QN_BM_NAME, instruction.getName());
			}
		}
		// Ende Bookmark setzen
		try (XmlCursor cEnde = text.newCursor()) {
			// Two steps up reach the w:p; inserting before its end token makes bookmarkEnd the
			// paragraph's last child, so the bookmark spans from this run to the end of the
			// paragraph.
			cEnde.toParent();
			cEnde.toParent();
			cEnde.toEndToken();
			cEnde.beginElement(QN_BM_END);
			cEnde.insertAttributeWithValue(QN_BM_ID, id + "");
		}
	}

	private void setPageRef(CTP paragraph, PageRef instruction) {
		// Builds a complex field around the run: the begin, instruction and separate runs are
		// inserted before it and an end run after it, so the run's own text becomes the displayed
		// field result. Each new run gets a copy of the run's rPr when one is present, so the
		// field keeps the run's formatting.
		try (XmlCursor cursor = text.newCursor()) {
			try (XmlCursor cRPR = text.newCursor()) {
				cRPR.toParent();
				boolean hasRPR = cRPR.toChild(QN_RPR);
				// Start mit <w:fldChar w:fldCharType="begin">
				cursor.push();
				cursor.toParent();
				// Stepping back and then forward again leaves the cursor on the run's start token.
				cursor.toPrevToken();
				cursor.toNextToken();
				cursor.push();
				cursor.beginElement(QN_R);
				if (hasRPR)
					cRPR.copyXml(cursor);
				cursor.beginElement(QN_PR_FLDCHAR);
				cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "begin");
				cursor.pop();
				// danach mit <w:instrText> REF irgendwas \h _"
				cursor.push();
				cursor.beginElement(QN_R);
				if (hasRPR)
					cRPR.copyXml(cursor);
				cursor.beginElement(QN_PR_INSTRTEXT);
				cursor.toEndToken();
				// KAPITEL produces REF with \n, the number of the referenced paragraph; TEXT
				// produces a plain REF; SEITE produces PAGEREF, the page number. \h makes the
				// result a hyperlink. Any other type leaves instrText empty.
				if (instruction.getPgt() == PageRef.PageRefType.KAPITEL)
					cursor.insertChars(" REF " + instruction.getRef() + " \\n \\h ");
				else if (instruction.getPgt() == PageRef.PageRefType.TEXT)
					cursor.insertChars(" REF " + instruction.getRef() + " \\h ");
				else if (instruction.getPgt() == PageRef.PageRefType.SEITE)
					cursor.insertChars(" PAGEREF " + instruction.getRef() + " \\h ");
				cursor.pop();
				// danach mit <w:r><w:fldChar w:fldCharType="separate" />
				cursor.beginElement(QN_R);
				if (hasRPR)
					cRPR.copyXml(cursor);
				cursor.beginElement(QN_PR_FLDCHAR);
				cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "separate");
				// This pop returns to the w:t position that was saved first.
				cursor.pop();
				// und abschließend mit <w:r><w:fldChar w:fldCharType="end" />
				cursor.toEndToken();
				// <w:t> überspringen
				cursor.toNextToken();
				// </w:r> überspringen
				cursor.toNextToken();
				// The two steps before this one assume the w:t is the run's last child, so the
				// cursor sits after </w:r> and the end run follows the original run.
				cursor.beginElement(QN_R);
				if (hasRPR)
					cRPR.copyXml(cursor);
				cursor.beginElement(QN_PR_FLDCHAR);
				cursor.insertAttributeWithValue(QN_PR_FLDCHARTYPE, "end");
			}
		}
	}

	private void setPageBreak(CTP paragraph, PageBreak instruction) {
		// Den Inhalt des Runs wegwerfen und durch
		// <w:rPr> mit <w:br w:type="page"> ersetzen
		try (XmlCursor cursor = text.newCursor()) {
			// Removes all children of the run, including this w:t, so no text or formatting
			// remains; the result is <w:r><w:rPr/><w:br w:type="page"/></w:r>.
			if (cursor.toParent()) {
				cursor.removeXmlContents();
				cursor.toEndToken();
				cursor.beginElement(QN_RPR);
				// behind </w:rPr>, so the break is a child of the run
				cursor.toNextToken();
				cursor.beginElement(QN_BR);
				cursor.insertAttributeWithValue(QN_TYPE, "page");
				cursor.toParent();
			}
		}
	}

	/**
	 * Legt die Bilddaten als Bild-Part des Dokuments (bzw. der Kopf-/Fußzeile) an und setzt das Bild
	 * hinter den Text des Runs (die Bildunterschrift). Größe: die Pixel des Bildes, auf höchstens
	 * 16 cm Breite verkleinert. Leere Bilddaten setzen kein Bild.
	 */
	private void setImage(XWPFParagraph paragraph, Image instruction) {
		byte[] data = instruction.getData();
		if (data == null || data.length == 0)
			return;
		try (XmlCursor cursor = text.newCursor()) {
			if (cursor.toParent()) {
				// The image is decoded only to get its pixel dimensions; ImageIO returns null for
				// formats it cannot read.
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
				if (image == null)
					throw new IllegalArgumentException("Bilddaten unbekannten Formats.");
				// Example: a 1200 x 800 px image is 1200 * 9525 = 11,430,000 EMU wide, giving a
				// scale of about 0.504, so the picture becomes 5,760,000 by 3,840,000 EMU. Images
				// up to 16 cm wide keep a scale of 1.
				double scale = Math.min(1.0, MAX_IMAGE_WIDTH_EMU / (double) Units.pixelToEMU(image.getWidth()));
				// PictureType.valueOf throws IllegalArgumentException when the uppercased name
				// matches no constant.
				String format = B2Convert.getImageFormatName(data).toUpperCase();
				// Wrapping the existing w:r makes addPicture append the drawing inside that run,
				// after its text.
				new XWPFRun((CTR) cursor.getObject(), paragraph).addPicture(new ByteArrayInputStream(data),
						PictureType.valueOf(format), "image." + format.toLowerCase(),
						(int) (Units.pixelToEMU(image.getWidth()) * scale), (int) (Units.pixelToEMU(image.getHeight()) * scale));
			}
		} catch (IOException | InvalidFormatException ex) {
			// Checked failures from reading or adding the picture are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	public String getHighlightColor() {
		try (XmlCursor cursor = text.newCursor()) {
			// Returns null unless the run has an rPr that contains a highlight; the short-circuit
			// stops at the first missing level.
			if (cursor.toParent() && cursor.toChild(QN_RPR) && cursor.toChild(QN_HIGHLIGHT)) {
				return cursor.getAttributeText(QN_VAL);
			} else {
				return null;
			}
		}
	}

	public void setHighlightColor(String isoColor) {
		// <w:rPr>
		//   <w:highlight w:val="yellow" />
		// </w:rPr>
		
		try (XmlCursor cursor = text.newCursor()) {
			if (cursor.toParent()) {
				// A failed toChild leaves the cursor on the run.
				if(!cursor.toChild(QN_RPR)) {
					// neu anlegen
					cursor.toFirstChild();
					cursor.beginElement(QN_RPR);
					cursor.beginElement(QN_HIGHLIGHT);
					cursor.insertAttributeWithValue(QN_VAL, isoColor);
				} else {
					// überschreiben
					if (cursor.toChild(QN_HIGHLIGHT)) {
						cursor.setAttributeText(QN_VAL, isoColor);
					} else {
						// einfügen
						if (!cursor.toNextToken().equals(XmlCursor.TokenType.NONE)) {
							cursor.beginElement(QN_HIGHLIGHT);
							cursor.insertAttributeWithValue(QN_VAL, isoColor);
						}
					}
				}
			}
		}
	}

	public void removeHighlighColor() {
		
		try (XmlCursor cursor = text.newCursor()) {
			if (cursor.toParent()) {
				if (cursor.toChild(QN_RPR) && cursor.toChild(QN_HIGHLIGHT)) {
					// Only the highlight is removed; an rPr left empty stays in place.
					cursor.removeXml();
				}
			}
		}
	}

}
