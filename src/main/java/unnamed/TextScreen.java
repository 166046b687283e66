/*
 * The more-games screen: shows the entries of its data one at a time, each with an image the
 * subclass supplies by name, a title, a wrapped text and a position status. The arrow keys move
 * between the entries and either soft key leaves the screen by clearing active. The data is plain
 * text, one entry a line: image name, title and text, separated by '|'.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen {
    /**
     * Set by start and cleared when the player leaves with a soft key.
     */
    public boolean active;
    private static final TextLabel LEFT_ARROW = new TextLabel("<");
    private static final TextLabel RIGHT_ARROW = new TextLabel(">");
    private final int width;
    private final int height;
    private String[] imageNames;
    private TextLabel[] titles;
    private TextLabel[] texts;
    private int count;
    private int index;
    /**
     * The entry the title and status were last set for; -1 makes update set them again.
     */
    private int shown;
    /**
     * [0] entry text, [1] side arrows, [2] title, [3] status, [4] the soft-key labels GameCanvas
     * draws on the bottom line, which the status keeps clear of.
     */
    private SpriteFont[] fonts;
    private TextLabel title;
    private TextLabel status;

    public TextScreen(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.shown = -1;
    }

    /**
     * Hook for the entry images; the base screen has none.
     */
    public Image getImage(final String name) {
        return null;
    }

    /**
     * Clears the screen to black and draws a white border.
     */
    public void drawFrame(final Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(1, 1, this.width - 3, this.height - 3);
    }

    public void setTitle(final TextLabel title) {
        this.title = title;
    }

    public void setStatus(final TextLabel status) {
        this.status = status;
    }

    /**
     * Reads the entries; null or empty data leaves the screen without entries.
     */
    public final void load(final byte[] data) {
        this.count = 0;
        final String[] lines = GameUtil.readLines(data);
        this.imageNames = new String[lines.length];
        this.titles = new TextLabel[lines.length];
        this.texts = new TextLabel[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            final String line = lines[i];
            final int first = line.indexOf('|');
            final int second = line.indexOf('|', first + 1);
            if (first < 0 || second < 0) {
                continue;
            }
            this.imageNames[this.count] = line.substring(0, first);
            this.titles[this.count] = new TextLabel(line.substring(first + 1, second));
            this.texts[this.count] = new TextLabel(line.substring(second + 1));
            ++this.count;
        }
    }

    public final boolean isAvailable() {
        return this.count > 0;
    }

    /**
     * Takes the five font images and makes a bitmap font of each with the shared char map.
     */
    public final void setFonts(final Object[] images) {
        final byte[] charMap = GameUtil.loadResource(GameUtil.getFileName(2, 0));
        this.fonts = new SpriteFont[images.length];
        for (int i = 0; i < images.length; ++i) {
            this.fonts[i] = new SpriteFont((Image) images[i], charMap);
            this.fonts[i].setSpacing(5);
        }
    }

    /**
     * Shows the first entry again; update sets its title and status.
     */
    public final void start() {
        this.index = 0;
        this.shown = -1;
        this.active = true;
    }

    /**
     * Up and left (-1, -3) go to the previous entry and down and right (-2, -4) to the next,
     * wrapping around; the soft keys (-6, -7) leave.
     */
    public final void handleKey(final int key) {
        if (key == -6 || key == -7) {
            this.active = false;
        }
        else if (this.count > 0 && (key == -1 || key == -3)) {
            this.index = (this.index + this.count - 1) % this.count;
        }
        else if (this.count > 0 && (key == -2 || key == -4)) {
            this.index = (this.index + 1) % this.count;
        }
    }

    /**
     * Passes a changed entry's title and its position ("2/4") to the hooks.
     */
    public final void update() {
        if (this.count > 0 && this.shown != this.index) {
            this.shown = this.index;
            setTitle(this.titles[this.index]);
            setStatus(new TextLabel((this.index + 1) + "/" + this.count));
        }
    }

    /**
     * The title at the top, the entry image below it with side arrows when there is more than
     * one entry, the wrapped text under the image and the status above the soft-key line.
     */
    public final void paint(final Graphics graphics) {
        drawFrame(graphics);
        if (this.count == 0) {
            return;
        }
        final int centerX = this.width / 2;
        if (this.title != null) {
            this.fonts[2].drawText(graphics, centerX, 8, this.title, Graphics.TOP | Graphics.HCENTER);
        }
        int y = 12 + this.fonts[2].getHeight();
        final Image image = getImage(this.imageNames[this.index]);
        if (image != null) {
            graphics.drawImage(image, centerX, y, Graphics.TOP | Graphics.HCENTER);
            if (this.count > 1) {
                final int arrowY = y + (image.getHeight() - this.fonts[1].getHeight()) / 2;
                this.fonts[1].drawText(graphics, 6, arrowY, TextScreen.LEFT_ARROW, Graphics.TOP | Graphics.LEFT);
                this.fonts[1].drawText(graphics, this.width - 6, arrowY, TextScreen.RIGHT_ARROW, Graphics.TOP | Graphics.RIGHT);
            }
            y += image.getHeight();
        }
        this.fonts[0].drawWrapped(graphics, centerX, y + 6, this.texts[this.index], Graphics.TOP | Graphics.HCENTER, this.width - 16);
        if (this.status != null) {
            this.fonts[3].drawText(graphics, centerX, this.height - 4 - this.fonts[4].getHeight(), this.status, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
