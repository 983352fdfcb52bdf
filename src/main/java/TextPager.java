/*
 * Word-wraps a text into lines that fit a pixel width, measured with a TextRenderer, then draws
 * one eight-line page of them centred, with an arrow showing whether pages lie above or below. All
 * state is static: splitLines fills the shared lines vector, and drawPage uses it and then nulls
 * it, so each draw wraps the whole text again. Callers set page before drawing, and drawPage
 * clamps it. startPos carries the last line's length into the next line's search, and across
 * calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPager
{
    private static Vector lines;
    /**
     * Length of the line being cut from the front of text.
     */
    private static int cutIndex;
    /**
     * Keeps the width-fitting cut, to restore when no break character precedes it.
     */
    private static int lastBreak;
    /**
     * Starts at 1 and is never reset, so a later call begins its search from the last line length
     * of the previous call.
     */
    private static int startPos = 1;
    /**
     * +1 grows the cut, -1 shrinks it.
     */
    private static int direction = 0;
    /**
     * The text not yet cut into lines.
     */
    private static String text;
    private static int pageCount = 0;
    /**
     * 1-based page number.
     */
    public static int page;
    
    // Splits the text into lines no wider than width, preferring to break after one of the characters in breakChars.
    private static Vector splitLines(final String fullText, final TextRenderer textRenderer, final int width, final String breakChars) {
        if (TextPager.lines == null) {
            TextPager.lines = new Vector();
        }
        TextPager.text = fullText;
        try {
            while (!TextPager.text.equals("")) {
                // An explicit newline becomes the cut only when the text before it is narrower
                // than width. A newline at position 0 leaves cutIndex 0, which adds an empty line,
                // and the newline is dropped below.
                if ((TextPager.cutIndex = TextPager.text.indexOf("\n")) > 0 && textRenderer.measure(TextPager.text.substring(0, TextPager.cutIndex)) >= width) {
                    TextPager.cutIndex = -1;
                }
                lineEnd: {
                    if (TextPager.cutIndex == -1) {
                        // The whole rest is one line only when it fits; else the search starts at its end.
                        if (TextPager.startPos > TextPager.text.length() && textRenderer.measure(TextPager.text) <= width) {
                            TextPager.cutIndex = TextPager.text.length();
                        }
                        else {
                            // Step from the previous line length until the longest prefix that still fits is found.
                            TextPager.cutIndex = Math.min(TextPager.startPos, TextPager.text.length());
                            // Shrinks when the starting prefix is too wide, else grows. For
                            // example, with width 50 and a start of 10 chars measuring 40, it
                            // grows to 12 if 12 chars measure at most 50 and 13 measure more.
                            TextPager.direction = ((textRenderer.measure(TextPager.text.substring(0, TextPager.cutIndex)) > width) ? -1 : 1);
                            // When the start is already the whole rest and it fits, no search is
                            // needed.
                            if (TextPager.cutIndex < TextPager.text.length() || TextPager.direction < 0) {
                                // Stops on the longest prefix no wider than width, or when
                                // the cut reaches the end of the text.
                                while ((textRenderer.measure(TextPager.text.substring(0, TextPager.cutIndex)) > width || textRenderer.measure(TextPager.text.substring(0, TextPager.cutIndex + 1)) <= width) && (TextPager.cutIndex += TextPager.direction) != TextPager.text.length()) {}
                            }
                        }
                        // Backs up until the character just before the cut is a break character,
                        // so that character stays on the current line: a cut after "HELLO WO"
                        // moves back to "HELLO " and "WORLD" starts the next line. The last piece
                        // of the text is never moved back.
                        if (!breakChars.equals("")) {
                            TextPager.lastBreak = TextPager.cutIndex;
                            if (TextPager.cutIndex < TextPager.text.length()) {
                                do {
                                    if (breakChars.indexOf(TextPager.text.substring(TextPager.cutIndex - 1, TextPager.cutIndex)) != -1) {
                                        break lineEnd;
                                    }
                                } while (--TextPager.cutIndex != 0);
                                // If no break character is found, the cut stays at the width
                                // limit, mid-word.
                                TextPager.cutIndex = TextPager.lastBreak;
                            }
                        }
                    }
                }
                // The next line's search starts from this line's length.
                TextPager.startPos = TextPager.cutIndex;
                TextPager.lines.addElement(TextPager.text.substring(0, TextPager.cutIndex));
                if (TextPager.cutIndex == TextPager.text.length()) {
                    TextPager.text = "";
                }
                else {
                    TextPager.text = TextPager.text.substring(TextPager.cutIndex);
                    // Drops one leading newline so it does not begin the next line.
                    if (TextPager.text.substring(0, 1).equals("\n")) {
                        TextPager.text = TextPager.text.substring(1);
                    }
                }
            }
        }
        catch (Exception ex) {
            // The exception is printed and the lines built so far are returned.
            System.out.println(new StringBuffer("splitLines:").append(ex).toString());
        }
        return TextPager.lines;
    }
    
    public static void drawPage(final Graphics graphics, final String fullText, final int top, final int line, final int lineHeight, final int width, final TextRenderer textRenderer, final int n4, final int color) {
        TextPager.lines = splitLines(fullText, textRenderer, width, " ,.?!");
        // pageCount is the ceiling of lines / 8, so 17 lines give 3 pages.
        if (TextPager.lines.size() % 8 == 0) {
            TextPager.pageCount = TextPager.lines.size() / 8;
        }
        else {
            TextPager.pageCount = TextPager.lines.size() / 8 + 1;
        }
        // Clamps page to 1..pageCount; with no lines pageCount is 0, so page ends at 0 after the
        // second check and no line is drawn.
        if (TextPager.page < 1) {
            TextPager.page = 1;
        }
        if (TextPager.page > TextPager.pageCount) {
            TextPager.page = TextPager.pageCount;
        }
        final int firstLine = (TextPager.page << 3) - 8;
        for (int i = firstLine; i >= 0 && i < (TextPager.page << 3); ++i) {
            if (fullText != null) {
                // Line y is top plus the line's slot within the page (0..7) times lineHeight.
                textRenderer.drawText(graphics, (String)TextPager.lines.elementAt(i), GameScreen.centerX, top + (i - (TextPager.page << 3) + 8) * lineHeight, 17);
            }
            // Leave the loop after the last line.
            if (i == TextPager.lines.size() - 1) {
                i = 100;
            }
        }
        if (TextPager.lines != null) {
            // Cleared so the next splitLines call starts a fresh vector.
            TextPager.lines = null;
        }
        graphics.setColor(color);
        // Arrows sit 20 pixels below line slot 7, centred 3 pixels left of centerX. The first page
        // of several gets a down-pointing triangle, the last an up-pointing one, and middle pages
        // get both, stacked. A single page gets none.
        if (TextPager.page == 1 && TextPager.pageCount != 1) {
            graphics.drawLine(GameScreen.centerX - 3 - 3, top + lineHeight * 7 + 20, GameScreen.centerX - 3 + 3, top + lineHeight * 7 + 20);
            graphics.drawLine(GameScreen.centerX - 3 - 2, top + lineHeight * 7 + 20 + 1, GameScreen.centerX - 3 + 2, top + lineHeight * 7 + 20 + 1);
            graphics.drawLine(GameScreen.centerX - 3 - 1, top + lineHeight * 7 + 20 + 2, GameScreen.centerX - 3 + 1, top + lineHeight * 7 + 20 + 2);
            graphics.drawLine(GameScreen.centerX - 3, top + lineHeight * 7 + 20 + 3, GameScreen.centerX - 3, top + lineHeight * 7 + 20 + 3);
        }
        else if (TextPager.page == TextPager.pageCount && TextPager.pageCount != 1) {
            graphics.drawLine(GameScreen.centerX - 3, top + lineHeight * 7 + 20 - 1, GameScreen.centerX - 3, top + lineHeight * 7 + 20 - 1);
            graphics.drawLine(GameScreen.centerX - 3 - 1, top + lineHeight * 7 + 20, GameScreen.centerX - 3 + 1, top + lineHeight * 7 + 20);
            graphics.drawLine(GameScreen.centerX - 3 - 2, top + lineHeight * 7 + 20 + 1, GameScreen.centerX - 3 + 2, top + lineHeight * 7 + 20 + 1);
            graphics.drawLine(GameScreen.centerX - 3 - 3, top + lineHeight * 7 + 20 + 2, GameScreen.centerX - 3 + 3, top + lineHeight * 7 + 20 + 2);
        }
        else if (TextPager.pageCount != 1) {
            graphics.drawLine(GameScreen.centerX - 3, top + lineHeight * 7 + 20 - 3, GameScreen.centerX - 3, top + lineHeight * 7 + 20 - 3);
            graphics.drawLine(GameScreen.centerX - 3 - 1, top + lineHeight * 7 + 20 - 2, GameScreen.centerX - 3 + 1, top + lineHeight * 7 + 20 - 2);
            graphics.drawLine(GameScreen.centerX - 3 - 2, top + lineHeight * 7 + 20 - 1, GameScreen.centerX - 3 + 2, top + lineHeight * 7 + 20 - 1);
            graphics.drawLine(GameScreen.centerX - 3 - 3, top + lineHeight * 7 + 20, GameScreen.centerX - 3 + 3, top + lineHeight * 7 + 20);
            graphics.drawLine(GameScreen.centerX - 3 - 3, top + lineHeight * 7 + 20 + 2, GameScreen.centerX - 3 + 3, top + lineHeight * 7 + 20 + 2);
            graphics.drawLine(GameScreen.centerX - 3 - 2, top + lineHeight * 7 + 20 + 3, GameScreen.centerX - 3 + 2, top + lineHeight * 7 + 20 + 3);
            graphics.drawLine(GameScreen.centerX - 3 - 1, top + lineHeight * 7 + 20 + 4, GameScreen.centerX - 3 + 1, top + lineHeight * 7 + 20 + 4);
            graphics.drawLine(GameScreen.centerX - 3, top + lineHeight * 7 + 20 + 5, GameScreen.centerX - 3, top + lineHeight * 7 + 20 + 5);
        }
    }
}
