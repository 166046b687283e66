/*
 * A bitmap font: its image is one row of glyph cells, and the char map (UTF-8 text) gives the cell
 * height on line 1, the characters of the cells in order on line 2 and each cell's advance width
 * on line 3, comma-separated. Characters without a cell, such as the space, advance by the
 * spacing. Text is placed by the Graphics anchors, and wrapped at spaces to a width. The static
 * part is the one scrolling text box of the text pages: its paragraphs are wrapped to the box,
 * which shows whole lines from the scroll line on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
    public Image image;
    private int height;
    private String characters;
    private int[] widths;
    private int[] cellX;
    private int spacing;
    private static TextLabel[] boxLines;
    /**
     * The box layout from setupTextBox: x, y, width, height, x of the anchor point and y offset of
     * the text (both from the box's corner), anchor, and the y of the last whole line.
     */
    private static int[] box;
    private static SpriteFont boxFont;
    private static int scrollLine;

    public SpriteFont(final Image image, final byte[] charMap) {
        this.image = image;
        String map;
        try {
            map = new String(charMap, "UTF-8");
        }
        catch (Exception ex) {
            map = new String(charMap);
        }
        final int end1 = map.indexOf('\n');
        final int end2 = map.indexOf('\n', end1 + 1);
        this.height = Integer.parseInt(map.substring(0, end1).trim());
        this.characters = map.substring(end1 + 1, end2);
        if (this.characters.endsWith("\r")) {
            this.characters = this.characters.substring(0, this.characters.length() - 1);
        }
        final String widthLine = map.substring(end2 + 1).trim();
        this.widths = new int[this.characters.length()];
        this.cellX = new int[this.characters.length()];
        int start = 0;
        int x = 0;
        for (int i = 0; i < this.widths.length; ++i) {
            int comma = widthLine.indexOf(',', start);
            if (comma < 0) {
                comma = widthLine.length();
            }
            this.widths[i] = Integer.parseInt(widthLine.substring(start, comma).trim());
            this.cellX[i] = x;
            x += this.widths[i];
            start = comma + 1;
        }
    }

    public final void release() {
        this.image = null;
    }

    /**
     * The advance of a space and of any character the font has no cell for.
     */
    public final void setSpacing(final int spacing) {
        this.spacing = spacing;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth(final TextLabel text) {
        return this.getWidth(text.toString());
    }

    private int getWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int cell = this.characters.indexOf(text.charAt(i));
            width += (cell < 0) ? this.spacing : this.widths[cell];
        }
        return width;
    }

    /**
     * Draws one line of text with its anchor point at x, y (Graphics.LEFT/HCENTER/RIGHT with
     * TOP/VCENTER/BOTTOM).
     */
    public final void drawText(final Graphics graphics, final int x, final int y, final TextLabel text, final int anchor) {
        this.drawLine(graphics, x, y, text.toString(), anchor);
    }

    private void drawLine(final Graphics graphics, int x, int y, final String text, final int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.getWidth(text) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.getWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        }
        for (int i = 0; i < text.length(); ++i) {
            final int cell = this.characters.indexOf(text.charAt(i));
            if (cell < 0) {
                x += this.spacing;
            }
            else {
                graphics.drawRegion(this.image, this.cellX[cell], 0, this.widths[cell], this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += this.widths[cell];
            }
        }
    }

    /**
     * Draws the text wrapped at spaces into lines no wider than width (a longer word keeps a line
     * of its own), one font height apart; the vertical part of the anchor places the whole block.
     * Returns the number of lines.
     */
    public final int drawWrapped(final Graphics graphics, final int x, final int y, final TextLabel text, final int anchor, final int width) {
        final TextLabel[] lines = this.wrap(text.toString(), width);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= lines.length * this.height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines.length * this.height;
        }
        final int lineAnchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        for (int i = 0; i < lines.length; ++i) {
            this.drawText(graphics, x, top + i * this.height, lines[i], lineAnchor);
        }
        return lines.length;
    }

    private TextLabel[] wrap(final String text, final int width) {
        final Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            final String word = text.substring(start, end);
            final String longer = (line.length() == 0) ? word : line + " " + word;
            if (line.length() == 0 || this.getWidth(longer) <= width) {
                line = longer;
            }
            else {
                lines.addElement(new TextLabel(line));
                line = word;
            }
            start = end + 1;
        }
        lines.addElement(new TextLabel(line));
        final TextLabel[] result = new TextLabel[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void resetScroll() {
        SpriteFont.scrollLine = 0;
    }

    /**
     * Wraps each paragraph to the box width, for layout {x, y, width, height, anchor x, y offset,
     * anchor, height - line height}.
     */
    public static final void setupTextBox(final TextLabel[] paragraphs, final int[] layout, final SpriteFont font) {
        SpriteFont.box = layout;
        SpriteFont.boxFont = font;
        // Lines are wrapped to the width that fits in the box on the anchor's sides of its x.
        final int x = layout[4];
        final int width = ((layout[6] & Graphics.HCENTER) != 0) ? 2 * Math.min(x, layout[2] - x) : (((layout[6] & Graphics.RIGHT) != 0) ? x : layout[2] - x);
        final Vector lines = new Vector();
        for (int i = 0; i < paragraphs.length; ++i) {
            final TextLabel[] wrapped = font.wrap(paragraphs[i].toString(), width);
            for (int j = 0; j < wrapped.length; ++j) {
                lines.addElement(wrapped[j]);
            }
        }
        SpriteFont.boxLines = new TextLabel[lines.size()];
        lines.copyInto(SpriteFont.boxLines);
    }

    private static int getVisibleLines() {
        return SpriteFont.box[7] / SpriteFont.boxFont.height + 1;
    }

    /**
     * Draws the lines from the scroll line on, clipped to the box, raised by offset pixels.
     */
    public static final void drawTextBox(final Graphics graphics, final int offset) {
        final int lineHeight = SpriteFont.boxFont.height;
        final int visible = getVisibleLines();
        final int shown = (SpriteFont.boxLines.length < visible) ? SpriteFont.boxLines.length : visible;
        final int anchor = SpriteFont.box[6];
        int top = SpriteFont.box[1] + SpriteFont.box[5] - offset;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= shown * lineHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= shown * lineHeight;
        }
        graphics.setClip(SpriteFont.box[0], SpriteFont.box[1], SpriteFont.box[2], SpriteFont.box[3]);
        final int lineAnchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        for (int i = SpriteFont.scrollLine; i < SpriteFont.boxLines.length && i <= SpriteFont.scrollLine + visible; ++i) {
            SpriteFont.boxFont.drawText(graphics, SpriteFont.box[0] + SpriteFont.box[4], top + (i - SpriteFont.scrollLine) * lineHeight, SpriteFont.boxLines[i], lineAnchor);
        }
    }

    /**
     * 0x1 when lines lie above the box (at the given pixel offset), 0x2 when lines lie below it.
     */
    public static final int getScrollFlags(final int offset) {
        final int lineHeight = SpriteFont.boxFont.height;
        final int position = SpriteFont.scrollLine * lineHeight + offset;
        int flags = 0;
        if (position > 0) {
            flags |= 0x1;
        }
        if (position + getVisibleLines() * lineHeight < SpriteFont.boxLines.length * lineHeight) {
            flags |= 0x2;
        }
        return flags;
    }

    /**
     * The top line of the box, counted from 1.
     */
    public static final int getScrollLine() {
        return SpriteFont.scrollLine + 1;
    }

    /**
     * Scrolls one line up or down from line (counted from 0), no further than the first line or
     * the last box of lines.
     */
    public static final void scrollTo(final int line, final boolean down) {
        int target = down ? line + 1 : line - 1;
        final int last = SpriteFont.boxLines.length - getVisibleLines();
        if (target > last) {
            target = last;
        }
        if (target < 0) {
            target = 0;
        }
        SpriteFont.scrollLine = target;
    }
}
