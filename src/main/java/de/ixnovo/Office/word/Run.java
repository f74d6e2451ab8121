/*
 * Wraps a Word run as a sequence of text pieces placed on a shared character index, starting at
 * the index the caller passes in. Text, instructions, highlight colors and clearing are delegated
 * to the pieces, and the run's comment references are kept so they can be removed.
 */
package de.ixnovo.Office.word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

public class Run {

    private final int startIdx;
    private final int length;
    private final List runTextList;
    private final List runCommentList;

    public Run(int startIdx, XWPFRun xwpfRun) {

        this.startIdx = startIdx;
        runTextList = new ArrayList();
        runCommentList = new ArrayList();

        int currIdx = 0;
        int textLength;
        String text;
        // Each text element becomes a piece covering startIdx plus the characters counted so far,
        // with null text counting as zero; e.g. startIdx 10 with texts ab, empty and cde gives
        // pieces at 10 length 2, 12 length 0 and 12 length 3, and an end index of 15.
        for (CTText ctText : (List<CTText>) xwpfRun.getCTR().getTList()) {
            text = ctText.getStringValue();
            textLength = (text == null ? 0 : text.length());
            runTextList.add(new RunText(startIdx + currIdx, textLength, ctText));
            currIdx += textLength;
        }

        for (CTMarkup ctMarkup : (List<CTMarkup>) xwpfRun.getCTR().getCommentReferenceList()) {
            runCommentList.add(new RunComment(ctMarkup));
        }

        length = currIdx;
    }

    public int getStartIdx() {
        return startIdx;
    }

    /**
     * The end index is exclusive.
     */
    public int getEndIdx() {
        return startIdx + length;
    }

    public void setText(String text) {
        for (RunText runText : (List<RunText>) runTextList) {
            // Pieces are contiguous from startIdx, so only the first piece with text contains the
            // start index; empty pieces never match and the other pieces are not touched. In the
            // example only the piece ab is changed.
            if ((getStartIdx() >= runText.getStartIdx()) && (getStartIdx() < runText.getEndIdx())) {
                runText.setText(text);
            }
        }
    }

    public String getText() {
        StringBuffer buffer = new StringBuffer();
        for (RunText runText : (List<RunText>) runTextList) {
            if (runText.getText() != null) {
                buffer.append(runText.getText());
            }
        }
        return buffer.toString();
    }

    public void setTextColor(String color) {
        for (RunText runText : (List<RunText>) runTextList) {
            // Empty pieces are skipped, so getTextColor returns one entry per piece that has text.
            if (runText.getLength() > 0) {
                runText.setHighlightColor(color);
            }
        }
    }

    public List getTextColor() {
        List result = new ArrayList();
        for (RunText runText : (List<RunText>) runTextList) {
            if (runText.getLength() > 0) {
                result.add(runText.getHighlightColor());
            }
        }
        return result;
    }

    public void setInstruction(XWPFParagraph paragraph, RunInstruction instruction) {
        for (RunText runText : (List<RunText>) runTextList) {
            if ((getStartIdx() >= runText.getStartIdx()) && (getStartIdx() < runText.getEndIdx())) {
                runText.setInstruction(paragraph, instruction);
            }
        }
    }

    public void clear() {
        for (RunText runText : (List<RunText>) runTextList) {
            runText.clear();
        }
    }

    public List getRunTextList() {
        return Collections.unmodifiableList(runTextList);
    }

    public List getRunCommentList() {
        return Collections.unmodifiableList(runCommentList);
    }


}
