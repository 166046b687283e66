/*
 * Tests GameUtil services one at a time in the emulator with a blank MIDlet. The setup starts the
 * emulator once for the class and loads the header, the file table and the language 0 texts. Each
 * test then checks one service: a record saved and read back after the store is reopened, texts
 * that change with the language, an image reloaded after it is freed, and a colour variant of a
 * PNG.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilTest {
    @BeforeClass
    public static void load() {
        // Must come first, so that Image and RecordStore work for the loads below.
        Emulator.init();
        GameUtil.loadHeader("hdr");
        GameUtil.setLanguageCount(2);
        GameUtil.loadFileTable("files");
        GameUtil.loadTexts(0);
    }

    @Test
    public void settingsSurviveARestart() {
        GameUtil.openStore("settings-test", 5);
        // A new store reads null for unwritten records, and record 4 still reads null after the
        // store is reopened.
        assertNull(GameUtil.readRecord(0, true));
        GameUtil.writeRecord(0, new byte[] { 1, 0, 1 });
        GameUtil.saveRecord(0);
        GameUtil.openStore("settings-test", 5);
        assertArrayEquals(new byte[] { 1, 0, 1 }, GameUtil.readRecord(0, true));
        assertNull(GameUtil.readRecord(4, true));
    }

    @Test
    public void switchingLanguageChangesTheTexts() {
        final String off = GameUtil.getText(38).toString();
        GameUtil.setLanguage(1, true);
        // Text 38 must differ between languages 0 and 1, and switching back to 0 restores the
        // first string.
        assertFalse(off.equals(GameUtil.getText(38).toString()));
        GameUtil.setLanguage(0, true);
        assertEquals(off, GameUtil.getText(38).toString());
    }

    @Test
    public void aFreedImageComesBack() {
        final Image image = GameUtil.getImage(12);
        GameUtil.freeImage(12);
        assertNotNull(GameUtil.getImage(12));
        // After freeImage, getImage returns a different Image object for the same index.
        assertNotSame(image, GameUtil.getImage(12));
    }

    @Test
    public void aVariantDiffersOnlyInColour() {
        final byte[] png = GameUtil.loadResource(GameUtil.getFileName(0, 11));
        final Image source = GameUtil.loadImage(GameUtil.getFileName(0, 11));
        final Image variant = GameUtil.createVariant(png, GameUtil.loadResource(GameUtil.getFileName(2, 1)), 0);
        final int w = source.getWidth();
        final int h = source.getHeight();
        assertEquals(w, variant.getWidth());
        final int[] a = new int[w * h];
        final int[] b = new int[w * h];
        source.getRGB(a, 0, w, 0, 0, w, h);
        variant.getRGB(b, 0, w, 0, 0, w, h);
        boolean recoloured = false;
        for (int i = 0; i < a.length; ++i) {
            // The top byte is alpha, so every pixel must keep its transparency. At least one
            // opaque white pixel must turn into 0xFFFFD040.
            assertEquals(a[i] >>> 24, b[i] >>> 24);
            recoloured |= a[i] == 0xFFFFFFFF && b[i] == 0xFFFFD040;
        }
        assertTrue(recoloured);
    }
}
