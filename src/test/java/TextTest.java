/*
 * Tests text layout through TextPager and the font. The private splitLines is called by reflection
 * with a width and break characters, and its lines must each fit, rejoin to the input, and end at
 * a break character. drawPage is checked to bring TextPager.page back into range. drawText's
 * anchor is checked by scanning an image for the rows that were drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
    @SuppressWarnings("unchecked")
    private static Vector<String> split(final String text, final int width) throws Exception {
        // The exact parameter types select the private method, and setAccessible lifts the access
        // check. invoke is given null as the receiver, which works only because the method is
        // static.
        final Method split = TextPager.class.getDeclaredMethod("splitLines", String.class, TextRenderer.class, int.class, String.class);
        split.setAccessible(true);
        return Game.serially(() -> {
            // lines is static, so it is reset to null before each split, and every call starts
            // from the same state.
            Game.set(TextPager.class, "lines", null);
            return (Vector<String>)split.invoke(null, text, GMIDlet.font, width, " ,.?!");
        });
    }

    @Test
    public void linesFitTheWidthBreakAfterPunctuationAndAtNewlines() throws Exception {
        Game.start();
        final String text = "The road pushes you outward, harder the faster you go. Touching a car costs speed!";
        final Vector<String> lines = split(text, 100);
        final StringBuffer joined = new StringBuffer();
        for (final String line : lines) {
            assertTrue(line, GMIDlet.font.measure(line) <= 100);
            joined.append(line);
        }
        // Joining with no separator must give the text back, so no character, space included, is
        // lost or added at a break.
        assertEquals(text, joined.toString());
        // Every line except the last must end in one of the break characters.
        for (int i = 0; i < lines.size() - 1; i++) {
            assertTrue(lines.get(i), " ,.?!".indexOf(lines.get(i).charAt(lines.get(i).length() - 1)) != -1);
        }
        assertEquals("Up: go", split("Up: go\nDown: stop", 100).get(0));
        // A rest with fewer characters than the line before it is still cut to the width.
        final Vector<String> wide = split("iiiiiiii iiiiiiii iiiiiiii iiiiiiii WWWW WWWW WWWW", 100);
        for (final String line : wide) {
            assertTrue(line, GMIDlet.font.measure(line) <= 100);
        }
    }

    @Test
    public void eightLinesMakeAPageAndThePageStaysInRange() throws Exception {
        Game.start();
        // The text is 17 numbered lines, so at 8 lines a page there are three pages: 1 to 8, 9 to
        // 16, and 17.
        final StringBuffer text = new StringBuffer("1");
        for (int i = 2; i <= 17; i++) {
            text.append('\n').append(i);
        }
        final Graphics graphics = Image.createImage(240, 320).getGraphics();
        final Callable<Integer> draw = () -> {
            TextPager.drawPage(graphics, text.toString(), 45, 8, 16, 146, GMIDlet.font, 20, 16777215);
            return TextPager.page;
        };
        // Page 9 is past the end and comes back as 3, and page -1 comes back as 1, so pages count
        // from 1.
        TextPager.page = 9;
        assertEquals(3, (int)Game.serially(draw));
        TextPager.page = -1;
        assertEquals(1, (int)Game.serially(draw));
        // An empty text draws no line.
        Game.serially(() -> {
            TextPager.drawPage(graphics, "", 45, 8, 16, 146, GMIDlet.font, 20, 16777215);
            return null;
        });
    }

    @Test
    public void centredTextIsPlacedAroundTheAnchorPoint() throws Exception {
        Game.start();
        final int height = GMIDlet.font.lineHeight();
        // In MIDP's Graphics constants, 3 is HCENTER|VCENTER, so the ink must lie within half a
        // line height either side of y 40.
        assertTrue(rowsWithInk(3, 40)[0] >= 40 - height / 2 && rowsWithInk(3, 40)[1] <= 40 + height / 2);
        // 36 is LEFT|BOTTOM, so all ink must be above y.
        assertTrue(rowsWithInk(36, 40)[1] < 40);
        // 20 is LEFT|TOP, so all ink must be at or below y.
        assertTrue(rowsWithInk(20, 40)[0] >= 40);
    }

    /** The first and last rows that text drawn at (50, y) with the anchor marks on a black image. */
    private static int[] rowsWithInk(final int anchor, final int y) throws Exception {
        // A mutable MIDP image starts white, which is why it is filled black before drawing.
        final Image image = Image.createImage(100, 80);
        Game.serially(() -> {
            final Graphics graphics = image.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 100, 80);
            GMIDlet.font.drawText(graphics, "Hg", 50, y, anchor);
            return null;
        });
        // getRGB fills the array row by row with a scanlength of 100, one int per pixel.
        final int[] pixels = new int[100 * 80];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 80);
        int first = -1;
        int last = -1;
        for (int i = 0; i < pixels.length; i++) {
            // Masking off alpha leaves only colour, so any pixel that is not black counts as ink.
            if ((pixels[i] & 0xffffff) != 0) {
                // Dividing by the width turns an index into its row, so index 4050 is row 40.
                last = i / 100;
                first = first == -1 ? last : first;
            }
        }
        assertTrue("text was drawn", first != -1);
        return new int[] { first, last };
    }
}
