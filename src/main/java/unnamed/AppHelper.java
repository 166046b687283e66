/*
 * Device-side help for the menus: the language the device's locale asks for, the labels of the
 * language menus (each language's name, and the menu title in the highlighted language, both from
 * the header GameUtil read), the line height of the font text pages use, and the image group a
 * screen needs before it starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppHelper {
    private static String locale;
    private static Image font;
    private static Graphics graphics;

    /**
     * Reads the device locale ("en", "de-DE", ...) the running MIDlet reports.
     */
    public static final void init(final MIDlet midlet) {
        AppHelper.locale = System.getProperty("microedition.locale");
    }

    /**
     * A language of zero or more is returned as it is and skips the language menu. A negative one
     * asks the player: the result is -1 - deviceLanguage, where deviceLanguage is the language of
     * the device locale (0 when no language matches), which the language menu shows selected.
     */
    public static final int getDefaultLanguage(final int language) {
        if (language >= 0) {
            return language;
        }
        int deviceLanguage = 0;
        for (int i = 0; i < GameUtil.getLanguageCount(); ++i) {
            if (AppHelper.locale != null && AppHelper.locale.startsWith(GameUtil.languages[i][0])) {
                deviceLanguage = i;
            }
        }
        return -1 - deviceLanguage;
    }

    /**
     * Kind 0 is the name of a language, kind 1 the language menu's title in that language; a
     * language the header does not hold gives the fallback.
     */
    public static final TextLabel getLabel(final int language, final int kind, final TextLabel fallback) {
        if (language < 0 || language >= GameUtil.getLanguageCount()) {
            return fallback;
        }
        return new TextLabel(GameUtil.languages[language][2 + kind]);
    }

    public static final void setFont(final Image image) {
        AppHelper.font = image;
    }

    /**
     * The height of one line of the font set by setFont: its image is one row of glyph cells.
     */
    public static final int getLineHeight() {
        return AppHelper.font.getHeight();
    }

    /**
     * Keeps the Graphics the menus are painted with.
     */
    public static final void setGraphics(final Graphics graphics) {
        AppHelper.graphics = graphics;
    }

    /**
     * Loads image group n before a screen that draws it starts (group 2: the more-games images).
     */
    public static final void prepare(final int group) {
        GameUtil.loadImageGroup(group);
    }
}
