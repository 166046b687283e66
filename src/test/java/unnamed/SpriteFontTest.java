/*
 * Loads one sprite font for the whole class, after Emulator.init and the file table, and checks
 * its anchored drawing, its wrapping and the static text-box scroll state. Each drawing goes into
 * a fresh mutable 176x220 image, which starts white, so any pixel other than 0xFFFFFFFF was
 * painted by the font.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFontTest {
    private static SpriteFont font;

    @BeforeClass
    public static void load() {
        Emulator.init();
        GameUtil.loadFileTable("files");
        // Spacing 5 is set before any width is measured, so every width below includes it.
        font = new SpriteFont(GameUtil.loadImage(GameUtil.getFileName(0, 11)), GameUtil.loadResource(GameUtil.getFileName(2, 0)));
        font.setSpacing(5);
    }

    private static int[] draw(final int x, final int y, final int anchor) {
        final Image image = Image.createImage(176, 220);
        font.drawText(image.getGraphics(), x, y, new TextLabel("Ab 9"), anchor);
        final int[] pixels = new int[176 * 220];
        // Rows are 176 ints apart, so pixel (x, y) sits at index y * 176 + x.
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    @Test
    public void anchorsPlaceTheTextAtTheGivenPoint() {
        final int w = font.getWidth(new TextLabel("Ab 9"));
        final int h = font.getHeight();
        final int[] topLeft = draw(50, 60, Graphics.TOP | Graphics.LEFT);
        boolean drawn = false;
        for (int i = 0; i < topLeft.length; ++i) {
            drawn |= topLeft[i] != 0xFFFFFFFF;
            if (topLeft[i] != 0xFFFFFFFF) {
                assertTrue(i % 176 >= 50 && i % 176 < 50 + w && i / 176 >= 60 && i / 176 < 60 + h);
            }
        }
        assertTrue(drawn);
        // Anchoring at the far corner or at the centre of the same w by h box must give identical
        // pixels, for example BOTTOM|RIGHT at (50 + w, 60 + h).
        assertArrayEquals(topLeft, draw(50 + w, 60 + h, Graphics.BOTTOM | Graphics.RIGHT));
        assertArrayEquals(topLeft, draw(50 + w / 2, 60 + h / 2, Graphics.VCENTER | Graphics.HCENTER));
    }

    @Test
    public void wrappingSplitsAtTheWidth() {
        final Graphics graphics = Image.createImage(176, 220).getGraphics();
        final TextLabel text = new TextLabel("Ab Ab Ab");
        final int two = font.getWidth(new TextLabel("Ab Ab"));
        // Anchor 17 is TOP|HCENTER and the result is the line count. The width of "Ab Ab" gives 2
        // lines, one pixel less gives one word per line, and 176 fits all three words.
        assertEquals(2, font.drawWrapped(graphics, 88, 10, text, 17, two));
        assertEquals(3, font.drawWrapped(graphics, 88, 10, text, 17, two - 1));
        assertEquals(1, font.drawWrapped(graphics, 88, 10, text, 17, 176));
    }

    @Test
    public void aLongTextPageScrollsDownAndBack() {
        final int h = font.getHeight();
        // Scroll state is static and shared, so it is reset before the box is set up.
        SpriteFont.resetScroll();
        SpriteFont.setupTextBox(GameUtil.parseText("1|2|3|4|5"), new int[] { 0, 30, 176, 3 * h, 88, 0, 17, 2 * h }, font);
        assertEquals(0x2, SpriteFont.getScrollFlags(0));
        SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, true);
        assertEquals(0x3, SpriteFont.getScrollFlags(0));
        SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, true);
        SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, true);
        assertEquals(3, SpriteFont.getScrollLine());
        assertEquals(0x1, SpriteFont.getScrollFlags(0));
        SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, false);
        SpriteFont.scrollTo(SpriteFont.getScrollLine() - 1, false);
        assertEquals(0x2, SpriteFont.getScrollFlags(0));
    }
}
