import javax.microedition.lcdui.Graphics;

/**
 * Draws text from a glyph strip whose frames are the characters from ' ' to '~' in order.
 */
public class BitmapFont {

    private ImageStrip glyphs;

    public void setGlyphs(ImageStrip[] strips) {
        glyphs = strips[0];
    }

    public int stringWidth(String text) {
        // Monospaced: 5 characters of 8-pixel glyphs are 40 wide.
        return text.length() * glyphs.getFrameWidth();
    }

    /**
     * anchor combines Graphics' LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM; 0 is LEFT | TOP.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER wins over RIGHT when both are set; a 40-wide text at x 100 starts at 80.
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphs.getFrameHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphs.getFrameHeight();
        }

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Space and characters outside ' ' to '~' draw nothing but still take a glyph's width;
            // '!' is frame 1.
            if (c > ' ' && c <= '~') {
                glyphs.paint(graphics, c - ' ', x, y);
            }
            x += glyphs.getFrameWidth();
        }
    }
}
