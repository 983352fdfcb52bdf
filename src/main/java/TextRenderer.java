import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white with one system font.
 */
public final class TextRenderer
{
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * MIDP's drawString refuses VCENTER, so a vertically centred text is moved up by half the
     * font height and drawn from its top.
     */
    public void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        // 0xFFFFFF, white.
        graphics.setColor(16777215);
        graphics.setFont(this.font);
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER is dropped and TOP set in its place; with a 16 px font, y moves up 8.
            graphics.drawString(text, x, y - this.font.getHeight() / 2, (anchor & ~Graphics.VCENTER) | Graphics.TOP);
        }
        else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    public int measure(final String text) {
        return this.font.stringWidth(text);
    }

    public int lineHeight() {
        return this.font.getHeight();
    }
}
